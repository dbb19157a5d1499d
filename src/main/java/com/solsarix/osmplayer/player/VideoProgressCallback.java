/*
 * Callback that receives a current playback position and total on each progress update.
 */
package com.solsarix.osmplayer.player;

interface VideoProgressCallback {
    void onVideoProgressUpdate(int currentPosition, int total);
}
