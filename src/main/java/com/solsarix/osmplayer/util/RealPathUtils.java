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
    private static Uri filePathUri;

    public RealPathUtils() {
    }

    public static String getRealPathFromURI_API11to18(Context m, Uri uri) {
        filePathUri = uri;
        String result = null;
        String[] proj = new String[]{"_data"};
        Cursor cursor = null;

        try {
            cursor = m.getContentResolver().query(uri, proj, (String)null, (String[])null, (String)null);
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

    public static String getRealPathFromURI_API19(Context m, Uri uri) {
        filePathUri = uri;
        String filePath;

        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(m, uri)) {
            String documentId;
            int writeWhitelistingTask;
            if (isExternalStorageDocument(uri)) {
                documentId = DocumentsContract.getDocumentId(uri);
                String[] fileUri1 = documentId.split(":");
                if ("primary".equalsIgnoreCase(fileUri1[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + fileUri1[1];
                }

                int fileUri = documentId.indexOf(58, 1);
                String filePathTask = documentId.substring(0, fileUri);
                String destinationPath = documentId.substring(fileUri + 1);
                String nonPrimaryVolume = getPathToNonPrimaryVolume(m, filePathTask);
                if (nonPrimaryVolume != null) {
                    filePath = nonPrimaryVolume + "/" + destinationPath;
                    File file = new File(filePath);
                    return file.exists() && file.canRead() ? filePath : null;
                }
            } else {
                Cursor cursor = null;
                if (isDownloadsDocument(uri)) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            cursor = m.getContentResolver().query(uri, new String[]{"_display_name"}, (String)null, (String[])null, (String)null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String id = cursor.getString(0);
                                File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
                                String filePath3 = Environment.getExternalStorageDirectory().toString() + "/Download/" + id;
                                if (!TextUtils.isEmpty(filePath3) && isInsideDirectory(downloadDir, new File(filePath3)) && new File(filePath3).exists()) {
                                    return filePath3;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        documentId = DocumentsContract.getDocumentId(uri);
                        if (!TextUtils.isEmpty(documentId)) {
                            if (documentId.startsWith("raw:")) {
                                return documentId.replaceFirst("raw:", "");
                            }

                            String[] ids = new String[]{"content://downloads/public_downloads", "content://downloads/my_downloads"};
                            String[] nums1 = ids;
                            writeWhitelistingTask = ids.length;

                            for(int index = 0; index < writeWhitelistingTask; ++index) {
                                String filePathv2 = nums1[index];

                                try {
                                    Uri writeWhitelisting = ContentUris.withAppendedId(Uri.parse(filePathv2), Long.valueOf(documentId).longValue());
                                    String downloadPath = getDataColumn(m, writeWhitelisting, (String)null, (String[])null);
                                    if (downloadPath != null) {
                                        return downloadPath;
                                    }
                                } catch (NumberFormatException e) {
                                    return uri.getPath() != null ? uri.getPath().replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "") : null;
                                }
                            }
                        }
                    } else {
                        documentId = DocumentsContract.getDocumentId(uri);
                        if (documentId.startsWith("raw:")) {
                            return documentId.replaceFirst("raw:", "");
                        }

                        try {
                            Uri fileUri2 = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId).longValue());
                            if (fileUri2 != null) {
                                return getDataColumn(m, fileUri2, (String)null, (String[])null);
                            }
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                } else if (isMediaDocument(uri)) {
                    documentId = DocumentsContract.getDocumentId(uri);
                    String[] split = documentId.split(":");
                    String type = split[0];
                    writeWhitelistingTask = -1;
                    switch(type.hashCode()) {
                    case 93166550:
                        if (type.equals("audio")) {
                            writeWhitelistingTask = 2;
                        }
                        break;
                    case 100313435:
                        if (type.equals("image")) {
                            writeWhitelistingTask = 0;
                        }
                        break;
                    case 112202875:
                        if (type.equals("video")) {
                            writeWhitelistingTask = 1;
                        }
                    }

                    // Any other type (such as "document") is a row of the media store's files table.
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    switch(writeWhitelistingTask) {
                    case 0:
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case 1:
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case 2:
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    return getDataColumn(m, contentUri, "_id=?", new String[]{split[1]});
                }

                if (isGoogleDriveUri(uri)) {
                    return getDataColumn(m, uri, (String)null, (String[])null);
                }
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }

                return getDataColumn(m, uri, (String)null, (String[])null);
            }

            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }

    private static String getDataColumn(final Context m, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"_data", "_display_name"};
        Cursor cursor1 = null;

        String result;
        try {
            String column_index;
            cursor1 = m.getContentResolver().query(uri, projection, selection, selectionArgs, (String)null);

            if (cursor1 != null && cursor1.moveToFirst()) {
                int column_index1 = cursor1.getColumnIndex("_data");
                String path = column_index1 > -1?cursor1.getString(column_index1):null;
                if (path == null) {
                    int column_index2 = cursor1.getColumnIndexOrThrow("_display_name");
                    String filename = cursor1.getString(column_index2);
                    if (filename != null) {
                        column_index = writeToFile(m, filename, uri).getAbsolutePath();
                        return column_index;
                    }
                    column_index = null;
                    return column_index;
                }

                column_index = cursor1.getString(column_index1);
                return column_index;
            }

            column_index = null;
            return column_index;
        } catch (IllegalArgumentException e) {
            // The query was rejected; copy the content of the original uri into a cache file instead
            copy: {
                String tmpFile;
                try {
                    tmpFile = (new File(m.getCacheDir(), "tmp")).getAbsolutePath();

                    try {
                        ParcelFileDescriptor inputStream = m.getContentResolver().openFileDescriptor(filePathUri, "r");
                        if (inputStream != null) {
                            FileDescriptor fd = inputStream.getFileDescriptor();
                            FileInputStream inputStream1 = new FileInputStream(fd);
                            FileOutputStream out = new FileOutputStream(tmpFile);
                            byte[] buf = new byte[4096];

                            int len;
                            while((len = inputStream1.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }

                            inputStream1.close();
                            out.close();
                            result = (new File(tmpFile)).getAbsolutePath();
                            break copy;
                        }
                    } catch (IOException ignored) {
                    }

                    result = null;
                } catch (Throwable t) {
                    throw sneakyRethrow(t);
                }
            }

            return result;
        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }

        }

    }

    private static File writeToFile(Context context, String source_file, Uri source_uri) {
        String filename = "react-native-image-crop-picker";
        String root = context.getCacheDir() + "/" + filename;
        (new File(root)).mkdir();
        filename = source_file.substring(source_file.lastIndexOf(47) + 1);
        File sdCard = new File(root);
        File file = new File(sdCard, filename);

        try {
            FileOutputStream e = new FileOutputStream(file);
            byte[] BUFFER_SIZE = new byte[8192];
            InputStream inputStream = context.getContentResolver().openInputStream(source_uri);

            while(true) {
                int length;
                do {
                    if ((length = inputStream.read(BUFFER_SIZE, 0, BUFFER_SIZE.length)) <= 0) {
                        e.close();
                        inputStream.close();
                        return file;
                    }

                    e.write(BUFFER_SIZE, 0, length);
                    e.flush();
                } while(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return file;
        }
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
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

    private static String getPathToNonPrimaryVolume(Context m, String volumeId) {
        File[] result = m.getExternalCacheDirs();
        if (result != null) {
            File[] dirs = result;
            int count = result.length;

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
        throw (T) thrown;
    }
}
