/*
 * Checks Game's scoring and bookkeeping on hand-built games, with no screen or server. q and game
 * build the questions and game directly, and each test then sets the state, type or answers and
 * reads the results. The results covered are questions won per player at a given state, the
 * jackpot, the last score and which question counts as last.
 */
package com.talrivel.pointless.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Game.GameType;

import org.junit.Test;

public class GameRulesTest {

	/** A free-text question whose board scores 40, 0 and 100. */
	private static Question q(String userAnswers, String match) {
		Question q = new Question();
		q.setType(Question.QuestionType.FREE_TEXT);
		q.setScores("40|;0|;100");
		q.setUserAnswers(userAnswers);
		q.setUserAnswerMatch(match);
		return q;
	}

	private static Game game(GameType type, Question q1, Question q2, Question q3, Question last) {
		Game g = new Game();
		g.setType(type);
		g.setQuestion1(q1);
		g.setQuestion2(q2);
		g.setQuestion3(q3);
		g.setFinalRoundQuestion(last);
		return g;
	}

	@Test
	public void lowerTotalWinsEachFinishedQuestion() {
		// With board scores 40, 0, 100 and -1 scoring 100: q1 gives Ann 40+40 = 80 against Bob's
		// 0+100 = 100, so player 1 wins it. q2 is 40+40 each, so neither wins. q3 gives 200
		// against 0, so player 2 wins it.
		Game g = game(GameType.WITH_FRIENDS, q("a|;b|;c|;d", "0|;1|;-1|;0"), q("a|;b|;c|;d", "0|;0|;0|;0"),
				q("a|;b|;c|;d", "-1|;1|;1|;-1"), null);
		// In question 3 only q1 and q2 are finished, so q3 counts for nobody yet.
		g.setState(GameState.QUESTION3_ROUND1);
		assertEquals(1, g.getQuestionsWon(1));
		assertEquals(0, g.getQuestionsWon(2));
		g.setState(GameState.GAME_OVER);
		assertEquals(1, g.getQuestionsWon(1));
		assertEquals(1, g.getQuestionsWon(2));
	}

	@Test
	public void jackpotAdds250PerPointlessAnswer() {
		// q1's match 1 scores 0, the only pointless answer in the game, so 1250 is one 250 above
		// the practice value of 1000.
		Game g = game(GameType.SINGLE_PLAYER, q("a|;b", "0|;1"), q("a|;c", "0|;-1"), null, null);
		assertEquals(1250, g.getJackpot());
		g.setPracticeGame(true);
		assertEquals(1000, g.getJackpot());
	}

	@Test
	public void lastScoreIsTheLastScoreOfTheQuestionJustPlayed() {
		Question q1 = q("", ""), q2 = q("", ""), q3 = q("", "");
		// These boards replace the 40, 0, 100 that q set.
		q1.setScores("1|;2");
		q2.setScores("3|;4");
		q3.setScores("5|;6");
		Game g = game(GameType.WITH_FRIENDS, q1, q2, q3, null);
		// The expected value is -1 before anything is played and in the final round; otherwise it
		// is the last score of the question just before the state's one, e.g. QUESTION2_ROUND2
		// gives q2's 4 and QUESTION3_ROUND1 still gives q2's 4.
		int[] expected = { -1, 2, 2, 4, 4, 6, 6, -1 };
		GameState[] states = { GameState.QUESTION1_ROUND1, GameState.QUESTION1_ROUND2, GameState.QUESTION2_ROUND1,
				GameState.QUESTION2_ROUND2, GameState.QUESTION3_ROUND1, GameState.QUESTION3_ROUND4,
				GameState.GAME_OVER, GameState.FINAL_ROUND };
		for (int i = 0; i < states.length; i++) {
			g.setState(states[i]);
			assertEquals(states[i].name(), expected[i], g.lastScore());
		}
	}

	@Test
	public void lastQuestionInSinglePlayerIsTheFurthestAnswered() {
		// q1 and q2 hold two answers each, q3 one, and the final none, so q2 is expected as the
		// furthest.
		Question q1 = q("a|;b", "0|;1"), q2 = q("a|;b", "0|;1"), q3 = q("a", "0"), last = q("", "");
		Game g = game(GameType.SINGLE_PLAYER, q1, q2, q3, last);
		assertSame(q2, g.lastQuestion());
		assertSame(q2, g.lastQuestionAnswered());
		assertEquals(2, g.lastQuestionNumber());
		assertEquals(2, g.lastQuestionNumberAnswered());
		// A single answer on the final makes it count, giving number 4.
		last.setUserAnswers("x");
		assertSame(last, g.lastQuestion());
		assertEquals(4, g.lastQuestionNumber());
		assertEquals(4, g.lastQuestionNumberAnswered());
		// Removing the final and leaving q2 with one answer drops back to q1.
		g.setQuestion2(q("a", "0"));
		g.setFinalRoundQuestion(null);
		assertSame(q1, g.lastQuestion());
		assertEquals(1, g.lastQuestionNumber());
	}

	@Test
	public void lastQuestionWithFriendsFollowsTheStateAndTheAnswers() {
		Question q1 = q("a|;b|;c|;d", "0|;0|;0|;0"), q2 = q("a|;b|;c", "0|;0|;0"), q3 = q("a|;b", "0|;0");
		Game g = game(GameType.WITH_FRIENDS, q1, q2, q3, null);
		// Nothing is finished in question 1, so there is no last question and its number is 0.
		g.setState(GameState.QUESTION1_ROUND3);
		assertNull(g.lastQuestion());
		assertEquals(0, g.lastQuestionNumber());
		// During question 3, question 2 is the last one finished.
		g.setState(GameState.QUESTION3_ROUND2);
		assertSame(q2, g.lastQuestion());
		assertEquals(2, g.lastQuestionNumber());
		g.setState(GameState.GAME_OVER);
		assertSame(q3, g.lastQuestion());
		assertEquals(3, g.lastQuestionNumber());
		// answered: the furthest question holding more than two answers
		assertSame(q2, g.lastQuestionAnswered());
		assertEquals(2, g.lastQuestionNumberAnswered());
		// q2 now holds q3's two answers, so q1 with four is the furthest with more than two.
		g.setQuestion2(q3);
		assertSame(q1, g.lastQuestionAnswered());
		assertEquals(1, g.lastQuestionNumberAnswered());
	}
}
