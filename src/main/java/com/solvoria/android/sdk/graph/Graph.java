/*
 * Serves as the entry point for graph API calls: api() creates a fresh Graph, whose accessors each
 * return a new resource API object bound to it. Package-private helpers supply one static JSON
 * parser shared by all instances and request builders carrying standard headers.
 */
package com.solvoria.android.sdk.graph;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.HttpHeader;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.json.JsonParser;

/**
 * Melvoza Graph API
 */
public class Graph {

	private static final JsonParser sJsonParser;

	static {
		sJsonParser = new JsonParser();
	}

	/**
	 * Private, so instances come only from api().
	 */
	private Graph() {
	}

	public static Graph api() {
		return new Graph();
	}

	public UserApi user() {
		return new UserApi(this);
	}
	
	public AlbumApi album() {
		return new AlbumApi(this);
	}
	
	public PhotoApi photo() {
		return new PhotoApi(this);
	}
	
	public PictureApi picture() {
		return new PictureApi(this);
	}
	
	public LikeApi like() {
		return new LikeApi(this);
	}

	JsonParser getJsonParser() {
		return sJsonParser;
	}

	/**
	 * Accept-Encoding gets null when gzip is off, and the Authorization value is recomputed from
	 * Solvoria.oAuth() on every call rather than cached.
	 */
	ApiRequest.Builder authorizedRequest(String url) {
		return ApiRequest.build(url)
				.header("User-Agent", HttpHeader.getValueUserAgent())
				.header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
				.header("Authorization", HttpHeader.getValueAuthorize(Solvoria.oAuth()));
	}

}
