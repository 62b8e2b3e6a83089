/*
 * Builds a multipart/form-data request body from named files, all under one random boundary fixed
 * for the instance. Callers add name-file pairs, then read getContentType for the header and
 * getBody for the bytes. The header and the body always agree because both use the same boundary.
 * Parts appear in the order the files were added.
 */
package com.caltanix.sdk.internal.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The files of one upload, written as a multipart/form-data body.
 */
public class FileUploadEntity {
    public static final String IMG_TYPE = "image";

    /**
     * Random per instance so it is unlikely to occur inside file bytes; the UUID's hyphens are
     * removed, leaving the prefix plus 32 hex digits.
     */
    private final String boundary = "----CGFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    /**
     * names and files are parallel lists: index i of one belongs to index i of the other, and
     * addFile keeps them the same length.
     */
    private final List<String> names = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public void addFile(String name, File file) {
        names.add(name);
        files.add(file);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public byte[] getBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // The type is guessed from the file name's extension only; when nothing matches
            // (null), the part falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            // Each whole file is read into memory; a missing or unreadable file throws IOException
            // and no body is returned.
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends with two hyphens; with no files added, the body is just this
        // line.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
