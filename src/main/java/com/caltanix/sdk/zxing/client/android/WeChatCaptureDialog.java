/*
 * onStart opens the camera, sends its preview to a SurfaceTexture and registers this dialog for
 * the preview frames. Each frame is run through QRCodeReader; the first code found sets decoded,
 * dismisses the dialog and goes to dealDecode. onStop releases the camera. The button and the back
 * key cancel the dialog, which reaches listener.cancel through the cancel listener. dismiss does
 * not fire that listener, so after a decode only dealDecode is called.
 */
package com.caltanix.sdk.zxing.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltanix.sdk.utils.LogUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The QR code scanner: a full screen dialog that takes the back camera's preview frames, decodes them and hands
 * the first code found to its listener; closing the dialog without a code cancels.
 */
@SuppressWarnings("deprecation")
public class WeChatCaptureDialog extends Dialog implements Camera.PreviewCallback {
    private static final String LOG_TAG = "WeChatCaptureDialog";

    public interface DealDecodeListener {
        void cancel();

        void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    private DealDecodeListener listener;
    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * After one decode, frames that are already queued are ignored; onStart clears the flag for
     * the next showing.
     */
    private boolean decoded;

    public WeChatCaptureDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        TextView hint = new TextView(activity);
        hint.setText("Scan the QR code");
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button cancelButton = new Button(activity);
        cancelButton.setText(android.R.string.cancel);
        // Dialog.cancel calls the OnCancelListener and then dismisses the dialog.
        cancelButton.setOnClickListener(v -> cancel());
        root.addView(cancelButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.cancel();
                }
            }
        });
    }

    public void setListener(DealDecodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        decoded = false;
        try {
            // Camera.open() without arguments opens the first back-facing camera, or gives null
            // when there is none; a missing permission or a busy camera throws, which the catch
            // below handles.
            camera = Camera.open();
            if (camera == null) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "no back camera");
                return;
            }
            // The preview needs a target before frames are delivered. This texture is attached to
            // no view, so the screen shows only the hint and the button.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            // Frames come to onPreviewFrame through the looper of the thread that opened the
            // camera.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "camera failed: " + e);
            // Frees a camera that is only partly set up, so that it is not kept open.
            releaseCamera();
        }
    }

    @Override
    protected void onStop() {
        releaseCamera();
        super.onStop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (decoded || data == null || frameCamera == null) {
            return;
        }
        // In the default NV21 format, the first width×height bytes are the Y plane; the source
        // reads exactly that full region, with no crop and no mirroring.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            return;
        }
        decoded = true;
        Bitmap barcode = toBitmap(data, size.width, size.height);
        // Dismissing stops the dialog, and its onStop releases the camera.
        dismiss();
        if (listener != null) {
            // The scale factor is 1.0 because the bitmap is the whole frame at preview size.
            listener.dealDecode(result, barcode, 1.0f);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /** The frame's luminance (the Y plane of the NV21 preview frame) as a grey bitmap. */
    private static Bitmap toBitmap(byte[] yuv, int width, int height) {
        // For example, a 640×480 frame gives 307,200 pixels, read from the first 307,200 bytes.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = yuv[i] & 0xff;
            // & 0xff turns a signed byte such as -1 into 255; the grey value goes into red, green
            // and blue, with alpha 0xff.
            pixels[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
