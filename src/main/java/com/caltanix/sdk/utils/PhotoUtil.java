/*
 * Drives image picking, camera capture, cropping, full-screen viewing and compression for the
 * Activity that ContextConstantUtils reports as current, all through one process-wide PhotoUtil
 * instance. The launch methods start system activities with fixed request codes. The host must
 * forward each activity result to reqeustPhoto, which resolves the returned image and either
 * chains into the crop activity or reports through the registered listener. The pick and camera
 * flows each end in a second activity result for the crop, so the output files created before each
 * launch are kept in instance fields between the two calls. Compression runs on the instance's own
 * executor and reports from that worker thread. Its target size in KB is looked up in a map keyed
 * by the source file's size.
 */
package com.caltanix.sdk.utils;

import static com.caltanix.sdk.utils.LogUtil.terminal;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureUtils;
import com.caltanix.sdk.utils.photoview.PhotoView;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A singleton whose listener fields and pending output files are shared by every caller, so one
 * flow's setup can be replaced by another's if the two overlap.
 */
public class PhotoUtil {
    private static final String LOG_TAG = "PhotoUtil";
    /**
     * Each listener field holds a single listener, and its setter replaces whatever was set
     * before. Every notification checks for null first, so with no listener set an outcome is only
     * logged.
     */
    private PhotoPathCallBack photoPathCallBack;
    private OpenGalleryCallBack openGalleryCallBack;
    private OpenGalleryCallBackIntent openGalleryCallBackIntent;
    private CompressListener compressListener;
    private ShowPictureCallBack showPictureCallBack;
    /**
     * Set in the delayed clipPhoto runnable just before the crop activity starts, then read when
     * the IMAGE_CROP_CODE result arrives; a newer crop replaces it.
     */
    private File mOnputFileClip = null;
    /**
     * Set by launchCameraCrop before the camera starts, because the camera result intent is not
     * consulted; the IMAGE_CAMERA_CODE case finds the photo only through this field.
     */
    private File mOnputFileCamera = null;
    private android.net.Uri mOnputFileClipUri = null;
    /**
     * Defaults give a 1:1 crop at 800 by 800 pixels; setCropParam changes all four, and each
     * clipPhoto call reads the values current at that moment.
     */
    private int aspectX = 1;
    private int aspectY = 1;
    private int outputX = 800;
    private int outputY = 800;
    /**
     * Created in the constructor and used only by compressedPicture.
     */
    private ExecutorService threadPool;

    /**
     * show Picture return
     */
    public interface ShowPictureCallBack{
        /**
         * Called with an error when showPicture rejects its input, and with null when the shown
         * dialog is dismissed.
         */
        void showPictureCallBack(CGError error);
    }

    public void setShowPictureCallBack(ShowPictureCallBack callBack){
        showPictureCallBack = callBack;
    }

    /**
     * Crop or take a photo to return
     */
    public interface PhotoPathCallBack {
        /**
         * Receives the absolute path of the cropped image once the crop result has been checked to
         * be a non-empty file.
         */
        void clipPhotoPathSuccess(String path);

        void clipPhotoPathFailed(CGError error);
    }

    public void setPhotoPathCallBack(PhotoPathCallBack photoPathCallBack) {
        this.photoPathCallBack = photoPathCallBack;
    }

    /**
     * compress return
     */
    public interface CompressListener {
        /**
         * On success cgError is null and size is the output length in KB; most failures pass a
         * null path and 0, while CompressionExpectationsNotMet still passes the written path and
         * its size.
         */
        void compressListener(CGError cgError, String path,long size);
    }

    public void setCompressListener(CompressListener compressListener) {
        this.compressListener = compressListener;
    }

    public interface OpenGalleryCallBack {
        /**
         * A success passes a null error with the resolved file's absolute path; a failure passes
         * an error with a null path.
         */
        void openGalleryCallBack(CGError cgError, String path);
    }

    public void setOpenGalleryCallBack(OpenGalleryCallBack callBack) {
        this.openGalleryCallBack = callBack;
    }
    public interface OpenGalleryCallBackIntent{
        /**
         * Receives the raw OPEN_GALLERY result intent, which may be null, before any file
         * resolution is attempted.
         */
        void openGalleryCallBackIntent(Intent data);
    }

    public void setOpenGalleryCallBackIntent(OpenGalleryCallBackIntent callBack){
        this.openGalleryCallBackIntent =callBack;
    }

    private static class Single {
        /**
         * Class initialization of this holder creates the instance once, when getInstance first
         * touches it.
         */
        private static PhotoUtil instance = new PhotoUtil();
    }

    public static PhotoUtil getInstance() {
        return Single.instance;
    }

    /**
     * The private constructor keeps getInstance the only way to obtain the object.
     */
    private PhotoUtil() {

        // With one core thread the maximum is one more than the processor count, e.g. 9 on an
        // 8-core device.
        int coreCount = Runtime.getRuntime().availableProcessors();
        int corePool = 1;
        int maxThread = 1 + coreCount;
        long keepAliveTime = 1000;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        ThreadFactory threadFactory = new CGThreadFactory("PhotoUtil","sendPool");
        RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();
        // The work queue is an unbounded LinkedBlockingQueue, and ThreadPoolExecutor grows past
        // its core size only when the queue refuses a task. In practice, compression tasks
        // therefore run one at a time on a single thread, in submission order.
        threadPool = new ThreadPoolExecutor(corePool, maxThread, keepAliveTime, timeUnit, workQueue, threadFactory, handler);


    }

    /**
     * @param aspectX      the first part of aspect ratio
     * @param aspectY      the second part of aspect ratio
     * @param outputX      the width of a cropped image
     * @param outputY      the height of a cropped image
     */
    public void setCropParam(int aspectX, int aspectY, int outputX, int outputY) {
        // Stored only, for the next clipPhoto call. A value of zero or less makes the static
        // clipPhoto omit that extra from the crop intent.
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }

    /**
     * open camera and pick
     * @param requestCode
     * @param data
     */
    public void reqeustPhoto(int requestCode, Intent data) {
        // Pick, crop and camera results report FailedToClipPhoto with a case-specific extra; only
        // the gallery case switches to FailedToOpenGallery.
        CGError cgError = CGError.FailedToClipPhoto;
        // Request codes other than the four handled here are ignored without any callback or log.
        switch (requestCode) {
            case ContextConstantUtils.IMAGE_PICKER_CODE:
                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).
                        module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
                        "IMAGE_PICKER_CODE").logs("start IMAGE_PICKER_CODE").build());
                try {
                    File img = null;
                    // From Android 10 the picked URI is resolved through FileUtil.uriToFileApiQ;
                    // older versions resolve a real file path from the URI instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        img = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(),
                                data.getData());
                    } else {
                        img = new File(FileUtil.getRealFilePath(
                                ContextConstantUtils.getCurrentActivity(), data.getData()));
                    }
                    // A null or zero-length file is treated as no picture and reported as a
                    // failure rather than cropped.
                    if (null != img && img.length() > 0) {
                        terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .module(CGNormalReportLog.TOOLS_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("IMAGE_PICKER_CODE")
                                        .eventParams("IMAGE_PICKER_CODE: file path = " + img.getAbsolutePath())
                                        .logs("IMAGE_PICKER_CODE success")
                                        .build());
                        // Returns after scheduling; the cropped result arrives later as a separate
                        // IMAGE_CROP_CODE activity result.
                        clipPhoto(img);
                    } else {
                        cgError.setExtra("picture file is null");
                        terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .module(CGNormalReportLog.TOOLS_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .errorCode(cgError.getErrCode())
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("IMAGE_PICKER_CODE")
                                        .eventParams("IMAGE_PICKER_CODE: file path = " + (img != null ? img.getAbsolutePath() : "null"))
                                        .logs("IMAGE_PICKER_CODE error:" + cgError.toJsonString())
                                        .build());
                        if (photoPathCallBack != null) {
                            photoPathCallBack.clipPhotoPathFailed(cgError);
                        }
                    }

                } catch (Exception exception) {
                    cgError.setExtra("IMAGE_PICKER_CODE:" + exception.getMessage());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }
                    terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(
                                    cgError.getErrCode())
                                    .logLevel(CGLog.LogLevel.e).methodName("IMAGE_PICKER_CODE").logs(
                                    "IMAGE_PICKER_CODE cgError:" + cgError.toJsonString()).build());
                }
                break;
            case ContextConstantUtils.IMAGE_CROP_CODE:

                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).
                        module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
                        "IMAGE_CROP_CODE").logs(
                        "start IMAGE_CROP_CODE ").build());
                // The empty string marks that no usable crop output was found, which the isEmpty
                // check below turns into a failure.
                String path = "";
                try {

                    // Without a path listener the crop output is never inspected, only logged.
                    if (photoPathCallBack != null) {
                        terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                CGNormalReportLog.TOOLS_MODULE).module(
                                CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                                CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                                "IMAGE_CROP_CODE photoPathCallBack is not null ").build());

                        // The result intent is not read; the crop output is located through the
                        // file created before the crop started, and zero length means nothing was
                        // written.
                        if (mOnputFileClip != null && mOnputFileClip.length() > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // On Android 10 and later the clip file is turned into a content
                                // URI and resolved back to a file, with the clip file's own path
                                // kept as the fallback when that returns null.
                                Uri uri = FileUtil.getUriForContent(ContextConstantUtils.getActiveContext(), mOnputFileClip);
                                File file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), uri);
                                if (null == file) {
                                    path = mOnputFileClip.getAbsolutePath();
                                } else {
                                    path = file.getAbsolutePath();
                                }

                            } else {
                                path = mOnputFileClip.getAbsolutePath();
                            }
                            terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    CGNormalReportLog.TOOLS_MODULE).module(
                                    CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                                    CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                                    "IMAGE_CROP_CODE Clip file path：" + path).build());
                        }

                        // Success requires that one of the branches above produced a path;
                        // otherwise the callback gets a failure with extra "file is null".
                        if (!TextUtils.isEmpty(path)) {
                            photoPathCallBack.clipPhotoPathSuccess(path);
                            terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    CGNormalReportLog.TOOLS_MODULE).module(
                                    CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                                    CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                                    "IMAGE_CROP_CODE Clip file path：" + path).build());

                        } else {
                            cgError.setExtra("file is null");
                            photoPathCallBack.clipPhotoPathFailed(cgError);
                            terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    CGNormalReportLog.TOOLS_MODULE).module(
                                    CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                                    CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                                    "IMAGE_CROP_CODE file is null:" + "error " + cgError.toJsonString()).build());

                            // Leaves the switch directly, skipping the rest of the try.
                            break;

                        }

                    } else {
                        terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                CGNormalReportLog.TOOLS_MODULE).module(
                                CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                                CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                                "IMAGE_CROP_CODE photoPathCallBack is null ").build());
                    }
                } catch (Exception e) {

                    // Any exception thrown while resolving the crop output is logged and reported
                    // through clipPhotoPathFailed.
                    cgError.setExtra(e.getMessage());
                    terminal(new CGNormalReportLog.Builder(LOG_TAG,
                            CGNormalReportLog.TOOLS_MODULE).module(
                            CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(
                            CGLog.LogLevel.d).methodName("IMAGE_CROP_CODE").logs(
                            "IMAGE_CROP_CODE clipPhotoPathFailed message：" + "error " + cgError.toJsonString()).build());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }

                }
                break;
            case ContextConstantUtils.IMAGE_CAMERA_CODE:
                // A missing or empty file means the camera stored no photo at the URI passed in
                // launchCameraCrop.
                if (mOnputFileCamera == null || mOnputFileCamera.length() <= 0) {
                    cgError.setExtra("CAMERA_CODE: file is null");
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(cgError);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                            .logLevel(CGLog.LogLevel.e).methodName("CAMERA_CODE").eTag("CAMERA_CODE")
                            .eventParams("CAMERA_CODE: file path = " + (mOnputFileCamera != null ? mOnputFileCamera.getAbsolutePath() : "null"))
                            .logs("CAMERA_CODE " + "error:" + cgError.toJsonString())
                            .build());
                } else {
                    try {
                        // Sends the captured photo through the same delayed crop step as a picked
                        // image.
                        clipPhoto(mOnputFileCamera);
                        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, "clipPhoto success");
                    } catch (Exception e) {
                        e.printStackTrace();
                        cgError.setExtra("CAMERA_CODE:" + e.toString());
                        if (photoPathCallBack != null) {
                            photoPathCallBack.clipPhotoPathFailed(cgError);
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                                .logLevel(CGLog.LogLevel.e).methodName("CAMERA_CODE").eTag("CAMERA_CODE")
                                .eventParams("CAMERA_CODE: file path = " + (mOnputFileCamera != null ? mOnputFileCamera.getAbsolutePath() : "null"))
                                .logs("CAMERA_CODE " + "error:" + cgError.toJsonString())
                                .build());
                    }
                }
                break;
            case ContextConstantUtils.OPEN_GALLERY:
                // From here on, the gallery case reports through openGalleryCallBack rather than
                // photoPathCallBack.
                cgError = CGError.FailedToOpenGallery;
                // The raw intent goes out first and regardless of its content, so this listener
                // also sees null or empty results.
                if (openGalleryCallBackIntent != null) {
                    openGalleryCallBackIntent.openGalleryCallBackIntent(data);
                }
                // A null intent or null URI is reported as "No picture selected".
                if (data != null && data.getData() != null) {
                    File file = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), data.getData());
                        } catch (IOException e) {
                            e.printStackTrace();
                            // This extra is overwritten by the storage-folder extra below, because
                            // file stays null and the length check fails.
                            cgError.setExtra("picture file is null："+e.getMessage());
                        }
                    } else {
                        file = new File(FileUtil.getRealFilePath(ContextConstantUtils.getCurrentActivity(), data.getData()));
                    }
                        // Only a resolved, non-empty file counts as a successful pick.
                        if (file != null && file.length() > 0) {
                        if (openGalleryCallBack != null) {
                            openGalleryCallBack.openGalleryCallBack(null, file.getAbsolutePath());
                        }
                        String path1 = file.getAbsolutePath();
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .module(CGNormalReportLog.TOOLS_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("OPEN_GALLERY") .eTag("OPEN_GALLERY")
                                        .eventParams("OPEN_GALLERY: "+path1)
                                        .logs("OPEN_GALLERY :" + path1)
                                        .build());
                    } else {
                            cgError.setExtra("Failed to storage folder");
                        if (openGalleryCallBack != null) {
                            openGalleryCallBack.openGalleryCallBack(cgError, null);
                        }
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .module(CGNormalReportLog.TOOLS_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .errorCode(cgError.getErrCode())
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("OPEN_GALLERY") .eTag("OPEN_GALLERY")
                                        .eventParams("OPEN_GALLERY: " + cgError.toJsonString())
                                        .logs("OPEN_GALLERY :" + cgError.toJsonString())
                                        .build());
                    }
                } else {
                    // In the no-selection case the failure is neither logged nor reported when no
                    // gallery listener is set.
                    if (openGalleryCallBack != null) {
                        cgError.setExtra("No picture selected");
                        openGalleryCallBack.openGalleryCallBack(cgError, null);
                    }
                }
                break;

        }
    }

    /**
     * Launch Picture Pick Crop
     */
    public void launchPickCrop() {
        // Starts the pick-then-crop flow, whose later steps run in reqeustPhoto under
        // IMAGE_PICKER_CODE and IMAGE_CROP_CODE.
        CGError cgError = CGError.FailedToClipPhoto;
        try {
            // Storage permission is checked but never requested here; without it the flow ends at
            // once with a failure callback.
            if (checkPermissionStroage()) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                        .logLevel(CGLog.LogLevel.e).methodName("IMAGE_PICKER_CODE").logs(
                                "launchPickCrop:" + "success")
                        .build());
                // The picker's answer comes back to the host activity and must be passed to
                // reqeustPhoto to continue.
                openPick(ContextConstantUtils.getCurrentActivity(),
                        ContextConstantUtils.IMAGE_PICKER_CODE);
            } else {
                cgError.setExtra("IMAGE_PICK: no Permission");
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(
                                cgError.getErrCode())
                                .logLevel(CGLog.LogLevel.e).methodName("IMAGE_PICKER_CODE").logs(
                                "launchPickCrop:" + "error:" + cgError.toJsonString()).build());
                if (photoPathCallBack !=null){
                    photoPathCallBack.clipPhotoPathFailed(cgError);
                }
            }
        } catch (Exception e) {
            cgError.setExtra("launchPickCrop: e:" + e.getMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                    .logLevel(CGLog.LogLevel.e).methodName("IMAGE_PICKER_CODE").logs(
                            "launchPickCrop:" + "error:" + cgError.toJsonString())
                    .build());
            if (photoPathCallBack !=null){
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
        }


    }

    /**
     * Start Camera Crop
     */
    public void launchCameraCrop() {
        CGError cgError = CGError.FailedToClipPhoto;
        try {
            // An empty directory path leads to the same failure as a missing camera permission,
            // with the same "no Permission" extra.
            String path = FileUtil.getPathPic(ContextConstantUtils.getCurrentActivity());
            if (PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(),
                    Manifest.permission.CAMERA)
                    && !TextUtils.isEmpty(path)) {
                // The millisecond timestamp in the name gives each capture its own file, e.g.
                // camera1700000000000.png, inside the directory from getPathPic.
                mOnputFileCamera =
                        new File(path, "camera" + System.currentTimeMillis() + ".png");
                // The camera app writes to this URI, and the field above keeps the matching File
                // for the IMAGE_CAMERA_CODE result.
                android.net.Uri fileUri = FileUtil.getFileUri(ContextConstantUtils.getCurrentActivity(),
                        mOnputFileCamera);
                openCamera(ContextConstantUtils.getCurrentActivity(), fileUri,
                        ContextConstantUtils.IMAGE_CAMERA_CODE);
                // Returning here keeps the failure reporting below for the permission or path
                // check only.
                return;
            }


            // Reached only when the camera permission or the directory path check fails.
            cgError.setExtra("IMAGE_CAMERA: no Permission");
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
            terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                    .logLevel(CGLog.LogLevel.e).methodName("launchCameraCrop").eTag("launchPickCrop")
                    .eventParams("launchCameraCrop: click")
                    .logs("launchCameraCrop " + "error:" + cgError.toJsonString())
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
            cgError.setExtra("launchCameraCrop: e:" + e.getMessage());
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathFailed(cgError);
            }
            terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(cgError.getErrCode())
                    .logLevel(CGLog.LogLevel.e).methodName("launchCameraCrop").eTag("launchPickCrop")
                    .eventParams("launchCameraCrop: click")
                    .logs("launchCameraCrop " + "error:" + cgError.toJsonString())
                    .build());
        }


    }

    /**
     * open Pick Photo
     * @param activity
     * @param requestCode
     * @throws Exception
     */
    public static void openPick(Activity activity, int requestCode) throws Exception {

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPES);
        // Asks the system to remove the picker from the task if the task is later reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // A null activity launches nothing and produces no callback, so the caller is left
        // waiting.
        if (activity != null) {
            startActivityForResultSafely(activity,
                    intent,
                    requestCode);
        }

    }

    /**
     * open Photograph Action
     * @param activity
     * @param bpUri save path
     * @param requestCode
     * @throws Exception
     */
    public void openCamera(Activity activity, android.net.Uri bpUri, int requestCode)
            throws Exception {

        // With EXTRA_OUTPUT set, the camera writes the full image to bpUri; the result intent is
        // not needed to find it.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, bpUri);
        // From Android 7 the grant flags let the camera app read and write the URI it is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (activity != null) {
            startActivityForResultSafely(activity,
                    intent,
                    requestCode);
        }

    }

    /**
     * Photo cropping
     * @param file
     */
    private void clipPhoto(final File file) {
        // Creates the crop output file and starts the crop activity with the source image as
        // input.
        terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logs("start clipPhoto")
                .build());
        // The work runs on the UI thread 500 ms after this call, so errors inside it reach the
        // listener asynchronously.
        CGMainThreadUtils.runOnUiThreadWithDelay(new Runnable() {
            @Override
            public void run() {
                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("clipPhoto").logs("start clipPhoto on ui thread")
                        .build());

                try {
                    Activity currentActivity = ContextConstantUtils.getCurrentActivity();
                    // The crop output goes under FileUtil.getPath, while camera captures use
                    // getPathPic.
                    String path = FileUtil.getPath(currentActivity);
                    if (!TextUtils.isEmpty(path)) {
                        // A timestamped name per crop, e.g. clip1700000000000.png, and the field
                        // is set before the crop starts so IMAGE_CROP_CODE can find the file.
                        mOnputFileClip = new File(path, "clip" + System.currentTimeMillis() + ".png");
                        android.net.Uri fileUri = FileUtil.getFileUri(currentActivity, file);
                        mOnputFileClipUri = Uri.fromFile(mOnputFileClip);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later the clip file is first registered through
                            // FileUtil.insertDownload before the cropper writes to it.
                            FileUtil.insertDownload(currentActivity, mOnputFileClip);
                        }
                        // Crop settings come from the instance fields at this moment, so a
                        // setCropParam call made after this point affects only the next crop.
                        clipPhoto(fileUri, currentActivity,
                                mOnputFileClipUri,
                                aspectX, aspectY,
                                outputX, outputY,
                                ContextConstantUtils.IMAGE_CROP_CODE);
                    } else {
                        // An empty output directory is reported as a crop failure and no crop
                        // activity is started.
                        CGError error = CGError.FailedToClipPhoto;
                        error.setExtra("clipPhoto: des path is null");
                        if (photoPathCallBack != null) {
                            photoPathCallBack.clipPhotoPathFailed(error);
                        }
                    }

                } catch (Exception exception) {
                    CGError error = CGError.FailedToClipPhoto;
                    error.setExtra("clipPhoto: Exception" + exception.getMessage());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathFailed(error);
                    }
                }
            }
        }, 500);
    }

    /**
     * Crop
     * @param fileUri
     * @param activity
     * @param outUri
     * @param aspectX
     * @param aspectY
     * @param outputX
     * @param outputY
     * @param requestCode
     * @throws Exception
     */
    public static void clipPhoto(android.net.Uri fileUri, Activity activity, android.net.Uri outUri,
                                 int aspectX, int aspectY, int outputX,
                                 int outputY, int requestCode) throws Exception {
        // A null activity silently skips the crop.
        if (activity == null) {
            return;
        }
        terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("clipPhoto").logs("start clipPhoto action.CROP")
                .build());
        // Targets the crop action by its string name, since it has no MediaStore constant; the
        // intent goes to whatever activity on the device handles it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(fileUri, IMAGE_TYPES);
        intent.putExtra("crop", "true");
        // Each size or aspect extra is added only when positive, so passing 0 leaves that choice
        // to the crop activity.
        if (aspectX > 0) {
            intent.putExtra("aspectX", aspectX);
        }
        if (aspectY > 0) {
            intent.putExtra("aspectY", aspectY);
        }
        if (outputX > 0) {
            intent.putExtra("outputX", outputX);
        }
        if (outputY > 0) {
            intent.putExtra("outputY", outputY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // With return-data false the result is requested in the EXTRA_OUTPUT URI rather than as a
        // bitmap inside the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // PNG output matches the .png extension of the clip file created before the crop.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        // The crop result comes back to the host activity under requestCode, IMAGE_CROP_CODE for
        // the internal flow.
        startActivityForResultSafely(activity, intent, requestCode);
    }


    /**
     * show Picture original picture
     *
     * @param context
     * @param showPictureBean
     */
    public void showPicture(Context context, ShowPictureBean showPictureBean) {
        // Checks run in order (context, then bean and path, then file existence), and the first
        // failure is reported and ends the call.
        CGError error = CGError.FailedToShowPicture;
        if (context == null) {
            error.setExtra("context is null");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(error);
            }
            terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("showPicture").errorCode(
                            error.getErrCode()).logs("showPicture: cgError" + error.toJsonString())
                    .build());
            return;
        }
        // A null bean and an empty path both count as a missing required parameter.
        if (showPictureBean == null || TextUtils.isEmpty(showPictureBean.path)) {
            error.setExtra("Missing required parameter");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(error);
            }
            terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("showPicture").errorCode(
                            error.getErrCode()).logs("showPicture: cgError" + error.toJsonString())
                    .build());
            return;
        }
        // Only existence is checked; whether the file decodes as an image is not checked before
        // display.
        File file = new File(showPictureBean.path);
        if (!file.exists()) {
            error.setExtra("File does not exist");
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(error);
            }
            terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("showPicture").errorCode(
                            error.getErrCode()).logs("showPicture: cgError" + error.toJsonString())
                    .build());
            return;
        }
        // The dialog is built entirely in code, with a zoomable PhotoView as its whole content.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove the title
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Set full screen
        // Hides the navigation bar when the dialog first appears.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // When the system bars change visibility, for example after a user swipe, the full
        // immersive sticky flags are applied again, so the bars hide once more.
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });

        // A tap on the image closes the dialog, in addition to Back and touches outside it.
        PhotoView imageView = new PhotoView(context);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //fill in image to view
        android.net.Uri fileUri = FileUtil.getFileUri(context, file);
        // The zoom limits come from the bean: maximumMagnification caps pinch zoom and
        // doubleClickMagnification is the double-tap level.
        imageView.setMaximumScale(showPictureBean.maximumMagnification);
        imageView.setMediumScale(showPictureBean.doubleClickMagnification);
        // The image is loaded from the URI that FileUtil.getFileUri builds for the existing file.
        imageView.setImageURI(fileUri);
        //Put ImageView into Dialog
        dialog.setContentView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        //You can press the Back key to get out of the operation
        dialog.setCancelable(true);

        //You can press the blank space outside the bitmap to finish at will
        dialog.setCanceledOnTouchOutside(true);

        //Add listening
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal is the only event that reaches the listener with a null error, so it
                // signals the end of viewing rather than the start of display.
                if (showPictureCallBack != null) {
                    showPictureCallBack.showPictureCallBack(null);
                }
                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("showPicture")
                        .logs("showPicture: onDismiss")
                        .build());
            }
        });
        // A transparent window background and full-size layout make the image cover the screen
        // edge to edge.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        //Display
        dialog.show();
    }

    /**
     * compressed Picture
     */
    public void compressedPicture(CompressedPictureBean bean) {
        // Returns at once; all validation, compression and callbacks run on the pool thread, so
        // CompressListener is called off the main thread.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {

                // Validation runs in a fixed order (bean, required fields, file existence,
                // decodability, current activity, size proportion), and the first failure is
                // reported and ends the task.
                CGError error = CGError.FailedToCompressedPicture;
                if (bean == null) {
                    error.setExtra("params bean is null");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("compressedPicture").eventParams("compressedPicture: "+bean.toJsonString())
                        .logs("compressedPicture: "+bean.toJsonString())
                        .build());
                // Both a source path and a compression mode are required whatever the mode.
                if (TextUtils.isEmpty(bean.path) || bean.compressionModeEnum == null) {
                    error.setExtra("Missing required parameter");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                File file = new File(bean.path);
                if (!file.exists()) {
                    error.setExtra("File does not exist");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                // Files that BitmapFactory cannot read bounds from are rejected before any decode
                // of their pixels.
                if (!isImageFile(bean.path)) {
                    error.setExtra("File is not a picture");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                // The current activity is needed for its files directory, which is where all
                // output is written.
                Activity activity = ContextConstantUtils.getCurrentActivity();
                if (activity == null) {
                    error.setExtra("activity is null");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                // Every mode except MassCompression scales the bitmap, so each of them needs a
                // positive compressSizeProportion.
                if (bean.compressSizeProportion <= 0 && !CompressedPictureBean.CompressionMode.MassCompression.equals(bean.compressionModeEnum)) {
                    error.setExtra("Missing parameter for size compression");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                // Integer division gives whole KB, e.g. 2,560,000 bytes becomes 2500, and that
                // value picks the size limit from compressMemorySize.
                long fileSize = file.length() / 1024;

                // With keys 1000, 3000 and 5000 and a 2500 KB file, the chosen key is 3000 and its
                // mapped value becomes the target size in KB.
                int[] keys = getkeyArray(bean.compressMemorySize);
                int key = binarysearchKey(keys, (int) fileSize);
                int memorySize = 0;
                // A HashMap returns null for a missing key, including -1, so memorySize stays 0 in
                // that case.
                if (bean.compressMemorySize.get(key) != null) {
                    memorySize = bean.compressMemorySize.get(key);
                }


                // No key at or above the source size, or a target of 0 KB, is reported as
                // CompressionPictureIsTooLarge.
                if (key == -1 || memorySize == 0) {
                    error = CGError.CompressionPictureIsTooLarge;
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                String outPath = "";
                // destPath is relative to the activity's files directory; without it, the output
                // is the source name with its extension replaced by .jpg under CGSDKZipImages.
                if (!TextUtils.isEmpty(bean.destPath)) {
                    outPath = activity.getFilesDir() + "/" + bean.destPath;
                } else {
                    outPath = activity.getFilesDir() + "/CGSDKZipImages/" + FileUtil.getFileNameNoEx(file.getName()) + ".jpg";

                }


                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("compressedPicture").logs("compressedPicture: memorySize" + memorySize + " outPath:" + outPath)
                        .build());
                File destFile = new File(outPath);
                File realDestFolder;
                // If outPath already names a directory it becomes the folder; otherwise the folder
                // is everything up to and including the last separator, e.g.
                // files/CGSDKZipImages/photo.jpg gives files/CGSDKZipImages/.
                if (destFile.isDirectory()) {
                    realDestFolder = destFile;
                } else {
                    // The substring keeps the trailing separator, and mkdirs below creates any
                    // missing parent folders.
                    realDestFolder = new File(outPath.substring(0, outPath.lastIndexOf(File.separator) + 1));
                }
                if (!realDestFolder.exists()) {
                    realDestFolder.mkdirs();
                }
                // An existing file at outPath is kept and later written over; only creation
                // failures end the task here.
                if (!destFile.exists()) {
                    try {
                        destFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        //Callback creation failure
                        error.setExtra("Failed to create destination folder:" + e.getMessage());
                        if (compressListener != null) {
                            compressListener.compressListener(error, null, 0);
                        }
                        return;
                    }
                }
                Bitmap bmp = null;
                try {
                    // BitmapFactory.decodeFile returns null for unreadable data rather than
                    // throwing, so this catch handles only exceptions actually thrown during
                    // decoding.
                    bmp = BitmapFactory.decodeFile(bean.path);
                } catch (Exception e) {
                    error.setExtra("image Bitmap create fail :" + e.getMessage());
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                Bitmap bmp2 = null;
                File file2;

                // MassCompression lowers quality only, toward memorySize, and writes the result to
                // outPath.
                if (CompressedPictureBean.CompressionMode.MassCompression.equals(bean.compressionModeEnum)) {
                    file2 = CompressedPictureUtils.compressQualityImageToFile(bmp, memorySize, outPath);
                } else if (CompressedPictureBean.CompressionMode.SizeCompression.equals(bean.compressionModeEnum)) {
                    // SizeCompression scales by compressSizeProportion and writes the scaled
                    // bitmap with no size target.
                    bmp2 = CompressedPictureUtils.compressSizeImageProportion(bmp, bean.compressSizeProportion);
                    file2 = CompressedPictureUtils.bitmapToFile(bmp2, outPath);
                } else if (CompressedPictureBean.CompressionMode.MassCompressionFirst.equals(bean.compressionModeEnum)) {
                    // MassCompressionFirst tries quality alone first.
                    file2 = CompressedPictureUtils.compressQualityImageToFile(bmp, memorySize, outPath);
                    // If that file is still over memorySize in KB, the original bitmap is scaled
                    // and quality-compressed again into the same outPath.
                    if (file2.length() / 1024 > memorySize) {
                        bmp2 = CompressedPictureUtils.compressSizeImageProportion(bmp, bean.compressSizeProportion);
                        file2 = CompressedPictureUtils.compressQualityImageToFile(bmp2, memorySize, outPath);
                    }
                } else if (CompressedPictureBean.CompressionMode.SizeCompressionFirst.equals(bean.compressionModeEnum)) {
                    // SizeCompressionFirst always scales first and then compresses quality toward
                    // memorySize.
                    bmp2 = CompressedPictureUtils.compressSizeImageProportion(bmp, bean.compressSizeProportion);
                    file2 = CompressedPictureUtils.compressQualityImageToFile(bmp2, memorySize, outPath);
                } else {
                    error.setExtra("compressionMode is unknown type");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("compressedPicture").logs("compressedPicture: bean.compressionMode"+ bean.compressionModeEnum)
                        .build());
                // A zero-length output file is reported as a failed store.
                if (file2.length() <= 0) {
                    error.setExtra("Failed to store compressed image");
                    if (compressListener != null) {
                        compressListener.compressListener(error, null, 0);
                    }
                    terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("compressedPicture").errorCode(
                                    error.getErrCode()).logs("compressedPicture: cgError" + error.toJsonString())
                            .build());
                    return;
                }
                // The written size is converted to whole KB so it can be compared with memorySize.
                int destFileSize = (int) (file2.length() / 1024);
                if (compressListener != null) {
                    // A file over the target is still handed back, with its path and size, under
                    // CompressionExpectationsNotMet instead of being treated as a hard failure.
                    if (destFileSize <= memorySize) {
                        //size ok
                        compressListener.compressListener(null, file2.getAbsolutePath(), destFileSize);
                        terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                                .methodName("compressedPicture").logs("compressedPicture: "+"path:"+file2.getAbsolutePath()+" destFileSize:"+destFileSize)
                                .build());
                    } else {
                        //size error
                        CGError error1 = CGError.CompressionExpectationsNotMet;
                        compressListener.compressListener(error1, file2.getAbsolutePath(), destFileSize);
                        terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                .methodName("compressedPicture").errorCode(
                                        error1.getErrCode()).logs("compressedPicture: cgError"+error1.toJsonString()+" path:"+file2.getAbsolutePath()+" destFileSize:"+destFileSize)
                                .build());
                    }
                }
                //recycle bitmap
                if (bmp2 != null && !bmp2.isRecycled()) {
                    // Recycling happens only after the listener has returned, so both bitmaps are
                    // still valid during the callback.
                    bmp2.recycle();
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }


            }
        });

    }

    /**
     * Copies the map's keys into an int array sorted ascending; an empty map gives an empty array.
     */
    private static int[] getkeyArray(HashMap map) {
        int[] array_key = new int[map.size()];
        int k = 0;
        // get all key collection
        Iterator<Integer> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            array_key[k] = key;
            k++;
        }
        // Sorting keeps the key order predictable, although the search below scans every key
        // regardless of order.
        Arrays.sort(array_key);
        return array_key;
    }

    /**
     * Returns the key equal to fileSize, or else the smallest key above it, or -1 when every key
     * is smaller.
     */
    private static int binarysearchKey(int[] array_key, int fileSize) {

        // temp starts at the largest int so the first positive difference always counts as the
        // closest.
        int temp = Integer.MAX_VALUE;
        int resultKey = -1;
        for (int i = 0; i < array_key.length; i++) {
            if (array_key[i] == fileSize) {
                //  keys and file sizes are equal
                temp = array_key[i];
                // An exact match returns at once, e.g. keys 100, 500, 1000 with fileSize 1000 give
                // 1000.
                return temp;
            } else {
                //  find the smallest key that is larger than fileSize
                int diff = array_key[i] - fileSize;
                // Only keys above fileSize are considered; for keys 100, 500, 1000 and fileSize
                // 300 the differences 200 and 700 make 500 the result, while fileSize 1200 leaves
                // -1.
                if (diff > 0 && diff < temp) {
                    resultKey = array_key[i];
                    temp = diff;
                }
            }
        }
        return resultKey;
    }


    /**
     * Reads only the image header, so no pixel memory is allocated even for large files.
     */
    public static boolean isImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // can only decode the picture boundaries
        BitmapFactory.decodeFile(path, options);
        return options.outWidth != -1; // return -1 means bitmap is invalid, return false
    }

    private boolean checkPermissionStroage() {
        // On Android 13 and later no storage permission is checked; below that
        // READ_EXTERNAL_STORAGE must already be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;

        } else {
            return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Opens the image picker without cropping; the result must be passed to reqeustPhoto under
     * OPEN_GALLERY.
     */
    public void openGallery() {
        CGError error = CGError.FailedToOpenGallery;
        try {
            if (checkPermissionStroage()) {
                // With a null current activity nothing is launched and the gallery listener is not
                // called.
                openPick(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.OPEN_GALLERY);
            } else {
                error.setExtra("openGallery: no Permission");
                if (openGalleryCallBack != null) {
                    openGalleryCallBack.openGalleryCallBack(error, null);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(error.getErrCode())
                        .logLevel(CGLog.LogLevel.e).methodName("openGallery").eTag("openGallery")
                        .eventParams("openGallery: click")
                        .logs("openGallery" + "error:" + error.toJsonString())
                        .build());
            }

        } catch (Exception e) {
            e.printStackTrace();
            error.setExtra("openGallery: e:" + e.getMessage());
            if (openGalleryCallBack != null) {
                openGalleryCallBack.openGalleryCallBack(error, null);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE).logType(CGLog.LogType.rum).errorCode(error.getErrCode())
                    .logLevel(CGLog.LogLevel.e).methodName("openGallery").eTag("openGallery")
                    .eventParams("openGallery: click")
                    .logs("openGallery" + "error:" + error.toJsonString())
                    .build());
        }
    }

    /**
     * Encodes the bitmap as PNG into memory and optionally recycles it once encoding has finished.
     */
    public static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens after compress, so the encoded bytes are already in the stream.
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts the given intent for a result; callers check the activity for null, while a null
     * intent is ignored here.
     */
    public static void startActivityForResultSafely(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns without starting anything.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * MIME filter used both for the picker and for the crop intent's data type.
     */
    public static final String IMAGE_TYPES = "image/*";

}
