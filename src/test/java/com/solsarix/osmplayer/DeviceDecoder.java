/*
 * Robolectric shadow for MediaPlayer that adds the track list and playback speed the tests read,
 * on top of ShadowMediaPlayer. getTrackInfo builds the same three tracks on every call, while one
 * PlaybackParams object is kept per player between set and get.
 */
package com.solsarix.osmplayer;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the device's decoder for the tests: its playback speed and audio tracks, which
 *  Robolectric's MediaPlayer lacks (there getPlaybackParams() gives null).
 *  Use: @Config(shadows = DeviceDecoder.class) */
@Implements(MediaPlayer.class)
public class DeviceDecoder extends ShadowMediaPlayer {
    /**
     * Starts at speed 1, so a read before any set gives speed 1 instead of null.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        // Track 0 is the video with language "und"; tracks 1 and 2 are audio in "eng" and "fra".
        String[] languages = {"und", "eng", "fra"};
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[3];
        for (int i = 0; i < 3; i++) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, languages[i]);
            // Each TrackInfo is made by reflection through its (int type, MediaFormat)
            // constructor, with the format carrying the language.
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, i == 0 ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                            : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                    ClassParameter.from(MediaFormat.class, format));
        }
        return tracks;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // The given object is kept as is, so a later get returns that same instance.
        this.params = params;
    }
}
