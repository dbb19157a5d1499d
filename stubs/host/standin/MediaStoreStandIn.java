// Stand-in for the host's media store, which Robolectric lacks: a ContentProvider for the authority
// "media" answering queries on MediaStore.Video.Media.EXTERNAL_CONTENT_URI
// (content://media/external/video/media, and .../<id> for one video) and on the files table
// (content://media/external/file, where the videos are the only rows) from the video files found
// recursively under the folder named by the system property "osmplayer.media.root". Test or start
// code registers it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
package host.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
    private static final List<String> EXTENSIONS = Arrays.asList("mp4", "mkv", "avi", "3gp", "webm",
            "mov", "flv", "wmv", "m4v", "ts");
    private static final int VIDEOS = 1, VIDEO = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/video/media", VIDEOS);
        MATCHER.addURI("media", "*/video/media/#", VIDEO);
        MATCHER.addURI("media", "*/file", VIDEOS);
    }

    // A file keeps its _id while this provider lives, as a media store row does.
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds an in-memory table of the videos on disk now and runs the query on it. Other media
     * (images, audio) have no rows here: null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) return null;
        if (match == VIDEO) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getLastPathSegment()});
        }
        // The table is rebuilt in memory on every query, so rows always match the files on disk;
        // the platform's media store keeps its rows in a lasting database.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_display_name TEXT, bucket_id INTEGER, date_modified INTEGER, _size INTEGER)");
        String root = System.getProperty("osmplayer.media.root");
        if (root != null) addVideos(db, new File(root));
        Cursor rows = db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
        // closing the cursor closes its table too
        return new CursorWrapper(rows) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    private void addVideos(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addVideos(db, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot < 0 || !EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)))
                continue;
            ContentValues values = new ContentValues();
            values.put("_id", idOf(file.getAbsolutePath()));
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("bucket_display_name", dir.getName());
            values.put("bucket_id", dir.getAbsolutePath().hashCode());
            values.put("date_modified", file.lastModified() / 1000);
            values.put("_size", file.length());
            db.insert("video", null, values);
        }
    }

    private synchronized long idOf(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = ids.size() + 1L;
            ids.put(path, id);
        }
        return id;
    }

    /** Deletes the files of the matching rows from disk, as a device's media store does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) return 0;
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).delete()) count++;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri; the platform's media provider gives a MIME type for its video
        // Uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds no row and returns null; the platform's provider inserts the row and returns its
        // Uri.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows; the platform's provider updates the matching rows.
        return 0;
    }
}
