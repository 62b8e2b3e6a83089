package com.caltanix.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibIOUtils {

    /**
     * Reads the stream to its end and decodes it with the given charset; the stream is left open.
     */
    public static String toString(InputStream input, String encoding) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toString(encoding);
    }
}
