/*
 * Holds one match of the quiz game: two player profiles, three regular questions plus a
 * final-round question, a progress state, per-player tallies and a winner id. Each in-play
 * GameState carries a question number (1 to 3, or 4 for the final round) and a round (1 to 4).
 * currentQuestionNumber and currentRoundNumber read those values, and questionByNumber turns them
 * into a Question, so most queries follow from state. Which player is "you" depends on comparing
 * MyApplication.profile's user id with the players' ids, and the tally, hint, reveal and turn
 * methods all rely on that choice. Single-player games find the latest question by counting user
 * answers, while games with friends mostly use the state.
 */
package com.talrivel.pointless.model;

import com.talrivel.pointless.MyApplication;

import java.io.Serializable;
import java.util.List;

public class Game implements Serializable {

	/**
	 * Explicit serial id; changing it stops earlier serialized Game objects from deserializing.
	 */
	private static final long serialVersionUID = 3662799349335090746L;
	private String myid;
	private UserProfile player1;
	private UserProfile player2;
	private Question question1;
	private Question question2;
	private Question question3;
	private Question finalRoundQuestion;
	private List<Question> finalRoundQuestions;
	private GameState state;
	private GameType type;
	private int player1Tally;
	private int player2Tally;
	/**
	 * When true, getJackpot ignores pointless answers and returns the flat 1000.
	 */
	private boolean practiceGame;
	private String winnerId;

	/**
	 * Declaration order matters because getQuestionsWon compares ordinals. REQUEST_SENT,
	 * REQUEST_ACCEPTED and GAME_OVER keep question and round at -1, so no current question exists
	 * in those states.
	 */
	public static enum GameState {
		REQUEST_SENT,
		REQUEST_ACCEPTED,
		QUESTION1_ROUND1(1, 1), QUESTION1_ROUND2(1, 2), QUESTION1_ROUND3(1, 3), QUESTION1_ROUND4(
				1, 4), QUESTION2_ROUND1(2, 1), QUESTION2_ROUND2(2, 2), QUESTION2_ROUND3(
				2, 3), QUESTION2_ROUND4(2, 4), QUESTION3_ROUND1(3, 1), QUESTION3_ROUND2(
				3, 2), QUESTION3_ROUND3(3, 3), QUESTION3_ROUND4(3, 4), FINAL_ROUND(
				4, 1),
		GAME_OVER;

		public int question = -1;
		public int round = -1;

		private GameState() {
		}

		private GameState(int q, int r) {
			question = q;
			round = r;
		}

		/**
		 * Codes 0 to 15 match the constants' declaration order, e.g. 14 gives FINAL_ROUND; any
		 * other code returns null.
		 */
		public static GameState getGameState(int id) {
			GameState state = null;
			switch (id) {
			case 0:
				state = REQUEST_SENT;
				break;
			case 1:
				state = REQUEST_ACCEPTED;
				break;
			case 2:
				state = QUESTION1_ROUND1;
				break;
			case 3:
				state = QUESTION1_ROUND2;
				break;
			case 4:
				state = QUESTION1_ROUND3;
				break;
			case 5:
				state = QUESTION1_ROUND4;
				break;
			case 6:
				state = QUESTION2_ROUND1;
				break;
			case 7:
				state = QUESTION2_ROUND2;
				break;
			case 8:
				state = QUESTION2_ROUND3;
				break;
			case 9:
				state = QUESTION2_ROUND4;
				break;
			case 10:
				state = QUESTION3_ROUND1;
				break;
			case 11:
				state = QUESTION3_ROUND2;
				break;
			case 12:
				state = QUESTION3_ROUND3;
				break;
			case 13:
				state = QUESTION3_ROUND4;
				break;
			case 14:
				state = FINAL_ROUND;
				break;
			case 15:
				state = GAME_OVER;
				break;
			}
			return state;
		}
	}

	public static enum GameType {
		SINGLE_PLAYER, WITH_FRIENDS;

		/**
		 * 0 gives SINGLE_PLAYER and 1 gives WITH_FRIENDS; any other code returns null.
		 */
		public static GameType getGameType(int id) {
			GameType type = null;
			switch (id) {
			case 0:
				type = SINGLE_PLAYER;
				break;
			case 1:
				type = WITH_FRIENDS;
				break;
			}
			return type;
		}
	}

	/**
	 * Numbers 1 to 3 select the regular questions and 4 the final-round question; anything else,
	 * including the -1 from states outside play, gives null.
	 */
	public Question questionByNumber(int num) {
		Question q;
		switch (num) {
		case 1:
			q = getQuestion1();
			break;
		case 2:
			q = getQuestion2();
			break;
		case 3:
			q = getQuestion3();
			break;
		case 4:
			q = getFinalRoundQuestion();
			break;
		default:
			q = null;
		}

		return q;
	}

	/**
	 * Only questions whose four rounds are over are scored, i.e. state is past that question's
	 * ROUND4. Example: at QUESTION2_ROUND3, only question1 counts, and totals of 40 for player 1
	 * against 55 give player 1 one win. Equal totals count for neither player. Any playerId other
	 * than 1 returns player 2's count. Needs a non-null state and non-null finished questions.
	 */
	public int getQuestionsWon(int playerId) {
		int p1 = 0, p2 = 0;
		Question[] questions = { question1, question2, question3 };
		// a question is won by the player with the lower total score
		if (state.ordinal() > GameState.QUESTION1_ROUND4.ordinal()) {
			p1 += questions[0].getPlayerTotalScore(1) < questions[0]
					.getPlayerTotalScore(2) ? 1 : 0;
			p2 += questions[0].getPlayerTotalScore(1) > questions[0]
					.getPlayerTotalScore(2) ? 1 : 0;
		}
		if (state.ordinal() > GameState.QUESTION2_ROUND4.ordinal()) {
			p1 += questions[1].getPlayerTotalScore(1) < questions[1]
					.getPlayerTotalScore(2) ? 1 : 0;
			p2 += questions[1].getPlayerTotalScore(1) > questions[1]
					.getPlayerTotalScore(2) ? 1 : 0;
		}
		if (state.ordinal() > GameState.QUESTION3_ROUND4.ordinal()) {
			p1 += questions[2].getPlayerTotalScore(1) < questions[2]
					.getPlayerTotalScore(2) ? 1 : 0;
			p2 += questions[2].getPlayerTotalScore(1) > questions[2]
					.getPlayerTotalScore(2) ? 1 : 0;
		}
		return playerId == 1 ? p1 : p2;
	}

	/**
	 * Questions that are null are skipped, so the sum is 0 before any question is set.
	 */
	public int getSinglePlayerPointlessAnswers() {
		int pointless = 0;
		if (question1 != null) {
			pointless += question1.getSinglePlayerPointlessCount();
		}
		if (question2 != null) {
			pointless += question2.getSinglePlayerPointlessCount();
		}
		if (question3 != null) {
			pointless += question3.getSinglePlayerPointlessCount();
		}
		return pointless;
	}

	/**
	 * Each pointless answer adds 250, so three give 1000 + 750 = 1750.
	 */
	public int getJackpot() {
		if (isPracticeGame()) {
			return 1000;
		}
		int jackpot = 1000 + 250 * getSinglePlayerPointlessAnswers();
		return jackpot;
	}

	/**
	 * A regular question counts when it has exactly two answer objects, the final round when it
	 * has at least one. question1 to question3 must be non-null here, while a null final question
	 * is tolerated.
	 */
	public int singlePlayerCompletedQuestions() {
		int count = 0;
		if (question1.getAnswerObjects().size() == 2) {
			count++;
		}
		if (question2.getAnswerObjects().size() == 2) {
			count++;
		}
		if (question3.getAnswerObjects().size() == 2) {
			count++;
		}
		if (finalRoundQuestion != null
				&& finalRoundQuestion.getAnswerObjects() != null
				&& finalRoundQuestion.getAnswerObjects().size() > 0) {
			count++;
		}
		return count;
	}

	/**
	 * Returns 0 or 1, and needs finalRoundQuestion to be non-null.
	 */
	public int getSinglePlayerTrophyCount() {
		int count = 0;
		if (finalRoundQuestion.getAnswerObjects().size() > 0) {
			count++;
		}
		return count;
	}

	/**
	 * Single-player checks from the final round backward. The final round needs one user answer
	 * and a regular question needs more than one, with 1 as the fallback. With friends, the result
	 * is the question before the current one, e.g. QUESTION3_ROUND2 gives 2. During the final
	 * round or outside play, the number stays at 3.
	 */
	public int lastQuestionNumber() {
		int num = 3;
		if (type == GameType.SINGLE_PLAYER) {
			if (finalRoundQuestion != null
					&& finalRoundQuestion.getUserAnswersArray() != null
					&& finalRoundQuestion.getUserAnswersArray().size() > 0) {
				num = 4;
			} else if (question3 != null
					&& question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 1) {
				num = 3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 1) {
				num = 2;
			} else {
				num = 1;
			}
		} else {
			switch (currentQuestionNumber()) {
			case 1:
				num = 0;
				break;
			case 2:
				num = 1;
				break;
			case 3:
				num = 2;
				break;
			}
		}
		return num;
	}

	/**
	 * Single-player selection is the same as in lastQuestionNumber. With friends, the result is
	 * null during question 1, and the default case gives question3 for FINAL_ROUND, GAME_OVER and
	 * the request states.
	 */
	public Question lastQuestion() {
		Question q;
		if (type == GameType.SINGLE_PLAYER) {
			if (finalRoundQuestion != null
					&& finalRoundQuestion.getUserAnswersArray() != null
					&& finalRoundQuestion.getUserAnswersArray().size() > 0) {
				q = finalRoundQuestion;
			} else if (question3 != null
					&& question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 1) {
				q = question3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 1) {
				q = question2;
			} else {
				q = question1;
			}
		} else {
			switch (currentQuestionNumber()) {
			case 1:
				q = null;
				break;
			case 2:
				q = getQuestion1();
				break;
			case 3:
				q = getQuestion2();
				break;
			default:
				q = getQuestion3();
				break;
			}
		}
		return q;
	}

	/**
	 * With friends, a question counts only once it has more than two user answers, and question1
	 * is the fallback. The final-round question is never chosen in that branch.
	 */
	public Question lastQuestionAnswered() {
		Question q;
		if (type == GameType.SINGLE_PLAYER) {
			if (finalRoundQuestion != null
					&& finalRoundQuestion.getUserAnswersArray() != null
					&& finalRoundQuestion.getUserAnswersArray().size() > 0) {
				q = finalRoundQuestion;
			} else if (question3 != null
					&& question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 1) {
				q = question3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 1) {
				q = question2;
			} else {
				q = question1;
			}
		} else {
			if (question3 != null && question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 2) {
				q = question3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 2) {
				q = question2;
			} else {
				q = question1;
			}
		}
		return q;
	}

	/**
	 * Uses the same thresholds as lastQuestionAnswered, so the number and the question returned
	 * always agree.
	 */
	public int lastQuestionNumberAnswered() {
		int num = 3;
		if (type == GameType.SINGLE_PLAYER) {
			if (finalRoundQuestion != null
					&& finalRoundQuestion.getUserAnswersArray() != null
					&& finalRoundQuestion.getUserAnswersArray().size() > 0) {
				num = 4;
			} else if (question3 != null
					&& question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 1) {
				num = 3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 1) {
				num = 2;
			} else {
				num = 1;
			}
		} else {
			if (question3 != null && question3.getUserAnswersArray() != null
					&& question3.getUserAnswersArray().size() > 2) {
				num = 3;
			} else if (question2 != null
					&& question2.getUserAnswersArray() != null
					&& question2.getUserAnswersArray().size() > 2) {
				num = 2;
			} else {
				num = 1;
			}
		}
		return num;
	}

	/**
	 * Gives -1 when state is null and for states built without numbers.
	 */
	public int currentQuestionNumber() {
		return state != null ? state.question : -1;
	}

	public int currentRoundNumber() {
		return state != null ? state.round : -1;
	}

	/**
	 * When there is no local profile, or the local user is not player1, the result is player1; so
	 * with a null profile both this and yourPlayer return player1. player1 must be non-null once a
	 * profile exists.
	 */
	public UserProfile otherPlayer() {
		return MyApplication.profile == null
				|| !MyApplication.profile.getUserId().equals(player1.getUserId()) ? player1
				: player2;
	}

	/**
	 * The result is player2 only when the local user id equals player2's id; a null profile or
	 * null id falls back to player1.
	 */
	public UserProfile yourPlayer() {
		return MyApplication.profile == null
				|| MyApplication.profile.getUserId() == null
				|| !MyApplication.profile.getUserId()
						.equals(player2.getUserId()) ? player1 : player2;
	}

	/**
	 * Reports the score just recorded. States from round 2 of a question through round 1 of the
	 * next one take the last entry of that question's scores, e.g. QUESTION2_ROUND1 reads
	 * question1. GAME_OVER reads question3. Other states return -1. Assumes that scores list is
	 * non-empty in those states.
	 */
	public int lastScore() {
		int score = -1;
		if (state == GameState.QUESTION1_ROUND2
				|| state == GameState.QUESTION1_ROUND3
				|| state == GameState.QUESTION1_ROUND4
				|| state == GameState.QUESTION2_ROUND1) {
			score = question1.getScoresArray()
					.get(question1.getScoresArray().size() - 1);
		} else if (state == GameState.QUESTION2_ROUND2
				|| state == GameState.QUESTION2_ROUND3
				|| state == GameState.QUESTION2_ROUND4
				|| state == GameState.QUESTION3_ROUND1) {
			score = question2.getScoresArray()
					.get(question2.getScoresArray().size() - 1);
		} else if (state == GameState.QUESTION3_ROUND2
				|| state == GameState.QUESTION3_ROUND3
				|| state == GameState.QUESTION3_ROUND4
				|| state == GameState.GAME_OVER) {
			score = question3.getScoresArray()
					.get(question3.getScoresArray().size() - 1);
		}
		return score;
	}

	public Question currentQuestion() {
		return questionByNumber(currentQuestionNumber());
	}

	/**
	 * Gives -1 outside play because currentQuestion is then null.
	 */
	public int getYourHintIndex() {
		int idx = -1;
		Question q = currentQuestion();
		if (q != null) {
			idx = yourPlayer() == player1 ? q.getPlayer1_hint_index() : q
					.getPlayer2_hint_index();
		}
		return idx;
	}

	/**
	 * Gives -1 outside play; otherwise returns the reveal index stored for whichever player
	 * yourPlayer picks.
	 */
	public int getYourRevealIndex() {
		int idx = -1;
		Question q = currentQuestion();
		if (q != null) {
			idx = yourPlayer() == player1 ? q.getPlayer1_reveal_index() : q
					.getPlayer2_reveal_index();
		}
		return idx;
	}

	/**
	 * player1 plays rounds 1 and 4 and player2 plays rounds 2 and 3. Outside play the round is -1,
	 * so the result is false for both.
	 */
	public boolean isNextPlayer() {
		int r = currentRoundNumber();
		boolean returnValue = false;
		if (yourPlayer() == player1) {
			if (r == 1 || r == 4) {
				returnValue = true;
			}
		} else {
			if (r == 2 || r == 3) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Unlike questionByNumber, 4 gives null here, so the final-round question is never returned.
	 */
	public Question questionForIndex(int idx) {
		if (idx == 1) {
			return question1;
		} else if (idx == 2) {
			return question2;
		} else if (idx == 3) {
			return question3;
		} else {
			return null;
		}
	}

	public String getYourTally() {
		return yourPlayer() == player1 ? "" + player1Tally : "" + player2Tally;
	}

	public String getTheirTally() {
		return yourPlayer() == player1 ? "" + player2Tally : "" + player1Tally;
	}

	/**
	 * Opponent's tally comes first: if you are player1 with 2 and player2 has 1, the result is "1
	 * - 2".
	 */
	public String getTallyString() {
		return yourPlayer() == player1 ? player2Tally + " - " + player1Tally
				: player1Tally + " - " + player2Tally;
	}

	@Override
	public int hashCode() {
		return myid != null ? myid.hashCode() : 0;
	}

	/**
	 * Games with an id are equal when their ids match. Games without one compare by identity,
	 * which matches hashCode returning 0 for them.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Game && myid != null) ? myid
				.equals(((Game) o).myid) : this == o;
	}

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public UserProfile getPlayer1() {
		return player1;
	}

	public void setPlayer1(UserProfile player1) {
		this.player1 = player1;
	}

	public UserProfile getPlayer2() {
		return player2;
	}

	public void setPlayer2(UserProfile player2) {
		this.player2 = player2;
	}

	public Question getQuestion1() {
		return question1;
	}

	public void setQuestion1(Question question1) {
		this.question1 = question1;
	}

	public Question getQuestion2() {
		return question2;
	}

	public void setQuestion2(Question question2) {
		this.question2 = question2;
	}

	public Question getQuestion3() {
		return question3;
	}

	public void setQuestion3(Question question3) {
		this.question3 = question3;
	}

	public Question getFinalRoundQuestion() {
		return finalRoundQuestion;
	}

	public void setFinalRoundQuestion(Question finalRoundQuestion) {
		this.finalRoundQuestion = finalRoundQuestion;
	}

	public GameState getState() {
		return state;
	}

	public void setState(GameState state) {
		this.state = state;
	}

	public GameType getType() {
		return type;
	}

	public void setType(GameType type) {
		this.type = type;
	}

	public int getPlayer1Tally() {
		return player1Tally;
	}

	public void setPlayer1Tally(int player1Tally) {
		this.player1Tally = player1Tally;
	}

	public int getPlayer2Tally() {
		return player2Tally;
	}

	public void setPlayer2Tally(int player2Tally) {
		this.player2Tally = player2Tally;
	}

	public boolean isPracticeGame() {
		return practiceGame;
	}

	public void setPracticeGame(boolean practiceGame) {
		this.practiceGame = practiceGame;
	}

	public List<Question> getFinalRoundQuestions() {
		return finalRoundQuestions;
	}

	public void setFinalRoundQuestions(List<Question> finalRoundQuestions) {
		this.finalRoundQuestions = finalRoundQuestions;
	}

	public String getWinnerId() {
		return winnerId;
	}

	public void setWinnerId(String winnerId) {
		this.winnerId = winnerId;
	}

	/**
	 * Compares winnerId with getUserProfileId, not the getUserId that yourPlayer uses. Returns
	 * null when winnerId is null or matches neither player.
	 */
	public UserProfile getWinnerFromWinnerId() {
		return player1 != null && winnerId != null
				&& winnerId.equals(player1.getUserProfileId()) ? player1
				: (player2 != null && winnerId != null && winnerId.equals(player2.getUserProfileId()) ? player2
						: null);
	}
}
