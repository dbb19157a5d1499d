/*
 * Runs MainActivity with the DeviceEffects shadows, so the equalizer, bass boost and loudness
 * enhancer can be looked up by type and audio session. Each test plays a zero-filled video through
 * play(), which sets up the activity, reports a texture surface and settles the looper. The tests
 * then work the equalizer dialog or the volume swipe and check both the SharedPref values and the
 * live effects. Several tests close one activity and play again, to show that stored settings
 * reach the next session. setUp resets the databases, LIVE and presetCount, because those outlive
 * a single test.
 */
package com.solsarix.osmplayer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.player.VideoPlayer;
import com.solsarix.osmplayer.util.EqualizerDialog;
import com.solsarix.osmplayer.util.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player's equalizer dialog, stored and applied to each new audio session, and the
 *  volume boost of the volume swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEffects.class, DeviceEffects.Eq.class, DeviceEffects.Bass.class})
public class EqualizerTest {
    private File video;
    private SharedPref pref;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own temp folder with a 20000-byte zero-filled clip.
        File dir = Files.createTempDirectory("eq").toFile();
        video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[20000]);
        Host.install(dir, true);
        Host.freshDatabases();
        pref = new SharedPref(RuntimeEnvironment.getApplication());
        // LIVE and presetCount are static, so effects and a lowered preset count from an earlier
        // test would otherwise leak into this one.
        DeviceEffects.LIVE.clear();
        DeviceEffects.presetCount = 10;
    }

    private ActivityController<MainActivity> play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("path", video.getPath());
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextureView texture = c.get().findViewById(R.id.textureview);
        // Robolectric provides no real surface, so the listener is called by hand with a 1080 x
        // 1920 texture.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Host.settle();
        return c;
    }

    private static Dialog openEqualizer(MainActivity activity) {
        activity.findViewById(R.id.equalizer).performClick();
        // The dialog is found as the latest one shown, so each call relies on the click opening a
        // new dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void settingsAreStoredAndAppliedToTheNextSession() {
        ActivityController<MainActivity> first = play();
        Dialog dialog = openEqualizer(first.get());
        SwitchCompat onOff = dialog.findViewById(R.id.equalizer_switch);
        assertFalse(onOff.isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.frame).getVisibility());
        // bars start at the session's levels (0 mB in the middle of -1500..1500), stored
        SeekBar band2 = dialog.findViewById(1);
        // The bar spans 3000 steps, the width of -1500..1500 mB, and progress 1500 is 0 mB; the
        // same middle value is already stored for band 4 before any change.
        assertEquals(3000, band2.getMax());
        assertEquals(1500, band2.getProgress());
        assertEquals(1500, (int) pref.getProgress((short) 4));

        // Switching on stores the status, hides the frame and enables the equalizer of the current
        // session.
        onOff.performClick();
        assertTrue(pref.getEqualizerStatus());
        assertEquals(View.GONE, dialog.findViewById(R.id.frame).getVisibility());
        // The newest live equalizer belongs to this player; its session is kept to compare with
        // the next player's.
        Equalizer eq = DeviceEffects.live(Equalizer.class);
        int session = DeviceEffects.sessionOf(eq);
        assertTrue(eq.getEnabled());

        // a drag on a band bar: custom levels
        SeekBar.OnSeekBarChangeListener drag = shadowOf(band2).getOnSeekBarChangeListener();
        // Tracking starts before the progress change, as with a finger, so the change counts as
        // custom levels and stores position 0.
        drag.onStartTrackingTouch(band2);
        band2.setProgress(2000);
        assertEquals(0, (int) pref.getPosition());
        assertEquals(2000, (int) pref.getProgress((short) 1));
        // Progress 2000 minus the 1500 middle gives 500 mB on band 1, while the raw 2000 is what
        // gets stored.
        assertEquals(500, eq.getBandLevel((short) 1));
        ((SeekBar) dialog.findViewById(R.id.bass_seek)).setProgress(40);
        // The bass bar is stored in slot 5, and its 40 becomes a strength of 400 on the bass
        // boost.
        assertEquals(40, (int) pref.getProgress((short) 5));
        assertEquals(400, DeviceEffects.live(BassBoost.class).getRoundedStrength());
        // then a preset (buttons 1..10 are presets 0..9)
        dialog.findViewById(R.id.rock).performClick();
        // Rock, the tenth preset button, stores position 10 and sets preset 9 on the equalizer.
        assertEquals(10, (int) pref.getPosition());
        assertEquals(9, eq.getCurrentPreset());
        dialog.dismiss();
        // Tearing down the first activity lets the next play() start with its own session.
        first.pause().stop().destroy();

        // the next video's player has a new session: the stored preset and bass are applied to it
        ActivityController<MainActivity> second = play();
        Equalizer next = DeviceEffects.live(Equalizer.class);
        // A different session shows the settings went to a newly made equalizer, not to the old
        // one.
        assertNotEquals(session, DeviceEffects.sessionOf(next));
        assertTrue(next.getEnabled());
        assertEquals(9, next.getCurrentPreset());
        // The shadow gives presets no levels, so band 1 reads 0 under the preset even though 2000
        // is stored for it.
        assertEquals(0, next.getBandLevel((short) 1));
        assertEquals(400, DeviceEffects.live(BassBoost.class).getRoundedStrength());
        // back to custom: the stored bands go to the session after
        openEqualizer(second.get()).findViewById(R.id.custom).performClick();
        // Custom stores position 0, and the stored band values are then used by the third player.
        assertEquals(0, (int) pref.getPosition());
        second.pause().stop().destroy();
        play();
        // Band 1 gets 2000 - 1500 = 500 mB, and band 0, stored at the middle value 1500, gets 0.
        assertEquals(500, DeviceEffects.live(Equalizer.class).getBandLevel((short) 1));
        assertEquals(0, DeviceEffects.live(Equalizer.class).getBandLevel((short) 0));
    }

    private static void touch(View frame, int action, float y) {
        // x 800 lies on the right half of the 1080-wide view, the volume side; every event uses
        // time 0 and differs only in action and y.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 800, y, 0));
    }

    /** The player with the equalizer on, the music stream at volume of a maximum of 15. */
    private MainActivity playAt(AudioManager am, int volume) {
        // Fixing the maximum at 15 makes the volume steps predictable; the equalizer status is set
        // before play, so the player starts with effects on.
        shadowOf(am).setStreamMaxVolume(15);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        pref.setEqualizerStatus(true);
        return play().get();
    }

    @Test
    public void aBoostTooSmallForItsLabelEndsBackWithinRange() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Child 2 of the player is the click frame that takes the gestures.
        View frame = ((VideoPlayer) playAt(am, 15).findViewById(R.id.video_player)).getChildAt(2);
        // from the maximum two steps up (15 + 15 * 140 / 960 = 17), then back within one swipe
        touch(frame, MotionEvent.ACTION_DOWN, 1500);
        // The first move starts the swipe and counting begins at 1390, so the next 140 px adds 15
        // * 140 / 960 = 2 steps in integer arithmetic.
        touch(frame, MotionEvent.ACTION_MOVE, 1390);
        touch(frame, MotionEvent.ACTION_MOVE, 1250);
        // At 17, two steps over the maximum, the enhancer gain is 272 mB.
        assertEquals(272f, DeviceEffects.live(LoudnessEnhancer.class).getTargetGain(), 0);
        // Back at 1390 the level returns to 15, within range, and the enhancer is released.
        touch(frame, MotionEvent.ACTION_MOVE, 1390);
        assertNull(DeviceEffects.live(LoudnessEnhancer.class));
        // and up again: the new enhancer gets the same gain
        touch(frame, MotionEvent.ACTION_MOVE, 1250);
        // A new enhancer is made, since the old one left LIVE, and it gets the same 272 gain.
        assertEquals(272f, DeviceEffects.live(LoudnessEnhancer.class).getTargetGain(), 0);
    }

    @Test
    public void aPresetTheDeviceLacksIsNeitherMarkedNorStored() {
        // With 9 presets, preset 9 (the rock button) is refused by the device shadow.
        DeviceEffects.presetCount = 9;
        pref.setEqualizerStatus(true);
        ActivityController<MainActivity> first = play();
        Dialog dialog = openEqualizer(first.get());
        dialog.findViewById(R.id.pop).performClick();
        dialog.findViewById(R.id.rock).performClick();
        // Pop, preset 8 at position 9, stays stored after the refused rock press.
        assertEquals(9, (int) pref.getPosition());
        // The refused button keeps its off background.
        assertEquals(R.drawable.equalize_btn_off, shadowOf(dialog.findViewById(R.id.rock).getBackground()).getCreatedFromResId());
        first.pause().stop().destroy();
        play();
        // The next session gets preset 8, the last one that was accepted.
        assertEquals(8, DeviceEffects.live(Equalizer.class).getCurrentPreset());
    }

    @Test
    public void effectsReleasedByAClosedServiceAreBuiltAgainForTheSameSession() {
        pref.setEqualizerStatus(true);
        // Session 77 is given directly, without a player; onDestroy releases the effects, and the
        // second call must build new ones for the same session instead of reusing the released
        // ones.
        EqualizerDialog.equalize(77, RuntimeEnvironment.getApplication());
        EqualizerDialog.onDestroy();
        assertNull(DeviceEffects.live(Equalizer.class));
        EqualizerDialog.equalize(77, RuntimeEnvironment.getApplication());
        assertEquals(77, DeviceEffects.sessionOf(DeviceEffects.live(Equalizer.class)));
    }

    @Test
    public void volumeSwipePastTheMaximumBoostsLoudness() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        MainActivity activity = playAt(am, 7);
        VideoPlayer player = activity.findViewById(R.id.video_player);
        // the click frame over the video takes the gestures; the right half is the volume
        View frame = player.getChildAt(2);
        touch(frame, MotionEvent.ACTION_DOWN, 1500);
        // The counted travel runs from 1390 to 200, which is 1190 px.
        for (float y : new float[]{1390, 870, 200}) touch(frame, MotionEvent.ACTION_MOVE, y);
        touch(frame, MotionEvent.ACTION_UP, 200);
        LoudnessEnhancer boost = DeviceEffects.live(LoudnessEnhancer.class);
        // 7 + 15 * 1190 / 960 = 25: volumeBoost(50), a gain of 400 mB, shown as "+ 3" over 15
        assertEquals(400f, boost.getTargetGain(), 0);
        assertEquals(" + 3", ((TextView) player.findViewById(R.id.boost_text)).getText().toString());
        // The stream itself stops at its maximum of 15, while the stored boost value is 25.
        assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(25, (int) pref.getVboostValue());

        // the equalizer of the same session; switching it off ends the boost
        Dialog dialog = openEqualizer(activity);
        // The boost and the equalizer share one audio session.
        assertEquals(DeviceEffects.sessionOf(boost), DeviceEffects.sessionOf(DeviceEffects.live(Equalizer.class)));
        dialog.findViewById(R.id.equalizer_switch).performClick();
        assertFalse(pref.getEqualizerStatus());
        // Switching the equalizer off also releases the enhancer and resets the stored boost to 0.
        assertNull(DeviceEffects.live(LoudnessEnhancer.class));
        assertEquals(0, (int) pref.getVboostValue());
    }
}
