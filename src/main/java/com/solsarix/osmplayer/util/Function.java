/*
 * Static helpers used across the player: runtime permission checks, MediaStore video counts, the
 * string map that describes one video, dp and file size formatting, a shared progress dialog, a
 * network check and delayed view hiding. The helpers are independent of each other except
 * setProgressDialog() and dismiss(). Those two share the static dialog field and must be called in
 * that order.
 */
package com.solsarix.osmplayer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.solsarix.osmplayer.R;

import java.text.DecimalFormat;
import java.util.HashMap;

public class Function {

    public static final String KEY_ALBUM = "album_name";
    public static final String KEY_PATH = "path";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_COUNT = "date";
    public static final String KEY_SIZE = "size";
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "_id";
    public static final String TIME = "time";

    /**
     * Only the last dialog from setProgressDialog() is kept, and dismiss() closes that one. An
     * earlier dialog that was shown but never dismissed can no longer be closed here.
     */
    private static AlertDialog dialog;

    /**
     * Returns false on the first permission not granted. Below Android M, or with a null context
     * or a null permissions array, it returns true, as it does for an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public static HashMap<String, String> buildVideoMap(String album, String path, String timestamp, String countText, String size, String name, String _id, String time) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ALBUM, album);
        map.put(KEY_PATH, path);
        map.put(KEY_TIMESTAMP, timestamp);
        // The countText argument is stored under KEY_COUNT, whose key is "date".
        map.put(KEY_COUNT, countText);
        map.put(KEY_SIZE, size);
        map.put(KEY_NAME, name);
        map.put(KEY_ID, _id);
        map.put(TIME, time);

        return map;
    }

    /**
     * Counts external video rows whose bucket display name equals albumName and returns text such
     * as "12 Videos". A null cursor or any query error gives "0 Videos".
     */
    public static String getCount(Context context, String albumName) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {

            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED};
            cursor = context.getContentResolver().query(uri, projection, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{albumName}, null);
            if (cursor != null) {
                return cursor.getCount() + " Videos";
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return "0 Videos";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return "0 Videos";
    }

    /**
     * Counts rows whose bucket_id equals bucketId. An empty result, a null cursor or an error
     * gives 0.
     */
    public static int getCount(Context context, Uri uri, String bucketId) {
        Cursor cursor = null;
        int videoCount = 0;
        try {
            String[] selectionArgs = new String[]{bucketId + ""};
            cursor = context.getContentResolver().query(uri, null, "bucket_id=?", selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                videoCount = cursor.getCount();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videoCount;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale from dp to pixels: 10 dp at 420 dpi gives 26.25 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Picks the largest binary unit whose value is strictly above 1 and formats it with one
     * decimal. 1536 gives "1.5 KB", but exactly 1024 gives k = 1.0 and so "1024.0 Bytes"; zero or
     * negative sizes also end as Bytes.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("0.0");

        if (t > 1) {
            hrSize = dec.format(t).concat(" TB");
        } else if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        } else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" Bytes");
        }
        return hrSize;
    }

    /**
     * Shows a non-cancelable dialog with the progress layout and stores it for dismiss(). After
     * show(), the window is resized to wrap its content.
     */
    public static void setProgressDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.progress_dialog, null);
        builder.setView(view);

        dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

    }

    public static void dismiss() {
        dialog.dismiss();
    }

    /**
     * True only when the active network carries Wi-Fi or cellular transport. Other transports, no
     * active network or no ConnectivityManager give false. API 23 and later use
     * NetworkCapabilities; older versions use the network type.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                }
            }
        }

        return false;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The view is set GONE after duration milliseconds.
     */
    public static void hideView(final View view, int duration) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, duration);
    }
}
