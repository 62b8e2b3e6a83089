/*
 * Helpers for the CGID account code: recursive deletion of a directory tree, and copying a CGID
 * JSON payload into a CGIDInfoBean.
 */
package com.caltanix.sdk.account.cgid;

import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDCommonUtils {
    private static final String TAG = "CGIDCommonUtils";

    /**
     * Deletes children depth-first before the directory itself, since a non-empty directory cannot
     * be removed. The results of delete() are ignored, so true only means the starting path
     * existed. dirFile must be a directory, because listFiles returns null for a plain file.
     */
    public static Boolean deleteFile(File dirFile) {
        if ((dirFile == null) || !dirFile.exists()) {
            System.out.println("文件删除失败,请检查文件是否存在以及文件路径是否正确");
            return false;
        }

        File[] files = dirFile.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFile(file);
            } else {
                file.delete();
                System.out.println("文件名：" + file.getName());
            }
        }
        dirFile.delete();
        System.out.println("目录名：" + dirFile.getName());
        return true;
    }

    /**
     * Logs the full payload at debug level before parsing, so data must be non-null. Only keys
     * that are present are copied, and cg_name goes into nick_name. A present key of the wrong
     * type makes getString or getBoolean throw JSONException, and the method then returns null
     * instead of a partly filled bean.
     */
    public static CGIDInfoBean getCgidInfoForJson(JSONObject data) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("getCgidInfoForJson:" + data.toString()).build());
        try {
            CGIDInfoBean infoBean = new CGIDInfoBean();
            if (data.has("cgid")) {
                infoBean.cgid = data.getString("cgid");
            }
            if (data.has("cg_name")) {
                infoBean.nick_name = data.getString("cg_name");
            }
            if (data.has("avatar_id")) {
                infoBean.avatar_id = data.getString("avatar_id");
            }
            if (data.has("background_id")) {
                infoBean.background_id = data.getString("background_id");
            }
            if (data.has("is_vip")) {
                infoBean.is_vip = data.getBoolean("is_vip");
            }
            if (data.has("email")) {
                infoBean.email = data.getString("email");
            }
            return infoBean;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
