/*
 * Robolectric tests of the video grid screen. Each test lays out a small tree of videos in a
 * temporary storage folder. It then opens VideosGridView, either on a folder name or through the
 * folder screen's favorites button, and reads the grid back through its adapter as strings such as
 * "city.mp4|19.5 KB". The Scanner shadow answers the media scanner by looking each path up in the
 * media store through the content resolver. Helpers drive the contextual action bar and the
 * confirmation dialogs. Host.settle is called after each step that may post work and before any
 * check reads the result.
 */
package com.solsarix.osmplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.activity.VideoFolders;
import com.solsarix.osmplayer.activity.VideosGridView;
import com.solsarix.osmplayer.database.QueryClass;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static com.solsarix.osmplayer.VideoFoldersTest.message;
import static com.solsarix.osmplayer.VideoFoldersTest.texts;
import static com.solsarix.osmplayer.VideoFoldersTest.video;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config line installs the Scanner shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideosGridViewTest.Scanner.class)
public class VideosGridViewTest {
    /**
     * Each test gets a fresh temporary folder, so files one test deletes or creates never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These two are kept for path checks in the favorites, share and delete steps; tiny.mp4 and
     * small.mp4 only need to exist on disk.
     */
    private File beach, city;

    /** The media scanner's part: hands the callback the media store Uri of each scanned file. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * This replaces the real scan for every path passed in. mimeTypes is never read, and the
         * callback runs at once on the calling thread, before scanFile returns.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            Uri media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            for (String path : paths) {
                // Each path must already have a media store row, as a video under the storage root
                // does; with no row the cursor is empty and getLong throws.
                try (Cursor c = context.getContentResolver().query(media, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
                    c.moveToFirst();
                    callback.onScanCompleted(path, ContentUris.withAppendedId(media, c.getLong(0)));
                }
            }
        }
    }

    @Before
    public void media() throws Exception {
        // The folder mirrors a device's external storage path inside the temporary folder.
        File root = tmp.newFolder("storage", "emulated", "0");
        File movies = new File(root, "Movies");
        // 1536 * 1024 bytes shows as 1.5 MB and 20000 bytes as 19.5 KB (20000 / 1024 = 19.53). The
        // last argument sets the order, so city's 3000 sorts ahead of Beach's 1000.
        beach = video(movies, "Beach.mp4", 1536 * 1024, 1000);
        city = video(movies, "city.mp4", 20000, 3000);
        // 15360 bytes is exactly 15 KB, not over it, so tiny.mp4 is never listed; small.mp4 at 100
        // bytes leaves Empty with nothing to list.
        video(movies, "tiny.mp4", 15360, 4000);
        video(new File(root, "Empty"), "small.mp4", 100, 1000);
        Host.install(root, true);
        Host.freshDatabases();
    }

    private static ActivityController<VideosGridView> open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; settle then runs
        // before any caller reads the grid.
        ActivityController<VideosGridView> c = Robolectric.buildActivity(VideosGridView.class, intent).setup();
        Host.settle();
        return c;
    }

    private static VideosGridView open(String name) {
        // The screen takes its folder from the "name" extra, and folderVideos shows the same value
        // becomes the title.
        return open(new Intent(RuntimeEnvironment.getApplication(), VideosGridView.class).putExtra("name", name)).get();
    }

    private static String[] rows(VideosGridView activity) {
        GridView grid = activity.findViewById(R.id.galleryGridView);
        // Rows come from the adapter, each built fresh with no convertView, so no layout pass is
        // needed and rows outside the visible area still count.
        ListAdapter a = grid.getAdapter();
        String[] rows = new String[a.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = texts(a.getView(i, null, grid));
        return rows;
    }

    /** The thumbnail of the grid's row i (the adapter numbers it i). */
    private static View thumb(VideosGridView activity, int i) {
        GridView grid = activity.findViewById(R.id.galleryGridView);
        // measure(0, 0) is unspecified in both directions; the explicit 1000 by 2000 layout then
        // makes the grid create its child views before one is looked up.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        // Child index i equals adapter position i only while the first row is on screen; the
        // thumbnail inside that child carries view id i.
        return grid.getChildAt(i).findViewById(i);
    }

    private static ActionBarContextView actionBar(VideosGridView activity) {
        return activity.findViewById(androidx.appcompat.R.id.action_context_bar);
    }

    private static boolean actionItem(VideosGridView activity, int id) {
        ViewGroup bar = actionBar(activity);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                // performIdentifierAction runs the item's handler and returns whether it was
                // handled.
                return ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        // False also comes back when the bar holds no menu view.
        return false;
    }

    private static String confirm() {
        // The latest dialog must be an AlertDialog or the cast fails; the message is read before
        // the click because the positive button dismisses the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = message(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is settled before the caller checks files, toasts or the database.
        Host.settle();
        return message;
    }

    // The folder's videos over 15 KB, newest first, with name and size; "hide info"; the
    // no-data text for a folder without such videos.
    @Test
    public void folderVideos() {
        VideosGridView grid = open("Movies");
        assertEquals("Movies", grid.getTitle().toString());
        assertArrayEquals(new String[]{"city.mp4|19.5 KB", "Beach.mp4|1.5 MB"}, rows(grid));
        assertEquals(View.GONE, grid.findViewById(R.id.no_data_txt).getVisibility());

        // The setting is written through the first activity and read by a newly opened one, where
        // each of the two rows' text comes back empty.
        new SharedPref(grid).setHideInfo(true);
        assertArrayEquals(new String[]{"", ""}, rows(open("Movies")));
        // Empty holds only small.mp4, which is under the size limit, so the no-data text shows.
        assertEquals(View.VISIBLE, open("Empty").findViewById(R.id.no_data_txt).getVisibility());
    }

    // The search field filters by path, case-insensitive; clearing it shows all again.
    @Test
    public void search() {
        VideosGridView grid = open("Movies");
        SearchView search = grid.findViewById(R.id.action_search);
        // This expands the field; setQuery with submit false goes through the text-change listener
        // rather than a submit.
        search.setIconified(false);
        // Upper-case BEACH still finds Beach.mp4, so matching ignores case.
        search.setQuery("BEACH", false);
        assertArrayEquals(new String[]{"Beach.mp4|1.5 MB"}, rows(grid));
        // This matches both listed files through the folder part of their path; a match on file
        // names alone would find none.
        search.setQuery("movies/", false);
        assertEquals(2, rows(grid).length);
        search.setQuery("zzz", false);
        assertEquals(0, rows(grid).length);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.no_data_txt).getVisibility());
        search.setQuery("", false);
        assertEquals(2, rows(grid).length);
        assertEquals(View.GONE, grid.findViewById(R.id.no_data_txt).getVisibility());
    }

    // Long press starts the selection (count in the title); add to favorites, share,
    // delete (confirm, media store delete, progress, grid updated).
    @Test
    public void multiSelect() {
        VideosGridView grid = open("Movies");
        // Row 0 is city (the newest) and row 1 is Beach; the long press starts selection and the
        // plain click adds to it.
        thumb(grid, 0).performLongClick();
        thumb(grid, 1).performClick();
        // The title has two spaces between the count and the word, and a single selection reads "1
        // item".
        assertEquals("2  items", actionBar(grid).getTitle().toString());
        assertTrue(actionItem(grid, R.id.action_favrt));
        assertEquals("Do you want to add these 2 items to favorites?", confirm());
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        QueryClass db = new QueryClass(grid);
        assertTrue(db.isFavoriteVideo(city.getPath()) && db.isFavoriteVideo(beach.getPath()));

        // The selection is empty again after the favorites action, so this long press picks Beach
        // alone.
        thumb(grid, 1).performLongClick();
        assertEquals("1  item", actionBar(grid).getTitle().toString());
        assertTrue(actionItem(grid, R.id.action_share));
        // Share goes through a chooser that wraps SEND_MULTIPLE even for one video, with a content
        // Uri from the app's provider authority rather than a file path.
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.solsarix.osmplayer.provider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath().endsWith("/Beach.mp4"));

        thumb(grid, 0).performLongClick();
        assertTrue(actionItem(grid, R.id.action_delete));
        assertEquals("Do you want to delete this item?", confirm());
        // The file is gone at once, because deleting the media store row removes the file from
        // disk.
        assertFalse(city.exists());
        // This runs the main-looper tasks due within two seconds of fake time, so the delayed grid
        // update lands before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(new String[]{"Beach.mp4|1.5 MB"}, rows(grid));
    }

    // FAB, then the heart: favorites from the database, newest added first; reloaded on
    // return when the player removed one.
    @Test
    public void favorites() {
        QueryClass db = new QueryClass(RuntimeEnvironment.getApplication());
        // The fourth argument orders favorites: Beach's "2000" lists ahead of city's "1000".
        db.insertVideo("Beach.mp4", beach.getPath(), "1.5 MB", "2000", 1, 0);
        db.insertVideo("city.mp4", city.getPath(), "19.5 KB", "1000", 1, 0);
        // gone.mp4 has the highest value, "3000", but no file on disk, and it is not listed, so
        // favorites whose file is missing are left out.
        db.insertVideo("gone.mp4", beach.getParent() + "/gone.mp4", "1 MB", "3000", 1, 0);

        VideoFolders folders = Robolectric.buildActivity(VideoFolders.class).setup().get();
        Host.settle();
        // The FAB is expanded, then the heart button starts the grid screen. Robolectric only
        // records that start, so the intent is taken and opened here.
        folders.findViewById(R.id.fab_Expand).performClick();
        folders.findViewById(R.id.layout_favorite).performClick();
        ActivityController<VideosGridView> c = open(shadowOf(folders).getNextStartedActivity());
        VideosGridView grid = c.get();
        assertEquals("Favorites", grid.getTitle().toString());
        assertArrayEquals(new String[]{"Beach.mp4|1.5 MB", "city.mp4|19.5 KB"}, rows(grid));

        // Row 0 is Beach; tapping it starts MainActivity with the video's path as the "path"
        // extra.
        thumb(grid, 0).performClick();
        Intent play = shadowOf(grid).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(beach.getPath(), play.getStringExtra("path"));
        // the player removes the favorite and says so
        db.refreshFavoriteList(beach.getPath(), "REMOVE", "4000");
        new SharedPref(grid).setRemovedFromFavorites(true);
        // Pausing and resuming with the flag set reloads the list from the database: Beach is gone
        // and the flag is cleared.
        c.pause().resume();
        Host.settle();
        assertArrayEquals(new String[]{"city.mp4|19.5 KB"}, rows(grid));
        assertFalse(new SharedPref(grid).isRemovedFromFavorites());
    }
}
