// Stand-in for the Facebook SDK 3 GraphMultiResult: a list answer's "data".
package com.facebook.model;

import java.util.Collections;

public class GraphMultiResult extends GraphObject {
	private final GraphObjectList<GraphObject> data;

	public GraphMultiResult(GraphObjectList<GraphObject> data) {
		super(Collections.<String, Object>singletonMap("data", data));
		this.data = data;
	}

	public GraphObjectList<GraphObject> getData() {
		return data;
	}
}
