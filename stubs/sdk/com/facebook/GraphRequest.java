// Stand-in for the Facebook SDK's GraphRequest (the SDK's Graph API needs Facebook's servers): the "me"
// request is answered from the locally signed-in profile, with the fields asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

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

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread; without a signed-in user behind the token the response has no object. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = me();
            callback.onCompleted(me, new GraphResponse(me));
        });
    }

    private JSONObject me() {
        Profile profile = Profile.getCurrentProfile();
        if (accessToken == null || profile == null || !accessToken.getUserId().equals(profile.getId())) return null;
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id": me.put("id", profile.getId()); break;
                    case "name": me.put("name", profile.getName()); break;
                    case "email": me.put("email", profile.email); break;
                    default: break;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
