/*
 * Uploads one file to a URL through Volley and reports the JSON reply through UploadCallback. The
 * file is put into a FileUploadEntity, the request gets a 20-second timeout retry policy and is
 * queued with NetworkUtils.add, so the callbacks fire asynchronously. A reply with status 1 counts
 * as success. Status 9 maps to IpStateLocked and any other status to CGError.fromCode. A reply
 * with no readable status, or a network failure, becomes FacebookException with the message as its
 * extra.
 */
package com.caltanix.sdk.social.facebook;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    private static final String LOG_TAG = "a";

    public static void uploadFile(File file, String url, final UploadCallback callback) {
        // Only used in the log line, since this request sends no form parameters.
        String para = "null";
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, para));

        FileUploadRequest fileUploadRequest = new FileUploadRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    //解析JSONObject对象状态值
                    int status = response.getInt("status");

                    // Example: {"status":1,...} goes to onSuccess, {"status":9} gives
                    // IpStateLocked, and {"status":3} gives CGError.fromCode(3).
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                "json request callback response = " + response.toString());

                        callback.onSuccess(response);

                    } else {
                        CGError sdkError = status == 9 ? CGError.IpStateLocked : CGError.fromCode(status);
                        callback.onError(sdkError);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when "status" is missing or not an int, so the whole reply is
                    // treated as failed.
                    CGError error = CGError.FacebookException;
                    error.setExtra(e.getLocalizedMessage());
                    callback.onError(error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //异常日志打印
                error.printStackTrace();
                CGError errorr = CGError.FacebookException;
                errorr.setExtra(error.getLocalizedMessage());
                callback.onError(errorr);
            }
        });

        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000, //Constant 请求超时时间
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, //最大尝试请求次数
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT //平复因子
        ));


        FileUploadEntity fileUploadEntity = new FileUploadEntity();
        // The file is sent under the image type, whatever its content.
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);
        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);
        //开启异步请求线程（volley）
        NetworkUtils.add(fileUploadRequest);
    }

    public interface UploadCallback {
        void onSuccess(JSONObject jsonObject);

        void onError(CGError error);
    }
}
