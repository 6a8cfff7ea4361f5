// Stand-in helper (no Facebook SDK class): reads the sign-in account that the Facebook stand-ins hand out,
// from facebook-profile.json on the class path (stubs/facebook-profile.json).
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ProfileSettings {
    private ProfileSettings() {}

    /** {"accessToken", "grantedPermissions": [...], "me": {Graph "me" fields}}. */
    public static JSONObject read() {
        try (InputStream in = ProfileSettings.class.getResourceAsStream("/facebook-profile.json")) {
            if (in == null) throw new FacebookException("facebook-profile.json is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new FacebookException("Cannot read facebook-profile.json: " + e.getMessage());
        }
    }
}
