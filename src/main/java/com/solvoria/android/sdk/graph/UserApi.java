package com.solvoria.android.sdk.graph;

import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;

/**
 * Graph API: users.
 */
public class UserApi {

    private final Graph graph;

    UserApi(Graph graph) {
        this.graph = graph;
    }

    /** The signed-in user (graph/me) as a GraphObject, with the stored token. */
    public void me(AsyncResponseListener listener) {
        ApiExecutor.executeAsync(graph.authorizedRequest(Constants.GRAPH_SERVER_URL + "me").create(),
                graph.getJsonParser(), GraphObject.class, listener);
    }
}
