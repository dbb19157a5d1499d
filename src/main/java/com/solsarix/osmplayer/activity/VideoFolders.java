/*
 * Shows the device's video folders as a grid, one tile per folder, built from a MediaStore query
 * that runs in a background task once storage permission is held. onCreate applies the theme and,
 * at most once a day, refreshes the ad and version flags from Firestore. It then wires a floating
 * button that reveals two sub-buttons in staggered steps, sizes the grid columns from the screen
 * width and starts LoadAlbum. LoadAlbum fills albumList, which AlbumAdapter reads by position.
 * Tapping a tile opens VideosGridView for a result, and onActivityResult uses request codes 200,
 * 201 and 202 to choose between reloading, resizing columns, recreating or showing an update
 * prompt.
 */
package com.solsarix.osmplayer.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.util.ActivityAnimation;
import com.solsarix.osmplayer.util.Function;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoFolders extends AppCompatActivity {
    /**
     * Shared state: LoadAlbum clears and refills this list, AlbumAdapter keeps the same list
     * reference and reads it by position, and the tile click listener looks up the tapped folder
     * in it.
     */
    private final ArrayList<HashMap<String, String>> albumList = new ArrayList<>();
    private AlbumAdapter adapter;
    private GridView galleryGridView;
    private LoadAlbum loadAlbumTask;
    /**
     * Set to true just before a child screen opens. The code-200 branch of onActivityResult
     * reloads or resizes only when it is true. It is still false when onCreate tests it, so
     * onCreate loads whenever permission is already held.
     */
    private boolean isActivityAlive = false;
    private static final int REQUEST_PERMISSION_KEY = 1;
    private SharedPreferences prefs;
    private boolean isNightMode = false;
    /**
     * Position of the last opened folder. It is restored with setSelection after each reload, so
     * the grid scrolls back to it.
     */
    private int selectedPos=0;
    private LinearLayout layoutFavorite, layoutSetting;
    private FloatingActionButton fabExpand;
    /**
     * Step counter shared by expandFab and collapseFab: 0 means the first step is due and 1 means
     * the second step is due. Each Runnable sets it back to 0 after its second step.
     */
    private int fabCount = 0;
    /**
     * loadedTheme and isNightMode record the settings in force at creation. The code-201 result
     * compares them with the stored settings to detect a change.
     */
    private int loadedTheme=0;
    /**
     * Screen width in density-independent pixels. It is computed once in onCreate and reused
     * whenever the column count changes.
     */
    private float dp;
    private boolean isFabExpanded = false;
    /**
     * Created on the thread that runs onCreate, so the posted fab steps run on the UI thread and
     * can touch views.
     */
    private final Handler toggleHandler = new Handler();
    private ObjectAnimator rotate;
    private Runnable collapseFab;
    private Runnable expandFab;
    private TextView overlay;
    private TextView viewBlocker;
    /**
     * Column width in pixels. AlbumAdapter also uses it as the tile height, so each tile is as
     * tall as its column is wide.
     */
    private float px;
    private SharedPref sharedPref;
    private String bucket_name = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
    private String bucket_id = MediaStore.Video.Media.BUCKET_ID;
    private String video_path = MediaStore.Video.Media.DATA;
    private String video_date = MediaStore.Video.Media.DATE_MODIFIED;
    /**
     * Compared with the latest version number read from Firestore; a value equal to or above it
     * counts as up to date.
     */
    private int versionCode = 14;
    /**
     * Bucket ids already turned into tiles during the current scan. It is cleared at the start of
     * each scan so a rescan rebuilds every folder.
     */
    private List<String> folderIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        sharedPref = new SharedPref(this);
        sharedPref.setThemeWithToolBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_folders_grid);
        loadedTheme = sharedPref.loadTheme();
        isNightMode = sharedPref.loadNightModeState();

        // updating ad status and latest version, at most once a day
        if (Function.isNetworkConnected(this)) {
            // Runs only when more than a day has passed since the stored time. The failure
            // listener stores nothing, so a failed request is retried on the next launch.
            if (System.currentTimeMillis() - sharedPref.getTime() >  DateUtils.DAY_IN_MILLIS){
                try {
                    // The get is asynchronous. onCreate continues at once, and the success
                    // listener runs later on the main thread.
                    FirebaseFirestore.getInstance().document("AdStatus/status").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // The value of "v" must be one digit followed by a whole number: the
                            // first digit goes to setAdStatus and the rest is the latest version.
                            // For example, "115" stores 1 and compares 15 with versionCode 14, so
                            // an update is flagged.
                            String v = documentSnapshot.getString("v");
                            sharedPref.setAdStatus(Integer.parseInt(v.substring(0,1)));

                            int updateVersion = Integer.parseInt(v.substring(1));
                            // The stored flag is true when up to date. The update prompts in
                            // onActivityResult appear only while it is false.
                            sharedPref.setUpdatedStatus(versionCode >= updateVersion);

                            // The time is written last, after both flags have been stored from the
                            // parsed value.
                            sharedPref.setTime(System.currentTimeMillis());

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }catch (Exception e) {
                    // Only exceptions thrown while starting the request land here. The time is
                    // still recorded, so the next attempt waits another day.
                    sharedPref.setTime(System.currentTimeMillis());
                }
            }
        }

        // fab menu
        fabExpand = findViewById(R.id.fab_Expand);
        fabExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button toggles the menu: "close" when it is open, "open" otherwise.
                handleFab(isFabExpanded ? "close":"open");
            }
        });
        this.layoutFavorite = this.findViewById(R.id.layout_favorite);
        layoutFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFab(isFabExpanded ? "close":"open");
                isActivityAlive = true;
                 // Request code 202 makes onActivityResult run only the update check, so returning
                 // from this screen does not rescan folders.
                 VideoFolders.this.startActivityForResult(new Intent(VideoFolders.this,VideosGridView.class).putExtra("name", "Favorite@#video"), 202);
                ActivityAnimation.rightToLeftAnimation(VideoFolders.this);// start next activity
            }
        });
        layoutSetting = this.findViewById(R.id.layout_setting);
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFab(isFabExpanded ? "close":"open");
                 // Request code 201 makes onActivityResult compare the theme and night mode and
                 // recreate the screen when either changed.
                 VideoFolders.this.startActivityForResult(new Intent(getApplicationContext(), ThemeSelector.class),201);
                ActivityAnimation.rightToLeftAnimation(VideoFolders.this);// start next activity
            }
        });
        overlay = this.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay shown behind the open menu closes the menu.
                handleFab( "close");
            }
        });
        // Made visible when a folder is tapped so that further taps hit it instead of the grid
        // while the next screen opens.
        this.viewBlocker = this.findViewById(R.id.blocker_view1);

        // workaround for overlapping fab
        expandFab = new Runnable() {
            @Override
            public void run() {
                if(fabCount == 0) {
                    VideoFolders.this.layoutSetting.setVisibility(View.VISIBLE);
                    fabCount = 1;
                    toggleHandler.postDelayed(expandFab,50);

                }
               else if(fabCount == 1) {
                    VideoFolders.this.layoutFavorite.setVisibility(View.VISIBLE);
                    fabCount =0;
                }
            }
        };
        // Hides the sub-buttons in the reverse order, Favorite first and then Settings 50 ms
        // later, using the same shared counter.
        collapseFab = new Runnable() {
            @Override
            public void run() {
                if(fabCount == 0) {
                    VideoFolders.this.layoutFavorite.setVisibility(View.INVISIBLE);
                    fabCount = 1;
                    toggleHandler.postDelayed(collapseFab,50);
                }
                else if(fabCount == 1) {
                    VideoFolders.this.layoutSetting.setVisibility(View.INVISIBLE);
                    fabCount = 0;
                }
            }
        };
        // finding gridView id
        this.galleryGridView = this.findViewById(R.id.galleryFolderGridView);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Worked example: widthPixels 1080 at densityDpi 480 gives 1080 / (480 / 160) = 360 dp.
        // With 3 stored columns each column is 120 dp, which is converted back to pixels for
        // setColumnWidth.
        int dpi=getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        DisplayMetrics outMetrics = VideoFolders.this.getResources().getDisplayMetrics ();
        dp= outMetrics.widthPixels/ ( dpi/160f );
        float columnWidth = dp/ sharedPref.loadColumn();
        galleryGridView.setNumColumns(sharedPref.loadColumn());
        this.px = Function.convertDpToPixel(columnWidth, getApplicationContext());
        this.galleryGridView.setColumnWidth(Math.round(px));
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Without permission, the request's answer arrives in onRequestPermissionsResult, which
        // starts the load. With permission already held, the folders load at once.
        if (!Function.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_KEY);
        } else if (!this.isActivityAlive) {
            this.loadAlbumTask = new LoadAlbum();
            this.loadAlbumTask.execute();
        }

    }

    /**
     * Any argument other than "close" opens the menu. Closing hides the overlay, restores the
     * button tint, starts collapseFab at once and rotates the button from 45 to 0 degrees. Opening
     * does the reverse, and the first sub-button appears after 50 ms. Both rotations last 50 ms.
     */
    private void handleFab (String function) {
        if(function.equals("close")) {
            overlay.setVisibility(View.GONE);
            isFabExpanded = false;
            fabExpand.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fabExpand)));
            toggleHandler.postDelayed(collapseFab,0);
            rotate = ObjectAnimator.ofFloat(VideoFolders.this.fabExpand, "rotation",45f, 0f);
        } else {
            overlay.setVisibility(View.VISIBLE);
            isFabExpanded = true;
            fabExpand.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            toggleHandler.postDelayed(expandFab,50);
            rotate = ObjectAnimator.ofFloat(VideoFolders.this.fabExpand, "rotation", 0f, 45f);
        }
        rotate.setDuration(50);
        rotate.start();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
       // While the menu is open, Back only closes it; the screen is left only on a second press.
       if(isFabExpanded) handleFab("close");
       else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode  == REQUEST_PERMISSION_KEY) {
            // Only the first result is checked. In both request paths READ_EXTERNAL_STORAGE is the
            // first permission in the array, so it alone decides whether loading starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.loadAlbumTask = new LoadAlbum();
                this.loadAlbumTask.execute();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The "null" negative text is never used, because type "second" adds no negative
                // button.
                alertDialog("Storage permission", "This permission is needed to play videos", "Grant", "null", "second");
            } else {
                try {
                    Toast.makeText(getBaseContext(), "Permission not granted. Kindly grant permission from settings.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Code 200 is a return from a folder. Permission is checked again before touching storage
       // and is re-requested if missing.
       if (requestCode == 200) {
                String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                if (!Function.hasPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_KEY);
                } else if (this.isActivityAlive) {
                    if(!sharedPref.getUpdatedStatus()) {
                        alertDialog("App Update!!","App update is available, Update now","UPDATE","CANCEL","first");
                    }
                    // The flag is cleared before the new width is applied, so one settings change
                    // is applied once. This branch reuses the existing list and does not rescan.
                    if (sharedPref.loadColumnChange()) {
                        sharedPref.setColumnChange(false);
                        float columnWidth = dp/ sharedPref.loadColumn();
                        this.galleryGridView.setNumColumns(sharedPref.loadColumn());
                        px = Function.convertDpToPixel(columnWidth, getApplicationContext());
                        galleryGridView.setColumnWidth(Math.round(px));
                        // Tile height is set from px only when a row view is inflated, so the
                        // adapter is attached again here instead of the views only being
                        // invalidated.
                        this.galleryGridView.setAdapter(this.adapter);
                        this.galleryGridView.invalidateViews();
                    } else {
                        this.loadAlbumTask = new LoadAlbum();
                        this.loadAlbumTask.execute();
                    }
                }
            } else if (requestCode == 201) {
               // Recreating restarts the activity with the new theme, whose onCreate records fresh
               // values for loadedTheme and isNightMode.
               if (sharedPref.loadTheme() != loadedTheme || sharedPref.loadNightModeState() != isNightMode) {
                       recreate();
                   } else if(!sharedPref.getUpdatedStatus()) {
                   // Not on a screen being recreated: there the update prompt waits for the next return.
                   alertDialog("App Update!!","App update is available, Update now","UPDATE","CANCEL","first");
               }
           } else if(requestCode == 202) {
                if(!sharedPref.getUpdatedStatus()) {
                    alertDialog("App Update!!","App update is available, Update now","UPDATE","CANCEL","first");
                }
           }
           // The base class is called after the request-specific handling, for every request code.
           super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.video_folders_rate_menu, menu);

        // Records the first time the menu is built. The rate item is switched visible only after
        // more than a day has passed since then, and its initial visibility comes from the menu
        // resource.
        if(prefs.getLong("firstTime", -1) == -1) {
            prefs.edit().putLong("firstTime", System.currentTimeMillis()).apply();
        }

        MenuItem item = menu.findItem(R.id.menu_item_rate);
        if(System.currentTimeMillis() - prefs.getLong("firstTime", 0) > DateUtils.DAY_IN_MILLIS) {
                item.setVisible(true);// show rate menu item
        }

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId,menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(VideoFolders.this,AboutApp.class));
                ActivityAnimation.rightToLeftAnimation(VideoFolders.this);
                return true;
            case R.id.menu_item_rate:
                openPlayStoreToRate();
                return  true;
            case R.id.share_app:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            "Epic video player App\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName());
                    startActivity(Intent.createChooser(shareIntent, "Share using"));
                } catch (Exception ignored) {
                }
                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the store app through the market scheme. If no app handles that URI, it falls back to
     * the web listing. NO_HISTORY keeps the store page out of the back stack.
     * FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older versions get the flags
     * without it.
     */
    private void openPlayStoreToRate() {
        Uri marketUri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    /**
     * Type "first" builds the update prompt with Update and Cancel, where Update opens the store
     * page. Any other type builds the permission prompt with a single button that asks for read
     * access again. The dialog cannot be dismissed by tapping outside or by pressing Back.
     */
    private void alertDialog(String title, String message, String positiveText, String negativeText, String type) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
            final String finalType = type;
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (finalType.equals("first")) {
                        openPlayStoreToRate();
                    } else { // type == second
                        ActivityCompat.requestPermissions(VideoFolders.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_KEY);
                    }
                }
            });
            if(type.equals("first")) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.setCancelable(false);
            AlertDialog dialog  = builder.create();
            dialog.show();
            // AlertDialog buttons exist only after show(), so their text sizes are set after it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            if(type.equals("first")) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Showing the update prompt marks the app as up to date. This stops it from
                // repeating on each return until the daily check stores a lower status again.
                sharedPref.setUpdatedStatus(true);
            }
        }

    /**
     * Runs in three steps: onPreExecute on the UI thread empties the list and shows progress,
     * doInBackground queries MediaStore, and onPostExecute attaches a fresh adapter and click
     * handler.
     */
    private class LoadAlbum extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            VideoFolders.this.albumList.clear();
            Function.setProgressDialog(VideoFolders.this);
        }

        @Override
        protected String doInBackground(String... args) {
            Uri uri;
            Cursor cursor = null;
            int column_index_data, column_index_bucket, column_index_bucket_id, column_index_video_date ;
            String thumbnailPath;
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Sorting newest first makes the first row met for each bucket its newest video, and
            // that row supplies the tile's thumbnail and date.
            String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            String[] projection = { bucket_name, bucket_id, video_path, video_date};
            folderIds.clear();
            try{
            // A null selection returns every video in external storage.
            cursor = VideoFolders.this.getContentResolver().query(uri, projection, null,
                    null, sortOrder);

            if(cursor != null && cursor.moveToFirst()) {
                column_index_bucket_id = cursor.getColumnIndexOrThrow(bucket_id);
                column_index_bucket = cursor.getColumnIndexOrThrow(bucket_name);
                column_index_data = cursor.getColumnIndexOrThrow(video_path);
                column_index_video_date = cursor.getColumnIndexOrThrow(video_date);
                do
                {
                    String album_id = cursor.getString(column_index_bucket_id);

                    // one entry per folder, the newest video of it
                    if (folderIds == null || !folderIds.contains(album_id)) {
                        folderIds.add(album_id);
                        int count = Function.getCount(getApplicationContext(), uri, album_id);
                        String bucket = cursor.getString(column_index_bucket);
                        thumbnailPath = cursor.getString(column_index_data);
                        String date = cursor.getString(column_index_video_date);
                        // The count becomes text such as "7 Videos" for a count of 7.
                        VideoFolders.this.albumList.add(Function.buildVideoMap(bucket, thumbnailPath, date, count + " Videos", null, null, null, null));
                    }

                }  while (cursor.moveToNext());
            }
        } catch(Exception e) { }
            finally {
                if ( cursor != null ){
                    cursor.close();
                }
            }
            // The returned string is not read by onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String string) {
            // A new adapter is created on every load but wraps the same albumList instance.
            VideoFolders.this.adapter = new AlbumAdapter(VideoFolders.this, VideoFolders.this.albumList);
            VideoFolders.this.galleryGridView.setAdapter(VideoFolders.this.adapter);
            // setSelection is skipped for an empty list.
            if (VideoFolders.this.albumList.size() >= 1) {
                VideoFolders.this.galleryGridView.setSelection(VideoFolders.this.selectedPos);
            }
            VideoFolders.this.galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Reads the "album_name" key written by Function.buildVideoMap. A null name
                    // shows the error toast and opens nothing.
                    String name = VideoFolders.this.albumList.get(position).get("album_name");
                    if(name != null) {
                        // block further taps while the next screen opens
                        VideoFolders.this.viewBlocker.setVisibility(View.VISIBLE);
                        Function.hideView(viewBlocker,1000);
                        isActivityAlive = true;
                        VideoFolders.this.selectedPos = position;
                        // Request code 200 routes the return to the branch that rechecks
                        // permission and then either resizes or rescans.
                        VideoFolders.this.startActivityForResult(new Intent(VideoFolders.this,VideosGridView.class).putExtra("name", name), 200);
                        ActivityAnimation.rightToLeftAnimation(VideoFolders.this);// start next activity
                    } else {
                        Toast.makeText(VideoFolders.this, "Error!! sorry this folder can't be opened", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Closes the progress dialog opened in onPreExecute, after the grid and click handler
            // are set.
            Function.dismiss();
        }
    }

    /**
     * Reuses row views through a holder stored in each view's tag. Items and ids are just
     * positions, so any caller that needs a folder's data reads albumList directly.
     */
    private class AlbumAdapter extends BaseAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String, String>> data;

        AlbumAdapter(Activity activity, ArrayList<HashMap<String, String>> albumList) {
            this.activity = activity;
            this.data = albumList;
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the folder map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        class AlbumViewHolder {
            ImageView galleryImage;
            TextView gallery_count;
            TextView gallery_title;
            RelativeLayout viewPlace;
        }
        @Override
        public View getView( int position, View view, ViewGroup parent) {
            AlbumViewHolder holder;
            if (view == null) {
                holder = new AlbumViewHolder();

                view = LayoutInflater.from(this.activity).inflate(R.layout.video_folders_row, parent, false);
                holder.viewPlace = view.findViewById(R.id.view_place);
                // The height is set once, at inflation, so a recycled row keeps the px in force
                // when it was created.
                holder.viewPlace.getLayoutParams().height = Math.round(VideoFolders.this.px);
                holder.galleryImage = view.findViewById(R.id.galleryImage);
                holder.gallery_count = view.findViewById(R.id.gallery_count);
                holder.gallery_title = view.findViewById(R.id.gallery_title);

                view.setTag(holder);
            } else {
                holder = (AlbumViewHolder) view.getTag();
            }
            // On every bind the row position is stored as the id of each child view, so a recycled
            // row carries its current position.
            holder.galleryImage.setId(position);
            holder.gallery_count.setId(position);
            holder.gallery_title.setId(position);
            try {
                // The keys "album_name", "date" and "path" must match those written by
                // Function.buildVideoMap. Any exception still returns the row view with whatever
                // was set.
                holder.gallery_title.setText(this.data.get(position).get("album_name"));
                holder.gallery_count.setText(this.data.get(position).get("date"));
                // Glide.with(activity) ties the load to the activity's lifecycle. The path is the
                // cache signature, so each file has its own cache entry.
                Glide.with(this.activity).asBitmap().load(new File(this.data.get(position).get("path")))
                        .apply(new RequestOptions().signature(new ObjectKey(this.data.get(position).get("path")))).into(holder.galleryImage);
                return view;
            } catch (Exception e) {
                return view;
            }


        }

    }
}
