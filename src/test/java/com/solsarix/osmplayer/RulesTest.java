/*
 * Checks the app's pure rules: file-size text, per-folder video counts from the media store, the
 * map ordering used for lists, and the theme a saved preference selects. Only getCount needs
 * Host.install; the others run against Robolectric's application alone.
 */
package com.solsarix.osmplayer;

import android.content.Context;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;

import com.solsarix.osmplayer.util.Function;
import com.solsarix.osmplayer.util.MapComparator;
import com.solsarix.osmplayer.util.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.solsarix.osmplayer.VideoFoldersTest.video;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A unit only above 1 of it; one decimal.
    @Test
    public void formatFileSize() {
        // Worked: 1536 / 1024 = 1.5 gives "1.5 KB". 1024 itself stays "1024.0 Bytes", since a unit
        // is used only above 1 of it. 1288490189 / 1024^3 is just over 1.2, so it gives "1.2 GB".
        assertEquals("0.0 Bytes", Function.formatFileSize(0));
        assertEquals("1024.0 Bytes", Function.formatFileSize(1024));
        assertEquals("1.5 KB", Function.formatFileSize(1536));
        assertEquals("1024.0 KB", Function.formatFileSize(1024 * 1024));
        assertEquals("2.0 MB", Function.formatFileSize(2 * 1024 * 1024));
        assertEquals("1.2 GB", Function.formatFileSize(1288490189L));
        assertEquals("3.0 TB", Function.formatFileSize(3L << 40));
    }

    // Videos per folder (bucket id); none, or no media store, gives 0.
    @Test
    public void getCount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File movies = tmp.newFolder("Movies");
        // Before install there is no media store, so the count is 0.
        assertEquals(0, Function.getCount(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"));
        video(movies, "a.mp4", 10, 1);
        video(movies, "b.mkv", 10, 1);
        video(tmp.newFolder("Other"), "c.mp4", 10, 1);
        Host.install(tmp.getRoot(), true);
        // The bucket id is the decimal hashCode of the folder's absolute path.
        String bucket = String.valueOf(movies.getAbsolutePath().hashCode());
        // a.mp4 and b.mkv count; c.mp4 lies in the Other bucket.
        assertEquals(2, Function.getCount(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucket));
        assertEquals(0, Function.getCount(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7"));
    }

    private static HashMap<String, String> time(String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put("time", value);
        return map;
    }

    private static List<String> sorted(String order, String... values) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String v : values) list.add(time(v));
        Collections.sort(list, new MapComparator("time", order));
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> map : list) out.add(map.get("time"));
        return out;
    }

    // Numbers compare as numbers ("9" before "10"), other values as text; "dsc" reverses.
    @Test
    public void mapComparator() {
        // Descending numeric order gives 10, 9, 1, where text order would put "9" first.
        assertEquals(Arrays.asList("10", "9", "1"), sorted("dsc", "9", "10", "1"));
        assertEquals(Arrays.asList("1", "9", "10"), sorted("asc", "9", "10", "1"));
        assertEquals(Arrays.asList("b", "a"), sorted("dsc", "a", "b"));
        // An empty order sorts ascending.
        assertEquals(Arrays.asList("a", "b"), sorted("", "b", "a"));
    }

    // Theme 1..8 -> GalleyTheme1..8 (4 by default, 8 for any other number); night mode wins.
    @Test
    public void themeChoice() {
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
        // Index i is the theme expected after setTheme(i): 0 and every number above 7 give
        // GalleyTheme8.
        int[] themes = {R.style.GalleyTheme8, R.style.GalleyTheme1, R.style.GalleyTheme2, R.style.GalleyTheme3,
                R.style.GalleyTheme4, R.style.GalleyTheme5, R.style.GalleyTheme6, R.style.GalleyTheme7,
                R.style.GalleyTheme8, R.style.GalleyTheme8};
        // With no theme saved, the choice is GalleyTheme4.
        assertEquals(R.style.GalleyTheme4, themeOf(pref));
        for (int i = 0; i < themes.length; i++) {
            pref.setTheme(i);
            assertEquals("theme " + i, themes[i], themeOf(pref));
        }
        // Night mode overrides the saved theme number.
        pref.setNightModeState(true);
        assertEquals(R.style.DarkGalleryTheme, themeOf(pref));
    }

    private static int themeOf(SharedPref pref) {
        // The wrapper starts with theme 0, so getThemeResId reports only what setThemeWithToolBar
        // applied.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), 0);
        pref.setThemeWithToolBar(context);
        return context.getThemeResId();
    }
}
