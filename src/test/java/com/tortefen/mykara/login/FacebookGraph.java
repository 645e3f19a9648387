package com.tortefen.mykara.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONArray;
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
 * "me" with the asked fields of the account that Facebook gave the request's access token to,
 * "me/friends" with the asked fields of that account's friends (its "friends" array), any other
 * request with an error, as when the service is not reached.
 */
@Implements(GraphRequest.class)
public class FacebookGraph {
    /** Facebook's accounts (id, name, email, friends: [{id, name}]) by the access token given to each. */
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
        if (user == null || !"me".equals(request.getGraphPath()) && !"me/friends".equals(request.getGraphPath()))
            return new GraphResponse(request, null, new FacebookRequestError(null, new FacebookException("Graph is not reached: " + request.getGraphPath())));
        if ("me".equals(request.getGraphPath())) {
            JSONObject me = fields(user);
            return new GraphResponse(request, null, me.toString(), me);
        }
        JSONArray friends = new JSONArray(), given = user.optJSONArray("friends");
        for (int i = 0; given != null && i < given.length(); i++)
            friends.put(fields(given.getJSONObject(i)));
        JSONObject page = new JSONObject().put("data", friends);
        return new GraphResponse(request, null, page.toString(), page);
    }

    /** The account's id and the fields the request asks for. */
    private JSONObject fields(JSONObject account) throws JSONException {
        JSONObject o = new JSONObject().put("id", account.get("id"));
        for (String field : request.getParameters().getString("fields").split(",\\s*"))
            o.putOpt(field, account.opt(field));
        return o;
    }
}
