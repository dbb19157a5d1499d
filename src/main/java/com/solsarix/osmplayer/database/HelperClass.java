/*
 * Creates the SQLite database holding one row per video with its name, path, size, favourite flag,
 * saved stop position and favourite time. getInstance hands out one shared helper. onUpgrade drops
 * the videos table, so every stored row is lost on a version change.
 */
package com.solsarix.osmplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HelperClass extends SQLiteOpenHelper {

    private static final String DB_NAME = "video-db";

    private static final int DB_VERSION = 1;

    private HelperClass(Context context){
        super(context,DB_NAME,null,DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE videos(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, video_path TEXT NOT NULL," +
                " video_size TEXT NOT NULL, is_favorite INTEGER, stop_position INTEGER, time_added_to_favorite TEXT NOT NULL )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS videos");
        onCreate(db);
    }


    private static HelperClass databaseHelper;

    /**
     * Synchronized lazy creation gives concurrent callers the same helper; only the context from
     * the first call is kept.
     */
    public static synchronized HelperClass getInstance(Context context){
        if (databaseHelper == null)
            databaseHelper = new HelperClass(context);
        return databaseHelper;
    }

}
