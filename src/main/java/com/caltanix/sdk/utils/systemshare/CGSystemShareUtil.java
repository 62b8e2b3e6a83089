/*
 * Checks a share request, passes image shares to the system share helper, and reports the outcome
 * through an optional callback.
 */
package com.caltanix.sdk.utils.systemshare;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.io.File;

public class CGSystemShareUtil {
    private static final String TAG = "CGSystemShareUtil";

    public interface CGSystemShareDelegate {

        /**
         *
         * @param err  when success ,will be null
         */
        void onShareResult(CGError err);
    }

    public static void systemShare(Context ctx, CGSystemShareBean bean,CGSystemShareDelegate callback) {
         LogUtil.terminal(LogUtil.LogType.d, null, TAG, " call share");
        // A missing bean, empty content or missing type fails at once with CGParamsMissing, before
        // any file access.
        if(null == bean || TextUtils.isEmpty(bean.content) || null == bean.shareType){
            if(null != callback){
                callback.onShareResult(CGError.CGParamsMissing);
            }
            return;
        }

        // Only the Image type is handled. A request of any other type returns without calling the
        // callback.
        if(CGSystemShareBean.CGSystemShareType.Image.equals(bean.shareType)){
            File file = new File(bean.content);
            if(!isImageFile(file)){
                if(null != callback){
                    callback.onShareResult(CGError.FileIsNotImage);
                }
                return;
            }

            // content is used as a file path, and the enum's MIME pattern is passed with it.
            SystemUtil.systemShare(ctx,file,bean.shareType.type);

            if(null != callback){
                // Success is reported as soon as the hand-off call returns without throwing.
                callback.onShareResult(null);
            }
        }
    }

    public static boolean isImageFile(File file) {
        boolean isImage = false;
        // Requires an existing regular file and checks only the lowercased name suffix, not the
        // contents. For example, Photo.JPG passes, while a directory named a.png does not.
        if(null != file && file.isFile()){
            String imageType = file.getName().toLowerCase();
            isImage = imageType.endsWith(".jpg") ||
                    imageType.endsWith(".jpeg") ||
                    imageType.endsWith(".png") ||
                    imageType.endsWith(".gif") ||
                    imageType.endsWith(".bmp") ||
                    imageType.endsWith(".webp");
        }
        return isImage;
    }
}
