// Stand-in for the old Facebook Android SDK (com.facebook.android) and Facebook's servers, which
// can't be had here: sign-in goes through Facebook's login screen, answered by the host with an
// activity result, and the Graph is held in this process (GRAPH), filled by the host and by posts.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

    /**
     * The Graph's nodes by path: "me" holds the signed-in user's fields (the host puts them
     * there), an edge such as "me/feed" holds {"data":[...]}, and each posted object stands
     * under its id.
     */
    public static final Map<String, JSONObject> GRAPH = new HashMap<String, JSONObject>();
    private static int lastId = 0;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;
    private DialogListener mAuthDialogListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Starts Facebook's login screen; its result comes back through authorizeCallback. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAuthDialogListener = listener;
        // Always starts the Facebook app's login activity; the SDK first checks that the app can
        // answer and otherwise falls back to a web login dialog.
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        intent.putExtra("client_id", mAppId);
        if (permissions != null && permissions.length > 0) {
            intent.putExtra("scope", TextUtils.join(",", permissions));
        }
        activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE) {
            return;
        }
        String error = (data == null) ? null : data.getStringExtra("error");
        if (error != null) {
            if (resultCode == Activity.RESULT_OK) {
                mAuthDialogListener.onFacebookError(new FacebookError(error));
            } else {
                mAuthDialogListener.onError(new DialogError(error));
            }
        } else if (resultCode != Activity.RESULT_OK) {
            mAuthDialogListener.onCancel();
        } else {
            setAccessToken(data.getStringExtra(TOKEN));
            String expiresIn = data.getStringExtra(EXPIRES);
            if (expiresIn != null) {
                setAccessExpires(expiresIn.equals("0") ? 0
                        : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            }
            if (isSessionValid()) {
                mAuthDialogListener.onComplete(data.getExtras());
            } else {
                mAuthDialogListener.onFacebookError(new FacebookError("Failed to receive access token."));
            }
        }
    }

    /** The token is refreshed through the Facebook app, which this machine lacks: nothing to do. */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        return false;
    }

    public String request(String graphPath) throws JSONException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * Answers the Graph's JSON text: GET gives the node at graphPath, POST adds an object to the
     * edge graphPath and gives its id. Without a valid session every request gives an error.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
        if (Util.ENABLE_LOG) {
            Log.d("Facebook-Util", httpMethod + " " + graphPath);
        }
        if (!isSessionValid()) {
            return error("OAuthException", "An active access token must be used.");
        }
        // Answers from GRAPH in this process, where the SDK sends the request to Facebook's Graph
        // server and returns the body of its reply.
        if (httpMethod.equals("POST")) {
            return new JSONObject().put("id", post(graphPath, params)).toString();
        }
        JSONObject node = GRAPH.get(graphPath);
        return (node != null) ? node.toString() : error("GraphMethodException", "Unsupported get request.");
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("An active access token must be used."));
            return;
        }
        // Shows nothing to the user: the SDK opens a web dialog for the action, while here the
        // post is made at once.
        parameters.putString("app_id", mAppId);
        try {
            Bundle values = new Bundle();
            values.putString("request", post("me/" + action, parameters));
            listener.onComplete(values);
        } catch (JSONException e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    private static String post(String edge, Bundle params) throws JSONException {
        String id = edge.split("/")[0] + "_" + (++lastId);
        JSONObject object = new JSONObject().put("id", id);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            object.put(key, (value instanceof byte[]) ? ((byte[]) value).length : value);
        }
        GRAPH.put(id, object);
        if (!GRAPH.containsKey(edge)) {
            GRAPH.put(edge, new JSONObject().put("data", new JSONArray()));
        }
        GRAPH.get(edge).getJSONArray("data").put(object);
        return id;
    }

    private static String error(String type, String message) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("type", type).put("message", message)).toString();
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    public static interface ServiceListener {
    }
}
