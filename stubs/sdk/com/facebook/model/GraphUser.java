// Stand-in for the Facebook SDK 3 GraphUser: a user's properties ("id", "name", "email",
// "installed" ...), as a test or the start gives them to Session.setAccount.
package com.facebook.model;

import java.util.Map;

public class GraphUser extends GraphObject {
	public GraphUser(Map<String, Object> properties) {
		super(properties);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
