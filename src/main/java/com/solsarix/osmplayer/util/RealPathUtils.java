/*
 * Turns a content or file Uri into a filesystem path string, or returns null when no path can be
 * found. Both public entry points first store their uri in a shared static field. They then either
 * query the content resolver's "_data" column directly or, for document Uris, branch on the
 * authority to rebuild a path from the document id or look up a media or downloads row. Most
 * lookups go through getDataColumn, which copies the content into a cache file when the provider
 * gives no path, so some returned paths point at copies rather than the source. The copy fallback
 * reads the static field, so it copies the uri most recently passed to a public method.
 */
package com.solsarix.osmplayer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RealPathUtils {
    /**
     * Set by each public method. getDataColumn's IllegalArgumentException fallback opens this uri,
     * not its own uri argument, which for media and downloads lookups is a different, rebuilt uri.
     */
    private static Uri filePathUri;

    public RealPathUtils() {
    }

    /**
     * Returns the first row's "_data" value. A null cursor gives null, and any exception also
     * becomes null, such as a missing column from getColumnIndexOrThrow or getString on an empty
     * cursor.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        filePathUri = uri;
        String result = null;
        String[] proj = new String[]{"_data"};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow("_data");
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        } catch (Exception e) {
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Document Uris on API 19+ are dispatched by authority, other content Uris go through
     * getDataColumn, and file Uris return their path. Any case that matches nothing ends in the
     * final return null.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        filePathUri = uri;
        String filePath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String documentId;
            if (isExternalStorageDocument(uri)) {
                // Ids have the form volume:relative and need at least one colon, e.g.
                // "primary:Music/a.mp3" becomes the external storage directory plus
                // "/Music/a.mp3".
                documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                // The id is split at its first colon after index 0, e.g. "1A2B-3C4D:Movies/x.mp4"
                // gives volume "1A2B-3C4D" and path "Movies/x.mp4". The result is kept only if the
                // file exists and is readable, and an unknown volume falls through to null.
                int colonIndex = documentId.indexOf(':', 1);
                String volumeId = documentId.substring(0, colonIndex);
                String relativePath = documentId.substring(colonIndex + 1);
                String nonPrimaryVolume = getPathToNonPrimaryVolume(context, volumeId);
                if (nonPrimaryVolume != null) {
                    filePath = nonPrimaryVolume + "/" + relativePath;
                    File file = new File(filePath);
                    return file.exists() && file.canRead() ? filePath : null;
                }
            } else {
                Cursor cursor = null;
                if (isDownloadsDocument(uri)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            // The display name is tried under the public Download folder first. It
                            // is accepted only if its canonical path stays inside that folder and
                            // the file exists, so a name such as "../x" is not accepted.
                            cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String displayName = cursor.getString(0);
                                File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
                                String downloadFilePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName;
                                if (!TextUtils.isEmpty(downloadFilePath) && isInsideDirectory(downloadDir, new File(downloadFilePath)) && new File(downloadFilePath).exists()) {
                                    return downloadFilePath;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        documentId = DocumentsContract.getDocumentId(uri);
                        if (!TextUtils.isEmpty(documentId)) {
                            // A "raw:" id already carries a path, e.g.
                            // "raw:/storage/emulated/0/Download/a.mp4" returns
                            // "/storage/emulated/0/Download/a.mp4".
                            if (documentId.startsWith("raw:")) {
                                return documentId.replaceFirst("raw:", "");
                            }

                            String[] contentUriPrefixes = new String[]{"content://downloads/public_downloads", "content://downloads/my_downloads"};

                            for(int index = 0; index < contentUriPrefixes.length; ++index) {
                                String contentUriPrefix = contentUriPrefixes[index];

                                try {
                                    Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(documentId));
                                    String downloadPath = getDataColumn(context, contentUri, null, null);
                                    if (downloadPath != null) {
                                        return downloadPath;
                                    }
                                } catch (NumberFormatException e) {
                                    return uri.getPath() != null ? uri.getPath().replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "") : null;
                                }
                            }
                        }
                    } else {
                        // Below API 23 only the public downloads uri is tried, and a non-numeric
                        // id gives null.
                        documentId = DocumentsContract.getDocumentId(uri);
                        if (documentId.startsWith("raw:")) {
                            return documentId.replaceFirst("raw:", "");
                        }

                        try {
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                            if (contentUri != null) {
                                return getDataColumn(context, contentUri, null, null);
                            }
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                } else if (isMediaDocument(uri)) {
                    documentId = DocumentsContract.getDocumentId(uri);
                    // Ids have the form type:rowId, e.g. "video:57" queries the video table with
                    // _id=57.
                    String[] split = documentId.split(":");
                    String type = split[0];

                    // Any other type (such as "document") is a row of the media store's files table.
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    switch(type) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }

                // Reached when a downloads lookup found nothing or no authority check above
                // matched. Only the authorities accepted by isGoogleDriveUri are queried as they
                // are.
                if (isGoogleDriveUri(uri)) {
                    return getDataColumn(context, uri, null, null);
                }
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this authority the last path segment is returned as the path, without any
                // query.
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }

                return getDataColumn(context, uri, null, null);
            }

            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }

    /**
     * Returns the first row's "_data" value when that column is present and non-null. Otherwise it
     * copies the content into the cache under the "_display_name" value via writeToFile. No row or
     * a null name gives null, and a missing name column throws IllegalArgumentException, which the
     * catch below handles.
     */
    private static String getDataColumn(final Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"_data", "_display_name"};
        Cursor cursor = null;

        String result;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                int dataColumnIndex = cursor.getColumnIndex("_data");
                String path = dataColumnIndex > -1?cursor.getString(dataColumnIndex):null;
                if (path == null) {
                    int nameColumnIndex = cursor.getColumnIndexOrThrow("_display_name");
                    String filename = cursor.getString(nameColumnIndex);
                    if (filename != null) {
                        return writeToFile(context, filename, uri).getAbsolutePath();
                    }
                    return null;
                }

                return cursor.getString(dataColumnIndex);
            }

            return null;
        } catch (IllegalArgumentException e) {
            // The query was rejected; copy the content of the original uri into a cache file instead
            copy: {
                // The copy reads filePathUri and goes into the single cache file "tmp" in
                // 4096-byte chunks, overwriting any earlier copy. A null descriptor or an
                // IOException gives null, and any other throwable is rethrown unchecked.
                String tmpFile;
                try {
                    tmpFile = (new File(context.getCacheDir(), "tmp")).getAbsolutePath();

                    try {
                        ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(filePathUri, "r");
                        if (fileDescriptor != null) {
                            FileDescriptor fd = fileDescriptor.getFileDescriptor();
                            FileInputStream inputStream = new FileInputStream(fd);
                            FileOutputStream out = new FileOutputStream(tmpFile);
                            byte[] buf = new byte[4096];

                            int len;
                            while((len = inputStream.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }

                            inputStream.close();
                            out.close();
                            result = (new File(tmpFile)).getAbsolutePath();
                            // Leaving the labelled block skips the null assignment below, so
                            // result keeps the copy's path.
                            break copy;
                        }
                    } catch (IOException ignored) {
                    }

                    result = null;
                } catch (Throwable t) {
                    // sneakyRethrow never returns; the throw keyword only marks this path as
                    // ending.
                    throw sneakyRethrow(t);
                }
            }

            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Names the copy after the text past the last '/' of source_file, e.g. "dir/song.mp3" gives
     * song.mp3, and overwrites any file of that name. On any exception it prints the stack trace
     * and still returns the File, which may be missing or only partly written.
     */
    private static File writeToFile(Context context, String source_file, Uri source_uri) {
        String filename = "react-native-image-crop-picker";
        String root = context.getCacheDir() + "/" + filename;
        (new File(root)).mkdir();
        filename = source_file.substring(source_file.lastIndexOf('/') + 1);
        File cacheDir = new File(root);
        File file = new File(cacheDir, filename);

        try {
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            InputStream inputStream = context.getContentResolver().openInputStream(source_uri);

            int length;
            // A read of zero or fewer bytes ends the copy, which covers end of stream.
            while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, length);
                out.flush();
            }

            out.close();
            inputStream.close();
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            return file;
        }
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks. The added separator rejects a sibling
            // that shares the prefix, e.g. base /sdcard/Download rejects /sdcard/DownloadX/a, and
            // it also excludes the base itself. An IOException counts as outside.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority()) || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    private static String getPathToNonPrimaryVolume(Context context, String volumeId) {
        // The app has one external cache dir per volume. For a dir such as
        // /storage/1A2B-3C4D/Android/data/... that contains the volume id, the method returns
        // /storage/1A2B-3C4D. Null entries are skipped, and the result is null when no dir
        // contains the id.
        File[] dirs = context.getExternalCacheDirs();
        if (dirs != null) {
            int count = dirs.length;

            for(int i = 0; i < count; ++i) {
                File file = dirs[i];
                if (file != null) {
                    String path = file.getAbsolutePath();
                    int index = path.indexOf(volumeId);
                    if (index != -1) {
                        return path.substring(0, index) + volumeId;
                    }
                }
            }
        }

        return null;
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyRethrow(t).
        throw (T) thrown;
    }
}
