/*
 * Downloads one file over HTTP on a thread of its own and reports where it was saved. The
 * constructors take the URL, the target folder and the file name, and optionally a method, a
 * timeout, headers and a form body. Starting the thread runs run, which performs the download and
 * then calls the callback's success with the absolute path, or fail with no details. An HTTP
 * error, an empty body, a folder that can't be made or any exception all end as fail.
 */
package com.caltanix.sdk.internal.download;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into a folder on its own thread and tells the callback the saved file's path.
 */
public class FileDownLoad extends Thread {
    private static final String LOG_TAG = "FileDownLoad";
    private static final int DEFAULT_TIMEOUT_MS = 20 * 1000;

    public interface Callback {
        void success(String filePath);

        void fail();
    }

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final String method;
    private final int timeoutMs;
    private final Map<String, String> header;
    private final String paramsStr;
    private final Callback callback;

    public FileDownLoad(String url, String dirPath, String fileName, Callback callback) {
        this(url, dirPath, fileName, "GET", DEFAULT_TIMEOUT_MS, null, null, callback);
    }

    public FileDownLoad(String url, String dirPath, String fileName, String method, int timeoutMs,
                        Map<String, String> header, String paramsStr, Callback callback) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.method = method;
        // A zero or negative timeout falls back to the default, so 0 becomes 20000 ms for both the
        // connect and the read timeout.
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        this.header = header;
        this.paramsStr = paramsStr;
        this.callback = callback;
    }

    @Override
    public void run() {
        String filePath = download();
        // Without a callback the download still happens, but its result is not reported.
        if (callback == null) {
            return;
        }
        if (filePath != null) {
            callback.success(filePath);
        } else {
            callback.fail();
        }
    }

    /**
     * Returns the saved file's absolute path, or null for every failure, so that run only has to
     * choose between success and fail.
     */
    private String download() {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            // The URL is passed through RuntimeConstantsUtils.routeUrl before the request is
            // built, while the log lines show the URL as given.
            Request.Builder builder = new Request.Builder().url(RuntimeConstantsUtils.routeUrl(url));
            if (header != null) {
                for (Map.Entry<String, String> item : header.entrySet()) {
                    // header() replaces any earlier value of the same name, so each map entry sets
                    // exactly one header.
                    builder.header(item.getKey(), item.getValue());
                }
            }
            // Only POST carries a body; any other method, null included, leaves OkHttp's default
            // GET. An empty or null paramsStr posts an empty form body.
            if ("POST".equalsIgnoreCase(method)) {
                builder.post(RequestBody.create(TextUtils.isEmpty(paramsStr) ? "" : paramsStr,
                        MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8")));
            }
            // try-with-resources closes the response even on the early returns below, which
            // releases the connection.
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "download " + url + " failed: HTTP " + response.code());
                    return null;
                }
                File dir = new File(dirPath);
                // mkdirs also creates any missing parent folders; if the folder can't be made,
                // nothing is written and the result is null.
                if (!dir.exists() && !dir.mkdirs()) {
                    return null;
                }
                File file = new File(dir, fileName);
                // FileOutputStream truncates any existing file of this name, and both streams are
                // closed before the path is returned.
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The copy runs in 8 KB chunks until read returns -1 at the end of the stream,
                    // so a large file is never held whole in memory.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "download " + url + " failed: " + e);
            return null;
        }
    }
}
