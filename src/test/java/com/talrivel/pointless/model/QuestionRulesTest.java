/*
 * Checks how Question splits its stored "|;"-joined strings and how each user answer gets its
 * score in the different question types. text renders a list as answer=score@index so one string
 * comparison checks all three fields.
 */
package com.talrivel.pointless.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QuestionRulesTest {

	private static String text(List<Answer> answers) {
		StringBuilder s = new StringBuilder();
		for (Answer a : answers) s.append(a.getAnswer()).append('=').append(a.getScore()).append('@').append(a.getIndex()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void storedStringsSplitOnSeparator() {
		Question q = new Question();
		// Answers keep empty items and trim spaces, user answers drop empty ones, and scores drop
		// items that are not numbers, e.g. "oops"; null indexes give an empty list.
		q.setAnswers(" a|;|;c|; ");
		q.setUserAnswers("x|;|;y|;");
		q.setScores("5|;oops|;7");
		q.setIndexes(null);
		assertEquals(Arrays.asList("a", "", "c", ""), q.getAnswersArray());
		assertEquals(Arrays.asList("x", "y"), q.getUserAnswersArray());
		assertEquals(Arrays.asList(5, 7), q.getScoresArray());
		assertTrue(q.getIndexesArray().isEmpty());
	}

	@Test
	public void answersTakeTheScoreTheirMatchPointsTo() {
		Question q = new Question();
		q.setAnswers("a|;b|;c");
		q.setScores("40|;0|;100");
		q.setUserAnswers("b|;zz|;a");
		// b matches board 1 and scores 0, zz scores 100, and a matches board 0 and scores 40.
		q.setUserAnswerMatch("1|;-1|;0");
		// free text and final round: the match is the index of the board answer, -1 scores 100
		assertEquals("b=0@0 zz=100@0 a=40@0", text(q.getAnswerObjects()));
		assertEquals("a=40@0", text(Arrays.asList(q.getFinalRoundAnswer(2))));
		// single player: unmatched answers are left out, the rest keep their position
		assertEquals("b=0@0 a=40@2", text(q.getSinglePlayerQuestionAnswers()));
		assertEquals("a=40@2", text(Arrays.asList(q.getSinglePlayerQuestionAnswer(0))));
		assertEquals(1, q.getSinglePlayerPointlessCount());
		assertEquals("b=0@0", text(q.getPointlessAnswers()));
		// multiple choice: match 1 is right and scores the board answer its index names
		q.setUserAnswerMatch("1|;0|;1");
		q.setIndexes("1|;2|;0");
		assertEquals("b=0@0 zz=100@0 a=40@0", text(q.getMultipleQuestionAnswers()));
		assertEquals("a=40@2", text(Arrays.asList(q.getMultipleQuestionAnswer(0))));
		// Asking past the three answers gives null.
		assertNull(q.getMultipleQuestionAnswer(5));
	}

	@Test
	public void player1OwnsTheFirstAndFourthAnswers() {
		Question q = new Question();
		q.setType(Question.QuestionType.FREE_TEXT);
		q.setScores("40|;0|;100");
		q.setUserAnswers("a|;b|;c|;a");
		q.setUserAnswerMatch("0|;1|;-1|;0");
		// Free text scores 40, 0, 100, 40: player 1 gets answers 1 and 4, 40+40 = 80, and player 2
		// gets 0+100 = 100.
		assertEquals(80, q.getPlayerTotalScore(1));
		assertEquals(100, q.getPlayerTotalScore(2));
		q.setType(Question.QuestionType.MULTIPLE_CHOICE);
		q.setUserAnswerMatch("1|;1|;0|;0");
		q.setIndexes("0|;1|;2|;0");
		// Multiple choice: answer 1 right on index 0 scores 40 and answer 4 wrong scores 100, 140
		// in all; answer 2 right on index 1 scores 0 and answer 3 wrong scores 100.
		assertEquals(140, q.getPlayerTotalScore(1));
		assertEquals(100, q.getPlayerTotalScore(2));
	}
}
