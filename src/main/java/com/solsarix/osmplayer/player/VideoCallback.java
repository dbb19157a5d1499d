/*
 * Lists the events VideoPlayer sends to its host. Each handler with a player argument receives the
 * VideoPlayer that raised the event. MainActivity takes these through an EmptyCallback subclass
 * and overrides only the ones it needs.
 */
package com.solsarix.osmplayer.player;

/**
 * Events that VideoPlayer reports to its host.
 */
public interface VideoCallback {

    void onAudioOnlyBtnClick(VideoPlayer player, boolean state);

    void onBuffering(int percentage);

    void onCompletion(VideoPlayer player);

    /**
     * MainActivity treats true as a 10-second seek forward and false as a 10-second seek back.
     */
    void onDoubleClick(boolean state);

    void onError(VideoPlayer player, Exception e);

    void onPauseBtnClick(VideoPlayer player, boolean state);

    void onPaused(VideoPlayer player);

    void onPlayNextClick(VideoPlayer player);

    void onPlayPrevClick(VideoPlayer player);

    void onPrepared(VideoPlayer player);

    void onPreparing(VideoPlayer player);

    void onRotLockBtnClick(VideoPlayer player, boolean state);

    void onStarted(VideoPlayer player);

    void onToggleControls(VideoPlayer player, boolean state);

    void onVFloatBtnClick(VideoPlayer player, boolean state);

    void onZoom(VideoPlayer player, boolean zoomIn);

    /**
     * MainActivity keeps width and height for the floating window and compares sourceWidth with
     * 1080.
     */
    void videoSize(VideoPlayer player, float width, float height, float viewWidth, float viewHeight, float sourceWidth);
}
