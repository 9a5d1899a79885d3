package app.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.model.PhotoCategory;

/**
 * Static helpers shared by the screens, the stores and the databases: files and folders, the
 * database files and their backups, text fitting, ratios, and number and time formatting.
 */
public final class ActorUtils {

    private static final String DB_FOLDER = "databases/";

    private ActorUtils() {
    }

    /** Height over width of a region: multiply a width by it to keep the region's shape. */
    public static float aspectRatio(TextureRegion region) {
        // A 480x96 region gives 0.2.
        return (float) region.getRegionHeight() / region.getRegionWidth();
    }

    /** Scales the label's font so that its text fits the label's size, measured with the layout. */
    public static void fitText(Label label, GlyphLayout layout) {
        BitmapFont font = label.getStyle().font;
        float scaleX = font.getData().scaleX, scaleY = font.getData().scaleY;
        // Styles can share the font, so the text is measured at scale 1 and the font's own scale
        // is put back.
        font.getData().setScale(1f);
        layout.setText(font, label.getText());
        font.getData().setScale(scaleX, scaleY);
        // Empty text measures 0; the label's scale is then left unchanged, which avoids dividing
        // by zero.
        if (layout.width <= 0 || layout.height <= 0) {
            return;
        }
        // The smaller ratio keeps the text inside both sides: text 200x40 in a 100x30 label scales
        // by 0.5.
        label.setFontScale(Math.min(label.getWidth() / layout.width, label.getHeight() / layout.height));
    }

    /** The value with leading zeros to the given number of digits: (3, 7) gives "007". */
    public static String padNumber(int digits, int value) {
        // Longer values are not cut: (2, 123) gives "123", and (3, -7) gives "-07".
        return String.format(Locale.US, "%0" + digits + "d", value);
    }

    /** Makes drawing into the pixmap replace pixels, alpha included, instead of blending. */
    public static void prepare(Pixmap pixmap) {
        pixmap.setBlending(Pixmap.Blending.None);
    }

    /** A new pixmap holding the pixels of the region, read from its texture's data. */
    public static Pixmap loadPixmap(TextureRegion region) {
        TextureData data = region.getTexture().getTextureData();
        // The data must be prepared before its pixmap can be consumed.
        if (!data.isPrepared()) {
            data.prepare();
        }
        Pixmap page = data.consumePixmap();
        Pixmap result = new Pixmap(region.getRegionWidth(), region.getRegionHeight(), page.getFormat());
        // Copies the region's rectangle from the page to the new pixmap's origin. The caller owns
        // the result and must dispose it.
        result.drawPixmap(page, 0, 0, region.getRegionX(), region.getRegionY(),
                region.getRegionWidth(), region.getRegionHeight());
        // The page is disposed only when the data hands it over for disposal; otherwise the
        // texture data keeps it.
        if (data.disposePixmap()) {
            page.dispose();
        }
        return result;
    }

    /** A file in the game's local storage. */
    public static FileHandle getFile(String folder, String name) {
        return Gdx.files.local(folder + name);
    }

    /** A file in the external files folder, the one the platform shares from. */
    public static FileHandle createFile(String folder, String name) {
        return Gdx.files.external(folder + name);
    }

    public static void ensureFolder(String folder) {
        // mkdirs also makes any missing parent folders.
        Gdx.files.local(folder).mkdirs();
    }

    /** Name of a big photo on the server and on disk: its index, as in "17.jpg". */
    public static String getPhotoFilename(int photoIndex) {
        return photoIndex + ".jpg";
    }

    /** The photo index in a big photo's file name, or -1. */
    public static int parseId(String filename) {
        try {
            // "17.jpg" gives 17. A null name, a name without a dot, or one with non-digits before
            // the dot gives -1.
            return Integer.parseInt(filename.substring(0, filename.indexOf('.')));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Theme pack part: 0 is the atlas, 1 and 2 its pages. */
    public static String getAtlasFilename(PhotoCategory category, int part) {
        if (part == 0) {
            return category.name() + ".atlas";
        }
        // For category X the parts are X.atlas, X.png and X2.png.
        return category.name() + (part == 1 ? "" : String.valueOf(part)) + ".png";
    }

    /** Where a theme pack part lies when it ships inside the game. */
    public static String getSmallPackPath(PhotoCategory category, int part) {
        return "gfx/smallpacks/" + getAtlasFilename(category, part);
    }

    /** A random token that tells one match from another. */
    public static String createMatchToken() {
        // The UUID's 32 hex digits without the dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    /** " (Class.method:line)" of the code that called the logger. */
    public static String getCallerInfo() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // A short stack falls back to its last frame instead of going out of bounds.
        StackTraceElement caller = trace[Math.min(3, trace.length - 1)];
        String cls = caller.getClassName();
        // Only the simple class name is kept: "a.b.Foo" gives "Foo".
        return " (" + cls.substring(cls.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":" + caller.getLineNumber() + ")";
    }

    public static File getDynamicDbFile() {
        return Gdx.files.local(DB_FOLDER + "jigsaw_dynamic.db").file();
    }

    public static File getStaticDbFile() {
        return Gdx.files.local(DB_FOLDER + "jigsaw_static.db").file();
    }

    /** Backup slot of the dynamic database, 1 being the newest. */
    public static FileHandle getBackupFile(int slot) {
        // Slot 2 is jigsaw_dynamic.bak2, in the same folder as the database.
        return Gdx.files.local(DB_FOLDER + "jigsaw_dynamic.bak" + slot);
    }

    /** Copies a file that exists; the target folder is made. */
    public static void copyFile(FileHandle from, FileHandle to) {
        if (from.exists()) {
            // A missing source is skipped and the target is left as it was.
            from.copyTo(to);
        }
    }

    /** Moves a file that exists; the target folder is made. */
    public static void moveFile(FileHandle from, FileHandle to) {
        if (from.exists()) {
            from.moveTo(to);
        }
    }

    public static void deleteDynamicDb() {
        // Deletes the file only; open connections are not closed here.
        new FileHandle(getDynamicDbFile()).delete();
    }

    public static void resetStatic() {
        new FileHandle(getStaticDbFile()).delete();
    }

    public static String timestamp() {
        // A new formatter per call, so none is shared between threads; the time is in the default
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int seconds) {
        // 3725 gives "1:02:05" and 125 gives "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A stored title as shown: underscores become spaces. */
    public static String formatTitle(String title) {
        // null gives "", and "Old_Town_" gives "Old Town".
        return title == null ? "" : title.replace('_', ' ').trim();
    }

    /** The ids as a comma-separated list, for an SQL IN clause. */
    public static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            // [1, 2, 3] gives "1,2,3"; an empty list gives an empty string.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id.intValue());
        }
        return sb.toString();
    }
}
