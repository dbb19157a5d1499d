/*
 * Reads and writes two helper-managed databases: the videos table for favourites and resume
 * positions, and the next_videos table for a play order. Each method first opens a writable handle
 * through initialize or initializeNextVideos, runs one operation, and mostly closes the handle in
 * a finally block, so sqlDB and nxtDB only hold the handle of the current call. Most failures
 * become a Toast or a default return value instead of an exception.
 */
package com.solsarix.osmplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryClass {

    private Context context;

    private SQLiteDatabase sqlDB ; //db
    private SQLiteDatabase nxtDB ; //db

    public QueryClass(Context context){
        this.context = context;
    }

    /**
     * Must run before any use of sqlDB because the methods close the handle when done; the shared
     * helper opens a fresh one on each call.
     */
    private void initialize(){
        HelperClass d_base = HelperClass.getInstance(context);
        sqlDB = d_base.getWritableDatabase();
    }

    /**
     * video_path has no unique constraint, so inserting a path that already exists adds a second
     * row for it.
     */
    public void insertVideo(String videoName, String videoPath, String videoSize,
                            String timeAdded, int isFavorite, int stopPosition){
        initialize();

        ContentValues values = new ContentValues();

        values.put("name",videoName);
        values.put("video_path",videoPath);
        values.put("video_size",videoSize);
        values.put("is_favorite",isFavorite);
        values.put("stop_position",stopPosition);
        values.put("time_added_to_favorite", timeAdded);


        try {
            // A NOT NULL violation, such as a null path, surfaces as SQLiteConstraintException, a
            // subclass of the caught type, and is shown in a long Toast.
            sqlDB.insertOrThrow("videos",null,values);
        } catch (SQLiteException e) {
            Toast.makeText(context,"Operation failed: "+e.getMessage(),Toast.LENGTH_LONG).show();
        } finally {
            sqlDB.close();
        }

    }

    /**
     * Any operation other than exactly "ADD" clears the flag, so "add" or "REMOVE" both unset it,
     * and the date is written either way. Returns the count of rows updated, which includes every
     * row sharing the path, or -1 when the update throws.
     */
    public long refreshFavoriteList(String videoFilePath, String operation, String currentDate){
        initialize();

        ContentValues values = new ContentValues();
        if (operation.equals("ADD")) {
            values.put("is_favorite", 1);
        } else {
            values.put("is_favorite",0);
        }
        values.put("time_added_to_favorite",currentDate);

        try {
            return sqlDB.update("videos", values,
                    "video_path = ? ",
                    new String[]{videoFilePath});
        } catch (SQLiteException e) {
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
        } finally {
            // The finally block runs after the return value is computed, so the handle closes
            // before the count reaches the caller.
            sqlDB.close();
        }

        return -1;
    }

    public boolean isFavoriteVideo(String videoPath){
        initialize();

        Cursor cursor = null;
        try {
            // The flag is bound as the string "1"; SQLite applies the INTEGER column's affinity,
            // so it matches rows storing 1.
            cursor = sqlDB.query("videos", /*#1*/
                    null, /*#2*/
                    "video_path = ? AND is_favorite = ? ", /*#3*/
                    new String[]{videoPath, "1"}, /*#4*/
                    null, /*#5*/
                    null, /*#6*/
                    null); /*#7*/

            // moveToFirst is true only when at least one matching row exists, which makes this an
            // existence test.
            return cursor.moveToFirst();
        } catch (Exception e) {
            Toast.makeText(context,"Operation failed",Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqlDB.close();
        }

        return false;
    }

    public void setPrevPosition(String videoPath, Integer position) {
        initialize();

        ContentValues values = new ContentValues();
        values.put("stop_position",position);
        try {
            sqlDB.update("videos",values,"video_path = ? ",new String[]{videoPath});
        } catch (SQLiteException ignored) {
        } finally {
            sqlDB.close();
        }
    }

    public Integer getPrevPosition(String videoPath) {
        initialize();
        // Stays 0 when no row matches or the query fails.
        int position = 0;

        Cursor cursor = null;
        try {
            cursor = sqlDB.query("videos", /*#1*/
                    null, /*#2*/
                    "video_path = ? ", /*#3*/
                    new String[]{String.valueOf(videoPath)}, /*#4*/
                    null, /*#5*/
                    null, /*#6*/
                    null); /*#7*/

            // When several rows share the path, the last row the cursor yields wins: rows holding
            // 1200 then 3400 give 3400.
            if (cursor != null && cursor.moveToFirst())
                do {
                    position = cursor.getInt(cursor.getColumnIndex("stop_position"));
                } while (cursor.moveToNext());
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqlDB.close();
        }

        return position;
    }

    /**
     * This ignores the favourite flag and checks only whether any row holds the path.
     */
    public boolean isVideoPresent(String videoPath) {
        initialize();

        Cursor cursor = null;
        try {
            cursor = sqlDB.query("videos", /*#1*/
                    null, /*#2*/
                    "video_path = ? ", /*#3*/
                    new String[]{String.valueOf(videoPath)}, /*#4*/
                    null, /*#5*/
                    null, /*#6*/
                    null); /*#7*/

            return cursor.moveToFirst();
        } catch (Exception e) {
            Toast.makeText(context,"Operation failed",Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqlDB.close();
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------

    private void initializeNextVideos(){
        // Must run before any use of nxtDB, since the methods close it when done.
        PlayNextHelperClass d_base = PlayNextHelperClass.getInstance(context);
        nxtDB = d_base.getWritableDatabase();
    }

    /**
     * Each entry's list index becomes its _id, so getVideoPath(i) later returns the i-th path.
     * Existing rows stay, so a second call without clearNxtVideos leaves two rows for each index.
     */
    public boolean insertNextVideos(ArrayList<HashMap<String, String>> videoListShuffled) {
        boolean isInserted = true;

        initializeNextVideos();

        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(nxtDB,"next_videos");

        final int _idIndex = inserter.getColumnIndex("_id");
        final int videoPathIndex = inserter.getColumnIndex("video_path");

        try {
            // One transaction batches the inserts; an exception escaping the loop skips
            // setTransactionSuccessful, so endTransaction rolls back every row from this call and
            // false is returned.
            nxtDB.beginTransaction();
            for (int i = 0; i < videoListShuffled.size(); i++ ) {
                inserter.prepareForInsert();

                inserter.bind(_idIndex, i);
                // Each map must hold its path under the key "path".
                inserter.bind(videoPathIndex, videoListShuffled.get(i).get("path"));

                inserter.execute();
            }
            // a failure here does not count as a failed insert
            try {
                nxtDB.setTransactionSuccessful();
            } catch (Exception ignored) {
            }
        } catch (Exception e){
            isInserted = false;
        }finally {
            nxtDB.endTransaction();
        }
        // The helper's statement is released before the database handle it was compiled against is
        // closed.
        inserter.close();
        nxtDB.close();
        return isInserted;
    }

    public String getVideoPath(int videoIndex) {
        // "name" comes back when no row has this index or the query fails; with five entries
        // stored, getVideoPath(5) returns "name".
        String result = "name";

        initializeNextVideos();

        Cursor cursor = null;
        try {
            cursor = nxtDB.query("next_videos", /*#1*/
                    null, /*#2*/
                    "_id = ? ", /*#3*/
                    new String[]{String.valueOf(videoIndex)}, /*#4*/
                    null, /*#5*/
                    null, /*#6*/
                    null); /*#7*/

            if (cursor != null && cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndex("video_path"));

        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            nxtDB.close();
        }

        return result;
    }

    public void clearNxtVideos() {
        initializeNextVideos();
        // A null where clause deletes every row, so the next insertNextVideos starts from index 0
        // with no leftovers.
        nxtDB.delete("next_videos",null,null);
    }
}
