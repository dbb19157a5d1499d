// Stand-in for the ad service's AdSize (play-services-ads, not served): only the banner size.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no width or height here.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
