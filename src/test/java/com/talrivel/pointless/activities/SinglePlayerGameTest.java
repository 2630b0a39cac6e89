/*
 * Tests the single-player game against an in-process game server: games built from the bundled
 * bank, rounds won and lost, the jackpot, restart and exit from the pause menu, the final round,
 * and the upload of a finished game. Most tests play without an account through anonymous() and
 * start screens directly, passing a Game in the intent under "game"; the last test starts from the
 * home screen's Play instead. play() is the core step: it picks an answer of a chosen kind through
 * answer(), taps Play, skips the countdown and returns the review screen. finalRound() does the
 * same for the three typed final answers, and visible() checks the whole set of end-of-play
 * buttons at once.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.LocalGameDataManager;

import host.Host;
import server.GameServer;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The single-player game, from the home screen's Play to game over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SinglePlayerGameTest {

	@Before
	public void setUp() {
		GameServer.startInProcess();
		Host.newProcess();
	}

	/** Plays without an account, as the log-in screen's skip button does. */
	private static void anonymous() {
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.LoginSkipButton).performClick();
		// Takes the intent the skip started, so later nextStarted calls see only intents the test
		// itself causes.
		Host.nextStarted();
	}

	/** A new game as the home screen makes it, once the bundled bank is loaded. */
	private static Game newGame() {
		// A bare Activity is the context for the shared data manager; the game is made only once
		// the bank holds questions.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(screen);
		Host.waitUntil(() -> data.singlePlayerQuestions.size() > 0, 10000);
		return data.createSinglePlayerGame(screen);
	}

	/** The question screen, as the intro opens it. */
	private static SinglePlayerQuestionActivity question(Game game) {
		return Robolectric.buildActivity(SinglePlayerQuestionActivity.class,
				new Intent().putExtra("game", game)).setup().get();
	}

	private static Game game(Activity screen) {
		// Every game screen here carries its Game as a serializable extra named "game".
		return (Game) screen.getIntent().getSerializableExtra("game");
	}

	private static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		// Asserts the view is visible first, because performClick alone would also click a hidden
		// view.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
	}

	/** Index of a board answer other than the opponent's (0): below their score, exactly 0, or not below. */
	private static int answer(Question question, int kind) {
		// Score 0 of the board belongs to the opponent. kind < 0 finds the first later answer
		// scoring below it, kind 0 one scoring exactly 0, and kind > 0 one scoring the same or
		// more. For scores [40, 55, 12, 0] that gives 2 for -1, 3 for 0 and 1 for 1. If no answer
		// fits, the test fails with the scores in the message.
		List<Integer> scores = question.getScoresArray();
		for (int i = 1; i < scores.size(); i++)
			if (kind < 0 ? scores.get(i) < scores.get(0) : kind == 0 ? scores.get(i) == 0 : scores.get(i) >= scores.get(0))
				return i;
		throw new AssertionError("no such answer on the board " + scores);
	}

	/** Picks that answer, taps Play and fast-forwards the countdown; returns the review of the board. */
	private static SinglePlayerQuestionActivity play(SinglePlayerQuestionActivity screen, int kind, String shot) {
		// The pick comes from the current question of the game the screen was opened with.
		int pick = answer(game(screen).currentQuestion(), kind);
		// List positions include header rows, so the header count is added to the board index.
		screen.getListView().performItemClick(null, pick + screen.getListView().getHeaderViewsCount(), 0);
		if (shot != null) {
			Host.run(300);
			Host.screenshot(screen, shot + "-question");
		}
		click(screen, R.id.SinglePlayerPlayButton);
		CountdownActivity countdown = Host.open(CountdownActivity.class, 5000);
		if (shot != null) {
			Host.run(2000);
			Host.screenshot(countdown, shot + "-countdown");
		}
		// Two fast-forward clicks end the countdown, after which the question screen opens again
		// to review the board.
		click(countdown, R.id.CountdownFastForwardButton);
		click(countdown, R.id.CountdownFastForwardButton);
		return Host.open(SinglePlayerQuestionActivity.class, 5000);
	}

	private static void visible(Activity screen, int... ids) {
		// Checks all five end-of-play buttons: each id passed in must be visible and every other
		// one must not be, and a failure is labelled with the button's resource entry name.
		for (int id : new int[] {R.id.SinglePlayerPlayButton, R.id.SinglePlayerNextRoundButton, R.id.SinglePlayerHomeButton,
				R.id.SinglePlayerPlayAgainButton, R.id.SinglePlayerGameOverVsButton}) {
			boolean shown = false;
			for (int v : ids)
				shown |= v == id;
			assertEquals(screen.getResources().getResourceEntryName(id), shown, screen.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void aNewGameIsBuiltFromTheBundledBank() {
		anonymous();
		Game game = newGame();
		HashSet<String> categories = new HashSet<>();
		// Each of the three round questions must be a single-player question with an opponent and
		// 10 answers, whose first user answer is the opponent's; answer(q, -1) fails unless the
		// board offers an answer below the opponent's score.
		for (Question q : new Question[] {game.getQuestion1(), game.getQuestion2(), game.getQuestion3()}) {
			assertEquals(Question.QuestionType.SINGLE_PLAYER, q.getType());
			assertTrue(q.getOpponent() != null && q.getAnswersArray().size() == 10);
			assertEquals(q.getAnswersArray().get(0), q.getUserAnswersArray().get(0));  // the opponent's answer
			answer(q, -1);
		}
		// A set of size 3 means the final-round questions cover exactly three distinct categories.
		for (Question q : game.getFinalRoundQuestions())
			categories.add(q.getCategory());
		assertEquals(3, categories.size());
	}

	@Test
	public void aRoundIsWonWithALowerScoreAndLostWithoutOne() {
		anonymous();
		// A pick below the opponent's score wins round 1 and moves the state to QUESTION2_ROUND1.
		SinglePlayerQuestionActivity review = play(question(newGame()), -1, null);
		assertEquals(Game.GameState.QUESTION2_ROUND1, game(review).getState());
		assertEquals("ROUND 1", ((TextView) review.findViewById(R.id.QuestionShowingAnswersLabel)).getText());
		visible(review, R.id.SinglePlayerNextRoundButton);
		click(review, R.id.SinglePlayerNextRoundButton);
		// Next round leads back to the intro screen.
		assertEquals(SinglePlayerIntroActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// Round 2 is played on a new screen with the same game; a pick not below the opponent's
		// score ends the game.
		review = play(question(game(review)), 1, null);
		assertEquals(Game.GameState.GAME_OVER, game(review).getState());
		assertEquals("ROUND 2", ((TextView) review.findViewById(R.id.QuestionShowingAnswersLabel)).getText());
		visible(review, R.id.SinglePlayerHomeButton, R.id.SinglePlayerPlayAgainButton, R.id.SinglePlayerGameOverVsButton);
	}

	@Test
	public void aZeroScorePickRaisesTheJackpotBy250() {
		anonymous();
		Game game = newGame();
		// New games are drawn until board answers 1 to 9 of question 1 include a zero (the subList
		// end 10 is exclusive), so answer(…, 0) can find one.
		while (!game.getQuestion1().getScoresArray().subList(1, 10).contains(0))
			game = newGame();
		SinglePlayerQuestionActivity review = play(question(game), 0, null);
		// The review shows the raised jackpot, and the intro that opens next gets a showJackpot
		// extra and shows the same amount.
		assertEquals("£1250", ((TextView) review.findViewById(R.id.QuestionJackpot)).getText());
		click(review, R.id.SinglePlayerNextRoundButton);
		Intent next = Host.nextStarted();
		assertTrue(next.hasExtra("showJackpot"));
		ActivityController<SinglePlayerIntroActivity> intro = Robolectric.buildActivity(SinglePlayerIntroActivity.class, next).setup();
		assertEquals("£1250", ((TextView) intro.get().findViewById(R.id.SinglePlayerIntroJackpot)).getText());
		intro.pause();  // its next step waits for a resume
	}

	@Test
	public void restartFromThePauseMenuStartsANewGame() {
		anonymous();
		// A first game is made so the test can check that restarting ends only the game being
		// played and leaves this one as it was.
		Game earlier = newGame();
		SinglePlayerQuestionActivity screen = question(newGame());
		click(screen, R.id.PauseButton);
		click(screen, R.id.PauseRestartButton);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One-element array so the lambda can keep the intent it polled.
		Intent[] started = new Intent[1];
		Host.waitUntil(() -> (started[0] = Host.nextStarted()) != null, 5000);
		Intent intro = started[0];
		assertEquals(SinglePlayerIntroActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.hasExtra("showWelcome"));
		Game restarted = (Game) intro.getSerializableExtra("game");
		// The restarted game is a new one, with its own id.
		assertNotEquals(game(screen).getMyid(), restarted.getMyid());
		List<Game> games = LocalGameDataManager.sharedInstance(screen).singlePlayerGames;
		// The played game is found in the stored list through indexOf, which uses Game's equals,
		// and it must be over while the earlier one is not.
		assertEquals(Game.GameState.GAME_OVER, games.get(games.indexOf(game(screen))).getState());
		assertNotEquals(Game.GameState.GAME_OVER, games.get(games.indexOf(earlier)).getState());
		// The restarted game is appended to the end of the list.
		assertEquals(restarted, games.get(games.size() - 1));
	}

	/** Exit from the pause menu opens home and ends the game's screen, so Back cannot return to it. */
	@Test
	public void exitFromThePauseMenuEndsTheGameScreen() {
		anonymous();
		SinglePlayerQuestionActivity screen = question(newGame());
		click(screen, R.id.PauseButton);
		click(screen, R.id.PauseQuitButton);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's action run before the started intent is read.
		Host.run(300);
		assertEquals(HomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** After the info button, leaving the question and coming back shows the question again. */
	@Test
	public void theQuestionShowsAgainAfterInfoAndAReturn() {
		anonymous();
		Game game = newGame();
		// Question 1 gets extra text before the screen is built from the game.
		game.getQuestion1().setExtra_text("Some extra info");
		ActivityController<SinglePlayerQuestionActivity> screen = Robolectric.buildActivity(SinglePlayerQuestionActivity.class,
				new Intent().putExtra("game", game)).setup();
		click(screen.get(), R.id.QuestionInfoButton);
		// Pause, stop, restart, start and resume take the same screen through leaving and coming
		// back without recreating it.
		screen.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.QuestionText).getVisibility());
	}

	/** An opponent's answer in a row the pick shifts down keeps pointing at that answer. */
	@Test
	public void theOpponentsRowMovesWithTheRowsThePickShifts() {
		anonymous();
		Game game = newGame();
		Question q = game.getQuestion1();
		String theirs = q.getAnswersArray().get(1);
		// The opponent is made to match board answer 1, with both its match index and its text
		// pointing at row 1.
		q.getUserAnswerMatchArray().set(0, 1);
		q.getUserAnswersArray().set(0, theirs);
		SinglePlayerQuestionActivity screen = question(game);
		// Board position 3 is picked, plus the header offset.
		screen.getListView().performItemClick(null, 3 + screen.getListView().getHeaderViewsCount(), 0);
		click(screen, R.id.SinglePlayerPlayButton);
		// The question handed to the next screen is read from its intent, and its opponent match
		// index must still select the same answer text.
		Question played = (Question) Host.nextStarted().getSerializableExtra("question");
		assertEquals(theirs, played.getAnswersArray().get(played.getUserAnswerMatchArray().get(0)));
	}

	@Test
	public void anAnonymousPlayersGameOverIsNotUploaded() {
		anonymous();
		// A pick not below the opponent's score ends this game in its first round.
		SinglePlayerQuestionActivity review = play(question(newGame()), 1, null);
		Host.run(500);
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(review);
		assertEquals(Game.GameState.GAME_OVER, data.singlePlayerGames.get(0).getState());
		// Anonymous play keeps the finished game locally but adds nothing to
		// finishedSinglePlayerGames.
		assertTrue(data.finishedSinglePlayerGames.isEmpty());
	}

	/** VS FRIENDS at game over opens home on its vs-friends view once; the player's own 1 PLAYER choice then stays. */
	@Test
	public void vsFriendsAtGameOverSwitchesHomeOnce() {
		anonymous();
		click(play(question(newGame()), 1, null), R.id.SinglePlayerGameOverVsButton);
		// Home is built from the intent the VS FRIENDS button started, so it opens with whatever
		// that intent asks for.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, Host.nextStarted()).setup();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.HomeMultiPlayerView).getVisibility());
		// After choosing 1 PLAYER, a full stop and restart of home must keep that view rather than
		// switching back to vs friends.
		click(home.get(), R.id.SinglePlayerButton);
		home.pause().stop().restart().start().resume();  // Settings, then Back
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.SinglePlayerView).getVisibility());
	}

	/** Types three answers: one nobody gave, one some gave and a wrong one; each is counted down in turn. */
	@Test
	public void theFinalRoundTakesThreeAnswersAndRevealsEach() {
		anonymous();
		Game game = newGame();
		// Setting the state straight to FINAL_ROUND lets the category screen open without playing
		// the rounds first.
		game.setState(Game.GameState.FINAL_ROUND);
		ChooseCategoryActivity choose = Robolectric.buildActivity(ChooseCategoryActivity.class,
				new Intent().putExtra("game", game)).setup().get();
		finalRound(choose, null);
	}

	/** A final round lost with no profile in memory (a process restored on the screen) is saved and revealed. */
	@Test
	public void aFinalRoundLostWithoutAProfileIsSavedAndRevealed() {
		// Unlike the other tests there is no anonymous() call, so no profile is set up before the
		// game is made.
		Game game = newGame();
		game.setState(Game.GameState.FINAL_ROUND);
		ChooseCategoryActivity choose = Robolectric.buildActivity(ChooseCategoryActivity.class,
				new Intent().putExtra("game", game)).setup().get();
		choose.getListView().performItemClick(null, 0, 0);
		click(choose, R.id.CategoryPlayButton);
		FinalRoundQuestionActivity screen = Host.open(FinalRoundQuestionActivity.class, 5000);
		for (int id : new int[] {R.id.FinalRoundAnswer1, R.id.FinalRoundAnswer2, R.id.FinalRoundAnswer3})
			((EditText) screen.findViewById(id)).setText("nothing");
		click(screen, R.id.FinalRoundPlayButton);
		Host.run(300);
		// The typed answer appears in the list in uppercase.
		assertTrue(Host.visibleText(screen.getListView()).contains("NOTHING"));
		assertEquals(Game.GameState.GAME_OVER, LocalGameDataManager.sharedInstance(screen).singlePlayerGames.get(0).getState());
		// A countdown is still opened for the reveal.
		Host.open(CountdownActivity.class, 5000);
	}

	/** Chooses the first category and plays the final round to its results; returns them. */
	private static FinalRoundQuestionActivity finalRound(ChooseCategoryActivity choose, String shot) {
		choose.getListView().performItemClick(null, 0, 0);
		click(choose, R.id.CategoryPlayButton);
		FinalRoundQuestionActivity screen = Host.open(FinalRoundQuestionActivity.class, 5000);
		Question question = game(screen).getFinalRoundQuestion();
		// Three answers: the first board answer scoring 0, the board's first answer, and one that
		// is not on the board. Their expected countdown scores are 0, that first answer's score
		// and 100. indexOf(0) takes the first zero score, so the drawn question needs one.
		String[] typed = {question.getAnswersArray().get(question.getScoresArray().indexOf(0)), question.getAnswersArray().get(0), "Nothing"};
		int[] scores = {0, question.getScoresArray().get(0), 100};
		for (int i = 0; i < 3; i++)
			((EditText) screen.findViewById(new int[] {R.id.FinalRoundAnswer1, R.id.FinalRoundAnswer2, R.id.FinalRoundAnswer3}[i])).setText(typed[i].toLowerCase());
		if (shot != null) {
			Host.run(300);
			Host.screenshot(screen, shot + "-final");
		}
		click(screen, R.id.FinalRoundPlayButton);
		// Each answer is revealed in turn: its text shows in the list, then a countdown opens with
		// that answer's score in the "score" extra (-1 if absent), is skipped, and the final round
		// screen opens again.
		for (int i = 0; i < 3; i++) {
			Host.run(300);
			assertTrue(Host.visibleText(screen.getListView()).contains(typed[i].toUpperCase()));
			CountdownActivity countdown = Host.open(CountdownActivity.class, 5000);
			assertEquals(scores[i], countdown.getIntent().getIntExtra("score", -1));
			click(countdown, R.id.CountdownFastForwardButton);
			click(countdown, R.id.CountdownFastForwardButton);
			screen = Host.open(FinalRoundQuestionActivity.class, 5000);
		}
		// After the third answer the screen is opened with showingAllAnswers, and the
		// played-answers button lists the zero-score answer followed by its 0.
		assertTrue(screen.getIntent().hasExtra("showingAllAnswers"));
		click(screen, R.id.ShowingAllAnswersPlayedButton);
		Host.run(300);
		assertTrue(Host.visibleText(screen.getListView()).contains(typed[0].toUpperCase() + "\n0\n"));
		for (int id : new int[] {R.id.FinalRoundHomeButton, R.id.FinalRoundPlayAgainButton, R.id.FinalRoundVsButton})
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		return screen;
	}

	/** The whole game for a signed-in player, from the home screen's Play; the result reaches the server. */
	@Test
	public void aGameFromTheHomeScreenPlaysToGameOverAndIsUploaded() throws Exception {
		// An address made unique with System.nanoTime gives a brand-new account, so the trophy
		// count checked at the end can only come from this game.
		UserProfile me = Accounts.signIn("solo" + System.nanoTime() + "@example.org");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The home screen's Play needs the bank loaded before its buttons are used.
		Host.waitUntil(() -> LocalGameDataManager.sharedInstance(home.get()).singlePlayerQuestions.size() > 0, 10000);
		click(home.get(), R.id.SinglePlayerButton);
		click(home.get(), R.id.CreateSinglePlayerGame);
		Host.open(SinglePlayerIntroActivity.class, 10000);
		home.pause();  // as the host does when the game covers it: its 30 s reload stops
		// Three rounds, each won with a pick below the opponent's score; only round 1 is
		// screenshotted.
		for (int round = 1; round <= 3; round++) {
			SinglePlayerQuestionActivity review = play(Host.open(SinglePlayerQuestionActivity.class, 15000), -1,
					round == 1 ? "single-player" : null);
			click(review, R.id.SinglePlayerNextRoundButton);
			Host.open(SinglePlayerIntroActivity.class, 5000);
		}
		click(Host.open(TrophyActivity.class, 10000), R.id.TrophyPlayButton);
		FinalRoundQuestionActivity results = finalRound(Host.open(ChooseCategoryActivity.class, 5000), "single-player");
		Host.screenshot(results, "single-player-results");
		String profile = "api/profile?userId=" + me.getUserId();
		// Polls the server profile until it reports one trophy, which shows the result was
		// uploaded; IOException is wrapped because the lambda cannot throw checked exceptions.
		Host.waitUntil(() -> {
			try {
				return GameServer.get(profile, me.getSessionid()).contains("<trophies>1<");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}
}
