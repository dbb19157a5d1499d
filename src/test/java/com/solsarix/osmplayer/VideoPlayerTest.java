/*
 * Robolectric tests for the video player: the MainActivity screen and its VideoPlayer view, their
 * buttons and menus, touch gestures, and the stored preferences they change. setUp installs a
 * fresh Movies folder through Host, video writes a clip into it, and play opens MainActivity on
 * that path through MainActivityTest.open and then lets the main looper run for 1 s. Gestures are
 * built as MotionEvents and sent to the player's touch frame, while decoder details such as the
 * picture size are set on the ShadowMediaPlayer behind the private mPlayer field. The
 * DeviceDecoder shadow is active for every test through @Config.
 */
package com.solsarix.osmplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.ybq.android.spinkit.style.FadingCircle;
import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.player.VideoPlayer;
import com.solsarix.osmplayer.player.utility.Util;
import com.solsarix.osmplayer.util.SharedPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.solsarix.osmplayer.MainActivityTest.open;
import static com.solsarix.osmplayer.MainActivityTest.player;
import static com.solsarix.osmplayer.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's controls and gestures, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDecoder.class)
public class VideoPlayerTest {
    /**
     * Gives every test its own Movies folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File movies;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        movies = tmp.newFolder("Movies");
        // The folder is installed with the flag true, so the tests run without the permission
        // prompt that the folder-list tests exercise.
        Host.install(movies, true);
    }

    /**
     * Writes 20,000 zero bytes into the named file and returns its path, the value the screen
     * receives as "path".
     */
    private String video(String name) throws Exception {
        File file = new File(movies, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        return file.getPath();
    }

    private ActivityController<MainActivity> play(String path) {
        ActivityController<MainActivity> screen = open(new Intent(app, MainActivity.class).putExtra("path", path));
        // One second of looper time lets the player's queued start-up work run before the test
        // looks at it.
        idle(1000);
        return screen;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(ActivityController<MainActivity> screen, int id) {
        screen.get().findViewById(id).performClick();
        Host.settle();
    }

    private static String text(ActivityController<MainActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The touch surface the player lays over the video (its third child). */
    private static View touchFrame(VideoPlayer player) {
        // Depends on child order: the touch surface must stay at index 2 of the player, or the
        // gestures go to the wrong view.
        return player.getChildAt(2);
    }

    private static void touch(View frame, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both "now", with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        frame.dispatchTouchEvent(event);
        // The event is given back to the pool once it has been dispatched.
        event.recycle();
    }

    /** A finger put down at (x, y), moved through the given points and lifted. */
    private static void swipe(View frame, float x, float y, float... to) {
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        // The points come as x, y pairs, so the array must have an even length or to[i + 1] goes
        // out of range.
        for (int i = 0; i < to.length; i += 2) touch(frame, MotionEvent.ACTION_MOVE, to[i], to[i + 1]);
        // With no points, the lift happens where the finger went down, so swipe(frame, x, y) is a
        // single tap.
        touch(frame, MotionEvent.ACTION_UP, to.length > 0 ? to[to.length - 2] : x, to.length > 0 ? to[to.length - 1] : y);
        Host.settle();
    }

    /** Two taps at (x, y) in quick succession; waits first so it does not pair with an earlier tap. */
    private static void doubleTap(View frame, float x, float y) throws InterruptedException {
        Thread.sleep(300);
        swipe(frame, x, y);
        swipe(frame, x, y);
    }

    @Test
    public void playPauseDoubleTapAndSeekSwipe() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        VideoPlayer player = player(screen);
        View frame = touchFrame(player);
        click(screen, R.id.play_pause);
        assertFalse(player.isPlaying());
        click(screen, R.id.play_pause);
        assertTrue(player.isPlaying());

        // double tap: the right third +10 s, the left third -10 s (view 1080 px wide)
        int at = player.getCurrentPosition();
        // In a 1080 px wide view, x 900 lies past 720, in the right third; x 100 lies below 360,
        // in the left third.
        doubleTap(frame, 900, 1000);
        assertEquals(at + 10000, player.getCurrentPosition());
        doubleTap(frame, 100, 1000);
        assertEquals(at, player.getCurrentPosition());
        // a swipe of half the width in the lower half: +30 s, and playing on
        swipe(frame, 100, 1500, 640, 1500);
        assertEquals(at + 30000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        // double tap in the middle third: pause, then play
        doubleTap(frame, 540, 1000);
        assertFalse(player.isPlaying());
        assertEquals("Video Paused", ShadowToast.getTextOfLatestToast());
        doubleTap(frame, 540, 1000);
        assertTrue(player.isPlaying());
        // the seek bar dragged to its middle
        MainActivityTest.showControls(screen);
        SeekBar seeker = screen.get().findViewById(R.id.seeker);
        // Dragging from near the left end to half the bar's width should land at about 30 s,
        // within 1 s.
        swipe(seeker, 10, 5, seeker.getWidth() / 2f, 5);
        assertEquals(30000, player.getCurrentPosition(), 1000);
        assertTrue(player.isPlaying());
    }

    @Test
    public void audioTrackDialog() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        VideoPlayer player = player(screen);
        // Opening the audio track menu pauses playback while the dialog is up.
        player.getToolbar().getMenu().performIdentifierAction(R.id.action_audio_track, 0);
        assertFalse(player.isPlaying());
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Audio Track #1 (eng)", rows.getAdapter().getItem(0));
        assertEquals("Audio Track #2 (fra)", rows.getAdapter().getItem(1));
        // Row index 1 is stored as track index 2 and playback starts again.
        rows.performItemClick(null, 1, 1);
        Host.settle();
        assertEquals(2, (int) new SharedPref(app).getTrackIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void verticalSwipesSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        View frame = touchFrame(player(screen));
        // past the 100 px that decide the direction, a further 300 px up of a 1920 px view
        swipe(frame, 900, 1000, 900, 800, 900, 500);
        assertEquals(volume + 300 * 15 / 960, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(frame, 100, 1000, 100, 800, 100, 500);
        // The same motion on the left half sets the window brightness to 12/16 = 0.75 and stores
        // 12.
        assertEquals(12 / 16f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(12, (int) new SharedPref(app).getBrightness());
    }

    /** Two fingers put down at the given x positions (y 900 and 1000), spread to the others. */
    private static void pinch(View frame, float x0, float x1, float toX0, float toX1) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = 900 + 100 * i;
        }
        at[0].x = x0;
        at[1].x = x1;
        // The pointer index goes into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // With a pointer count of 1, only the first entries of ids and at are read.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves interpolate linearly, putting both fingers on their targets at step 4, 20
            // ms apart.
            at[0].x = x0 + (toX0 - x0) * step / 4;
            at[1].x = x1 + (toX1 - x1) * step / 4;
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger is lifted before the first, the order a real two-finger release
        // produces.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Host.settle();
    }

    @Test
    public void rotationLockAndPinchZoom() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        // Each tap switches between a locked and an unspecified orientation.
        click(screen, R.id.screen_rotn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.get().getRequestedOrientation());
        click(screen, R.id.screen_rotn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.get().getRequestedOrientation());

        // spreading two fingers zooms the picture and locks the rotation
        pinch(touchFrame(player(screen)), 400, 680, 200, 880);
        float[] transform = new float[9];
        ((TextureView) screen.get().findViewById(R.id.textureview)).getTransform(null).getValues(transform);
        assertTrue(transform[Matrix.MSCALE_X] > 1.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.get().getRequestedOrientation());

        // back ends the zoom mode instead of leaving: a tap shows the controls again; back then leaves
        VideoPlayer player = player(screen);
        // Five seconds without input hide the controls.
        idle(5000);
        assertFalse(player.isControlsShown());
        // Back while zoomed does not finish the activity.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        swipe(touchFrame(player), 540, 1000);
        // The tap is only acted on after some looper time passes, hence the 600 ms before the
        // check.
        idle(600);
        assertTrue(player.isControlsShown());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aspectRatioCycle() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        // The shadow behind the private mPlayer field carries the picture size the aspect
        // calculations read.
        ShadowMediaPlayer decoder = shadowOf((MediaPlayer) ReflectionHelpers.getField(player(screen), "mPlayer"));
        ReflectionHelpers.setField(ShadowMediaPlayer.class, decoder, "videoWidth", 1280);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, decoder, "videoHeight", 720);
        TextureView picture = screen.get().findViewById(R.id.textureview);
        List<String> labels = new ArrayList<>();
        float[] heights = new float[6];
        for (int i = 0; i < 6; i++) {
            click(screen, R.id.aspect_ratio);
            labels.add(text(screen, R.id.position_textview).trim());
            float[] transform = new float[9];
            picture.getTransform(null).getValues(transform);
            // The Y scale of the transform times the 1920 px view height gives the picture's
            // height on screen.
            heights[i] = transform[Matrix.MSCALE_Y] * 1920;
        }
        // Each tap moves to the next mode and shows its label; six taps pass through every mode
        // once.
        assertEquals(List.of("Default", "16 : 9", "18 : 9", "19 : 9", "5 : 3", "Fill"), labels);
        // a 1280x720 video across a 1080x1920 portrait view
        assertEquals(607, heights[0], 1);
        assertEquals(540, heights[2], 1);
        assertEquals(511, heights[3], 1);
        assertEquals(648, heights[4], 1);
        // the label goes after 2 s
        idle(2500);
        assertEquals(View.GONE, screen.get().findViewById(R.id.position_textview).getVisibility());
    }

    @Test
    public void nightModeAndItsSlider() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        // the first tap opens the button row, the second turns night mode on
        click(screen, R.id.night_mode_toggler);
        assertEquals(View.GONE, screen.get().findViewById(R.id.night_view).getVisibility());
        click(screen, R.id.night_mode_toggler);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.night_view).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.seek_wrapper).getVisibility());
        ((SeekBar) screen.get().findViewById(R.id.night_seek)).setProgress(100);
        assertEquals("100 %", text(screen, R.id.night_txt));
        assertEquals(156, screen.get().findViewById(R.id.night_view).getBackground().getAlpha());
        assertEquals(156, (int) new SharedPref(app).getNightValue());
        click(screen, R.id.night_mode_toggler);
        assertEquals(View.GONE, screen.get().findViewById(R.id.night_view).getVisibility());
    }

    @Test
    public void speedStepsByFiveHundredthsBetweenQuarterAndDouble() throws Exception {
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        VideoPlayer player = player(screen);
        player.getToolbar().getMenu().performIdentifierAction(R.id.action_speed, 0);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.spd_lyt).getVisibility());
        assertEquals("1.00 x", text(screen, R.id.spd_txt));
        MediaPlayer decoder = ReflectionHelpers.getField(player, "mPlayer");
        // Each tap adds 0.05 to the speed.
        click(screen, R.id.posi_btn);
        assertEquals("1.05 x", text(screen, R.id.spd_txt));
        // Thirty more taps would reach 2.55, but the speed stops at 2.00, and the decoder's
        // playback speed follows.
        for (int i = 0; i < 30; i++) click(screen, R.id.posi_btn);
        assertEquals("2.00 x", text(screen, R.id.spd_txt));
        assertEquals(2f, decoder.getPlaybackParams().getSpeed(), 0);
        // Forty taps down would go past 0, but the speed stops at 0.25.
        for (int i = 0; i < 40; i++) click(screen, R.id.nega_btn);
        assertEquals("0.25 x", text(screen, R.id.spd_txt));
        assertEquals(0.25f, decoder.getPlaybackParams().getSpeed(), 0);
    }

    @Test
    public void repeatCyclesAutoNextRepeatOneAndOff() throws Exception {
        // the queue as the grid writes it
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        for (String name : new String[]{"first.mp4", "second.mp4"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("path", video(name));
            queue.add(row);
        }
        QueryClass db = new QueryClass(app);
        // Clearing first keeps queues left by earlier tests out of this one; the stored status is
        // whatever the insert returns.
        db.clearNxtVideos();
        new SharedPref(app).setNxtVideoStatus(db.insertNextVideos(queue));
        ActivityController<MainActivity> screen = open(new Intent(app, MainActivity.class)
                .putExtra("path", queue.get(0).get("path")).putExtra("count", 2).putExtra("position", 0));
        VideoPlayer player = player(screen);

        click(screen, R.id.repeat);
        assertEquals("Repeat ON", ShadowToast.getTextOfLatestToast());
        // After 62 s of looper time with repeat on, the same clip is playing again and is near its
        // start.
        idle(62000);
        assertEquals("first.mp4", title(screen));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 5000);

        click(screen, R.id.repeat);
        assertEquals("Repeat OFF", ShadowToast.getTextOfLatestToast());
        // With repeat off, the clip stops at its end and the title stays the same.
        idle(62000);
        assertEquals("first.mp4", title(screen));
        assertFalse(player.isPlaying());

        click(screen, R.id.repeat);
        assertEquals("Auto Play Next", ShadowToast.getTextOfLatestToast());
        // Auto Play Next is stored as loop value 1.
        assertEquals(1, (int) new SharedPref(app).getLoopValue());
        // Playback stopped at the end of the previous cycle, so it is started again before moving
        // on.
        click(screen, R.id.play_pause);
        idle(62000);
        assertEquals("second.mp4", title(screen));
        assertTrue(player.isPlaying());
    }

    @Test
    public void screenshotIsSavedUnderOsmShots() throws Exception {
        File storage = tmp.newFolder("sdcard");
        // Screenshots are written under this folder, in OsmShots.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ActivityController<MainActivity> screen = play(video("clip.mp4"));
        // the display's frame buffer and the decoder's picture size
        ((TextureView) screen.get().findViewById(R.id.textureview)).setSurfaceTexture(new SurfaceTexture(0));
        ShadowMediaPlayer decoder = shadowOf((MediaPlayer) ReflectionHelpers.getField(player(screen), "mPlayer"));
        ReflectionHelpers.setField(ShadowMediaPlayer.class, decoder, "videoWidth", 1280);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, decoder, "videoHeight", 720);

        click(screen, R.id.screen_shot);
        assertEquals("Screenshot taken", ShadowToast.getTextOfLatestToast());
        File[] shots = new File(storage, "OsmShots").listFiles();
        assertEquals(1, shots.length);
        // Exactly one non-empty .jpg file is expected.
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
    }

    @Test
    public void aLayoutsPlainPathSourceLoadingStyleAndCaptionColour() throws Exception {
        String path = video("clip.mp4");
        // A plain file path as the source, a red caption colour and loading style "9", given as
        // layout attributes would be.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.vp_source, path)
                .addAttribute(R.attr.vp_captionColor, "#ffff0000").addAttribute(R.attr.vp_loadingStyle, "9").build();
        VideoPlayer player = new VideoPlayer(play(path).get(), attrs);
        // Called through reflection, as inflation would call it, before the surface is reported.
        ReflectionHelpers.callInstanceMethod(player, "onFinishInflate");
        // Reporting the surface as available is what starts playback for a player built this way.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Host.settle();
        assertTrue(player.isPlaying());
        assertEquals(Color.RED, ((TextView) player.findViewById(R.id.subs_box)).getCurrentTextColor());
        assertTrue(((ProgressBar) player.findViewById(R.id.spin_kit)).getIndeterminateDrawable() instanceof FadingCircle);
    }

    @Test
    public void aFileThatCannotBeOpenedIsReported() throws Exception {
        String path = video("clip.mp4");
        // The exception is registered for this file's data source, so opening it fails, and its
        // message is expected as the toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                new FileNotFoundException(path + ": open failed"));
        play(path);
        assertEquals(path + ": open failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void durationLabels() {
        // Sub-second values are dropped, so 999 ms gives 0:00, and 61,000 ms gives 1:01.
        assertEquals("0:00", Util.getDurationString(999, false));
        assertEquals("1:01", Util.getDurationString(61000, false));
        assertEquals("59:59", Util.getDurationString(3599000, false));
        // Hours appear only from 3,600,000 ms on.
        assertEquals("1:00:00", Util.getDurationString(3600000, false));
        // The true flag adds a leading minus; 3,723,000 ms is 1 h 2 min 3 s.
        assertEquals("-1:02:03", Util.getDurationString(3723000, true));
    }
}
