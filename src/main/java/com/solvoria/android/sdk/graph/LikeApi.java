package com.solvoria.android.sdk.graph;

/**
 * Graph API: likes (the app makes no like call).
 */
public class LikeApi {

    LikeApi(Graph graph) {
    }
}
