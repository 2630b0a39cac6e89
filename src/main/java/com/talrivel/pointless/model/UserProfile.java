package com.talrivel.pointless.model;

import java.io.Serializable;
import java.util.List;

/**
 * A player: the signed-in user (with the server session) or another player as the server or
 * Facebook lists them, with the counts and games a profile fetch brings.
 */
public class UserProfile implements Serializable {

	/**
	 * Profiles are stored and read back across launches, and a fixed UID keeps them deserializable
	 * after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String userId;
	private String username;
	/**
	 * Null here is what marks an unregistered player. isNotRegistered reads only this field.
	 */
	private String userProfileId;
	private String imageUrl;
	/**
	 * Null here is what marks an anonymous player. isAnonymous reads only this field. A skipped
	 * sign-in still gets the user id "-1".
	 */
	private String sessionid;
	private int score;
	private int trophies;
	private int gamesCount;
	private int wonCount;
	private int lostCount;
	private int drawCount;
	/**
	 * Both lists stay null until a profile fetch sets them, so check before iterating.
	 */
	private List<Game> games;
	private List<UserProfile> previousPlayers;
	private int points;
	/**
	 * Only set for Facebook friends. It is false for every other profile.
	 */
	private boolean installed;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserProfileId() {
		return userProfileId;
	}

	public void setUserProfileId(String userProfileId) {
		this.userProfileId = userProfileId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTrophies() {
		return trophies;
	}

	public void setTrophies(int trophies) {
		this.trophies = trophies;
	}

	public int getGamesCount() {
		return gamesCount;
	}

	public void setGamesCount(int gamesCount) {
		this.gamesCount = gamesCount;
	}

	public int getWonCount() {
		return wonCount;
	}

	public void setWonCount(int wonCount) {
		this.wonCount = wonCount;
	}

	public int getLostCount() {
		return lostCount;
	}

	public void setLostCount(int lostCount) {
		this.lostCount = lostCount;
	}

	public int getDrawCount() {
		return drawCount;
	}

	public void setDrawCount(int drawCount) {
		this.drawCount = drawCount;
	}

	public List<Game> getGames() {
		return games;
	}

	public void setGames(List<Game> games) {
		this.games = games;
	}

	public List<UserProfile> getPreviousPlayers() {
		return previousPlayers;
	}

	public void setPreviousPlayers(List<UserProfile> previousPlayers) {
		this.previousPlayers = previousPlayers;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	/**
	 * Whether a Facebook friend has the app.
	 */
	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	/**
	 * A profile without a server session is someone playing without an account.
	 */
	public boolean isAnonymous() {
		return sessionid == null;
	}

	/**
	 * A player without a profile id has no account of their own yet, e.g. someone invited by
	 * name or e-mail.
	 */
	public boolean isNotRegistered() {
		return userProfileId == null;
	}
}
