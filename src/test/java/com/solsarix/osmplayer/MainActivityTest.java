/*
 * Drives MainActivity through ActivityControllers over a temporary tree shaped like external
 * storage, which Host.install registers as the media store's folder. open builds and resumes the
 * screen, hands its VideoPlayer a surface, and settles. player, title, visibility and showControls
 * then read the screen the way a user would see it. Documents and documentsProvider make another
 * app's documents provider resolvable, so Uris of its authority reach MainActivity the way a file
 * manager or downloads app would send them. Each test asserts what is played, and which of the
 * play_prev, play_next and restart_btn controls show.
 */
package com.solsarix.osmplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.activity.VideosGridView;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.player.VideoPlayer;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen opened from the grid or another app, resume, favorites. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File movies;

    @Before
    public void setUp() throws Exception {
        // Movies sits under storage/emulated/0, and install gets that 0 folder, so the test's
        // videos lie in a Movies folder of the media root.
        movies = tmp.newFolder("storage", "emulated", "0", "Movies");
        Host.install(movies.getParentFile(), true);
    }

    /** A video file of 20 KB modified at the given second. */
    private File video(String name, long modifiedSec) throws Exception {
        File file = new File(movies, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are all zero; the decoder never reads them, since duration comes from
            // Host's media info for every source.
            out.write(new byte[20000]);
        }
        // setLastModified takes milliseconds, so 3000 seconds becomes 3,000,000 ms; the tests use
        // these times only to order files.
        file.setLastModified(modifiedSec * 1000);
        return file;
    }

    /** Starts the screen and hands its player a display surface, as a display does. */
    static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The player gets the surface callback a TextureView would send, at 1080 by 1920; settle
        // then runs what that callback posted.
        player(screen).onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Host.settle();
        return screen;
    }

    static VideoPlayer player(ActivityController<MainActivity> screen) {
        return screen.get().findViewById(R.id.video_player);
    }

    static String title(ActivityController<MainActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Lets the pending hide run out, then shows the controls (as a tap does). */
    static void showControls(ActivityController<MainActivity> screen) {
        // Advancing the main looper's clock by one second runs every delayed task due by then, so
        // an earlier hide can't undo the show below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player(screen).showControls();
        Host.settle();
    }

    static int visibility(ActivityController<MainActivity> screen, int id) {
        return screen.get().findViewById(id).getVisibility();
    }

    @Test
    public void gridTapPlaysTheFileAndWalksTheQueue() throws Exception {
        // Modified at 3000, 2000 and 1000 seconds; the assertions below expect the queue new, mid,
        // old, with tile 1 being mid.
        video("new.mp4", 3000);
        video("mid.mp4", 2000);
        video("old.mp4", 1000);
        VideosGridView grid = Robolectric.buildActivity(VideosGridView.class,
                new Intent().putExtra("name", "Movies")).setup().get();
        Host.settle();
        GridView tiles = grid.findViewById(R.id.galleryGridView);
        // the tile's picture (its id becomes the position)
        View tile = tiles.getAdapter().getView(1, null, tiles);
        ((ViewGroup) ((ViewGroup) tile).getChildAt(0)).getChildAt(0).performClick();
        // The grid's click started an activity; its Intent is replayed here as a new MainActivity.
        ActivityController<MainActivity> screen = open(shadowOf(grid).getNextStartedActivity());

        assertEquals("mid.mp4", title(screen));
        assertTrue(player(screen).isPlaying());
        showControls(screen);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play_prev));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play_next));

        screen.get().findViewById(R.id.play_next).performClick();
        Host.settle();
        assertEquals("old.mp4", title(screen));
        assertTrue(player(screen).isPlaying());
        showControls(screen);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play_prev));
        // On old.mp4, the last item of the queue, next is hidden while prev stays.
        assertEquals(View.GONE, visibility(screen, R.id.play_next));

        // Two steps back from old.mp4 pass mid.mp4 and reach new.mp4, the first item, where prev
        // is hidden.
        screen.get().findViewById(R.id.play_prev).performClick();
        Host.settle();
        screen.get().findViewById(R.id.play_prev).performClick();
        Host.settle();
        assertEquals("new.mp4", title(screen));
        showControls(screen);
        assertEquals(View.GONE, visibility(screen, R.id.play_prev));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play_next));
    }

    @Test
    public void viewIntentFromAnotherAppPlaysWithoutQueue() throws Exception {
        video("clip.mp4", 1000);
        // a queue left by an earlier grid visit must not be walked
        new SharedPref(RuntimeEnvironment.getApplication()).setNxtVideoStatus(true);
        // Media row 1 is clip.mp4, the only video in the folder.
        ActivityController<MainActivity> screen = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://media/external/video/media/1")));

        assertEquals("clip.mp4", title(screen));
        assertTrue(player(screen).isPlaying());
        showControls(screen);
        // Both queue buttons stay hidden even though the flag set above says a queue exists.
        assertEquals(View.GONE, visibility(screen, R.id.play_prev));
        assertEquals(View.GONE, visibility(screen, R.id.play_next));
    }

    /** Another app's documents provider: a row per document Uri, {_data, _display_name}. */
    public static class Documents extends ContentProvider {
        /**
         * Keyed by the whole document Uri string; index 0 is the _data path and index 1 the
         * display name.
         */
        static final Map<String, String[]> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has one row with exactly the requested columns, so projection must
            // be non-null and the Uri must be a key of ROWS.
            MatrixCursor rows = new MatrixCursor(projection);
            String[] row = ROWS.get(uri.toString());
            Object[] values = new Object[projection.length];
            // _data gets row[0]; every other requested column gets row[1].
            for (int i = 0; i < projection.length; i++) values[i] = row[projection[i].equals("_data") ? 0 : 1];
            rows.addRow(values);
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers Documents under the authority, and lists a provider of that authority for the
     * documents-provider intent, so the framework's document-Uri check accepts Uris of it.
     */
    private static void documentsProvider(String authority) {
        Robolectric.setupContentProvider(Documents.class, authority);
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void documentUrisOfAMediaDocumentAndOfADownloadInASubfolder() throws Exception {
        File storage = movies.getParentFile();
        // Storage-relative paths such as Download/... resolve under the temporary
        // storage/emulated/0 folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File clip = new File(storage, "Download/Shows/clip.mp4");
        clip.getParentFile().mkdirs();
        // Movies holds no files in this test, so this clip is the media store's only entry.
        Files.write(clip.toPath(), new byte[20000]);
        // a media document of type "document": its id is a files-table row
        documentsProvider("com.android.providers.media.documents");
        ActivityController<MainActivity> screen = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.providers.media.documents/document/document%3A1")));
        assertEquals("clip.mp4", title(screen));
        assertTrue(player(screen).isPlaying());

        // a download named clip.mp4, which is not at Download/clip.mp4: the downloads table knows it
        documentsProvider("com.android.providers.downloads.documents");
        // The document Uri and the public_downloads Uri belong to different authorities, so both
        // need a provider.
        documentsProvider("downloads");
        // The document row has no _data, so the file path can only come from the downloads row 7,
        // whose _data is the clip's real path.
        Documents.ROWS.put("content://com.android.providers.downloads.documents/document/7", new String[]{null, "clip.mp4"});
        Documents.ROWS.put("content://downloads/public_downloads/7", new String[]{clip.getPath(), "clip.mp4"});
        screen = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.providers.downloads.documents/document/7")));
        // mPlayer is read by reflection, and its data source must be the file Uri of the clip in
        // Download/Shows.
        MediaPlayer decoder = ReflectionHelpers.getField(player(screen), "mPlayer");
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)),
                shadowOf(decoder).getDataSource());
    }

    @Test
    public void secondVisitResumesAtTheStoredPositionAndOffersRestart() throws Exception {
        String path = video("clip.mp4", 1000).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("path", path).putExtra("count", 1).putExtra("position", 0);
        ActivityController<MainActivity> first = open(intent);
        // The shadow player's position follows the looper clock, so this plays about 20 of the 60
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        int left = player(first).getCurrentPosition();
        // Pausing, stopping and destroying the screen stores where it left off; the next lines
        // read that back.
        first.pause().stop().destroy();
        QueryClass db = new QueryClass(RuntimeEnvironment.getApplication());
        assertEquals(left, (int) db.getPrevPosition(path));
        // Storing a position leaves the video out of favorites.
        assertFalse(db.isFavoriteVideo(path));

        ActivityController<MainActivity> second = open(intent);
        // At least the stored position, since playback may already have moved past it.
        assertTrue(player(second).getCurrentPosition() >= left);
        assertEquals(View.VISIBLE, visibility(second, R.id.restart_btn));
        second.get().findViewById(R.id.restart_btn).performClick();
        Host.settle();
        // Restart seeks back to the start, so the position falls under one second and the button
        // hides.
        assertTrue(player(second).getCurrentPosition() < 1000);
        assertEquals(View.GONE, visibility(second, R.id.restart_btn));
    }

    @Test
    public void favoriteItemAddsAndRemovesTheVideo() throws Exception {
        String path = video("clip.mp4", 1000).getPath();
        ActivityController<MainActivity> screen = open(new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("path", path));
        QueryClass db = new QueryClass(RuntimeEnvironment.getApplication());
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
        Menu menu = player(screen).getToolbar().getMenu();

        // Each call toggles; the item's title flips between "Add to favorites" and "Remove from
        // favorites".
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertTrue(db.isFavoriteVideo(path));
        assertEquals("Remove from favorites", menu.findItem(R.id.action_favorite).getTitle().toString());

        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertFalse(db.isFavoriteVideo(path));
        // A removal also sets the preference flag for removed favorites.
        assertTrue(pref.isRemovedFromFavorites());
        assertEquals("Add to favorites", menu.findItem(R.id.action_favorite).getTitle().toString());
    }
}
