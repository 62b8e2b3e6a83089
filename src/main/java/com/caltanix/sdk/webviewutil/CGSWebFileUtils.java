/*
 * Helpers for files used by the web pages: turning a picked uri into a readable path, copying an
 * image into the shared pictures, deleting a folder tree, and checking that a path lies under
 * given folders. The methods share no state. Both branches of the image save pass the bytes
 * through the private copy loop. Failures are thrown as IOException, not returned as flags.
 */
package com.caltanix.sdk.webviewutil;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.caltanix.sdk.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class CGSWebFileUtils {

    /**
     * A readable file path for the picked uri: the file itself, or, for a content uri, a copy in the cache.
     */
    public static String uriToFilePathApi(Context context, Uri uri) throws IOException {
        // This helper is tried first, and only a null result falls through to the real-path lookup
        // below.
        File file = FileUtil.uriToFileApiQ(context, uri);
        if (file != null) {
            return file.getAbsolutePath();
        }
        return FileUtil.getRealFilePath(context, uri);
    }

    /**
     * Copies the image into the shared pictures (Android 10+: the media store, under Pictures/ and the last
     * folder of dirPath; before: dirPath) and makes it known to the gallery.
     */
    public static void saveImgToGallery(Context context, String filePath, String dirPath, String saveName) throws IOException {
        File source = new File(filePath);
        if (!source.exists()) {
            throw new IOException("file not found: " + filePath);
        }
        String mimeType = URLConnection.guessContentTypeFromName(saveName);
        if (mimeType == null) {
            mimeType = "image/*";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Only the last folder of dirPath is kept, so "/sdcard/DCIM/MyGame" ends up under
            // Pictures/MyGame.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + new File(dirPath).getName());
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert returns null, and throwing here stops the save before any bytes are
            // written.
            if (uri == null) {
                throw new IOException("media store insert failed");
            }
            // If openOutputStream gives null, copy turns that into an IOException.
            try (InputStream in = new FileInputStream(source); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
        } else {
            File dir = new File(dirPath);
            // mkdirs is tried only when the folder is missing, so an existing folder carries
            // straight on.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dirPath);
            }
            // A file of the same name is overwritten, because FileOutputStream truncates it.
            File target = new File(dir, saveName);
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            // A file written straight to disk is unknown to the gallery until it is scanned. The
            // callback is null, so the caller does not wait for the scan.
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mimeType}, null);
        }
    }

    /**
     * Deletes the file or the folder with everything in it.
     */
    public static void deleteDirWihtFile(File dir) throws IOException {
        if (dir == null || !dir.exists()) {
            throw new IOException("not found: " + dir);
        }
        // listFiles gives null for a plain file, so files skip the loop and are deleted directly.
        // Folders are emptied depth-first because delete fails on a folder that still has entries.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirWihtFile(child);
            }
        }
        if (!dir.delete()) {
            throw new IOException("cannot delete " + dir.getAbsolutePath());
        }
    }

    /**
     * Whether the file is one of the folders or lies inside one of them.
     */
    public static boolean isInside(File file, File... dirs) throws IOException {
        // Canonical paths resolve ".." and links, so "root/../kept.txt" is compared as the file it
        // really names, which is outside root.
        String path = file.getCanonicalPath();
        for (File dir : dirs) {
            String root = dir == null ? null : dir.getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/files2" from matching the root
            // "/data/files". Null folders are skipped.
            if (root != null && (path.equals(root) || path.startsWith(root + File.separator))) {
                return true;
            }
        }
        return false;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("no output stream");
        }
        // Reads up to 8192 bytes at a time and writes only the count read. Neither stream is
        // closed here; the callers' try-with-resources closes them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
