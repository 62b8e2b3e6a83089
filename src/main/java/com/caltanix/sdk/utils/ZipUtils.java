/*
 * Extracts a zip archive into a folder, creating the folder and each entry's parent folders as
 * needed. Each entry's path is resolved against the folder and canonicalized before anything is
 * written. A name such as ../x that resolves outside the folder stops the whole extraction with an
 * IOException, and entries written before it stay on disk.
 */
package com.caltanix.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks every entry of the zip file into the folder, keeping the entries' paths; an entry that would land
     * outside the folder is refused.
     */
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("can not create folder " + folderPath);
        }
        // The trailing separator makes the prefix test exact. With root /data/out/, a sibling
        // /data/out2/a fails the check; without the separator, /data/out would be a prefix of
        // /data/out2.
        String rootPath = folder.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("can not create folder " + target);
                    }
                    continue;
                }
                // Parent folders are created here too, because an archive need not list a
                // directory entry before the files inside it.
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("can not create folder " + parent);
                }
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
