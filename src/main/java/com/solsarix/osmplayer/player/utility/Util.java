/*
 * Stateless helpers for the player. getDurationString builds the time labels, and resolveDrawable
 * reads a drawable attribute from a context's theme.
 */
package com.solsarix.osmplayer.player.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Helpers for the player: time labels and theme lookups.
 */
public class Util {

    /**
     * Formats ms as "M:SS" below an hour and "H:MM:SS" from an hour. Example: 61000 gives "1:01",
     * 3723000 gives "1:02:03". A leading "-" is added when negative is true (remaining time).
     */
    public static String getDurationString(long ms, boolean negative) {
        // Integer division drops the leftover ms, so 61999 also gives "1:01".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String text = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
        return negative ? "-" + text : text;
    }

    /**
     * Returns the drawable that the context's theme gives for attr, or null when it has none.
     */
    public static Drawable resolveDrawable(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            // The finally block recycles the array after getDrawable has produced the value, so
            // the returned drawable is not affected.
            a.recycle();
        }
    }
}
