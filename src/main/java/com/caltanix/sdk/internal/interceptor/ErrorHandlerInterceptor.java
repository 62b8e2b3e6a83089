/*
 * Logs failed calls to standard error and turns every non-2xx response into an IOException, so
 * callers of the chain never receive an unsuccessful response. intercept proceeds with the request
 * and, if that throws, logs it through handleException and rethrows the same exception. An
 * unsuccessful response goes to handleHttpError, which always throws, and the finally block closes
 * the response before that exception leaves.
 */
package com.caltanix.sdk.internal.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ErrorHandlerInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception exception) {
            handleException(exception, request);
            throw exception;
        }

        // isSuccessful is true only for codes 200 to 299, so a 304 reaching this point also ends
        // in an IOException.
        if (!response.isSuccessful()) {
            try {
                handleHttpError(response, request);
            } finally {
                response.close();
            }
        }

        return response;
    }

    private void handleException(Exception exception, Request request) {
        // Handle network exceptions
        System.err.println("Network exception: " + exception.getMessage());
        System.err.println("Request URL: " + request.url());
        System.err.println("Request Headers: " + request.headers().names());
    }

    private void handleHttpError(Response response, Request request) throws IOException {
        int code = response.code();
        System.err.println("HTTP Error Code: " + code);
        System.err.println("Request URL: " + request.url());
        System.err.println("Request Headers: " + request.headers().names());
        // peekBody copies the whole body without consuming the original, so the text is still
        // available for the message even though the response is closed right after.
        ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
        // The peeked body can only be read once
        String bodyString = responseBody.string();
        System.err.println("Response Body Length: " + bodyString.length());

        // Handle specific HTTP errors
        if (code == 401) {
            // 401 Unauthorized
            throw new IOException("Unauthorized: Code 401, " + bodyString);
        } else if (code == 404) {
            // 404 Not Found
            throw new IOException("Not Found: Code 404, " + bodyString);
        } else if (code == 500) {
            // 500 Internal Server Error
            throw new IOException("Server Error: Code 500, " + bodyString);
        } else {
            // Handle other HTTP errors
            throw new IOException("HTTP Error: Code " + code + ", " + bodyString);
        }
    }
}
