package com.tortefen.mykara.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph service, which is not reachable here (registered for all tests in
 * robolectric.properties, so they keep one sandbox). A request is answered on the main looper:
 * "me" with the asked fields of the account that Facebook gave the request's access token to, any
 * other request with an error, as when the service is not reached.
 */
@Implements(GraphRequest.class)
public class FacebookGraph {
    /** Facebook's accounts (id, name, email) by the access token given to each. */
    static final Map<String, JSONObject> accounts = new HashMap<>();
    @RealObject GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() throws JSONException {
        GraphResponse answer = answer();
        if (request.getCallback() != null)
            new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(answer));
        return null;
    }

    private GraphResponse answer() throws JSONException {
        AccessToken token = request.getAccessToken(); // the SDK's own profile request sends it as a parameter
        JSONObject user = accounts.get(token != null ? token.getToken() : request.getParameters().getString("access_token"));
        if (user == null || !"me".equals(request.getGraphPath()))
            return new GraphResponse(request, null, new FacebookRequestError(null, new FacebookException("Graph is not reached: " + request.getGraphPath())));
        JSONObject me = new JSONObject().put("id", user.get("id"));
        for (String field : request.getParameters().getString("fields").split(",\\s*"))
            me.putOpt(field, user.opt(field));
        return new GraphResponse(request, null, me.toString(), me);
    }
}
