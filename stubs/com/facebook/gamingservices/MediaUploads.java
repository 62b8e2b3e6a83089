// Part of the plain stand-in for the Facebook SDK's gaming services (a sign-in and social service, not rebuilt): the
// checks and answers that GamingImageUploader and GamingVideoUploader share.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONObject;

final class MediaUploads {
    private static final Random random = new Random();

    private MediaUploads() {
    }

    /**
     * Nothing is uploaded: the media is only checked to exist and its bytes counted, whereas the
     * real uploaders send it to the Graph API.
     */
    static long checkUpload(Context context, Uri uri) throws FileNotFoundException {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            throw new FacebookException("Attempted to upload media with no logged in user");
        }
        if (uri == null) {
            throw new FileNotFoundException("no media uri");
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
            return file.length();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            long length = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                length += n;
            }
            return length;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    /**
     * A random id, not one a server issued.
     */
    static String newMediaId() {
        return String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE));
    }

    static void answer(GraphRequest.Callback callback, JSONObject answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(new GraphResponse(answer, null));
            }
        });
    }
}
