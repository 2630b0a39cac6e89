package com.talrivel.pointless.model;

import java.io.Serializable;

/**
 * One given answer with its score (0 best, 100 wrong) and its position in the question's lists.
 */
public class Answer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String answer;
	/**
	 * The setter takes any int, so keeping the 0 to 100 range described above is up to the caller.
	 */
	private int score;
	private int index;

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
