/*
 * Checks compressedPicture and showPicture against a 400×300 PNG of random pixels written to the
 * game's files directory. Quality mode lowers the JPEG quality toward a target chosen from the
 * size-limit map; size mode scales the picture by a proportion. Each error case is expected to
 * answer with a message and no path. The viewer is checked by its PhotoView's picture size, and a
 * tap on it closes the viewer and sends showPictureCallback. The answers list is cleared before
 * each call, so each wait and each index refers only to that call's answers.
 */
package com.caltanix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.photoview.PhotoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/** CGSdkUtilsWrapper's picture files: compressed by quality or by size, and shown full screen. */
@RunWith(RobolectricTestRunner.class)
public class PictureFilesTest {
    @Test
    public void compressedAndShownPictures() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        Activity activity = game.activity.get();
        File photo = picture(activity, "noise.png", 400, 300);
        // kb is the file size in whole KiB, truncated, so kb + 1 is the smallest whole-KiB limit
        // not below it.
        long kb = photo.length() / 1024;

        // by JPEG quality: to the target of the smallest limit not below the file's size
        game.call("CGSdkUtilsWrapper.compressedPicture {\"path\":\"" + photo + "\",\"compressionMode\":0,"
                + "\"compressMemorySize\":{\"" + (kb + 1) + "\":40,\"" + (kb + 1000) + "\":1}}");
        // Only the JSON inside the callback wrapper is parsed.
        JSONObject result = new JSONObject(answer(game.await("compressedPictureResult")));
        File compressed = new File(result.getString("path"));
        // Without destPath, the result goes to CGSDKZipImages under the files directory, keeping
        // the base name with a .jpg extension.
        assertEquals(new File(activity.getFilesDir(), "CGSDKZipImages/noise.jpg"), compressed);
        // The map is {kb+1: 40, kb+1000: 1}. The smallest key not below the file's size is kb+1,
        // so the target is 40 KiB. The reported size is the output's length in whole KiB.
        assertTrue(result.getInt("size") <= 40 && compressed.length() / 1024 == result.getInt("size"));
        // Quality mode leaves the pixel dimensions unchanged.
        assertEquals(400, ImageIO.read(compressed).getWidth());

        // by size, into the game's own file: half the width and height
        game.answers.clear();
        game.call("CGSdkUtilsWrapper.compressedPicture {\"path\":\"" + photo + "\",\"destPath\":\"zip/half.jpg\","
                + "\"compressionMode\":1,\"compressSizeProportion\":0.5,\"compressMemorySize\":{\"" + (kb + 1) + "\":" + (kb + 1) + "}}");
        result = new JSONObject(answer(game.await("compressedPictureResult")));
        // The relative destPath resolves under the files directory.
        assertEquals(new File(activity.getFilesDir(), "zip/half.jpg").getPath(), result.getString("path"));
        // A proportion of 0.5 scales the width from 400 to 200.
        assertEquals(200, ImageIO.read(new File(result.getString("path"))).getWidth());

        // the errors: larger than every limit, size mode without a proportion, no such file, no path
        String[][] cases = {
                {"{\"path\":\"" + photo + "\",\"compressionMode\":0,\"compressMemorySize\":{\"1\":1}}", "did not meet the requirements"},
                {"{\"path\":\"" + photo + "\",\"compressionMode\":1,\"compressMemorySize\":{\"" + (kb + 1) + "\":40}}",
                        "Missing parameter for size compression"},
                {"{\"path\":\"" + photo + ".gone\",\"compressionMode\":0}", "File does not exist"},
                {"{\"compressionMode\":0}", "Missing required parameter"}};
        // In the first case, the single limit of 1 KiB is below the noisy file's size, so no limit
        // applies. In the second, size mode is given no compressSizeProportion.
        for (String[] c : cases) {
            game.answers.clear();
            game.call("CGSdkUtilsWrapper.compressedPicture " + c[0]);
            String answer = game.await("compressedPictureResult");
            assertTrue(answer, answer.contains(c[1]) && !answer.contains("\"path\""));
        }

        // showPicture: the viewer opens on the picture; the player's tap closes it and the game hears of it
        game.answers.clear();
        // The viewer opens as a dialog, which ShadowDialog exposes as the latest one.
        game.call("CGSdkUtilsWrapper.showPicture {\"path\":\"" + photo + "\",\"maximumMagnification\":4}");
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        PhotoView view = (PhotoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The drawable's intrinsic size of 400×300 shows that the picture was loaded at full size.
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        assertEquals(300, view.getDrawable().getIntrinsicHeight());
        view.performClick();
        // The main looper is idled so the click's close and callback run before the await.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"showPictureCallback\"}]",
                game.await("showPictureCallback"));
        game.call("CGSdkUtilsWrapper.showPicture {\"path\":\"" + photo + ".gone\"}");
        // After the clear, index 0 holds the showPictureCallback answer, so the two failure
        // answers land at indices 1 and 2.
        assertTrue(game.answers.get(1).contains("File does not exist"));
        game.call("CGSdkUtilsWrapper.showPicture {}");
        assertTrue(game.answers.get(2).contains("Missing required parameter"));
    }

    /** A PNG of random pixels (which compresses badly), written where the game keeps its files. */
    private static File picture(Activity activity, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeding with the name's hash makes the pixels repeat for the same name, and random RGB
        // values keep the PNG large enough to exceed a small limit.
        Random random = new Random(name.hashCode());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = new File(activity.getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }


    /** The JSON inside "CGSDKUnityCallBack.onCommonResult[...]". */
    private static String answer(String call) {
        // Takes everything after the first '[' and drops the last character, which is expected to
        // be the closing ']'.
        return call.substring(call.indexOf('[') + 1, call.length() - 1);
    }

}
