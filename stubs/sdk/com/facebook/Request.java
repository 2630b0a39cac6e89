// Stand-in for the Facebook SDK 3 Request: answers "me" and "me/friends" from the account set on
// Session, keeping only the fields asked for, as the Graph API does. Without an open session the
// callback gets null. Callbacks run at once on the caller's thread.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request is "me" when built with a user callback and "me/friends" otherwise, and execute picks
 * its branch by that; withAskedFields narrows each stored user to the comma-separated "fields"
 * parameter, dropping names the user lacks.
 */
public class Request {
	private static final String TAG = "Request";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserCallback userCallback;
	private final GraphUserListCallback listCallback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
		this.session = session;
		this.userCallback = userCallback;
		this.listCallback = listCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns only after every callback has run, unlike the SDK, whose batch is sent in the
	 * background.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.execute();
	}

	private void execute() {
		boolean open = session != null && session.isOpened();
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS))
			Log.d(TAG, (userCallback != null ? "me" : "me/friends") + " fields=" + parameters.getString("fields"));
		Response response;
		if (userCallback != null) {
			GraphUser user = open ? withAskedFields(Session.accountUser) : null;
			response = new Response(user);
			userCallback.onCompleted(user, response);
		} else {
			GraphObjectList<GraphObject> data = new GraphObjectList<GraphObject>();
			if (open && Session.accountFriends != null)
				for (GraphUser friend : Session.accountFriends)
					data.add(withAskedFields(friend));
			response = new Response(open ? new GraphMultiResult(data) : null);
			listCallback.onCompleted(open ? data.castToListOf(GraphUser.class) : null, response);
		}
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_RAW_RESPONSES))
			Log.d(TAG, response.toString());
	}

	private GraphUser withAskedFields(GraphUser user) {
		String fields = parameters.getString("fields");
		if (fields == null)
			return user;
		Map<String, Object> asked = new HashMap<String, Object>();
		for (String field : fields.split(",")) {
			field = field.trim();
			if (user.asMap().containsKey(field))
				asked.put(field, user.asMap().get(field));
		}
		return new GraphUser(asked);
	}
}
