/*
 * Android loader that fetches a JSON token document over HTTP in the background and caches it for
 * later starts. loadInBackground records any failure in mError and returns null. deliverResult,
 * which runs afterwards, passes that error to the handler once and then delivers the result. The
 * request, the error type for failures no HTTP code names, and the code mapping are package-level
 * hooks.
 */
package com.caltanix.sdk.marketing.survey.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the respondent token of a finished survey from the sdk_token URL the survey page went to:
 * a JSON object with "respondent_token" and "mashery_api_key". Errors go to the handler on the main thread.
 */
public class RespondentTokenTaskLoader extends AsyncTaskLoader<JSONObject> {
    /**
     * Shared by every loader of this class; each call, from connecting to reading the body, is
     * limited to 30 seconds.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();

    private final String mTokenURL;
    private final SMExceptionHandler mExceptionHandler;
    /**
     * Cached result: a restarted loader delivers it instead of fetching again. A failed load
     * caches null, so the next start fetches anew.
     */
    private JSONObject mResponse;
    /**
     * Set on the background thread and cleared in deliverResult, so each failure reaches the
     * handler only once.
     */
    private SMError mError;

    public RespondentTokenTaskLoader(Context context, String tokenURL, SMExceptionHandler handler) {
        super(context);
        mTokenURL = tokenURL;
        mExceptionHandler = handler;
    }

    @Override
    protected void onStartLoading() {
        if (mResponse != null) {
            deliverResult(mResponse);
        } else {
            forceLoad();
        }
    }

    Request request() {
        // The token URL is passed through RuntimeConstantsUtils.routeUrl before the request is
        // built.
        return new Request.Builder().url(RuntimeConstantsUtils.routeUrl(mTokenURL)).build();
    }

    /** The error of a failed answer that no HTTP code names. */
    SMError.ErrorType failureType() {
        return SMError.ErrorType.ERROR_CODE_TOKEN;
    }

    @Override
    public JSONObject loadInBackground() {
        try (Response response = CLIENT.newCall(request()).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx answer maps its code through errorTypeOf: 410 gives
                // ERROR_CODE_COLLECTOR_CLOSED, while 403 gives failureType's token error.
                mError = SMError.sdkServerErrorFromCode(errorTypeOf(response.code(), failureType()),
                        new IOException("HTTP " + response.code()));
                return null;
            }
            // A body that is not a JSON object throws JSONException here and is reported as a
            // parse failure.
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            // Connection, timeout and body-read failures all count as a bad connection.
            mError = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_BAD_CONNECTION, e);
        } catch (JSONException e) {
            mError = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RESPONSE_PARSE_FAILED, e);
        }
        return null;
    }

    @Override
    public void deliverResult(JSONObject data) {
        mResponse = data;
        if (mError != null && mExceptionHandler != null) {
            SMError error = mError;
            mError = null;
            mExceptionHandler.handleError(error);
        }
        super.deliverResult(data);
    }

    static SMError.ErrorType errorTypeOf(int httpCode, SMError.ErrorType otherwise) {
        // The checks run in order: 404 and 410 have their own types, and every code from 500 up is
        // a server error. Other codes, such as 400 or 403, fall back to the given type.
        if (httpCode == 404) {
            return SMError.ErrorType.ERROR_CODE_NONEXISTENT_LINK;
        }
        if (httpCode == 410) {
            return SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED;
        }
        if (httpCode >= 500) {
            return SMError.ErrorType.ERROR_CODE_INTERNAL_SERVER_ERROR;
        }
        return otherwise;
    }
}
