/*
 * Sets up the Robolectric device the app runs on. install registers a media-store provider over a
 * folder, gives every played source the same fixed duration, runs AsyncTask work inline, and
 * optionally grants storage permissions. Tests call install before building an activity, and
 * freshDatabases before using the databases. They call settle after each action whose results are
 * posted to the main thread.
 */
package com.solsarix.osmplayer;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.solsarix.osmplayer.database.HelperClass;
import com.solsarix.osmplayer.database.PlayNextHelperClass;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import host.standin.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part under Robolectric for the start and the tests: the media store over a
 *  folder of video files, a decoder that knows each file's duration, and granted storage access. */
public final class Host {
    /**
     * Duration in milliseconds that every source reports; the 20 seconds MainActivityTest lets a
     * video play stay inside it.
     */
    public static final int DURATION = 60000;

    private Host() {}

    public static void install(File videos, boolean grantStorage) {
        // The folder's absolute path is set as a system property before the provider on the next
        // line is registered.
        System.setProperty("osmplayer.media.root", videos.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Every source, whatever its file, gets this duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AsyncTask work runs at once on the caller; its results wait for settle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With false, both storage permissions stay ungranted.
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** As in a new process: the app's database helpers (singletons kept across tests) are dropped,
     *  so the next use opens this test's databases, empty. */
    public static void freshDatabases() throws ReflectiveOperationException {
        for (Class<?> helper : new Class<?>[]{HelperClass.class, PlayNextHelperClass.class}) {
            for (Field field : helper.getDeclaredFields()) {
                // Only static fields typed as the helper class itself are cleared; the helper's
                // other static fields keep their values.
                if (field.getType() == helper && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs what the main thread has been handed so far. */
    public static void settle() {
        // Runs only tasks already due; delayed posts wait until the clock is advanced, as idleFor
        // does.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
