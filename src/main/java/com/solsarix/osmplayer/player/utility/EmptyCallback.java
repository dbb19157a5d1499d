/*
 * Provides a VideoCallback whose every method has an empty body, so a subclass can override only
 * the events it needs and have the rest ignored.
 */
package com.solsarix.osmplayer.player.utility;

import com.solsarix.osmplayer.player.VideoCallback;
import com.solsarix.osmplayer.player.VideoPlayer;

/**
 * Empty implementation of VideoCallback for convenience.
 */
public class EmptyCallback implements VideoCallback {

	@Override
	public void onAudioOnlyBtnClick(VideoPlayer player, boolean state) {

	}

	/**
	 * Ignores the buffering percentage; no range check is done here.
	 */
	@Override
	public void onBuffering(int percentage) {

	}

	@Override
	public void onCompletion(VideoPlayer player) {

	}

	@Override
	public void onDoubleClick(boolean state) {

	}

	/**
	 * The exception is neither logged nor rethrown, so errors vanish unless a subclass overrides
	 * this.
	 */
	@Override
	public void onError(VideoPlayer player, Exception e) {

	}

	@Override
	public void onPauseBtnClick(VideoPlayer player, boolean state) {

	}

	@Override
	public void onPaused(VideoPlayer player) {

	}

	@Override
	public void onPlayNextClick(VideoPlayer player) {

	}

	@Override
	public void onPlayPrevClick(VideoPlayer player) {

	}

	/**
	 * Prepared, preparing, started and paused events likewise have no effect here.
	 */
	@Override
	public void onPrepared(VideoPlayer player) {

	}

	@Override
	public void onPreparing(VideoPlayer player) {

	}

	@Override
	public void onRotLockBtnClick(VideoPlayer player, boolean state) {

	}

	@Override
	public void onStarted(VideoPlayer player) {

	}

	@Override
	public void onToggleControls(VideoPlayer player, boolean state) {

	}

	@Override
	public void onVFloatBtnClick(VideoPlayer player, boolean state) {

	}

	/**
	 * The zoomIn flag is ignored, so both zoom directions do nothing unless overridden.
	 */
	@Override
	public void onZoom(VideoPlayer player, boolean zoomIn) {

	}

	/**
	 * All size values are discarded here. Override this to apply them.
	 */
	@Override
	public void videoSize(VideoPlayer player, float width, float height, float viewWidth, float viewHeight, float sourceWidth) {

	}
}
