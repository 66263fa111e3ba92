package com.solvoria.android.sdk.common.dto;

/**
 * The signed-in user as graph/me returns it.
 */
public class GraphObject {

    public String id;

    public String name;
}
