// Plain stand-in for the Facebook SDK's GamingVideoUploader (a sign-in and social service, not rebuilt): the signed-in
// player's video is taken into the media library under a new id; progress, then {"success": true, "video_id": ...},
// on the main looper.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class GamingVideoUploader {
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri videoUri, GraphRequest.OnProgressCallback callback)
            throws FileNotFoundException {
        long length = MediaUploads.checkUpload(context, videoUri);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onProgress(length, length);
            }
        });
        try {
            MediaUploads.answer(callback, new JSONObject().put("success", true).put("video_id", MediaUploads.newMediaId()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
