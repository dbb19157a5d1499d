/*
 * Plays one video file and steps through a queue kept in the database. Each file's stop position
 * is stored there, so a later open resumes from it. onCreate picks the path and start offset from
 * one of three intent shapes, then sets up VideoPlayer and its toolbar menu. The callback object
 * turns player events into queue moves, seeks, zoom state and hand-offs to the audio-only or
 * floating service; a hand-off then finishes this screen. savePosition runs on pause and before
 * every queue move, so the outgoing file's position is written while path still names it.
 */
package com.solsarix.osmplayer.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.player.VideoPlayer;
import com.solsarix.osmplayer.player.utility.EmptyCallback;
import com.solsarix.osmplayer.service.FloatingVideoView;
import com.solsarix.osmplayer.service.NotificationService;
import com.solsarix.osmplayer.util.Function;
import com.solsarix.osmplayer.util.RealPathUtils;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;

/**
 * The player screen. It is opened from the video grid ("path", "count", "position", with the
 * queue in the next-videos table), from the audio-only and floating services ("AudioPath",
 * "duration", "position", "count", "isFromOtherApp") or by another app's VIEW intent.
 */
public class MainActivity extends AppCompatActivity {

    private VideoPlayer player;
    private SharedPref sharedPref;
    private QueryClass dbQuery;
    private MenuItem favoriteItem;
    private String path;
    /**
     * position is the index into the queue table and count is its length. Both come from the
     * intent, and only playQueued changes position afterwards.
     */
    private int position, count;
    private boolean isFromOtherApp, hasQueue, isZoomed;
    /**
     * These hold the last sizes reported through videoSize and are passed to the floating service
     * on hand-off.
     */
    private float floatWidth, floatHeight, videoWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPref = new SharedPref(this);
        dbQuery = new QueryClass(this);
        player = findViewById(R.id.video_player);

        Intent intent = getIntent();
        int startPosition = 0;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Every later step keys on this path string: the database rows, the File for the
            // source and the toolbar title.
            path = RealPathUtils.getRealPathFromURI_API19(this, intent.getData());
            isFromOtherApp = true;
        } else if (intent.hasExtra("AudioPath")) {
            // Back from a service: it resumes where the service stood.
            path = intent.getStringExtra("AudioPath");
            // "duration" here is a position in ms. A value of 0 falls through to the position
            // stored in the database.
            startPosition = intent.getIntExtra("duration", 0);
            isFromOtherApp = intent.getBooleanExtra("isFromOtherApp", false);
        } else path = intent.getStringExtra("path");
        position = intent.getIntExtra("position", 0);
        count = intent.getIntExtra("count", 0);
        // Next and previous walk the queue that the grid wrote; a file from another app has none.
        hasQueue = !isFromOtherApp && sharedPref.getNxtVideoStatus();

        player.setCallback(callback);
        player.enableSwipeGestures(getWindow());
        player.fromOurGallery(!isFromOtherApp);
        // Example: with count 3, position 0 hides only previous and position 2 hides only next.
        // With no "count" extra, count is 0 and position >= -1 is always true, so next is hidden.
        if (!hasQueue || position == 0) player.onNoPrevVideo();
        if (!hasQueue || position >= count - 1) player.onNoNextVideo();
        if (startPosition > 0) player.setInitialPosition(startPosition);
        else {
            // The stored stop position is used only when the intent brought no offset, and only
            // then is slideUp called.
            int prevPosition = dbQuery.getPrevPosition(path);
            if (prevPosition > 0) {
                player.setInitialPosition(prevPosition);
                player.slideUp();
            }
        }
        player.setSource(Uri.fromFile(new File(path)));
        player.setToolbarTitle(new File(path).getName());

        Toolbar toolbar = player.getToolbar();
        toolbar.inflateMenu(R.menu.player_menu);
        // favoriteItem must be assigned before updateFavoriteTitle runs, because that method
        // dereferences it.
        favoriteItem = toolbar.getMenu().findItem(R.id.action_favorite);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_favorite) toggleFavorite();
                else if (item.getItemId() == R.id.action_audio_track) player.setAudioTrack();
                else if (item.getItemId() == R.id.action_speed) player.showSpeedLyt();
                else return false;
                // Returning false for any other item leaves it unhandled by this listener.
                return true;
            }
        });
        updateFavoriteTitle();
    }

    @Override
    public void onBackPressed() {
        // Back while zoomed ends the zoom mode (the picture stays as it is) instead of leaving.
        if (isZoomed) {
            // isZoomed is set only by the onZoom callback, so this flag and the player's zoom mode
            // are cleared together.
            isZoomed = false;
            player.onZooming(false);
        } else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The position is saved each time the screen leaves the foreground, including after
        // finish() on a service hand-off.
        savePosition();
        if (player.isPlaying()) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /**
     * Stores the stop position of the current file; a file without a row gets one (not a
     * favorite) with its formatted size.
     */
    private void savePosition() {
        // Before prepare there is no real position, so nothing is written and any earlier stored
        // position stays as it was.
        if (!player.isPrepared()) return;
        int stopPosition = player.getCurrentPosition();
        // The new row gets the file name, the path, the formatted size, the current time as a
        // string, flag 0 and the stop position.
        if (dbQuery.isVideoPresent(path)) dbQuery.setPrevPosition(path, stopPosition);
        else
            dbQuery.insertVideo(new File(path).getName(), path, Function.formatFileSize(new File(path).length()),
                    String.valueOf(System.currentTimeMillis()), 0, stopPosition);
    }

    /**
     * Plays queue entry index: stores the current position first, then loads the new file and
     * hides the next/previous button at either end of the queue.
     */
    private void playQueued(int index) {
        // The save must come before path changes, or the outgoing position would be stored under
        // the new file.
        savePosition();
        position = index;
        // The queue row at index position gives the new file's path.
        path = dbQuery.getVideoPath(position);
        player.reset();
        player.setSource(Uri.fromFile(new File(path)));
        player.setToolbarTitle(new File(path).getName());
        // At index 0 previous is hidden, and at index count - 1 next is hidden.
        if (position == 0) player.onNoPrevVideo();
        if (position == count - 1) player.onNoNextVideo();
        // The menu title is re-read for the new path, since its favorite state may differ.
        updateFavoriteTitle();
    }

    private void toggleFavorite() {
        String now = String.valueOf(System.currentTimeMillis());
        // Adding either flags an existing row or inserts a new one with flag 1 and position 0. In
        // both cases now is the time stored with the favorite.
        if (dbQuery.isFavoriteVideo(path)) {
            dbQuery.refreshFavoriteList(path, "REMOVE", now);
            // Tells the favorites grid to reload when it is shown again.
            sharedPref.setRemovedFromFavorites(true);
            Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show();
        } else {
            if (dbQuery.isVideoPresent(path)) dbQuery.refreshFavoriteList(path, "ADD", now);
            else
                dbQuery.insertVideo(new File(path).getName(), path, Function.formatFileSize(new File(path).length()), now, 1, 0);
            Toast.makeText(this, "Added to favorites", Toast.LENGTH_SHORT).show();
        }
        updateFavoriteTitle();
    }

    private void updateFavoriteTitle() {
        // The title is always derived from the database, so it reflects the state after any
        // change.
        favoriteItem.setTitle(dbQuery.isFavoriteVideo(path) ? "Remove from favorites" : "Add to favorites");
    }

    /**
     * The extras both services read: the file, where it stands, and its place in the queue.
     */
    private Intent serviceIntent(Class<?> service) {
        // The outbound keys "audioPath" and "Duration" differ in case from the "AudioPath" and
        // "duration" that onCreate reads back.
        Intent intent = new Intent(this, service);
        intent.setAction("action.startforeground");
        intent.putExtra("audioPath", path);
        // This is the playback position in ms at the moment of hand-off.
        intent.putExtra("Duration", player.getCurrentPosition());
        intent.putExtra("position", position);
        intent.putExtra("count", count);
        intent.putExtra("isFromOtherApp", isFromOtherApp);
        return intent;
    }

    private final EmptyCallback callback = new EmptyCallback() {
        @Override
        public void onPlayNextClick(VideoPlayer player) {
            // The guards repeat the button checks, so a click at either end of the queue, or with
            // no queue, does nothing.
            if (hasQueue && position < count - 1) playQueued(position + 1);
        }

        @Override
        public void onPlayPrevClick(VideoPlayer player) {
            if (hasQueue && position > 0) playQueued(position - 1);
        }

        @Override
        public void onCompletion(VideoPlayer player) {
            // Loop value 1 is "auto play next".
            if (sharedPref.getLoopValue() == 1 && hasQueue && position < count - 1) {
                player.onNxtClick();
                playQueued(position + 1);
            }
        }

        @Override
        public void onDoubleClick(boolean state) {
            // Example: at 5000 ms going back gives -5000, which is clamped to 0. At 58000 ms of a
            // 60000 ms file, going forward gives 68000, which is clamped to 60000.
            int target = player.getCurrentPosition() + (state ? 10000 : -10000);
            player.seekTo(Math.max(0, Math.min(target, player.getDuration())));
        }

        @Override
        public void onZoom(VideoPlayer player, boolean zoomIn) {
            isZoomed = zoomIn;
        }

        @Override
        public void onRotLockBtnClick(VideoPlayer player, boolean state) {
            // A locked orientation holds the current one; unlocking returns the choice to the
            // system.
            setRequestedOrientation(state ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        public void onError(VideoPlayer player, Exception e) {
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void videoSize(VideoPlayer player, float width, float height, float viewWidth, float viewHeight, float sourceWidth) {
            // The last argument is the video's own width.
            floatWidth = width;
            floatHeight = height;
            videoWidth = sourceWidth;
        }

        @Override
        public void onAudioOnlyBtnClick(VideoPlayer player, boolean state) {
            // The speed goes with the other extras, so the service plays at the same rate.
            // Finishing then runs onPause, which saves the position.
            startService(serviceIntent(NotificationService.class).putExtra("Speed", player.getSpeed()));
            finish();
        }

        @Override
        public void onVFloatBtnClick(VideoPlayer player, boolean state) {
            // Before Android M no runtime overlay grant is needed. Otherwise, without it the user
            // is sent to the overlay-permission screen and the player stays open.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this)) {
                Intent intent = serviceIntent(FloatingVideoView.class);
                intent.putExtra("Width", floatWidth);
                intent.putExtra("Height", floatHeight);
                // For example, a source 1920 wide gives true and one 720 wide gives false.
                intent.putExtra("is1080p", videoWidth >= 1080);
                startService(intent);
                finish();
            } else
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    };
}
