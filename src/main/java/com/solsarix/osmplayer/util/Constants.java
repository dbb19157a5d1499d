/*
 * Holds two fixed AdMob identifier strings as static constants for reuse.
 */
package com.solsarix.osmplayer.util;

public final class Constants {
    public static final String ADMOB_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String INTERSTITIAL_ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";


}
