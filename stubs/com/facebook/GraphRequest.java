// Stand-in for the Facebook SDK's GraphRequest (facebook-core): the "me" request answers with the
// requested fields of the profile in facebook-profile.json, for that profile's token only.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() { return parameters; }
    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    /**
     * Unlike the SDK's executeAsync, this makes no network call and returns no task. The reply is
     * built on the main thread from facebook-profile.json, and a failed read gives a null object
     * and error code -1.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = null;
            FacebookRequestError error;
            try {
                JSONObject settings = ProfileSettings.read();
                if (accessToken == null || !settings.getString("accessToken").equals(accessToken.getToken())) {
                    error = new FacebookRequestError(190, "Invalid OAuth access token.");
                } else {
                    JSONObject me = settings.getJSONObject("me");
                    object = new JSONObject().put("id", me.getString("id"));
                    String fields = parameters.getString("fields", "id,name");
                    for (String field : fields.split(",")) {
                        if (me.has(field.trim())) object.put(field.trim(), me.get(field.trim()));
                    }
                    error = null;
                }
            } catch (FacebookException | JSONException e) {
                object = null;
                error = new FacebookRequestError(-1, e.getMessage());
            }
            if (callback != null) callback.onCompleted(object, new GraphResponse(object, error));
        });
    }
}
