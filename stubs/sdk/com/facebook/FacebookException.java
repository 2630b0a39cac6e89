// Stand-in for the Facebook SDK 3 FacebookException: the error a failed sign-in or dialog reports.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
