// Stand-in for the Facebook SDK 3 LoggingBehavior: what Settings may turn on for Request's log.
package com.facebook;

public enum LoggingBehavior {
	REQUESTS, INCLUDE_RAW_RESPONSES
}
