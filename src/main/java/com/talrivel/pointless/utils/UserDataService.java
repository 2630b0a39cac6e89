/*
 * Holds four maps from a string to a list of strings, each loaded from storage under its own fixed
 * key when the instance is built.
 */
package com.talrivel.pointless.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataService {
	private static UserDataService sharedInstance = null;
	
	private Map<String, List<String>> userToQuestionIds;
	private Map<String, List<String>> userToGameIds;
	private Map<String, List<String>> userToHalfTimeGameIds;
	private Map<String, List<String>> userToCompetitionIds;
	
	@SuppressWarnings("unchecked")
	public UserDataService(Activity activity) {
		this.userToQuestionIds = (Map<String, List<String>>) StorageUtils.retrieveObject(activity, "userToQuestionIds");
		this.userToGameIds = (Map<String, List<String>>) StorageUtils.retrieveObject(activity, "userToGameIds");
		this.userToHalfTimeGameIds = (Map<String, List<String>>) StorageUtils.retrieveObject(activity, "userToHalfTimeGameIds");
		this.userToCompetitionIds = (Map<String, List<String>>) StorageUtils.retrieveObject(activity, "userToCompetitionIds");
		// retrieveObject returns null when the file is missing or unreadable, so each such map
		// starts empty instead.
		if (this.userToQuestionIds==null)
			this.userToQuestionIds = new HashMap<String, List<String>>();
		if (this.userToGameIds==null)
			this.userToGameIds = new HashMap<String, List<String>>();
		if (this.userToHalfTimeGameIds==null)
			this.userToHalfTimeGameIds = new HashMap<String, List<String>>();
		if (this.userToCompetitionIds==null)
			this.userToCompetitionIds = new HashMap<String, List<String>>();
	}

	/**
	 * Built once from the first activity passed in; later calls return the same instance and
	 * ignore their argument.
	 */
	public static UserDataService getInstance(Activity activity) {
		if (sharedInstance==null)
			sharedInstance = new UserDataService(activity);
		return sharedInstance;
	}
	
	
	
}
