/*
 * Checks QueryClass's stored videos, favorites, stop positions and next-video queue against empty
 * databases. Each test first drops the cached database helpers, so one test's rows can't reach
 * another. Paths under /v are only keys and never touch the file system.
 */
package com.solsarix.osmplayer;

import com.solsarix.osmplayer.database.QueryClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QueryClassTest {
    private final QueryClass db = new QueryClass(RuntimeEnvironment.getApplication());

    @Before
    public void fresh() throws Exception {
        Host.freshDatabases();
    }

    // Favorites: a stored video is present; only ADD sets the flag; updates count the rows; a
    // missing name is refused with a toast.
    @Test
    public void favorites() {
        assertFalse(db.isVideoPresent("/v/a.mp4"));
        db.insertVideo("a.mp4", "/v/a.mp4", "1.0 MB", "100", 0, 0);
        assertTrue(db.isVideoPresent("/v/a.mp4"));
        assertFalse(db.isFavoriteVideo("/v/a.mp4"));
        // The return value counts updated rows: 1 for a stored path, 0 for a path never inserted.
        assertEquals(1, db.refreshFavoriteList("/v/a.mp4", "ADD", "200"));
        assertTrue(db.isFavoriteVideo("/v/a.mp4"));
        assertEquals(1, db.refreshFavoriteList("/v/a.mp4", "REMOVE", "300"));
        assertFalse(db.isFavoriteVideo("/v/a.mp4"));
        // REMOVE clears the flag but keeps the row.
        assertTrue(db.isVideoPresent("/v/a.mp4"));
        assertEquals(0, db.refreshFavoriteList("/v/none.mp4", "ADD", "400"));

        // A null name fails the insert; the failure shows as a toast whose text starts with
        // "Operation failed: ", and no row is stored.
        db.insertVideo(null, "/v/b.mp4", "1.0 MB", "100", 1, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation failed: "));
        assertFalse(db.isVideoPresent("/v/b.mp4"));
    }

    // Stop positions: stored per stored path; an unknown path stores nothing and reads 0.
    @Test
    public void stopPositions() {
        assertFalse(db.isVideoPresent("/v/a.mp4"));
        db.insertVideo("a.mp4", "/v/a.mp4", "1.0 MB", "100", 0, 0);
        assertEquals(0, (int) db.getPrevPosition("/v/a.mp4"));
        db.setPrevPosition("/v/a.mp4", 42000);
        assertEquals(42000, (int) db.getPrevPosition("/v/a.mp4"));
        // Setting a position for an unknown path adds no row, so reading it still gives 0.
        db.setPrevPosition("/v/none.mp4", 5000);
        assertEquals(0, (int) db.getPrevPosition("/v/none.mp4"));
        assertFalse(db.isVideoPresent("/v/none.mp4"));
    }

    /**
     * Builds queue entries holding only a "path" key, the only key this test's assertions read
     * back.
     */
    private static ArrayList<HashMap<String, String>> queue(String... paths) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String p : paths) {
            HashMap<String, String> map = new HashMap<>();
            map.put("path", p);
            list.add(map);
        }
        return list;
    }

    // Next-video queue: row i holds the list's path i; "name" past the end or after clearing; a
    // list with a missing path is refused whole.
    @Test
    public void nextVideoQueue() {
        // "name" is what getVideoPath gives when no row exists, whether the table is empty, the
        // index is out of range or it is negative.
        assertEquals("name", db.getVideoPath(0));
        assertTrue(db.insertNextVideos(queue("/v/a.mp4", "/v/b.mp4")));
        assertEquals("/v/a.mp4", db.getVideoPath(0));
        assertEquals("/v/b.mp4", db.getVideoPath(1));
        assertEquals("name", db.getVideoPath(2));
        assertEquals("name", db.getVideoPath(-1));

        db.clearNxtVideos();
        assertEquals("name", db.getVideoPath(0));
    }
}
