/*
 * Shows the videos of one media-store album, or the app's own favorites list, as a thumbnail grid.
 * The grid offers search, a choice of column count and a switch to hide video info, and selected
 * videos can be shared, deleted or added to favorites. LoadAlbumImages fills two lists off the UI
 * thread: originalVideoDetailsList keeps every loaded video, and videoList holds what the grid
 * shows, which the search filter replaces. SingleAlbumAdapter binds videoList rows and sends each
 * tap either to playback in MainActivity or to selection through onMultiSelect. Long-pressing
 * starts an action mode, and on exit showDialog and the removeMultiSelect flag decide whether the
 * selection is simply cleared or the timed delete progress runs and ends in updateGrid.
 */
package com.solsarix.osmplayer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.database.HelperClass;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.util.ActivityAnimation;
import com.solsarix.osmplayer.util.Function;
import com.solsarix.osmplayer.util.MapComparator;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class VideosGridView extends AppCompatActivity {


    /**
     * Replaced in onCreate by the "name" intent extra, which is either a media-store bucket name
     * or the favorites marker string.
     */
    private String album_name = "OK";
    private GridView galleryGridView;

    private Activity activity;
    /**
     * Despite its name this holds the whole screen width in dp, computed in onCreate and reused by
     * columnChanges to split the width into columns.
     */
    private float dp;
    /**
     * Width of one grid column in pixels; getView also uses it as the row height, adding room for
     * the text when info is shown.
     */
    private float px;
    private TextView noData;

    private final Handler progressHandler = new Handler();
    private MenuItem deleteItem;
    private Runnable progressRunnable;
    private TextView viewBlocker;
    private Menu mainMenu;
    private ActionMode actionMode;
    /**
     * True while the grid is in selection mode; getView reads it to choose between the play icon
     * and the selection overlay.
     */
    private boolean isMultiSelect = false;
    private SingleAlbumAdapter adapter;
    /**
     * The list SingleAlbumAdapter actually reads, which is videoList; the adapter constructor,
     * onMultiSelect and updateGrid all point it back at videoList.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Currently selected rows. Membership is tested with HashMap equality, so a map with the same
     * keys and values counts as the same video.
     */
    private ArrayList<HashMap<String, String>> multiSelectItems;
    /**
     * Read by onDestroyActionMode: true means only clear the selection, false means a confirmed
     * delete is pending and the progress dialog must run first.
     */
    private boolean removeMultiSelect = true;
    private SearchView searchView;

    private boolean isSearchOpen = false;

    private SharedPref sharedpref;
    private FrameLayout frameLayout;
    private AdView mAdView;

    private QueryClass dbQuery;
    private TextView searchText;
    private boolean isFavoriteAct = false;
    private SQLiteDatabase sqlDB;
    /**
     * Set when a tap starts playback, so onResume knows a reload may be needed after returning
     * from the player; cleared again by onPostExecute.
     */
    private boolean isVideoPlayed = false;
    private boolean shouldHideInfo;
    /**
     * The rows the grid shows, either the full list or the result of the latest search.
     */
    private ArrayList<HashMap<String, String>> videoList= new ArrayList<>();
    /**
     * Every video loaded for this screen, unaffected by search; filter always starts from this
     * list so that clearing the query brings back every row.
     */
    private ArrayList<HashMap<String, String>> originalVideoDetailsList = new ArrayList<>();
    /**
     * Menu of the running action mode, set in onCreateActionMode; deleteInvisible, deleteVisible
     * and the long-click handler need it to be non-null.
     */
    private Menu contextMenu;


    // Image Actions Items

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActtionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // The inflated menu is kept in contextMenu so the long-click handler can hide the
            // favorites or delete action for each selection.
            inflater.inflate(R.menu.menu_multi_select, menu);
            contextMenu = menu;
            return true;
        }

        // Called each time the action mode is show. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Favorites and delete only open a confirmation dialog here; the dialog's buttons
            // finish the action mode, while share finishes it directly.
            switch (item.getItemId()) {
                case R.id.action_favrt:
                    showDialog("Add to favorites");
                    return true;
                case R.id.action_share:
                    ArrayList<Uri> videoUris = new ArrayList<>();
                    // Below Lollipop a plain file URI is shared. On newer releases each path goes
                    // through FileProvider with the app's provider authority, so the receiving app
                    // gets a content URI.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        for (int i = 0; i < multiSelectItems.size(); i++) {
                            videoUris.add(Uri.fromFile(new File(String.valueOf(multiSelectItems.get(i).get("path")))));
                        }
                    } else {
                        for (int i = 0; i < multiSelectItems.size(); i++) {
                            videoUris.add(FileProvider.getUriForFile(VideosGridView.this, "com.solsarix.osmplayer.provider", new File(String.valueOf(multiSelectItems.get(i).get("path")))));
                        }
                    }
                    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    share.setType("video/*");
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                    startActivity(Intent.createChooser(share, "Share via"));
                    // Sharing changes nothing on disk, so exiting the mode only needs to clear the
                    // selection.
                    removeMultiSelect = true;
                    actionMode.finish();
                    return true;
                case R.id.action_delete:
                    showDialog("delete");
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exit the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // When a delete was confirmed, the flag is false and the selection is kept so that
            // deleteProgressBar and then updateGrid can remove those rows. Any other exit drops
            // the selection and redraws the grid without highlights.
            if (removeMultiSelect) {
                isMultiSelect = false;
                multiSelectItems = new ArrayList<>();
                adapter.notifyDataSetChanged();
            } else deleteProgressBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with it. The removed-from-favorites flag also starts cleared for this screen.
        sharedpref = new SharedPref(this);
        sharedpref.setThemeWithToolBar(this);
        sharedpref.setRemovedFromFavorites(false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_grid);
        album_name = getIntent().getStringExtra("name");
        // This exact marker value switches the screen to favorites mode, which loads from the
        // local database instead of the media store.
        if (album_name.equals("Favorite@#video")) {
            isFavoriteAct = true;
            setTitle("Favorites");
        } else {
            setTitle(album_name);
        }
        shouldHideInfo = sharedpref.hideInfo();
        galleryGridView = findViewById(R.id.galleryGridView);
        noData = findViewById(R.id.no_data_txt);
        viewBlocker = findViewById(R.id.blocker_view2);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels divided by (densityDpi / 160) gives the width in dp. For example, 1080 px at 480
        // dpi is 1080 / 3 = 360 dp, which with 3 columns gives 120 dp per column before it is
        // converted back to pixels.
        dp = displayMetrics.widthPixels / (getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f);
        float columnWidth = dp / sharedpref.loadColumn();
        galleryGridView.setNumColumns(sharedpref.loadColumn());
        px = Function.convertDpToPixel(columnWidth, getApplicationContext());
        galleryGridView.setColumnWidth(Math.round(px));
        // Loading starts before the ad view and dbQuery are set up; the task's results reach the
        // grid only in onPostExecute on the UI thread.
        LoadAlbumImages loadAlbumImages = new LoadAlbumImages();
        loadAlbumImages.execute();
        // code for action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // For Ads
        frameLayout = findViewById(R.id.adView);
        // A banner is built only when the saved ad status is at least 3 and either no ad click is
        // recorded or the last click is more than 21600000 ms (6 hours) old. Building it clears
        // the stored click flag again.
        if (sharedpref.getAdStatus() >= 3 && (!sharedpref.getClickStatus() || (System.currentTimeMillis() - sharedpref.getClickedTime()) > 21600000)) {
            sharedpref.setClickStatus(false);
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            frameLayout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                // Opening an ad records the time and the click, which keeps banners off for the
                // next 6 hours and stops onResume from resuming this one.
                public void onAdOpened() {
                    sharedpref.setClickedTime(System.currentTimeMillis());
                    sharedpref.setClickStatus(true);
                }

                public void onAdClosed() {
                    mAdView.pause();
                    frameLayout.setVisibility(View.GONE);
                }
            });
        }
        // For Ads End

        dbQuery = new QueryClass(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // for ads resume
        if (mAdView != null && !sharedpref.getClickStatus()) mAdView.resume();
        // Reloads only if a video was played from the favorites grid and the shared flag says a
        // favorite was removed meanwhile, so the grid drops that video.
        if (isVideoPlayed && isFavoriteAct && sharedpref.isRemovedFromFavorites()) {
            LoadAlbumImages loadAlbumImages = new LoadAlbumImages();
            loadAlbumImages.execute();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Whoever started this screen gets RESULT_OK however it closes, here and in onBackPressed.
        setResult(Activity.RESULT_OK);
        //for ads destroy
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();

    }


    @Override
    public void onBackPressed() {
        // While search is open, Back clears the query and collapses the search view instead of
        // leaving. The empty query text also makes the query listener restore the full list.
        if (isSearchOpen) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        } else {
            setResult(Activity.RESULT_OK);
            ActivityAnimation.leftToRightAnimation(this);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hide_show_video_info_menu, menu);
        mainMenu = menu;
        // The option for the column count already in use is hidden. columnChanges calls
        // invalidateOptionsMenu so that this check runs again with the new value.
        MenuItem menuItem = mainMenu.findItem(R.id.two_column);
        if (sharedpref.loadColumn() == 2) menuItem.setVisible(false);
        menuItem = mainMenu.findItem(R.id.three_column);
        if (sharedpref.loadColumn() == 3) menuItem.setVisible(false);
        menuItem = mainMenu.findItem(R.id.four_column);
        if (sharedpref.loadColumn() == 4) menuItem.setVisible(false);
        // Get the SearchView and set the searchable configuration
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setIconifiedByDefault(true);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        // The SearchView's inner text field is found by its framework id so that its colours and
        // hint can be set.
        searchText = searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        searchText.setTextColor(Color.parseColor("#F80000"));
        searchText.setHintTextColor(Color.parseColor("#50000000"));
        searchText.setHint("Enter video name");
        searchText.setBackgroundColor(Color.parseColor("#FFFFFF"));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearchOpen = true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.setQuery("", false);
                searchView.onActionViewCollapsed();
                isSearchOpen = false;
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public synchronized boolean onQueryTextChange(String text) {
                // Each change filters the full list again and binds a new adapter. Creating the
                // adapter also empties multiSelectItems, so any selection is dropped.
                videoList = filter(originalVideoDetailsList, text);
                adapter = new SingleAlbumAdapter(VideosGridView.this, videoList, multiSelectItems);
                galleryGridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        return true;
    }

    /**
     * Keeps the rows whose full path contains the text, ignoring case, in their original order. An
     * empty text matches every row, because every string contains "". The folder part of the path
     * counts too, so "cat" matches both /cats/a.mp4 and /x/Cat.mp4. Each map must carry a "path"
     * value.
     */
    private ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> arrayList, String text) {
        text = text.toLowerCase();
        ArrayList<HashMap<String, String>> filteredArrayList = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).get("path").toLowerCase().contains(text))
                filteredArrayList.add(arrayList.get(i));
        }
        return filteredArrayList;

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            // The label is refreshed each time the action-bar menu opens, so it always offers the
            // opposite of the saved hide-info setting.
            mainMenu.findItem(R.id.hide_show_info).setTitle(sharedpref.hideInfo() ? "Show video info" : "Hide video info");
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.two_column:
                columnChanges(2);
                return true;
            case R.id.three_column:
                columnChanges(3);
                return true;
            case R.id.four_column:
                columnChanges(4);
                return true;
            // getView sets row height and text visibility only when it inflates a new row. Setting
            // the adapter again discards the recycled rows, so every row is rebuilt with the new
            // setting.
            case R.id.hide_show_info:
                shouldHideInfo = !shouldHideInfo;
                sharedpref.setHideInfo(shouldHideInfo);
                galleryGridView.invalidateViews();
                galleryGridView.setAdapter(adapter);
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Saves the new count, marks the column setting as changed, and recomputes the column width
     * from the stored screen width in dp. For example, 360 dp and 4 columns gives 90 dp per
     * column. The adapter is set again so that rows are re-inflated at the new height.
     */
    private void columnChanges(Integer value) {
        sharedpref.setColumn(value);
        sharedpref.setColumnChange(true);
        float columnWidth = dp / sharedpref.loadColumn();
        galleryGridView.setNumColumns(sharedpref.loadColumn());
        px = Function.convertDpToPixel(columnWidth, getApplicationContext());
        galleryGridView.setColumnWidth(Math.round(px));
        invalidateOptionsMenu();
        galleryGridView.setAdapter(adapter);
        galleryGridView.invalidateViews();
    }


    /**
     * Toggles the row at this position of videoList and puts the count in the action-mode title,
     * for example "2  items" or "1  item". When the last selected row is toggled off, the mode
     * finishes and onDestroyActionMode clears the selection. This does nothing while no action
     * mode exists.
     */
    private void onMultiSelect(int position) {
        if (actionMode != null) {
            if (multiSelectItems.contains(videoList.get(position)))
                multiSelectItems.remove(videoList.get(position));
            else multiSelectItems.add(videoList.get(position));
            if (multiSelectItems.size() > 1)
                actionMode.setTitle("" + multiSelectItems.size() + "  items");
            else if (multiSelectItems.size() == 1)
                actionMode.setTitle("" + multiSelectItems.size() + "  item");
            else actionMode.finish();
            this.data = videoList;
        }
    }


    private void deleteInvisible() {
        // Requires contextMenu to be set, which happens when the action mode is created.
        deleteItem = contextMenu.findItem(R.id.action_delete);
        deleteItem.setVisible(false);
    }

    private void deleteVisible() {
        deleteItem = contextMenu.findItem(R.id.action_delete);
        deleteItem.setVisible(true);
    }

    //  Method for progressBar

    private void deleteProgressBar() {
        // The bar's maximum is the number of selected items. The runnable below adds one step
        // every 500 ms and calls updateGrid once the bar is full.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMax(multiSelectItems.size());
        progressDialog.setMessage("Deleting...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.show();

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // For 3 items the bar goes 0→1 at once, 1→2 at 500 ms and 2→3 at 1000 ms, and at
                // 1500 ms it sees 3 == 3, dismisses and updates the grid. With an empty selection
                // it dismisses on the first run.
                if (progressDialog.getProgress() == progressDialog.getMax()) {
                    progressHandler.removeCallbacks(progressRunnable);
                    progressDialog.dismiss();
                    updateGrid();

                } else {
                    progressDialog.incrementProgressBy(1);
                    progressHandler.postDelayed(this, 500);
                }
            }
        };
        // Runs on the handler's thread, which is the UI thread here since the Handler was created
        // with the activity, so updateGrid may touch the adapter.
        progressHandler.postDelayed(progressRunnable, 0);
    }

    /**
     * Removes the selected maps from both the shown and the full list. HashMap equality lets a map
     * from one list remove its equal copy from the other, and remove takes only the first equal
     * entry. Afterwards selection mode ends and removeMultiSelect is reset for the next action
     * mode.
     */
    private void updateGrid() {
        for (int i = 0; i < multiSelectItems.size(); i++) {
            videoList.remove(multiSelectItems.get(i));
            originalVideoDetailsList.remove(multiSelectItems.get(i));
            this.data = videoList;
        }
        isMultiSelect = false;
        multiSelectItems = new ArrayList<>();
        adapter.notifyDataSetChanged();
        removeMultiSelect = true;
    }

    /**
     * Fills videoList and originalVideoDetailsList, from the media store for an album or from the
     * local videos table for favorites, and binds a new adapter when done.
     */
    private class LoadAlbumImages extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both lists are emptied on the UI thread before the background query, so a reload
            // from onResume does not add duplicates.
            videoList.clear();
            originalVideoDetailsList.clear();
            Function.setProgressDialog(VideosGridView.this);
        }

        protected String doInBackground(String... args) {
            String selection;
            String orderBy;
            // Album mode: videos whose media-store bucket name equals album_name, newest modified
            // first.
            if (!isFavoriteAct) {

                selection = "bucket_display_name = ?";
                orderBy = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
                String videoPath;

                Cursor cursor = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE}, selection, new String[]{album_name}, orderBy);
                while (cursor != null && cursor.moveToNext()) {
                    videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                    String date = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                    String size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    // Rows missing the path, date or size are skipped. Files of 15360 bytes (15
                    // KiB) or less are left out, and a size that fails to parse is skipped
                    // silently. Each list gets its own map built from the same values.
                    if (size != null && videoPath != null && date != null) {
                        try {
                            if (Long.parseLong(size) > 15360) {
                                videoList.add(Function.buildVideoMap(null, videoPath, date, null, size, null, null, null));
                                originalVideoDetailsList.add(Function.buildVideoMap(null, videoPath, date, null, size, null, null, null));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (cursor != null) cursor.close();

            } else {
                // Favorites mode reads rows flagged is_favorite = 1 from the app's database, which
                // is closed in the finally block.
                sqlDB = HelperClass.getInstance(VideosGridView.this).getWritableDatabase();
                Cursor cursor = null;
                String id;
                String name;
                String vidSize;
                String vidPath;
                String time;
                try {
                    cursor = sqlDB.query("videos", null, "is_favorite = ? ", new String[]{"1"}, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                            name = cursor.getString(cursor.getColumnIndex("name"));
                            vidPath = cursor.getString(cursor.getColumnIndex("video_path"));
                            vidSize = cursor.getString(cursor.getColumnIndex("video_size"));
                            time = cursor.getString(cursor.getColumnIndex("time_added_to_favorite"));
                            try {
                                // Here the size check uses the file on disk, not the stored size,
                                // so a favorite whose file is missing has length 0 and is left
                                // out.
                                if (new File(vidPath).length() > 15360) {
                                    videoList.add(Function.buildVideoMap(null, vidPath, null, null, vidSize, name, id, time));
                                    originalVideoDetailsList.add(Function.buildVideoMap(null, vidPath, null, null, vidSize, name, id, time));
                                }
                            } catch (Exception ignored) {
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (final Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    sqlDB.close();
                    try {
                        // Both lists are sorted with MapComparator on the "time" key, which holds
                        // the stored time the video was added to favorites. Sorting errors are
                        // ignored and leave the database order.
                        Collections.sort(videoList, new MapComparator("time", "dsc"));
                        Collections.sort(originalVideoDetailsList, new MapComparator("time", "dsc"));
                    } catch (Exception ignored) {
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Building the adapter also resets multiSelectItems and points data at videoList.
            adapter = new SingleAlbumAdapter(VideosGridView.this, videoList, multiSelectItems);
            // After a reload triggered from onResume the grid views are invalidated and the shared
            // flag is cleared, so returning again does not reload a second time.
            if (sharedpref.isRemovedFromFavorites() && isVideoPlayed && isFavoriteAct) {
                galleryGridView.invalidateViews();
                sharedpref.setRemovedFromFavorites(false);
            }
            galleryGridView.setAdapter(adapter);
            // Cleared so that onResume reloads only after a new playback from this grid.
            isVideoPlayed = false;
            Function.dismiss();
        }
    }

    private void showDialog(final String order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";
        // The message is built from the selection count, for example "Do you want to delete these
        // 3 items?" or the singular form for one item.
        int size = multiSelectItems.size();
        if (order.equals("delete")) {
            if (size == 1)
                message = "Do you want to delete this item?";
            else
                message = "Do you want to delete these " + multiSelectItems.size() + " items?";

        } else {
            if (size == 1)
                message = "Do you want to add this item to favorites?";
            else
                message = "Do you want to add these " + multiSelectItems.size() + " items to favorites?";
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Each existing file is first scanned so the media store returns its content URI,
                // and the file is then deleted through the content resolver with that URI. The
                // delete runs in the scan callback, after this dialog may already be closed.
                if (order.equals("delete")) {
                    for (int i = 0; i < multiSelectItems.size(); i++) {
                        File file = new File(String.valueOf(multiSelectItems.get(i).get("path")));
                        if (file.exists()) {
                            try {
                                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        getApplicationContext().getContentResolver().delete(uri, null, null);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Keeps the selection alive through actionMode.finish(), so that
                    // onDestroyActionMode starts deleteProgressBar and updateGrid removes these
                    // rows.
                    removeMultiSelect = false;
                } else {
                    for (int i = 0; i < multiSelectItems.size(); i++) {
                        String path = multiSelectItems.get(i).get("path");
                        // A path not yet in the database is inserted with its file name, a
                        // formatted size and the current time. A known path is marked as favorite
                        // again with the current time.
                        if (!dbQuery.isVideoPresent(path)) {
                            String vidSize = Function.formatFileSize(Long.parseLong(multiSelectItems.get(i).get("size")));
                            String vidName = new File(multiSelectItems.get(i).get("path")).getName();
                            dbQuery.insertVideo(vidName, path, vidSize, String.valueOf(System.currentTimeMillis()), 1, 0);
                        } else
                            dbQuery.refreshFavoriteList(path, "ADD", String.valueOf(System.currentTimeMillis()));
                    }
                    // The toast uses the activity field, which the adapter constructor sets, so
                    // the adapter must already exist.
                    Toast.makeText(activity, "Added to favorites", Toast.LENGTH_LONG).show();
                    removeMultiSelect = true;
                }
                dialog.dismiss();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Declining clears the selection when the action mode finishes.
                removeMultiSelect = true;
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        // Darkens the background more strongly behind the confirmation dialog.
        if (alert.getWindow() != null) alert.getWindow().setDimAmount(0.8f);
        alert.show();
    }


    /**
     * Binds data (always videoList) to grid rows and holds the click and long-click handlers that
     * drive playback and selection.
     */
    private class SingleAlbumAdapter extends BaseAdapter {

        /**
         * The constructor stores the activity and list for the outer class and replaces the outer
         * selection list with a new empty one, so every new adapter starts with nothing selected.
         */
        SingleAlbumAdapter(Activity activity, ArrayList<HashMap<String, String>> videoInfoList, ArrayList<HashMap<String, String>> multiSelectItems) {
            VideosGridView.this.activity = activity;
            data = videoInfoList;
            VideosGridView.this.multiSelectItems = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // An empty list shows the no-data message, and a list with rows hides it.
            noData.setVisibility(data.size() < 1 ? View.VISIBLE : View.GONE);
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the map; getView reads rows from data directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            SingleAlbumViewHolder holder;
            // Standard view-holder reuse. Height and info visibility are set only on inflation, so
            // a setting change needs a reset adapter to take effect.
            if (view == null) {
                holder = new SingleAlbumViewHolder();
                view = LayoutInflater.from(activity).inflate(
                        R.layout.videos_grid_row, viewGroup, false);
                holder.viewPlace = view.findViewById(R.id.view_place);
                holder.selectedView = view.findViewById(R.id.selected_view);
                holder.galleryImage = view.findViewById(R.id.galleryImage);
                holder.videoIcon = view.findViewById(R.id.video_icon);
                holder.vidTitle = view.findViewById(R.id.tittle);
                holder.vidSize = view.findViewById(R.id.size);
                if (shouldHideInfo) {
                    // With info hidden the row is a square thumbnail of one column width;
                    // otherwise 50 dp is added for the title and size lines.
                    holder.viewPlace.getLayoutParams().height = Math.round(px);
                    holder.vidSize.setVisibility(View.GONE);
                    holder.vidTitle.setVisibility(View.GONE);
                } else {
                    holder.viewPlace.getLayoutParams().height = Math.round(px + Function.convertDpToPixel(50, getApplicationContext()));
                }
                view.setTag(holder);
            } else {
                holder = (SingleAlbumViewHolder) view.getTag();
            }
            holder.galleryImage.setId(position);
            // Three states: a selected row in selection mode shows the overlay, an unselected row
            // in selection mode shows neither, and normal mode shows the play icon.
            if (isMultiSelect && multiSelectItems.contains(data.get(position))) {
                holder.videoIcon.setVisibility(View.GONE);
                holder.selectedView.setVisibility(View.VISIBLE);
            } else if (isMultiSelect) {
                holder.selectedView.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
            } else {
                holder.selectedView.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.VISIBLE);
            }

            if (!shouldHideInfo) {
                // Album rows take the title from the file name and format the raw byte size.
                // Favorite rows use the stored name and the stored size, which was already
                // formatted when it was inserted.
                holder.vidTitle.setText(!isFavoriteAct ? new File(data.get(position).get("path")).getName() : data.get(position).get("name"));
                holder.vidSize.setText(!isFavoriteAct ? Function.formatFileSize(Long.parseLong(data.get(position).get("size"))) : data.get(position).get("size"));
            }
            try {
                // The thumbnail is loaded as a bitmap from the video file, with the path as the
                // cache signature so that each file keeps its own cache entry. Load errors are
                // ignored.
                Glide.with(activity)
                        .asBitmap()
                        .load(new File(data.get(position).get("path")))
                        .apply(new RequestOptions().signature(new ObjectKey(data.get(position).get("path"))))
                        .into(holder.galleryImage);
            } catch (Exception e) {
            }

            // The listeners are set again on every bind so that they capture this row's current
            // position.
            holder.galleryImage.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (!isMultiSelect) {
                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibe != null) vibe.vibrate(50);
                        isMultiSelect = true;
                        // Starting the mode calls onCreateActionMode, which sets contextMenu
                        // before the lines below use it.
                        if (actionMode == null)
                            actionMode = VideosGridView.this.startActionMode(mActionModeCallback);
                    }
                    adapter.notifyDataSetChanged();
                    if (isFavoriteAct) {
                        contextMenu.findItem(R.id.action_favrt).setVisible(false);
                    }
                    // && binds tighter than ||, so delete is hidden in favorites mode, or on
                    // KitKat and later for a path outside /storage/emulated/. For example,
                    // /storage/emulated/0/a.mp4 in an album keeps delete visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !data.get(position).get("path").contains("/storage/emulated/") || isFavoriteAct)
                        deleteInvisible();
                    else deleteVisible();
                    // The long press also toggles this row, so it becomes the first selected item.
                    onMultiSelect(position);
                    return true;
                }
            });
            holder.galleryImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isMultiSelect) {
                        onMultiSelect(position);
                        adapter.notifyDataSetChanged();
                    } else {
                        // The blocker view covers the grid and is handed to Function.hideView with
                        // 1000, to block more taps while the player starts.
                        viewBlocker.setVisibility(View.VISIBLE);
                        Function.hideView(viewBlocker, 1000);
                        isVideoPlayed = true;
                        // The next-videos table is replaced with the current videoList, and the
                        // status flag records whether that insert succeeded. The player receives
                        // the path, the list size and the position.
                        dbQuery.clearNxtVideos();
                        sharedpref.setNxtVideoStatus(false);
                        sharedpref.setNxtVideoStatus(dbQuery.insertNextVideos(videoList));
                        Intent intent = new Intent(VideosGridView.this, MainActivity.class);
                        intent.putExtra("path", videoList.get(position).get("path"));
                        intent.putExtra("count", videoList.size());
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                }
            });
            return view;
        }

        /**
         * Caches the row's child views, stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        class SingleAlbumViewHolder {
            RelativeLayout selectedView;
            ImageView galleryImage;
            ImageView videoIcon;
            TextView vidTitle;
            TextView vidSize;
            LinearLayout viewPlace;
        }
    }
}
