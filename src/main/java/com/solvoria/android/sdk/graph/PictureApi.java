package com.solvoria.android.sdk.graph;

/**
 * Graph API: pictures (the app makes no picture call).
 */
public class PictureApi {

    PictureApi(Graph graph) {
    }
}
