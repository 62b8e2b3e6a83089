// Plain stand-in for the Facebook SDK's GamingImageUploader (a sign-in and social service, not rebuilt): the signed-in
// player's image is taken into the media library under a new id, answered on the main looper as {"id": ...}.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;

import com.facebook.GraphRequest;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class GamingImageUploader {
    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri imageUri, boolean shouldLaunchMediaDialog,
                                     GraphRequest.Callback callback) throws FileNotFoundException {
        MediaUploads.checkUpload(context, imageUri);
        try {
            MediaUploads.answer(callback, new JSONObject().put("id", MediaUploads.newMediaId()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
