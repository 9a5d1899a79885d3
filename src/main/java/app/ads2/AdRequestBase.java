package app.ads2;

import app.ads.AdTask;

/**
 * Fixes the AdTask type parameter to AdRequest for load listeners.
 */
public abstract class AdRequestBase extends AdTask<AdRequest> {
}
