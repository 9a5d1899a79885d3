/*
 * Holds one photo picked from the device: its bitmap, source URI, size, orientation and a
 * selection flag.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.Uri;

public class PickedPhoto {
    public Bitmap bitmap = null;
    public Uri uri = null;
    public int width = 0;
    public int height = 0;
    public boolean selected = false;
    public int orientation = 0;

    /**
     * Recycles the bitmap to free its pixels and clears the other fields, but leaves selected
     * unchanged.
     */
    public void reset() {
        this.width = 0;
        this.height = 0;
        this.orientation = 0;
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.uri = null;
    }
}
