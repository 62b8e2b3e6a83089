package com.caltanix.sdk.host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's ImageDecoder (legacy graphics) decodes streams but not yet a file descriptor of Android 15's form, the
 * one ImageView.setImageURI opens for a file or content uri: this decodes that descriptor as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    /**
     * Replaces the native call that would open the descriptor; it is read as a stream instead. The
     * length is not used, so the stream reads from the descriptor's current position to its end.
     */
    @Implementation(minSdk = 35)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // The 8192-byte array is the read buffer for the stream decoder.
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
