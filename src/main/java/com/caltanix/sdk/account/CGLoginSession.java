/*
 * Holds the single account session, which is built when the class loads. The static initializer
 * reads older storage formats. JSON under account_session is used directly. Otherwise a
 * Java-serialized session under session is converted to JSON, rewritten under account_session and
 * removed. After loading, the session is marked as restored from cache and Active only when both
 * fpid and session key are present. toJsonString writes the same fields that jsonConvertObject
 * reads back.
 */
package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.json.JSONObject;

/**
 * account 模块的 session
 */
public class CGLoginSession extends CGSessionBase implements Proguard {


    private static final String LOG_TAG = "CGLoginSession";

    /**
     * These hold the deserialized older objects after conversion, and only the static initializer
     * assigns them.
     */
    private static CGSession sessionTmp = null;
    private static CGSessionOld sessionOldTmp = null;
    /**
     * Set by jsonConvertObject or by the fallback in the static block, so it is non-null once that
     * block completes; getInstance never creates it.
     */
    private static CGLoginSession instance = null;

    /**
     * A new session starts as not from cache and Closed. The static block recomputes both for a
     * loaded session.
     */
    private CGLoginSession() {
        super();
        setFromCache(false);
        setState(State.Closed);
    }

    static {
        // Runs once on class load and reads storage through whatever context is active at that
        // moment.
        Context context = ContextConstantUtils.getActiveContext();
        //兼容旧的序列化 session 存储
        String cacheSession = LocalStorageUtils.retrieve(context,"account_session", "");
        // The JSON form wins: when present, any leftover serialized copy under session is dropped
        // without being read.
        if(!TextUtils.isEmpty(cacheSession)){
            LocalStorageUtils.wipe(context, "session");
            jsonConvertObject(cacheSession);
        }else {
            Object value = LocalStorageUtils.readObject(context,"session");
            if (value != null && value instanceof CGSession) {
                try {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession true");
                    sessionTmp = (CGSession) value;
                    String json = sessionTmp.toJsonString();
                    // A CGSession read back with an empty fpid is treated as the older layout. The
                    // same bytes are read again through HkObjectInputStream as CGSessionOld, and
                    // that object's JSON is used instead.
                    if(TextUtils.isEmpty(sessionTmp.getFpid())){
                        sessionOldTmp = (CGSessionOld)readObject(context,"session");
                        json = sessionOldTmp.toJsonString();
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession fpid:" + sessionTmp.getFpid());
                    jsonConvertObject(json);
                    LocalStorageUtils.wipe(context, "session");
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession fpid:" + sessionTmp.getFpid());
                    // Rewrites the session in JSON form, so the next start takes the first branch.
                    LocalStorageUtils.save(context, "account_session", instance.toJsonString());
                } catch (Exception e) {
                    // Any failure here, such as a cast error or a null CGSessionOld, discards the
                    // serialized copy so the conversion is not tried again.
                    LocalStorageUtils.wipe(context,  "session");
                }
            }
        }
        // Null here only when neither storage form held a session; a blank Closed session is then
        // created.
        if(instance == null){
            instance = new CGLoginSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null").build());
        }else {
            // A partly parsed session stays Closed. For example, JSON without session_key leaves
            // fpid set but the key unset, so isFromCache is false.
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? State.Active : State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance !=null "+instance.isFromCache()+";"+instance.getState()).build());
        }
    }

    public static CGLoginSession getInstance() {
        return instance;
    }

    /**
     * Persists only an active session. When inactive, the previously stored JSON is left as it
     * was, not cleared.
     */
    @Override
    public void save() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save");
        if(isActive()){
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "account_session", toJsonString());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() true");
        }else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() false");
        }

    }

    @Override
    protected void clear() {
        super.clear();

    }


    /**
     * Always replaces instance with a new session first, then fills it field by field.
     * account_type, fpid and session_key are required: if one is missing, the exception is logged
     * and the fields after it stay unset. A present mobile also requires csc.
     */
    private static void jsonConvertObject(String sessionStr) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("jsonConvertObject").build());
            instance = new CGLoginSession();
            JSONObject jsonObject = new JSONObject(sessionStr);
            if(jsonObject.has("expire_on")){
                instance.setExpireOn(jsonObject.getLong("expire_on"));
            }
            String accountTypeStr = jsonObject.getString("account_type");
            instance.setAccountType(CGAccountType.fromString(accountTypeStr));
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("oldSession:"+accountTypeStr).build());
            instance.setFpid(jsonObject.getString("fpid"));
            instance.setSessionKey(jsonObject.getString("session_key"));
            if(jsonObject.has("email")){
                instance.setEmail(jsonObject.getString("email"));
            }
            if(jsonObject.has("mobile")) {
                instance.setMobile(jsonObject.getString("mobile"));
                instance.setCsc(jsonObject.getString("csc"));
            }
            if(jsonObject.has("sns_id")) {
                instance.setSnsId(jsonObject.getString("sns_id"));
            }
            if(jsonObject.has("sns_platform")) {
                instance.setSnsPlatform(jsonObject.getString("sns_platform"));
            }
            if(jsonObject.has("sns_name")){
                instance.setSnsName(jsonObject.getString("sns_name"));
            }
            if(jsonObject.has("sns_access_token")){
                instance.setSnsAccessToken(jsonObject.getString("sns_access_token"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "jsonConvertObject error:"+e.getMessage());
        }

    }

    @Override
    public String toJsonString(){
        // JSONObject.put drops keys whose value is null, which is why the reader checks has() for
        // optional fields. The account type is written as the constant name, or UnKnown, which
        // fromString turns back into null.
        JSONObject object = new JSONObject();
        try {
            object.put("fpid", getFpid());
            object.put("session_key", getSessionKey());
            object.put("email", getEmail());
            if(getMobile()!=null) {
                object.put("mobile", getMobile());
                object.put("csc", getCsc() != null ? getCsc() : "");
            }
            object.put("expire_on", getExpireOn());
            //登录方式type
            object.put("account_type", (getAccountType() != null ? this.getAccountType().name() : "UnKnown"));
            object.put("sns_platform", getSnsPlatform());
            if(getSnsId()!=null) {
                // Only the part after the first colon is stored: google:123 becomes 123, a:b:c
                // becomes b, and an id with no colon is kept whole.
                String[] snsId = getSnsId().split(":");
                object.put("sns_id", snsId.length > 1 ? snsId[1] : getSnsId());
            }
            object.put("sns_name", getSnsName());
            if(getSnsAccessToken()!=null) {
                object.put("sns_access_token", getSnsAccessToken());
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string on failure. If save stores it, the static block treats it as no
        // JSON session on the next start.
        return "";
    }

    /**
     * Base64-decodes the stored string and deserializes it with the class remapping below. A null
     * context, a missing key or any error gives null.
     */
    private static Object readObject(Context context, String key) {
        if (context == null) {
            return null;
        }
        Object ois_obj = null;
        try {
            String Base64Value = LocalStorageUtils.retrieve(context,key, null);
            if (null != Base64Value) {
                byte[] bytes = Base64.decode(Base64Value.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                // This custom stream lets data written for CGSession come back as CGSessionOld.
                ObjectInputStream ois = new HkObjectInputStream(bais);
                ois_obj = ois.readObject();

                ois.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ois_obj;
    }


    /**
     * 将旧的 CGSession 类描述映射到 CGSessionOld 以便反序列化
     */
    static class HkObjectInputStream extends ObjectInputStream {
        public HkObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            // Whenever the stream names CGSession, this swaps in CGSessionOld's local descriptor,
            // so the stored field data are read with CGSessionOld's layout. Every other class is
            // read as declared.
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            if(resultClassDescriptor.getName().equals("com.caltanix.sdk.account.CGSession")) {
                resultClassDescriptor = ObjectStreamClass.lookup(CGSessionOld.class);
            }
            return resultClassDescriptor;
        }
    }


}
