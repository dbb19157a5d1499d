/*
 * Exercises FloatingVideoView, the service that shows the video in an overlay window, together
 * with DummyNotification, which holds the foreground state. Helpers start the service from an
 * intent and call the SurfaceView callbacks by hand, since Robolectric does not. They also advance
 * the main looper past the half-second delay before playback, and window() finds the overlay among
 * the window manager's views. The tests cover the handover from MainActivity and back, the
 * playback and size controls, dragging and auto-hiding controls. They also cover a surface made
 * again and a video that cannot be opened.
 */
package com.solsarix.osmplayer;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.service.DummyNotification;
import com.solsarix.osmplayer.service.FloatingVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player hands the video over to a floating window (FloatingVideoView), kept in the
 *  foreground by DummyNotification. */
@RunWith(RobolectricTestRunner.class)
public class FloatingVideoTest {
    private Application app;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("float").toFile();
        video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[20000]);
        // Each test gets a new temp folder, clip and fresh databases through Host.
        Host.install(dir, true);
        Host.freshDatabases();
    }

    /** The floating window, if the window manager shows one. */
    private View window() {
        // Returns null once the service has removed its window, which the tests use to check
        // teardown.
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v.getId() == R.id.root_container) return v;
        return null;
    }

    /** Starts the window and plays the display's part: its surface comes up. Playback starts
     *  half a second later. */
    private ServiceController<FloatingVideoView> surfaceUp(Intent intent) {
        // startCommand(0, 1) delivers the start intent with no flags and start id 1.
        ServiceController<FloatingVideoView> c = Robolectric.buildService(FloatingVideoView.class, intent).create().startCommand(0, 1);
        makeSurface();
        return c;
    }

    /** The display's part: the window's surface is made (again after the screen was off). */
    private void makeSurface() {
        SurfaceView surface = window().findViewById(R.id.surf_view);
        // Every registered callback gets surfaceCreated, as the display would send it, and the
        // looper is settled after that.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(surface.getHolder());
        Host.settle();
    }

    private ServiceController<FloatingVideoView> open(Intent intent) {
        ServiceController<FloatingVideoView> c = surfaceUp(intent);
        // 600 ms of looper time passes the half-second start delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return c;
    }

    private Intent startIntent(int width, int height) {
        // Width and Height go as floats, and the size steps scale them; 640 x 360 at 0.6, for
        // example, is 384 x 216.
        return new Intent(app, FloatingVideoView.class).setAction("action.startforeground")
                .putExtra("audioPath", video.getPath()).putExtra("Width", (float) width).putExtra("Height", (float) height);
    }

    private ServiceController<FloatingVideoView> open(int width, int height) {
        return open(startIntent(width, height));
    }

    private static int resOf(View button) {
        // The drawable's resource id shows which icon a button currently has.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void playerHandsOverAndFullScreenReturns() {
        // Overlay permission is granted so the player can hand over to the floating window.
        ShadowSettings.setCanDrawOverlays(true);
        Intent play = new Intent(app, MainActivity.class).putExtra("path", video.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, play).setup().get();
        ((TextureView) activity.findViewById(R.id.textureview)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Host.settle();
        // Five seconds of playback come before the handover, so the handed position can be
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.video_float).performClick();
        assertTrue(activity.isFinishing());
        // The handover intent carries the current position in milliseconds under Duration.
        Intent handed = shadowOf(app).getNextStartedService();
        int at = handed.getIntExtra("Duration", 0);
        assertTrue(at >= 5000);

        // The handed intent itself starts the window, so the window resumes at that position.
        ServiceController<FloatingVideoView> c = open(handed);
        // DummyNotification keeps the window's service in the foreground
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals("action.floatstartforeground", keep.getAction());
        // The keep intent is delivered to a DummyNotification built here, because the test starts
        // services by hand.
        ServiceController<DummyNotification> keeper = Robolectric.buildService(DummyNotification.class, keep).create().startCommand(0, 1);
        assertNotNull(shadowOf(keeper.get()).getLastForegroundNotification());
        View window = window();
        // The total shows as 1:00 and the position as 0:05, the 5 s handed over.
        assertEquals("1:00  /  ", ((TextView) window.findViewById(R.id.duration)).getText().toString());
        assertEquals("0:05", ((TextView) window.findViewById(R.id.progress)).getText().toString());

        window.findViewById(R.id.full_view).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The return carries the path under AudioPath and a position no earlier than the
        // handover's.
        assertEquals(video.getPath(), back.getStringExtra("AudioPath"));
        assertTrue(back.getIntExtra("duration", 0) >= at);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Destroying the service after its stopSelf removes the overlay, and the service then asks
        // the keeper to leave the foreground.
        c.destroy();
        assertNull(window());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action.floatstopforeground", stop.getAction());
        // Start id 2 delivers the stop intent to the same keeper, which drops the foreground and
        // stops itself.
        keeper.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(keeper.get()).isForegroundStopped());
        assertTrue(shadowOf(keeper.get()).isStoppedBySelf());
    }

    @Test
    public void controlsDragNoisyAndClose() {
        FloatingVideoView service = open(640, 360).get();
        View window = window();
        View playButton = window.findViewById(R.id.play_btn);
        TextView progress = window.findViewById(R.id.progress);
        // The first press pauses, so the button then shows the play icon.
        playButton.performClick();
        assertEquals(R.drawable.svg_float_play, resOf(playButton));
        window.findViewById(R.id.forward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While paused, forward moved the position from 0 to 10 s; the 3 s of looper time only
        // lets the text refresh.
        assertEquals("0:10", progress.getText().toString());
        window.findViewById(R.id.backward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Backward moves back 10 s, to 0.
        assertEquals("0:00", progress.getText().toString());
        playButton.performClick();
        assertEquals(R.drawable.svg_float_pause, resOf(playButton));
        // headphones out: paused
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertEquals(R.drawable.svg_float_play, resOf(playButton));

        // repeat on: the end starts over instead of showing play
        playButton.performClick();
        window.findViewById(R.id.repeat).performClick();
        // Looper time of a whole clip length reaches the end; with repeat on, the button still
        // shows pause because playback started over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
        assertEquals(R.drawable.svg_float_pause, resOf(playButton));
        window.findViewById(R.id.repeat).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
        // With repeat off, the end leaves the play icon.
        assertEquals(R.drawable.svg_float_play, resOf(playButton));

        // a drag moves the window by the finger's travel
        View root = window.findViewById(R.id.root_container);
        // The finger moves 50 right and 20 down, so the asserted 50 and 120 mean the window
        // started at x 0 and y 100.
        touch(root, MotionEvent.ACTION_DOWN, 300, 400);
        touch(root, MotionEvent.ACTION_MOVE, 350, 420);
        touch(root, MotionEvent.ACTION_UP, 350, 420);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(120, params.y);

        // Close makes the service stop itself.
        window.findViewById(R.id.close_btn).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sizeStepsFromPointSixToOneAreStored() {
        ServiceController<FloatingVideoView> c = open(640, 360);
        View window = window();
        View box = window.findViewById(R.id.relative_lyt), minus = window.findViewById(R.id.minus),
                plus = window.findViewById(R.id.plus), duration = window.findViewById(R.id.duration);
        // At full size the box is the start intent's 640 wide, and plus is hidden because nothing
        // lies above 1.0.
        assertEquals(640, box.getLayoutParams().width);
        assertEquals(View.GONE, plus.getVisibility());
        for (int i = 0; i < 4; i++) minus.performClick();
        // Four steps down from 1.0 reach 0.6: 640 * 0.6 = 384 and 360 * 0.6 = 216; minus and the
        // time text hide at that floor.
        assertEquals(384, box.getLayoutParams().width);
        assertEquals(216, box.getLayoutParams().height);
        assertEquals(View.GONE, minus.getVisibility());
        assertEquals(View.GONE, duration.getVisibility());
        for (int i = 0; i < 4; i++) plus.performClick();
        // Four steps up return to 1.0 and 640 wide, and forward shows again.
        assertEquals(640, box.getLayoutParams().width);
        assertEquals(View.GONE, plus.getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.forward).getVisibility());
        for (int i = 0; i < 3; i++) minus.performClick();
        // Three steps from 1.0 give 0.7, 448 wide, where forward is hidden.
        assertEquals(448, box.getLayoutParams().width);
        assertEquals(View.GONE, window.findViewById(R.id.forward).getVisibility());
        // Destroying the service leaves the 0.7 size stored for the next window.
        c.destroy();

        // the next window opens at the stored size; a tap after the controls hid shows them again,
        // the time texts too from 0.7 up
        open(640, 360);
        window = window();
        assertEquals(448, window.findViewById(R.id.relative_lyt).getLayoutParams().width);
        // Two idle seconds let the controls hide themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, window.findViewById(R.id.close_btn).getVisibility());
        View root = window.findViewById(R.id.root_container);
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        // A tap without movement counts as a tap, not a drag, and shows the controls; at 0.7 the
        // time text shows too.
        touch(root, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, window.findViewById(R.id.close_btn).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.duration).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.plus).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.minus).getVisibility());
        // hidden by a tap, then the auto-hide runs: one tap shows them again
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        touch(root, MotionEvent.ACTION_UP, 100, 100);
        // The auto-hide then runs on controls that are already hidden, and the next tap must still
        // show them rather than hide them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        touch(root, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, window.findViewById(R.id.close_btn).getVisibility());
    }

    @Test
    public void beforePlaybackStartsATapKeepsTheStartAndACloseStopsTheForeground() {
        // closed at once: the keeper is told to stop, and nothing plays afterwards
        ServiceController<FloatingVideoView> closed = surfaceUp(startIntent(640, 360));
        window().findViewById(R.id.close_btn).performClick();
        closed.destroy();
        // Even when closed before playback, the service tells DummyNotification to stop the
        // foreground.
        assertEquals("action.floatstopforeground", shadowOf(app).getNextStartedService().getAction());
        // The pending start delay passes after the close, with no further check beyond the test
        // not failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // a tap at once: playback still starts
        surfaceUp(startIntent(640, 360));
        View root = window().findViewById(R.id.root_container);
        // A tap before the start delay must not cancel the start: after 3 s the duration text is
        // filled.
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        touch(root, MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1:00  /  ", ((TextView) window().findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void aSurfaceMadeAgainReleasesTheOldPlayerAndGoesOnWhereItStood() {
        FloatingVideoView service = open(640, 360).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The service's private player is read by field name so it can be compared after the
        // surface is made again.
        MediaPlayer old = ReflectionHelpers.getField(service, "mediaPlayer");
        makeSurface();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The old player reached END, that is, it was released, and the new one plays on from at
        // least the 3 s reached before.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        MediaPlayer now = ReflectionHelpers.getField(service, "mediaPlayer");
        assertTrue(now.isPlaying());
        assertTrue(now.getCurrentPosition() >= 3000);
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesTheWindow() {
        // The exception is registered for the clip's file Uri, so opening the video by that Uri
        // fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(video)), new IOException("open failed"));
        // Faced with that failure, the service stops itself.
        assertTrue(shadowOf(surfaceUp(startIntent(640, 360)).get()).isStoppedBySelf());
    }
}
