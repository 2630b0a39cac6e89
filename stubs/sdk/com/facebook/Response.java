// Stand-in for the Facebook SDK 3 Response: holds the graph object a Request answered with (null
// when the session was not open).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObjectClass.cast(graphObject);
	}

	@Override
	public String toString() {
		return "Response: " + (graphObject == null ? "error, session not open" : graphObject.asMap());
	}
}
