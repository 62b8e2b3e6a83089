/*
 * Hosts a web page and exposes native device, app, data-storage, network and file features to it
 * through named bridge handlers, and it pushes keyboard, rotation and foreground events back to
 * the page. Every constructor runs init, which builds the JSON serializer and registers all
 * handlers. setActivity must be called before the page relies on activity-dependent handlers or
 * events, because it supplies the Activity that most handlers pass on and it attaches the keyboard
 * and orientation listeners. Each handler builds a BaseResponse, fills success, result and error,
 * and replies with it as JSON. Missing protocol objects lead either to a not-implemented error or
 * to built-in fallbacks.
 */
package com.caltanix.sdk.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.protocol.CGSWebViewBridgeDataStorageProtocolImpl;
import com.caltanix.sdk.protocol.CGSWebViewBridgeDeviceProtocolImpl;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDataStorageProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDeviceProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeFileOperationProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.webview.keylinstener.KeyLayoutListener;
import com.caltanix.sdk.webview.screenorientationlistener.ScreenOrientationListener;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebErrorSerializer;
import com.caltanix.sdk.webviewutil.CGSWebFileUtils;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Handlers and events use the bridge methods inherited from BridgeWebView: registerHandler answers
 * calls from the page, and callHandler sends named events to the page.
 */
public class CGSWebView extends BridgeWebView {

    private final String TAG = "CGSWebView";

    /**
     * The application, network and file-operation protocols start out null and are supplied
     * through setters. The device and data-storage protocols start with default implementations.
     */
    private CGSWebViewBridgeApplicationProtocol cgsWebViewBridgeApplicationProtocol;
    /**
     * This is final and has no setter, so the device handlers always use this implementation.
     */
    private final CGSWebViewBridgeDeviceProtocol cgsWebViewBridgeDeviceProtocol = new CGSWebViewBridgeDeviceProtocolImpl();
    private CGSWebViewBridgeNetworkProtocol cgsWebViewBridgeNetworkProtocol;
    /**
     * This starts with the default implementation, but the setter can replace it or set it to
     * null. The storage handlers check for null on every call.
     */
    private CGSWebViewBridgeDataStorageProtocol cgsWebViewBridgeDataStorageProtocol = new CGSWebViewBridgeDataStorageProtocolImpl();
    private CGSWebViewBridgeFileOperationProtocol cgsWebViewBridgeFileOperationProtocol;

    /**
     * This is null until setActivity runs. Handlers pass it to the protocols as their Context, and
     * it starts the image picker.
     */
    private Activity activity;
    /**
     * init replaces this plain instance so that CGSWebError values in responses are written by
     * CGSWebErrorSerializer.
     */
    public Gson gson = new Gson();
    /**
     * This is created in setActivity and must be kept so destroy can detach the same instance from
     * the view tree.
     */
    public KeyLayoutListener mKeyLayoutListener;
    /**
     * This request code ties the album picker launched in openPickImages to the result handled in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_CODE = 9;
    /**
     * This is static, so one module name is shared by every instance. It names the folder under
     * WebStorage and under Pictures in the fallback file handlers. An empty value places files
     * directly under those folders.
     */
    public static String functionalModule = "";
    /**
     * This is static and holds the last value sent with webview_screenRotate. It keeps its
     * previous value when the listener reports an index outside 0 to 3.
     */
    public static int orientation;


    /**
     * This affects every CGSWebView at once, because it writes the shared static field.
     */
    public static void setFunctionalModule(String functionalModule) {
        CGSWebView.functionalModule = functionalModule;
    }

    /**
     * If this is never set, app_getAppInfo replies with success "0" and the not-implemented error.
     */
    public void setCgsWebViewBridgeApplicationProtocol(CGSWebViewBridgeApplicationProtocol cgsWebViewBridgeApplicationProtocol) {
        this.cgsWebViewBridgeApplicationProtocol = cgsWebViewBridgeApplicationProtocol;
    }

    /**
     * If this is null, all four network handlers reply at once with the not-implemented error and
     * never start a request.
     */
    public void setCgsWebViewBridgeNetworkProtocol(CGSWebViewBridgeNetworkProtocol cgsWebViewBridgeNetworkProtocol) {
        this.cgsWebViewBridgeNetworkProtocol = cgsWebViewBridgeNetworkProtocol;
    }

    /**
     * Passing null makes the dataStore handlers skip storage and reply with an error.
     */
    public void setCgsWebViewBridgeDataStorageProtocol(CGSWebViewBridgeDataStorageProtocol cgsWebViewBridgeDataStorageProtocol) {
        this.cgsWebViewBridgeDataStorageProtocol = cgsWebViewBridgeDataStorageProtocol;
    }

    /**
     * If this is null, the file handlers fall back to the built-in code in this class: the
     * WebStorage root path, the system image picker, copying to Pictures, and deletion limited to
     * the web storage root.
     */
    public void setCgsWebViewBridgeFileOperationProtocol(CGSWebViewBridgeFileOperationProtocol cgsWebViewBridgeFileOperationProtocol) {
        this.cgsWebViewBridgeFileOperationProtocol = cgsWebViewBridgeFileOperationProtocol;
    }

    /**
     * Java runs the field initializers before the constructor body, so gson and the default
     * protocols already exist when init registers the handlers.
     */
    public CGSWebView(Context context) {
        super(context);
        init();
    }

    public CGSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CGSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Handlers read gson only when called, so replacing it here takes effect for every handler.
     */
    private void init() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CGSWebError.class, new CGSWebErrorSerializer());
        gson = gsonBuilder.create();
        // The handlers are registered on this same instance. Registering a name again is left to
        // the inherited bridge code.
        registerHandlerName(this);
    }

    /**
     * This is kept as a field so destroy can disable it later.
     */
    private ScreenOrientationListener screenOrientationListener;

    /**
     * Call this once, early. Besides storing the Activity, it attaches a global-layout listener
     * that reports the keyboard height and an orientation listener that reports rotation. Both
     * report to the page through callHandler.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        // The listener is built from the Activity's window, so it cannot exist before an Activity
        // is supplied.
        mKeyLayoutListener = new KeyLayoutListener(activity);
        mKeyLayoutListener.setOnGetKeyHeightListener(new KeyLayoutListener.OnGetKeyHeightListener() {
            @Override
            public void onGet(int keyboardHeight) {
                // The page receives a JSON object of the form {"keyboardHeight": n}, where n is
                // the height passed in by KeyLayoutListener.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("keyboardHeight", keyboardHeight);
                CGSWebViewLogUtil.logD("keyBoardHeight", "keyBoardHeight:" + String.valueOf(keyboardHeight));

                // This is a one-way event. The page's reply is received and ignored.
                callHandler("webview_keyboardChange", jsonObject.toString(), new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        });
        // The listener is added to the root view's tree observer so that it runs on every layout
        // pass of the window. A layout pass happens, for example, when the soft keyboard opens or
        // closes.
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyLayoutListener);
        // The orientation events are independent of the keyboard listener. They update the static
        // orientation field and then notify the page.
        screenOrientationListener = new ScreenOrientationListener(activity);
        screenOrientationListener.setOnOrientationChangedListener(new ScreenOrientationListener.OnOrientationChangedListener() {
            @Override
            public void onOrientationChanged(int orientations) {
                // map the listener's orientation index to the value reported to the page
                switch (orientations) {
                    // Worked trace: the listener index is mapped 0→1, 1→3, 2→2, 3→4. So if the
                    // listener reports index 1, the page receives {"orientation":3}. Any other
                    // index skips the switch and resends the previous value.
                    case 0:
                        orientation = 1;
                        break;
                    case 1:
                        orientation = 3;
                        break;
                    case 2:
                        orientation = 2;
                        break;
                    case 3:
                        orientation = 4;
                        break;
                }
                // The value is read from the static field, so every instance shares the most
                // recent mapped orientation.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("orientation", orientation);
                CGSWebViewLogUtil.logD("CGSWebView.orientation", "CGSWebView.orientation:" + String.valueOf(CGSWebView.orientation));
                // The page's reply to the rotation event is ignored.
                callHandler("webview_screenRotate", jsonObject.toString(), new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        });
        // Rotation events are sent only when the listener says the device can detect orientation.
        // Otherwise the listener is disabled and no webview_screenRotate event is sent.
        if (screenOrientationListener == null || !screenOrientationListener.canDetectOrientation()) {
            screenOrientationListener.disable();
        } else {
            screenOrientationListener.enable();
        }
    }

    /**
     * This holds the pending reply for the fallback album pick. It is set by
     * file_getPhotoFromAlbum before the picker opens, and onActivityResult uses it once a picked
     * image arrives.
     */
    private CGSWVJBResponseCallback getPhotoFromAlbumCallback;

    /**
     * Only results with request code PICK_IMAGE_CODE and a data URI are handled. If the pick
     * returns no URI, nothing is sent, and the page's file_getPhotoFromAlbum call gets no reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The data is checked for null before use because a cancelled picker can return a null
        // Intent or one without a URI.
        if (data != null && data.getData() != null) {
            if (requestCode == PICK_IMAGE_CODE) {
                CGSWebViewLogUtil.logD(TAG, "multiple current Uri:" + data.getData());
                try {
                    // The content URI is turned into a file system path, so the page receives a
                    // path rather than a URI.
                    String filePath = com.caltanix.sdk.webviewutil.CGSWebFileUtils.uriToFilePathApi(activity, data.getData());
                    CGSWebViewLogUtil.logD(TAG, "multiple current path:" + filePath);
                    // This is null if no album request was made through the fallback, so a stray
                    // result is logged and dropped.
                    if (getPhotoFromAlbumCallback != null) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("filePath", filePath);
                        getPhotoFromAlbumCallback.success(jsonObject);
                    }
                } catch (Exception e) {
                    // If the URI cannot be converted, the exception is only printed, and the
                    // pending page call never receives a reply.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This does nothing when setActivity has not been called, because there is no Activity to
     * start the picker from.
     */
    public void openPickImages() {
        CGSWebViewLogUtil.logD(TAG, "openPickImages：" + Build.VERSION.SDK_INT);

        if (activity != null) {
            // On API 33 and above, the system photo picker is used. Older versions use the generic
            // PICK action on the external images collection. Both use the same request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                activity.startActivityForResult(intent, PICK_IMAGE_CODE);
            } else {
                // The NEW_DOCUMENT flag lets the picker open as its own document task.
                Intent intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                activity.startActivityForResult(intent, PICK_IMAGE_CODE);
            }
        }
    }

    /**
     * All three paths are built under the app's private files directory. Worked example: with
     * filesDir "/data/user/0/app/files" and module "chat", rootPath is
     * ".../files/WebStorage/chat", downloadPath adds "/Download" and tempPath adds "/Temp". The
     * directories are not created here.
     */
    public JsonObject getRootPath(Context context, String functionModule) {
        if (context == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        File filesDir = context.getFilesDir();
        String filePath = filesDir.getAbsolutePath();
        // The module string is appended without any check, so an empty module gives
        // ".../WebStorage/".
        result.addProperty("rootPath", filePath + "/WebStorage/" + functionModule);
        result.addProperty("downloadPath", filePath + "/WebStorage/" + functionModule + "/Download");
        result.addProperty("tempPath", filePath + "/WebStorage/" + functionModule + "/Temp");
        return result;
    }

    /**
     * Every handler follows the same contract. It logs the incoming data, creates a fresh
     * BaseResponse per call, and replies exactly once through function.onCallBack on each path
     * that completes. Synchronous handlers reply before returning. Network and protocol-backed
     * file handlers reply later from their callbacks.
     */
    public void registerHandlerName(final CGSWebView CGSWebView) {
        /*
            DEVICEGETDEVICEINFO
         */
        CGSWebView.registerHandler("device_getDeviceInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "DEVICEGETDEVICEINFO data：" + data);
                // BaseResponse is used as a raw type, so result can hold any value Gson can
                // serialize: a JsonElement, a JsonObject or a protocol return value.
                BaseResponse response = new BaseResponse<>();
                // The Activity may still be null here if setActivity has not run. It is passed to
                // the device protocol as is.
                response.result = cgsWebViewBridgeDeviceProtocol.getDeviceInfoWithResponseCallback(activity);
                response.success = "1";
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DEVICEGETSCREENINFO
         */
        CGSWebView.registerHandler("device_getScreenInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_getScreenInfo data：" + data);
                BaseResponse response = new BaseResponse<>();
                response.result = cgsWebViewBridgeDeviceProtocol.getScreenStateWithResponseCallback(activity);
                response.success = "1";
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DEVICEOPENAPP
         */
        CGSWebView.registerHandler("device_openApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_openApp data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The protocol reports failure by returning an error, and a null return means
                // success. So success starts as "1" and is switched to "0" only when an error
                // comes back.
                CGSWebError error = cgsWebViewBridgeDeviceProtocol.openAppWithJSONParam(activity, data);
                response.success = "1";
                if (error != null) {
                    response.success = "0";
                    response.error = error;
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DEVICEOPENWEBBROWSER
         */
        CGSWebView.registerHandler("device_openWebBrowser", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_openWebBrowser data：" + data);
                BaseResponse response = new BaseResponse<>();
                CGSWebError error = cgsWebViewBridgeDeviceProtocol.openWebBrowserWithJSONParam(activity, data);
                response.success = "1";
                if (error != null) {
                    response.success = "0";
                    response.error = error;
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            APPGETAPPINFO
         */
        CGSWebView.registerHandler("app_getAppInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "app_getAppInfo data：" + data);
                BaseResponse response = new BaseResponse<>();
                // A missing application protocol is reported to the page as the not-implemented
                // error rather than an empty result.
                if (cgsWebViewBridgeApplicationProtocol != null) {
                    response.result = cgsWebViewBridgeApplicationProtocol.getAppInfoWithResponseCallback();
                    response.success = "1";
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    response.success = "0";
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DATASTORAGESAVE
         */
        CGSWebView.registerHandler("dataStore_saveKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_saveKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The raw JSON string from the page is handed to the protocol unparsed. Any
                // exception from saving becomes a save-data error, and its message is copied into
                // the description.
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        cgsWebViewBridgeDataStorageProtocol.saveKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        // setDesc is called on the error constant itself, so the description is
                        // stored on that shared CGSWebError object.
                        response.error.setDesc(e.getMessage());
                    }
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DATASTORAGEGET
         */
        CGSWebView.registerHandler("dataStore_getKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_getKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse<>();
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        // Whatever getKeyValuePairs returns is placed directly in result and
                        // serialized with the rest of the response.
                        response.result = cgsWebViewBridgeDataStorageProtocol.getKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        response.error.setDesc(e.getMessage());
                    }
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            DATASTORAGEREMOVE
         */
        CGSWebView.registerHandler("dataStore_removeKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_removeKeyValuePairs data：" + data);
                BaseResponse response = new BaseResponse<>();
                // A missing storage protocol leaves success unset. The reply then carries only the
                // not-implemented error.
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        cgsWebViewBridgeDataStorageProtocol.removeKeyValuePairs(activity, data);
                        response.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.success = "0";
                        response.error = CGSWebError.CGSWBErrorDeleteDataFailed;
                    }
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            NETWORKINGREQUESTMETHOD
         */
        CGSWebView.registerHandler("network_request", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_request data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The reply depends on the protocol calling success or fail. If it calls neither,
                // the page never gets an answer.
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    // The response object is captured by the callback, so it must not be reused
                    // across calls. A new one is created for each request above.
                    cgsWebViewBridgeNetworkProtocol.requestWithParamString(data, new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.success = "1";
                            response.result = result;
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(response));
                }
            }
        });

        /*
            NETWORKINGDOWNLOADFILEMETHOD
         */
        CGSWebView.registerHandler("network_downloadFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_downloadFile data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The download reply follows the same asynchronous pattern as network_request, but
                // it also sets success "0" on failure and when no network protocol is present.
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    cgsWebViewBridgeNetworkProtocol.downloadFileWithParamString(data, new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.result = result;
                            response.success = "1";
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.success = "0";
                            response.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(response));
                }
            }
        });

        /*
            NETWORKINGDOWNLOADIMAGETOALBUMMETHOD
         */
        CGSWebView.registerHandler("network_downloadImageToAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_downloadImageToAlbum data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The image download is handed to the network protocol. Its result or failure
                // message is relayed to the page unchanged.
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    cgsWebViewBridgeNetworkProtocol.downloadImageToAlbumWithParamString(data, new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.result = result;
                            response.success = "1";
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.success = "0";
                            response.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(response));
                }
            }
        });

        /*
            NETWORKINGUPLOADFILEMETHOD
         */
        CGSWebView.registerHandler("network_uploadFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_uploadFile data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The upload reply is sent from the callback. A failure carries the network error
                // together with the protocol's message.
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    cgsWebViewBridgeNetworkProtocol.uploadFileWithParamString(data, new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.result = result;
                            response.success = "1";
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.error = CGSWebError.CGSWBErrorNetWorkFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    response.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(response));
                }
            }
        });

        /*
            FILEGETPATH
         */
        CGSWebView.registerHandler("file_getRootPath", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_getRootPath data：" + data);
                BaseResponse response = new BaseResponse<>();
                // When a file protocol is supplied, it decides the root path and the handler
                // ignores the page's data. Otherwise the built-in layout from getRootPath is
                // returned.
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    cgsWebViewBridgeFileOperationProtocol.getWebViewStorageRootPathWithResponseCallback(new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.success = "1";
                            response.result = result;
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    // If setActivity has not been called, getRootPath receives null and returns
                    // null. The reply then carries success "1" with a null result.
                    response.result = getRootPath(activity, functionalModule);
                    response.success = "1";
                    function.onCallBack(gson.toJson(response));
                }
            }
        });

        /*
            FILEGETPHOTOFROMALBUM
         */
        CGSWebView.registerHandler("file_getPhotoFromAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_getPhotoFromAlbum data：" + data);
                BaseResponse response = new BaseResponse<>();
                // With a supplied file protocol, the protocol handles picking and replies through
                // the callback. The fallback below uses the system picker instead.
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    cgsWebViewBridgeFileOperationProtocol.getImageFromAlbumWithResponseCallback(new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.success = "1";
                            response.result = result;
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    });
                } else {
                    // Only one pending callback is held. A second request before the first result
                    // arrives replaces it, so only the newer page call receives the picked path.
                    getPhotoFromAlbumCallback = new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            response.success = "1";
                            response.result = result;
                            function.onCallBack(gson.toJson(response));
                        }

                        @Override
                        public void fail(String message) {
                            response.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            response.error.setDesc(message);
                            function.onCallBack(gson.toJson(response));
                        }
                    };
                    // The reply is sent later, from onActivityResult. If there is no Activity, the
                    // picker does not open and the page gets no reply.
                    openPickImages();
                }
            }
        });

        /*
            FILESAVEPHOTOTOALBUM
         */
        CGSWebView.registerHandler("file_savePhotoToAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_savePhotoToAlbum data：" + data);
                BaseResponse response = new BaseResponse<>();
                // The protocol method returns nothing, so success "1" is reported as soon as the
                // call returns.
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    cgsWebViewBridgeFileOperationProtocol.savePhotoToAlbumWithParamString(data);
                    response.success = "1";
                } else {
                    try {
                        // The page must send a JSON object with a string "filePath". A missing key
                        // or malformed JSON throws and is reported as the save-image error.
                        JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(data);
                        String filePath = jsonObject.get("filePath").getAsString();
                        // Worked example: "/a/b/photo.png" splits on "/" into ["", "a", "b",
                        // "photo.png"]. The last element, "photo.png", becomes the saved name.
                        String[] splitPath = filePath.split(File.separator);
                        String saveName = splitPath[splitPath.length - 1];
                        // The target folder is Pictures/<module> on shared external storage, built
                        // from the deprecated external storage directory path.
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/Pictures/" + functionalModule;
                        // The copy into the gallery is done by CGSWebFileUtils. Any exception it
                        // throws is turned into an error reply below.
                        com.caltanix.sdk.webviewutil.CGSWebFileUtils.saveImgToGallery(activity, filePath, path, saveName);
                        response.success = "1";
                    } catch (Exception e) {
                        response.error = CGSWebError.CGSWBErrorSaveImageToAlbumFailed;
                        response.error.setDesc(e.getMessage());
                        response.success = "0";
                        e.printStackTrace();
                    }
                }
                function.onCallBack(gson.toJson(response));
            }
        });

        /*
            FILEREMOVEDIRECTORY
         */
        CGSWebView.registerHandler("file_removeDirectory", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_removeDirectory data：" + data);
                BaseResponse response = new BaseResponse<>();

                // With a supplied file protocol, removal is delegated and reported as success
                // without any result check.
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    cgsWebViewBridgeFileOperationProtocol.removeDirectoryWithParamString(data);
                    response.success = "1";
                } else {
                    try {
                        JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(data);
                        String filePath = jsonObject.get("filePath").getAsString();
                        // The root is recomputed on every call from the current static module
                        // name. If there is no Activity, getRootPath returns null, and the
                        // resulting exception is caught and reported as a delete failure.
                        File rootPath = new File(getRootPath(activity, functionalModule).get("rootPath").getAsString());
                        // Deletion is allowed only for paths that isInside places under the
                        // module's WebStorage root. Anything else throws before any file is
                        // touched.
                        if (!com.caltanix.sdk.webviewutil.CGSWebFileUtils.isInside(new File(filePath), rootPath)) {
                            throw new IOException("not in the web storage: " + filePath);
                        }
                        // The whole directory tree at filePath is deleted by CGSWebFileUtils.
                        com.caltanix.sdk.webviewutil.CGSWebFileUtils.deleteDirWihtFile(new File(filePath));
                        response.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.error = CGSWebError.CGSWBErrorDeleteFileFailed;
                        response.error.setDesc(e.getMessage());
                        response.success = "0";
                    }
                }
                function.onCallBack(gson.toJson(response));
            }
        });
    }

    /**
     * App background change call back
     *
     * @param isForeground
     */
    public void appBackgroundChange(final boolean isForeground) {
        // The flag is inverted from the argument: "backGround" is "0" when the app is in the
        // foreground and "1" when it is in the background.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("backGround", isForeground ? "0" : "1");
        CGSWebViewLogUtil.logD(TAG, "isForeground：" + isForeground);
        // This is sent as a one-way event, and the page's reply is ignored.
        callHandler("webview_appBackgroundChange", jsonObject.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * The parent WebView is destroyed first, and then the listeners attached in setActivity are
     * released so they stop sending events.
     */
    @Override
    public void destroy() {
        super.destroy();
        // The null check covers destroy being called on a view whose setActivity never ran.
        if (screenOrientationListener != null) {
            screenOrientationListener.disable();
        }
        // The listener is removed through the decor view's tree observer, and only when both the
        // Activity and the listener exist.
        if (activity != null && mKeyLayoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyLayoutListener);
        }
    }
}
