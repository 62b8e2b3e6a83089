/*
 * The page's script, BRIDGE_JS, is put into each page by BridgeWebViewClient and posts its
 * messages to BridgeInterface. BridgeInterface passes them, on the UI thread, to
 * handleMessageFromJs. Native messages go out through dispatchMessage, which runs the page's
 * _handleMessageFromNative on the UI thread. Handlers for page calls wait in messageHandlers,
 * keyed by name. Callbacks for native calls wait in responseCallbacks, keyed by a generated id,
 * until the page answers with that id as responseId. Each side sends an answer only when the call
 * carried a callbackId.
 */
package com.caltanix.sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * WebView with a JS bridge. The page calls
 * {@code WebViewJavascriptBridge.callHandler(name, data, callback)} to reach a handler registered here by name,
 * and registers its own handlers with {@code WebViewJavascriptBridge.registerHandler(name, handler)} for
 * {@link #callHandler(String, String, CallBackFunction)}. Messages travel as JSON through the
 * {@value #JS_INTERFACE_NAME} interface: {handlerName, data, callbackId} for a call, {responseId, responseData}
 * for its answer.
 */
public class BridgeWebView extends WebView {

    /**
     * The script reaches the interface as window.CGSJSBridgeNative, and addJavascriptInterface
     * registers it under this same constant, so the two names stay equal.
     */
    public static final String JS_INTERFACE_NAME = "CGSJSBridgeNative";

    /**
     * The script returns at once if the bridge already exists, so being put in again after a load
     * keeps the page's registered handlers. A call with no handler on the page side is answered
     * with ''. The WebViewJavascriptBridgeReady event lets page code wait for the bridge.
     */
    public static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){window." + JS_INTERFACE_NAME + ".postMessage(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
            + "if(cb){var id='js_cb_'+(uid++)+'_'+Date.now();callbacks[id]=cb;m.callbackId=id;}send(m);},"
            + "_handleMessageFromNative:function(m){if(m.responseId){var cb=callbacks[m.responseId];"
            + "if(cb){delete callbacks[m.responseId];cb(m.responseData);}return;}"
            + "var respond=m.callbackId?function(d){send({responseId:m.callbackId,responseData:d});}:function(){};"
            + "var h=handlers[m.handlerName];if(h){h(m.data,respond);}else{respond('');}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(e);})();";

    /**
     * Both maps are concurrent: callHandler and registerHandler may run on any thread, while page
     * messages are handled on the UI thread.
     */
    private final Map<String, BridgeHandler> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new ConcurrentHashMap<>();
    /**
     * A counter together with the time makes each callback id unique within this view, for example
     * native_cb_1_ followed by the milliseconds.
     */
    private final AtomicLong uniqueId = new AtomicLong();

    public BridgeWebView(Context context) {
        super(context);
        initBridge();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBridge();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBridge();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initBridge() {
        // Without JavaScript, neither the script put into the page nor postMessage can run.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new BridgeInterface(), JS_INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // A null name is ignored; a null handler removes any handler registered under that name.
        if (handlerName == null) {
            return;
        }
        if (handler == null) {
            messageHandlers.remove(handlerName);
        } else {
            messageHandlers.put(handlerName, handler);
        }
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        if (callBack != null) {
            String callbackId = "native_cb_" + uniqueId.incrementAndGet() + "_" + System.currentTimeMillis();
            // The entry is removed only when an answer carrying this id arrives.
            responseCallbacks.put(callbackId, callBack);
            message.addProperty("callbackId", callbackId);
        }
        dispatchMessage(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Handles one message that the page sent through the bridge interface: the answer to a call of
     * {@link #callHandler}, or a call of a handler registered by name.
     */
    public void handleMessageFromJs(String messageJson) {
        JsonObject message;
        try {
            // Text that is malformed, or JSON that is not an object, is logged and dropped, and
            // the page gets no answer.
            message = JsonParser.parseString(messageJson).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String responseId = getString(message, "responseId");
        // remove makes each callback run at most once, and answers with an unknown id are ignored.
        if (responseId != null) {
            CallBackFunction callBack = responseCallbacks.remove(responseId);
            if (callBack != null) {
                callBack.onCallBack(getString(message, "responseData"));
            }
            return;
        }
        final String callbackId = getString(message, "callbackId");
        CallBackFunction responseFunction = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                // For a page call without a callbackId, the handler still runs, but whatever it
                // answers is dropped.
                if (callbackId == null) {
                    return;
                }
                JsonObject response = new JsonObject();
                response.addProperty("responseId", callbackId);
                response.addProperty("responseData", data);
                dispatchMessage(response);
            }
        };
        String handlerName = getString(message, "handlerName");
        BridgeHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        if (handler != null) {
            handler.handler(getString(message, "data"), responseFunction);
        } else {
            // The answer is {"success":"0","error":{"code":…,"desc":…}} with the code of
            // CGSWBErrorNativeMethodNotImplemented (1001). When handlerName is missing, the desc
            // ends in "null".
            JsonObject error = new JsonObject();
            error.addProperty("code", CGSWebError.CGSWBErrorNativeMethodNotImplemented.getCode());
            error.addProperty("desc", "No native handler named " + handlerName);
            JsonObject response = new JsonObject();
            response.addProperty("success", "0");
            response.add("error", error);
            responseFunction.onCallBack(response.toString());
        }
    }

    private void dispatchMessage(JsonObject message) {
        // The && guard turns the call into a no-op before the script is in the page, so such a
        // message is lost.
        final String script = "window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleMessageFromNative("
                + message.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ");";
        // evaluateJavascript must run on the UI thread, while dispatchMessage can be reached from
        // handlers on other threads.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static String getString(JsonObject message, String key) {
        JsonElement element = message.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Strings come back without quotes, numbers and booleans as their text, and objects or
        // arrays as JSON text; for example, data {"a":1} reaches the handler as the string
        // {"a":1}.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public class BridgeInterface {
        @JavascriptInterface
        public void postMessage(final String messageJson) {
            // @JavascriptInterface methods are called on a WebView background thread, so the
            // message moves to the UI thread, and every handler runs there.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleMessageFromJs(messageJson);
                }
            });
        }
    }

    /**
     * Loads the bridge script into each page that finishes loading; a client set in its place keeps the
     * bridge by extending this one.
     */
    public static class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The script runs again after each load finishes; until then, the page's calls to
            // WebViewJavascriptBridge fail.
            view.evaluateJavascript(BRIDGE_JS, null);
        }
    }
}
