package com.caltanix.sdk.utils.compressedpicture;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The game's picture compression request, e.g.
 * {"path":"/data/.../a.png","destPath":"zip/a.jpg","compressionMode":0,"compressSizeProportion":0.5,
 * "compressMemorySize":{"1024":200,"4096":500}}
 */
public class CompressedPictureBean {

    public enum CompressionMode {
        /** lower the JPEG quality only */
        @SerializedName("0") MassCompression,
        /** scale the picture by compressSizeProportion only */
        @SerializedName("1") SizeCompression,
        /** lower the quality, then also scale when still too large */
        @SerializedName("2") MassCompressionFirst,
        /** scale, then lower the quality */
        @SerializedName("3") SizeCompressionFirst
    }

    /** the picture to compress */
    public String path;
    /** the output file, relative to the app's files dir; default CGSDKZipImages/<name>.jpg */
    public String destPath;
    @SerializedName("compressionMode")
    public CompressionMode compressionModeEnum;
    /** factor applied to the width and the height, e.g. 0.5 */
    public float compressSizeProportion;
    /** source size limit (KB) -> target size (KB): a file uses the entry of the smallest limit not below its size */
    public HashMap<Integer, Integer> compressMemorySize = new HashMap<>();

    public static CompressedPictureBean jsonToBean(String json) {
        try {
            return new Gson().fromJson(json, CompressedPictureBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
