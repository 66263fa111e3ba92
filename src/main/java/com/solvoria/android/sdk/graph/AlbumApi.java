package com.solvoria.android.sdk.graph;

/**
 * Graph API: albums (the app makes no album call).
 */
public class AlbumApi {

    AlbumApi(Graph graph) {
    }
}
