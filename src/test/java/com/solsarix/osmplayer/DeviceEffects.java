/*
 * Robolectric shadow for AudioEffect and, through the empty Eq and Bass subclasses, for Equalizer
 * and BassBoost. native_setup and native_release maintain the static LIVE list and record each
 * shadow's audio session, which tests read back with live and sessionOf. native_setParameter
 * rejects equalizer presets at or above presetCount. getDefaultParameter answers reads that
 * nothing has set yet. LIVE and presetCount are static and outlive a test, so tests reset them
 * themselves.
 */
package com.solsarix.osmplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Plays the device's audio effects for the tests:
 *  Robolectric's on SDK 35 keep no session and know no equalizer levels nor bass strength.
 *  An equalizer here has 5 bands at 0 mB within -1500..1500 and takes the presets below
 *  {@link #presetCount}, without levels of their own; another fails, as on a device.
 *  Use: @Config(shadows = {DeviceEffects.class, DeviceEffects.Eq.class, DeviceEffects.Bass.class}) */
@Implements(AudioEffect.class)
public class DeviceEffects extends ShadowAudioEffect {
    /** Effects created and not yet released, oldest first. */
    public static final List<AudioEffect> LIVE = new ArrayList<>();
    /**
     * The real effect this shadow belongs to; its class decides which defaults and preset checks
     * apply.
     */
    @RealObject private AudioEffect effect;
    /**
     * The audio session passed at setup, read back through sessionOf.
     */
    private int session;
    /**
     * Presets 0 to presetCount - 1 are accepted; with 9, for example, preset 9 fails.
     */
    public static int presetCount = 10;

    @Implements(Equalizer.class)
    public static class Eq extends DeviceEffects {}

    @Implements(BassBoost.class)
    public static class Bass extends DeviceEffects {}

    @Implementation
    protected int native_setup(Object self, String type, String uuid, int priority, int audioSession,
            int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
        // Returning 0 reports success, and the effect joins LIVE, so LIVE keeps creation order.
        session = audioSession;
        LIVE.add(effect);
        return 0;
    }

    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        // Both buffers are read in native byte order, matching how AudioEffect packs parameter ids
        // and short values; only an equalizer's current-preset write is checked, and everything
        // else goes to ShadowAudioEffect.
        if (effect instanceof Equalizer && ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt() == Equalizer.PARAM_CURRENT_PRESET
                && ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort() >= presetCount) return AudioEffect.ERROR_BAD_VALUE;
        return super.native_setParameter(psize, param, vsize, value);
    }

    @Implementation
    protected void native_release() {
        // Once released, the effect no longer turns up in live.
        LIVE.remove(effect);
    }

    /** The newest live effect of that type. */
    public static <T extends AudioEffect> T live(Class<T> type) {
        // Scans the whole list and keeps the last match, so the newest live effect of the type
        // wins; the result is null when none is live.
        T found = null;
        for (AudioEffect e : LIVE) if (type.isInstance(e)) found = type.cast(e);
        return found;
    }

    public static int sessionOf(AudioEffect e) {
        // Works only for effects whose shadow is a DeviceEffects, that is, with these shadows in
        // the test's @Config.
        return ((DeviceEffects) Shadow.extract(e)).session;
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
        // duplicate() with an absolute getInt(0) reads the parameter id without moving the
        // caller's buffer.
        int param = key.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
        // An equalizer reports 5 bands and a level range of -1500..1500 mB, and 0 for any band
        // level and for the preset count.
        if (effect instanceof Equalizer) {
            if (param == Equalizer.PARAM_NUM_BANDS) return shorts(5);
            if (param == Equalizer.PARAM_LEVEL_RANGE) return shorts(-1500, 1500);
            if (param == Equalizer.PARAM_BAND_LEVEL || param == Equalizer.PARAM_GET_NUM_OF_PRESETS) return shorts(0);
        }
        // Bass strength reads 0 until something sets it.
        if (effect instanceof BassBoost && param == BassBoost.PARAM_STRENGTH) return shorts(0);
        return Optional.empty();
    }

    private static Optional<ByteBuffer> shorts(int... values) {
        // Uses two bytes per value in native order; shorts(-1500, 1500), for example, yields a
        // 4-byte buffer.
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (int v : values) b.putShort((short) v);
        // Rewinding puts the position back to 0, so the reader starts at the first value.
        b.rewind();
        return Optional.of(b);
    }
}
