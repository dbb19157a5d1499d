/*
 * Robolectric tests for the folder list screen and the screens it opens: the storage permission
 * flow, the folder tiles, grid and theme settings, the about, share and rate menu items, and the
 * daily status check. Each test builds a storage tree with media(), hands it to Host.install and
 * starts VideoFolders through start(), which settles pending work through Host before returning. A
 * child screen is driven by taking the intent the folder list started for a result, building that
 * activity from it, and then feeding RESULT_OK back with receiveResult, the order in which the
 * folder list reloads and applies what was changed. Settings pass between screens only through
 * SharedPref and the default preferences.
 */
package com.solsarix.osmplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.solsarix.osmplayer.activity.AboutApp;
import com.solsarix.osmplayer.activity.ThemeSelector;
import com.solsarix.osmplayer.activity.VideoFolders;
import com.solsarix.osmplayer.activity.VideosGridView;
import com.solsarix.osmplayer.util.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFoldersTest {
    /**
     * A fresh folder per test, removed afterwards, so the video trees and the status document
     * never leak into another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates a zero-filled file of the given length and gives it the given modification time,
     * which the folder ordering depends on.
     */
    static File video(File dir, String name, int bytes, long modifiedSeconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength grows the file to the wanted size without writing the bytes one by one.
            out.setLength(bytes);
        }
        // File.setLastModified takes milliseconds, so 3000 s becomes 3,000,000 ms.
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /**
     * Movies gets two files with times 1000 s and 3000 s, and Camera gets one at 2000 s. Movies is
     * therefore the newest folder and holds two videos, which folderList asserts.
     */
    private File media() throws Exception {
        // Passing several names creates the nested path storage/emulated/0 under the temporary
        // folder.
        File root = tmp.newFolder("storage", "emulated", "0");
        video(new File(root, "Movies"), "old.mp4", 20000, 1000);
        video(new File(root, "Movies"), "new.mp4", 20000, 3000);
        video(new File(root, "Camera"), "clip.mp4", 20000, 2000);
        return root;
    }

    /** The texts a row shows, in layout order (the adapters renumber their views' ids). */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        // The instanceof check in the condition ends the loop at once for a view that is neither
        // text nor a group, so such a view adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // GONE and INVISIBLE children are both skipped, so a row with its info hidden yields
            // "", as gridSettings expects.
            if (child.getVisibility() != View.VISIBLE) continue;
            String t = texts(child);
            // The "|" goes only between non-empty parts; "Movies" and "2 Videos" join as "Movies|2
            // Videos".
            if (!t.isEmpty()) all.append(all.length() > 0 ? "|" : "").append(t);
        }
        return all.toString();
    }

    private static ActivityController<VideoFolders> start() {
        // setup() takes the activity through create, start, resume and visible before the settle.
        ActivityController<VideoFolders> c = Robolectric.buildActivity(VideoFolders.class).setup();
        Host.settle();
        return c;
    }

    private static Menu menu(AppCompatActivity activity) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // The true flag resolves references, so value.data holds the colour itself and not a
        // resource id.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Storage refused -> the toast, or the rationale dialog that asks again; granted -> one
    // tile per folder, newest folder first, with "N Videos", in the stored column count.
    @Test
    public void folderList() throws Exception {
        // With this flag false, the first start is expected to request both storage permissions.
        Host.install(media(), false);
        VideoFolders denied = start().get();
        String[] perms = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, perms);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both refused and no rationale flagged, so only the toast appears.
        denied.onRequestPermissionsResult(1, perms, refused);
        assertEquals("Permission not granted. Kindly grant permission from settings.", ShadowToast.getTextOfLatestToast());
        // Once the rationale is flagged for READ_EXTERNAL_STORAGE, a second refusal shows the
        // dialog instead of the toast.
        shadowOf(denied.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        denied.onRequestPermissionsResult(1, perms, refused);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This permission is needed to play videos", message(rationale));
        // The dialog's positive button asks again, this time for the read permission alone.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(denied).getLastRequestedPermission().requestedPermissions);

        // The column count is stored before the second start, so the new screen must read it from
        // preferences.
        new SharedPref(denied).setColumn(2);
        // Permissions are granted on the application, so the activity started next sees them as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        GridView grid = start().get().findViewById(R.id.galleryFolderGridView);
        assertEquals(2, grid.getNumColumns());
        ListAdapter tiles = grid.getAdapter();
        assertEquals(2, tiles.getCount());
        // Movies comes first because its newest file (3000 s) is newer than Camera's (2000 s); the
        // count text has no singular form, hence "1 Videos".
        assertEquals("Movies|2 Videos", texts(tiles.getView(0, null, grid)));
        assertEquals("Camera|1 Videos", texts(tiles.getView(1, null, grid)));
    }

    // 2 columns and "hide info" chosen in a folder are stored and applied; the folder list
    // re-lays out with 2 columns on return.
    @Test
    public void gridSettings() throws Exception {
        Host.install(media(), true);
        VideoFolders folders = start().get();
        GridView folderGrid = folders.findViewById(R.id.galleryFolderGridView);
        // Three columns when nothing has been stored.
        assertEquals(3, folderGrid.getNumColumns());
        // Position 0 is Movies, and it opens with request code 200.
        folderGrid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(folders).getNextStartedActivityForResult();
        assertEquals(200, opened.requestCode);
        VideosGridView videos = Robolectric.buildActivity(VideosGridView.class, opened.intent).setup().get();
        Host.settle();
        assertEquals("Movies", videos.getTitle().toString());
        GridView grid = videos.findViewById(R.id.galleryGridView);

        assertTrue(menu(videos).performIdentifierAction(R.id.two_column, 0));
        assertTrue(menu(videos).performIdentifierAction(R.id.hide_show_info, 0));
        Host.settle();
        assertEquals(2, grid.getNumColumns());
        // The menu hides the entry for the current column count and shows the other one.
        assertFalse(menu(videos).findItem(R.id.two_column).isVisible());
        assertTrue(menu(videos).findItem(R.id.three_column).isVisible());
        assertEquals("", texts(grid.getAdapter().getView(0, null, grid)));
        SharedPref pref = new SharedPref(videos);
        assertTrue(pref.hideInfo());
        assertEquals(2, (int) pref.loadColumn());
        // the overflow, when opened, offers the way back
        ((Toolbar) videos.findViewById(androidx.appcompat.R.id.action_bar)).showOverflowMenu();
        Host.settle();
        assertEquals("Show video info", menu(videos).findItem(R.id.hide_show_info).getTitle().toString());

        videos.onBackPressed();
        // Robolectric does not return results by itself, so the result is delivered by hand after
        // back.
        shadowOf(folders).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals(2, folderGrid.getNumColumns());
        // Applying the new column count on return clears the stored change flag.
        assertFalse(pref.loadColumnChange());
    }

    // A theme and night mode chosen in the settings are stored and applied to the
    // settings and, on return, to the folder list.
    @Test
    public void themeSettings() throws Exception {
        Host.install(media(), true);
        ActivityController<VideoFolders> folders = start();
        assertEquals(0xFF009688, primaryColor(folders.get()));
        // The fab opens the row that holds the settings button, which starts ThemeSelector with
        // code 201.
        folders.get().findViewById(R.id.fab_Expand).performClick();
        folders.get().findViewById(R.id.layout_setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(folders.get()).getNextStartedActivityForResult();
        assertEquals(201, opened.requestCode);
        ActivityController<ThemeSelector> themes = Robolectric.buildActivity(ThemeSelector.class, opened.intent).setup();

        themes.get().findViewById(R.id.theme3).performClick();
        Host.settle();
        assertEquals(3, (int) new SharedPref(themes.get()).loadTheme());
        assertEquals(0xFF4CAF50, primaryColor(themes.get()));
        // Night mode changes the primary colour again, away from the chosen theme's.
        themes.get().findViewById(R.id.night_mode_switch).performClick();
        Host.settle();
        assertTrue(new SharedPref(themes.get()).loadNightModeState());
        assertEquals(0xFF212121, primaryColor(themes.get()));

        themes.get().onBackPressed();
        // On return the folder list takes the stored night mode and shows the same primary colour.
        shadowOf(folders.get()).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals(0xFF212121, primaryColor(folders.get()));
    }

    // About screen; rate (hidden the first day; the web page when no store app); share.
    @Test
    public void aboutRateShare() throws Exception {
        Host.install(media(), true);
        VideoFolders folders = start().get();
        assertTrue(menu(folders).performIdentifierAction(R.id.about, 0));
        AboutApp about = Robolectric.buildActivity(AboutApp.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        assertEquals("OSM Player", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.4", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());

        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertTrue(menu(folders).performIdentifierAction(R.id.share_app, 0));
        Intent chooser = shadowOf(folders).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Epic video player App\nhttps://play.google.com/store/apps/details?id=com.solsarix.osmplayer",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Rate stays hidden while the stored first-use time is less than a day old.
        assertFalse(menu(folders).findItem(R.id.menu_item_rate).isVisible());
        // Setting firstTime back 86,400,001 ms (one day plus 1 ms) crosses that limit; commit
        // writes synchronously, before the menu is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(folders).edit()
                .putLong("firstTime", System.currentTimeMillis() - 86400001L).commit();
        // Invalidating the menu makes it prepared again, so the rate item's visibility is
        // recomputed.
        folders.invalidateOptionsMenu();
        Host.settle();
        assertTrue(menu(folders).findItem(R.id.menu_item_rate).isVisible());
        String web = "http://play.google.com/store/apps/details?id=com.solsarix.osmplayer";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves. With checkActivities on, starting an intent that matches no
        // activity throws, so the menu falls back to this page.
        shadowOf(folders.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(menu(folders).performIdentifierAction(R.id.menu_item_rate, 0));
        assertEquals(web, shadowOf(folders).getNextStartedActivity().getDataString());
    }

    // The daily status check stores the ad level and the update flag; the grid shows the
    // banner at level 3; the update dialog comes after returning from a folder, once.
    @Test
    public void dailyStatus() throws Exception {
        File store = tmp.newFolder("firestore");
        // write puts this line into AdStatus/status.properties inside the folder that the property
        // below names.
        write(store, "v=315");
        System.setProperty("osmplayer.firestore.dir", store.getPath());
        try {
            Host.install(media(), true);
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The active network is given Wi-Fi transport before the first start.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            VideoFolders folders = start().get();
            SharedPref pref = new SharedPref(folders);
            assertEquals(3, (int) pref.getAdStatus());
            // After the first start the ad level is stored, but the update flag stays false until
            // the user returns from a folder.
            assertFalse(pref.getUpdatedStatus());

            ((GridView) folders.findViewById(R.id.galleryFolderGridView)).performItemClick(null, 0, 0);
            ShadowActivity.IntentForResult opened = shadowOf(folders).getNextStartedActivityForResult();
            VideosGridView videos = Robolectric.buildActivity(VideosGridView.class, opened.intent).setup().get();
            // At ad level 3 the folder's grid screen puts an AdView into its ad holder.
            assertTrue(((ViewGroup) videos.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
            videos.onBackPressed();
            shadowOf(folders).receiveResult(opened.intent, Activity.RESULT_OK, null);
            // the dialog before the progress dialog of the reload
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The reload after the result shows its progress dialog last, so the update dialog is
            // the second-to-last dialog shown.
            Dialog update = shown.get(shown.size() - 2);
            assertTrue(update.isShowing());
            assertEquals("App update is available, Update now", message(update));
            assertTrue(pref.getUpdatedStatus());

            // checked at most once a day
            write(store, "v=110");
            start();
            assertEquals(3, (int) pref.getAdStatus());
        } finally {
            // Cleared in finally so the property never reaches another test, even when an
            // assertion fails.
            System.clearProperty("osmplayer.firestore.dir");
        }
    }

    /**
     * Replaces the status document with a single line, creating its folder first.
     */
    private static void write(File store, String line) throws Exception {
        File doc = new File(store, "AdStatus/status.properties");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), line.getBytes(StandardCharsets.UTF_8));
    }
}
