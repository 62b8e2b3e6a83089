package com.caltanix.sdk.utils.photoview;

import com.google.gson.Gson;

/**
 * The game's request to show a picture full screen, e.g.
 * {"path":"/data/.../a.jpg","maximumMagnification":3,"doubleClickMagnification":1.75}
 */
public class ShowPictureBean {
    public String path;
    /** the largest zoom that pinching reaches */
    public float maximumMagnification = 3f;
    /** the zoom of the first double tap */
    public float doubleClickMagnification = 1.75f;

    public static ShowPictureBean jsonToBean(String json) {
        try {
            return new Gson().fromJson(json, ShowPictureBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
