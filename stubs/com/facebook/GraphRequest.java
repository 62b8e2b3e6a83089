// Plain stand-in for the Facebook SDK's GraphRequest (a sign-in and social service, not rebuilt): a request is answered
// on the main looper with what a test set for its path ("me", "me/friends", "me/invitable_friends", ...), or empty
// ("me" always holds the signed-in player's id and name); without a valid access token it fails as the Graph API does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private static final Map<String, FacebookRequestError> errors = new ConcurrentHashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> {
            JSONObject object = response.getJSONObject();
            callback.onCompleted(object != null ? object.optJSONArray("data") : null, response);
        });
    }

    /** Test hook: what the Graph API answers for a path, e.g. "me/friends" -> {"data":[...]}. */
    public static void setAnswer(String graphPath, JSONObject answer) {
        answers.put(normalize(graphPath), answer);
    }

    /** Test hook: the Graph API answers this error for a path. */
    public static void setError(String graphPath, int errorCode, String errorMessage) {
        errors.put(normalize(graphPath), new FacebookRequestError(errorCode, errorMessage));
    }

    public static void clearAnswers() {
        answers.clear();
        errors.clear();
    }

    private static String normalize(String graphPath) {
        return graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Here this returns nothing, where the SDK returns a GraphRequestAsyncTask; the response is
     * built at once on the calling thread with no network request, and only the callback is
     * posted.
     */
    public void executeAsync() {
        GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        String path = normalize(graphPath);
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(2500, "An active access token must be used to query information about the current user."));
        }
        FacebookRequestError error = errors.get(path);
        if (error != null) {
            return new GraphResponse(null, error);
        }
        try {
            JSONObject answer = answers.get(path);
            // The answer is copied through its string so that adding fields leaves the test's
            // answer unchanged; with no answer, "me/friends" gives {"data":[]}.
            JSONObject object = answer != null ? new JSONObject(answer.toString()) : new JSONObject();
            if (path.equals("me")) {
                Profile profile = Profile.getCurrentProfile();
                object.put("id", accessToken.getUserId());
                if (!object.has("name") && profile != null) {
                    object.put("name", profile.getName());
                }
            } else if (!object.has("data")) {
                object.put("data", new JSONArray());
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
        }
    }
}
