/*
 * Applies the app's enter-animation pair or exit-animation pair to an activity's next pending
 * transition, through static helpers on a class that cannot be instantiated.
 */
package com.solsarix.osmplayer.util;

import android.app.Activity;

import com.solsarix.osmplayer.R;

public final class ActivityAnimation {

    private ActivityAnimation() {
    }

    public static void rightToLeftAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.enter_anim_start, R.anim.enter_anim_end);
    }

    public static void leftToRightAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.exit_anim_start, R.anim.exit_anim_end);
    }
}
