// Stand-in for the Facebook SDK 3 SessionState: the states the Session stand-in passes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
