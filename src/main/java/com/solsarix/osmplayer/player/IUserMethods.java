/*
 * Declares what VideoPlayer offers a host screen: loading a source, registering callbacks, showing
 * and hiding controls and the toolbar, playback control, captions and styling. The interface is
 * package-private, so only code in the player package can name it. MainActivity also calls
 * VideoPlayer methods that are not declared here, such as onNoPrevVideo and setAudioTrack.
 */
package com.solsarix.osmplayer.player;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.solsarix.osmplayer.player.subtitle.CaptionsView;

import java.util.Map;

/**
 * The controls a host can call on VideoPlayer.
 */
interface IUserMethods {

    void setSource(Uri source);

    void setSource(Uri source, Map<String, String> headers);

    void setCallback(VideoCallback callback);

    void setCaptionLoadListener(CaptionsView.CaptionsViewLoadListener listener);

    void setProgressCallback(VideoProgressCallback callback);

    void setHideControlsOnPlay(boolean hide);

    void setAutoPlay(boolean autoplay);

    void enableSwipeGestures();

    /**
     * MainActivity uses this overload and passes its own Window.
     */
    void enableSwipeGestures(Window window);

    void disableSwipeGestures();

    void showToolbar();

    void hideToolbar();

    /**
     * MainActivity passes ms values here, either an intent's "duration" or the position stored in
     * the database.
     */
    void setInitialPosition(int position);

    void showControls();

    void hideControls();

    boolean isControlsShown();

    void toggleControls();

    void setBottomProgressBarVisibility(boolean visible);

    void setHideControlsDuration(int dur);

    int getHideControlsDuration();

    void enableControls();

    void disableControls();

    boolean isPrepared();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void start();

    void seekTo(int pos);

    void setVolume(float left, float right);

    void pause();

    void stop();

    /**
     * MainActivity calls reset before setSource when it switches to another queue entry.
     */
    void reset();

    void release();

    /**
     * The CMime value picks SubRip or WebVTT parsing in CaptionsView.
     */
    void setCaptions(Uri source, CaptionsView.CMime type);

    void setCaptions(int res, CaptionsView.CMime type);

    void removeCaptions();

    Toolbar getToolbar();

    void setButtonDrawable(int buttonId, Drawable drawable);

    void setLoop(boolean loop);

    void setLoadingStyle(int loadingStyle);
}
