/*
 * Holds an account's deletion schedule, read from a JSON string with snake_case keys and written
 * back as JSON with camelCase keys. createInfoFormString builds it, toJsonString serializes it,
 * and clear resets it to placeholder values.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGAccountRemovalDetailInfo {
    private static final String LOG_TAG = "CGAccountRemovalDetailI";

    public String applicationTime;    //申请账号时间
    public String deleteTime;         //删除账号时间
    public int surplusTime;         //剩余时间（天）
    public int delayTime;           //可申请删除账号时间

    public CGAccountRemovalDetailInfo() {

    }

    public static CGAccountRemovalDetailInfo createInfoFormString(String jsonStr) {
        CGAccountRemovalDetailInfo accountRemovalInfo = null;
        // Gson throws here for malformed text or a top level that is not an object, and this line
        // sits outside the try, so those exceptions reach the caller.
        JsonObject obj = JsonParser.parseString(jsonStr).getAsJsonObject();
        if (obj != null) {
            accountRemovalInfo = new CGAccountRemovalDetailInfo();
            // Fields are read in order inside one try, so a missing or mistyped key stops the
            // rest: if delete_time is absent, applicationTime is set, the later fields keep null
            // or 0, and the object is still returned.
            try {
                accountRemovalInfo.applicationTime = obj.get("application_time").getAsString();
                accountRemovalInfo.deleteTime = obj.get("delete_time").getAsString();
                accountRemovalInfo.surplusTime = obj.get("surplus_time").getAsInt();
                accountRemovalInfo.delayTime = obj.get("delay_time").getAsInt();
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
            }
        }
        return accountRemovalInfo;
    }

    public String toJsonString() {
        JsonObject object = new JsonObject();
        // Empty or null times are left out of the output, while the two counters are always
        // written, even when zero.
        if (!TextUtils.isEmpty(this.applicationTime)) {
            object.addProperty("applicationTime", this.applicationTime);
        }
        if (!TextUtils.isEmpty(this.deleteTime)) {
            object.addProperty("deleteTime", this.deleteTime);
        }
        object.addProperty("surplusTime", this.surplusTime);
        object.addProperty("delayTime", this.delayTime);
        return object.toString();
    }

    /**
     * Times are reset to the string "0" rather than to empty, so toJsonString still writes them
     * after a clear.
     */
    public void clear() {
        this.applicationTime = "0";
        this.deleteTime = "0";
        this.surplusTime = 0;
        this.delayTime = 0;
    }
}
