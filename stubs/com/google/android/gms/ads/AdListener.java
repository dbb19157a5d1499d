// Stand-in for the ad service's AdListener (play-services-ads, not served). The stand-in AdView
// loads no ad, so these are never called.
package com.google.android.gms.ads;

/**
 * Only two of the library's callbacks are here.
 */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
