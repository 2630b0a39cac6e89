package com.talrivel.pointless.model;

import java.io.Serializable;

/**
 * A bought pack of helpers: its helper type, how many helpers and when it was bought. Kept in
 * storage until the server has added the helpers.
 */
public class ShopProduct implements Serializable {

	private static final long serialVersionUID = 1L;
	private String type;
	private int count;
	/**
	 * The time of purchase. A stored record can outlive app restarts until the server has added
	 * its helpers.
	 */
	private long timestamp;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
