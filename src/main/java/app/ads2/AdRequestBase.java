package app.ads2;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;

/**
 * Fixes the AdLoadCallback type parameter to AdRequest for load listeners.
 */
public abstract class AdRequestBase extends AdLoadCallback<AdRequest> {
}
