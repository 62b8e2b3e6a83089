package com.caltanix.sdk.utils.compressedpicture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressedPictureUtils {
    private static final int QUALITY_STEP = 10;
    private static final int MIN_QUALITY = 10;

    /**
     * Writes the bitmap as JPEG to outPath, lowering the quality step by step until it fits in memorySize KB
     * (or the lowest quality is reached).
     */
    public static File compressQualityImageToFile(Bitmap bitmap, int memorySize, String outPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > memorySize && quality > MIN_QUALITY) {
            quality -= QUALITY_STEP;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return writeFile(out.toByteArray(), outPath);
    }

    /**
     * Scales the width and the height of the bitmap by proportion.
     */
    public static Bitmap compressSizeImageProportion(Bitmap bitmap, float proportion) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * proportion));
        int height = Math.max(1, Math.round(bitmap.getHeight() * proportion));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as JPEG at full quality to outPath.
     */
    public static File bitmapToFile(Bitmap bitmap, String outPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return writeFile(out.toByteArray(), outPath);
    }

    private static File writeFile(byte[] data, String outPath) {
        File file = new File(outPath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
