/*
 * Robolectric tests of audio-only playback in NotificationService. setUp writes three zero-filled
 * files and a queue of them; each test then starts the service, either through MainActivity's
 * audio-only button or directly with the extras MainActivity sends. The service is driven by
 * clicking views of its inflated big notification and feeding the next started-service intent back
 * into onStartCommand. Time passes by idling the main looper. The assertions expect each file to
 * last one minute, which is what the 61-second waits rely on.
 */
package com.solsarix.osmplayer;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.service.NotificationService;
import com.solsarix.osmplayer.util.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Audio-only playback in NotificationService, handed over by the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDecoder.class)
public class AudioOnlyTest {
    /**
     * Each row holds only a "path" entry.
     */
    private final ArrayList<HashMap<String, String>> queue = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("audio").toFile();
        Host.install(dir, true);
        Host.freshDatabases();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            File f = new File(dir, name);
            Files.write(f.toPath(), new byte[20000]);
            HashMap<String, String> row = new HashMap<>();
            row.put("path", f.getPath());
            queue.add(row);
        }
        // the queue as the grid writes it on a tap
        QueryClass db = new QueryClass(app);
        db.clearNxtVideos();
        // The status flag is set from insertNextVideos' result; MainActivity reads it back through
        // getNxtVideoStatus as part of hasQueue.
        new SharedPref(app).setNxtVideoStatus(db.insertNextVideos(queue));
    }

    private NotificationService start(String path, int position, int offset) {
        // The keys are the ones MainActivity's serviceIntent uses, and offset is a position in ms
        // under "Duration".
        Intent intent = new Intent(app, NotificationService.class).setAction("action.startforeground")
                .putExtra("audioPath", path).putExtra("Duration", offset)
                .putExtra("position", position).putExtra("count", 3);
        NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
        Host.settle();
        return service;
    }

    /** A tap on the notification's button: its intent is delivered to the service. */
    private void tap(NotificationService service, int button) {
        // Clicking a view applied from the notification's RemoteViews records the intent it
        // starts. The next line hands that intent to the service by hand.
        shown(service).findViewById(button).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Host.settle();
    }

    private View shown(NotificationService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The expanded layout is applied to a throwaway parent so its real views can be read and
        // clicked.
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    private String track(NotificationService service) {
        return ((TextView) shown(service).findViewById(R.id.track_name)).getText().toString();
    }

    private int icon(NotificationService service, int id) {
        // Icons are checked by the resource id their drawable was created from.
        return shadowOf(((ImageView) shown(service).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerHandsOverAndTheTapReopensTheVideo() {
        Intent open = new Intent(app, MainActivity.class).putExtra("path", queue.get(1).get("path"))
                .putExtra("count", 3).putExtra("position", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ((TextureView) activity.findViewById(R.id.textureview)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Host.settle();
        // Five seconds of playback are why the handed position must be at least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Ten taps on posi_btn must leave the speed at 1.5, which the hand-off has to carry.
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.posi_btn).performClick();
        activity.findViewById(R.id.audio_only).performClick();
        assertTrue(activity.isFinishing());
        Intent handed = shadowOf(app).getNextStartedService();
        int at = handed.getIntExtra("Duration", 0);
        assertTrue(at >= 5000);
        assertEquals(1.5f, handed.getFloatExtra("Speed", 1), 0);

        NotificationService service = Robolectric.buildService(NotificationService.class, handed).create().startCommand(0, 1).get();
        Host.settle();
        View big = shown(service);
        assertEquals("b.mp4", ((TextView) big.findViewById(R.id.track_name)).getText().toString());
        // The label reads one minute, the file length the later 61-second waits depend on.
        assertEquals("1:00", ((TextView) big.findViewById(R.id.duration)).getText().toString());
        assertEquals(R.drawable.pause_icon, icon(service, R.id.status_bar_play));
        MediaPlayer decoder = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(1.5f, decoder.getPlaybackParams().getSpeed(), 0);

        // paused 3 s on: the tap reopens the video where it stands
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This tap pauses. The 2 seconds idled afterwards must not advance the position, so the
        // reopened position reflects only the 3 seconds of play.
        tap(service, R.id.status_bar_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The album-art tap reopens MainActivity with the "AudioPath" and "duration" keys that
        // onCreate reads, and the service stops itself.
        tap(service, R.id.status_bar_album_art);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(queue.get(1).get("path"), back.getStringExtra("AudioPath"));
        assertTrue(back.getIntExtra("duration", 0) >= at + 3000);
        assertEquals(1, back.getIntExtra("position", -1));
        assertEquals(3, back.getIntExtra("count", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousWalkTheQueueWithinItsEnds() {
        NotificationService service = start(queue.get(0).get("path"), 0, 0);
        // At index 0 previous shows its off drawable, and the next tap on it keeps a.mp4.
        assertEquals(R.drawable.backward_btn_off, icon(service, R.id.backward_btn));
        assertEquals(R.drawable.play_next_icn, icon(service, R.id.forward_btn));
        tap(service, R.id.backward_btn);
        assertEquals("a.mp4", track(service));
        tap(service, R.id.forward_btn);
        assertEquals("b.mp4", track(service));
        assertEquals(R.drawable.play_previous_icn, icon(service, R.id.backward_btn));
        // repeat all (the default) goes on to the next one at the end of a file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("c.mp4", track(service));
        // At the last index next shows its off drawable, and a tap keeps c.mp4.
        assertEquals(R.drawable.forward_btn_off, icon(service, R.id.forward_btn));
        tap(service, R.id.forward_btn);
        assertEquals("c.mp4", track(service));
        // ... and stops at the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("c.mp4", track(service));
        // After the last file ends, the play icon shows that playback stopped instead of wrapping
        // around.
        assertEquals(R.drawable.play_icon, icon(service, R.id.status_bar_play));
        tap(service, R.id.backward_btn);
        assertEquals("b.mp4", track(service));

        // a file from another app has no queue
        Intent other = new Intent(app, NotificationService.class).setAction("action.startforeground")
                .putExtra("audioPath", queue.get(0).get("path")).putExtra("count", 3).putExtra("isFromOtherApp", true);
        // The new file is sent to the running service; the tap that follows checks that no queue
        // applies.
        service.onStartCommand(other, 0, 3);
        Host.settle();
        tap(service, R.id.forward_btn);
        assertEquals("a.mp4", track(service));
    }

    @Test
    public void playPauseRepeatCycleAndClose() {
        SharedPref pref = new SharedPref(app);
        NotificationService service = start(queue.get(2).get("path"), 2, 0);
        // Repeat starts at 2 (all), and each tap cycles 2, 0, 1 and back to 2, as the asserts
        // below show.
        assertEquals(R.drawable.loop_all_icn, icon(service, R.id.repeat_btn));
        tap(service, R.id.repeat_btn);
        assertEquals(0, (int) pref.getRepeatStatus());
        assertEquals(R.drawable.repeat_off_icon, icon(service, R.id.repeat_btn));
        // repeat off: the end of the file shows play; play starts it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(R.drawable.play_icon, icon(service, R.id.status_bar_play));
        // With repeat off the file has ended, so play starts it again.
        tap(service, R.id.status_bar_play);
        assertEquals(R.drawable.pause_icon, icon(service, R.id.status_bar_play));

        tap(service, R.id.repeat_btn);
        assertEquals(1, (int) pref.getRepeatStatus());
        assertEquals(R.drawable.repeat_on_icon, icon(service, R.id.repeat_btn));
        // repeat one: still playing after the end, so play pauses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Under repeat one the file restarted by itself, so this tap pauses it.
        tap(service, R.id.status_bar_play);
        assertEquals(R.drawable.play_icon, icon(service, R.id.status_bar_play));
        tap(service, R.id.repeat_btn);
        assertEquals(2, (int) pref.getRepeatStatus());
        assertEquals(R.drawable.loop_all_icn, icon(service, R.id.repeat_btn));

        tap(service, R.id.close_Btn_note);
        // Closing from the notification both stops the service and leaves the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFileThatCannotBeOpenedEndsTheService() {
        String path = queue.get(0).get("path");
        // An IOException is registered for exactly this data source, so opening it fails and the
        // service is expected to stop itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new File(path))), new IOException("open failed"));
        assertTrue(shadowOf(start(path, 0, 0)).isStoppedBySelf());
    }
}
