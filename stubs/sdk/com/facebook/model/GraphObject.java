// Stand-in for the Facebook SDK 3 GraphObject: a graph answer's properties, by name.
package com.facebook.model;

import java.util.Map;

public class GraphObject {
	private final Map<String, Object> properties;

	public GraphObject(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, Object> asMap() {
		return properties;
	}
}
