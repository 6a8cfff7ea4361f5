// Stand-in for the Facebook SDK's LoginManager (facebook-login): a plain sign-in that grants the account in
// facebook-profile.json and answers, as the Facebook login screen would, through the CallbackManager last
// registered with it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ProfileSettings;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    /**
     * The SDK starts its login activity and answers only once the app passes the result on to its
     * CallbackManager. This method shows no screen and ignores the activity. It grants the account
     * in facebook-profile.json at once: requested permissions that the file lists count as granted
     * and the rest as denied. The result goes to the CallbackManager registered at call time, or
     * nowhere if there is none.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent data = new Intent();
        try {
            JSONObject settings = ProfileSettings.read();
            JSONArray granted = settings.getJSONArray("grantedPermissions");
            ArrayList<String> grantedNow = new ArrayList<>();
            for (int i = 0; i < granted.length(); i++) {
                if (permissions.contains(granted.getString(i))) grantedNow.add(granted.getString(i));
            }
            data.putExtra("token", settings.getString("accessToken"));
            data.putExtra("userId", settings.getJSONObject("me").getString("id"));
            data.putStringArrayListExtra("granted", grantedNow);
            ArrayList<String> denied = new ArrayList<>(permissions);
            denied.removeAll(grantedNow);
            data.putStringArrayListExtra("denied", denied);
        } catch (FacebookException | JSONException e) {
            data.putExtra("error", e.getMessage());
        }
        CallbackManager target = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) target.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, data);
        });
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
        } else if (data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            Set<String> granted = new HashSet<>(data.getStringArrayListExtra("granted"));
            Set<String> denied = new HashSet<>(data.getStringArrayListExtra("denied"));
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId")), granted, denied));
        }
        return true;
    }
}
