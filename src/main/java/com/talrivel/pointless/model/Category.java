package com.talrivel.pointless.model;

import java.io.Serializable;

/**
 * A final-round category as the server lists it; its id is sent back when the category is chosen.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Send this back exactly as the server gave it when the player chooses the category.
	 */
	private String myid;
	private String name;

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public void setName(String name) {
		this.name = name;
	}
}
