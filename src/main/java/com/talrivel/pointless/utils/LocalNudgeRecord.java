/*
 * A serializable record of a game id and the time its constructor ran, taken from the current
 * clock.
 */
package com.talrivel.pointless.utils;

import java.io.Serializable;
import java.util.Date;

public class LocalNudgeRecord implements Serializable {
	private static final long serialVersionUID = 1851702581174852998L;

	public String gameId;

	public Date date;

	public LocalNudgeRecord(String gameId) {
		this.gameId = gameId;

		date = new Date();
	}
}
