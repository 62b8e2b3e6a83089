package com.caltanix.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * CGSdkUtilsWrapper's pictures: pick or shoot, then crop, with the apps the SDK starts handing back their picture
 * through the game activity; open the gallery; compress; show full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    @Test
    public void picturesComeBackFromTheAppsTheSdkStarts() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        Activity activity = game.activity.get();
        File photo = picture(activity, "photo.png", 400, 300);
        // Different sizes and pixels, so each check can tell which file came back.
        File crop = picture(activity, "crop.png", 200, 200);

        // launchPick: the picker hands back the photo, the cropper (with the game's crop parameters) its crop
        game.call("CGSdkUtilsWrapper.setCropParam 1 1 256 256");
        game.call("CGSdkUtilsWrapper.launchPick");
        // Answers the next activity the SDK started with the file and returns its intent; the
        // cropper is started only once the picker's result arrives.
        Intent picker = game.returnPicture(photo);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        Intent cropper = game.returnPicture(crop);
        assertEquals("com.android.camera.action.CROP", cropper.getAction());
        // The cropper is given a copy holding the picked photo's bytes.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(cropper.getData().getPath()).toPath()));
        assertEquals(1, cropper.getIntExtra("aspectX", 0));
        assertEquals(1, cropper.getIntExtra("aspectY", 0));
        assertEquals(256, cropper.getIntExtra("outputX", 0));
        assertEquals(256, cropper.getIntExtra("outputY", 0));
        String path = new JSONObject(answer(game.await("clipPhotoPathSuccess"))).getString("path");
        // The answered path is the cropper's EXTRA_OUTPUT, holding what the cropper returned.
        assertEquals(cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath(), path);
        assertArrayEquals(Files.readAllBytes(crop.toPath()), Files.readAllBytes(new File(path).toPath()));

        // launchCamera: refused without the camera permission; with it, the camera's photo goes to the cropper
        game.call("CGSdkUtilsWrapper.launchCamera");
        // Without CAMERA permission nothing is started, and the failure names IMAGE_CAMERA.
        assertTrue(game.await("clipPhotoPathFailed").contains("IMAGE_CAMERA: no Permission"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Cleared, since the pick's clipPhotoPathSuccess would otherwise satisfy the await below.
        game.answers.clear();
        game.call("CGSdkUtilsWrapper.launchCamera");
        Intent camera = game.returnPicture(photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        cropper = game.returnPicture(crop);
        // The cropper gets the camera's output Uri itself, not a copy.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class), cropper.getData());
        path = new JSONObject(answer(game.await("clipPhotoPathSuccess"))).getString("path");
        assertArrayEquals(Files.readAllBytes(crop.toPath()), Files.readAllBytes(new File(path).toPath()));

        // the player backs out of the picker: a failure, nothing cropped
        game.answers.clear();
        game.call("CGSdkUtilsWrapper.launchPick");
        cancel(activity);
        assertTrue(game.await("clipPhotoPathFailed").contains("IMAGE_PICKER_CODE"));

        // openGallery: the picked picture's path, or an error when none was picked
        game.call("CGSdkUtilsWrapper.openGallery");
        game.returnPicture(photo);
        // Awaiting the name together with its key tells the path answer from the error answer.
        path = new JSONObject(answer(game.await("\"openGalleryCallback\",\"path\""))).getString("path");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(path).toPath()));
        game.call("CGSdkUtilsWrapper.openGallery");
        cancel(activity);
        assertTrue(game.await("\"openGalleryCallback\",\"error\"").contains("No picture selected"));
    }

    /** A PNG of random pixels (which compresses badly), written where the game keeps its files. */
    private static File picture(Activity activity, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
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

    /** The app the SDK started for a result closes without a picture. */
    private static void cancel(Activity activity) {
        // Taking the pending start consumes it, so the next returnPicture answers a later one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data, as when the player backs out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    /** The JSON inside "CGSDKUnityCallBack.onCommonResult[...]". */
    private static String answer(String call) {
        return call.substring(call.indexOf('[') + 1, call.length() - 1);
    }

}
