/*
 * Keeps a second SQLite database whose next_videos table maps an integer index to a video path for
 * the play-next order. It uses the same lazily created shared helper as the videos database, and a
 * version change drops the table with all its rows.
 */
package com.solsarix.osmplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayNextHelperClass extends SQLiteOpenHelper {

    private static final String DB_NAME = "next_video-db";
    private static final int DB_VERSION = 1;

    private PlayNextHelperClass(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is neither a primary key nor unique, so inserting the same index twice keeps both
        // rows.
        db.execSQL("CREATE TABLE next_videos(_id INTEGER , video_path TEXT NOT NULL )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS next_videos");
        onCreate(db);
    }

    private static PlayNextHelperClass dbHelper;

    public static synchronized PlayNextHelperClass getInstance(Context context){
        if (dbHelper == null)
            dbHelper = new PlayNextHelperClass(context);
        return dbHelper;
    }
}
