package com.solvoria.android.sdk.graph;

/**
 * Graph API: photos (the app makes no photo call).
 */
public class PhotoApi {

    PhotoApi(Graph graph) {
    }
}
