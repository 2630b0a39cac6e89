/*
 * Plays two-player games through the app's screens under Robolectric, with Ann tapping in the app
 * and Bob's turns sent straight to the server over HTTP with his session. A test makes or finds a
 * game with newGame and game, plays server-side turns with turn, then opens a screen with start or
 * waits for the one the app opens. type and countdown act on the board and the score screen in the
 * order the app needs: fill an answer, press play, then let the countdown finish. Assertions read
 * labels, drawables, started intents and the game's state as the app reloads it.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import host.Host;
import server.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Two-player games, Ann (signed in to the app) against Bob, on the game server's stand-in. Bob's
 * turns are played as Bob on the server: rounds 2 and 3 of each question, on slots 1 and 7.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPlayerTest {

	/**
	 * Session ids from setUp: Bob's is passed to turn for his rounds, and Ann's creates games.
	 */
	private String bob, ann;

	/**
	 * Runs before each test: the server and host process are started before either account signs
	 * in, and Ann signs in last.
	 */
	@Before
	public void setUp() {
		GameServer.startInProcess();
		Host.newProcess();
		bob = Accounts.signIn("bob@example.org").getSessionid();
		ann = Accounts.signIn("ann@example.org").getSessionid();
	}

	/** A new game of Ann's against Bob, made on the server; its id. */
	private String newGame() throws Exception {
		// (?s) lets .* cross newlines and the lazy .*? stops at the first <id>, so only its digits
		// are kept; if the reply has no <id>, replaceAll returns the whole reply unchanged.
		return GameServer.get("api/create_game?user2=bob@example.org", ann).replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
	}

	/** The game as the app loads it for Ann. */
	private static Game game(String id) {
		// The WebService calls take an Activity, so a bare one is built and created just to serve
		// as their context.
		Activity any = Robolectric.buildActivity(Activity.class).create().get();
		List<Game> games = WebService.getInstance().getGames(any);
		// Adds what getFinishedMultiPlayerGames returns for this id, so the search also covers
		// that list as well as the one getGames returns.
		games.addAll(WebService.getInstance().getFinishedMultiPlayerGames(any, List.of(id)));
		for (Game g : games)
			if (id.equals(g.getMyid()))
				return g;
		// Reached only when neither list holds the id, which fails the calling test.
		throw new AssertionError("no game " + id);
	}

	/** A turn on the server: a multiple-choice answer on a slot, or (slot < 0) a free-text answer. */
	private static void turn(String session, String id, int slot, String answer) throws Exception {
		// A negative slot picks answer_question with no index; otherwise answer_multiple_question
		// carries index=slot. The answer is URL-encoded as UTF-8, so "a b" goes as "a+b".
		GameServer.get((slot < 0 ? "api/answer_question?game_id=" + id : "api/answer_multiple_question?game_id=" + id
				+ "&index=" + slot) + "&answer=" + java.net.URLEncoder.encode(answer, "UTF-8"), session);
	}

	/** Starts a screen with the game, as the screen before it (or the home screen) does. */
	private static <T extends Activity> T start(Class<T> screen, Game game) {
		// Game travels as the "game" extra; the full-game test reads it back with
		// getSerializableExtra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("game", game);
		// setup() runs the screen through create, start and resume, so it is showing when
		// returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps ANSWER on a row of the board and types the answer. */
	private static void type(MultipleChoiceQuestionActivity mc, int row, String answer) {
		ListView list = mc.getListView();
		// Row 2, for example, needs at least four children before its button can be found.
		Host.waitUntil(() -> list.getChildCount() > row + 1, 5000);  // the header is child 0
		list.getChildAt(row + 1).findViewById(R.id.MultipleChoiceRowAnswerButton).performClick();
		// Gives the tap's effects 100 ms before the response field is filled.
		Host.run(100);
		((EditText) list.getChildAt(row + 1).findViewById(R.id.MultipleChoicePlayerResponseField)).setText(answer);
	}

	/** The countdown the app opens after an answer: the score it stops at; then it moves on. */
	private static String countdown() {
		// Waits up to 15 s for the app to open the countdown after play is pressed.
		CountdownActivity countdown = Host.open(CountdownActivity.class, 15000);
		// The first tap runs the count to its end, so the label read next holds the final score;
		// the second tap is what moves the app past the screen.
		countdown.findViewById(R.id.CountdownFastForwardButton).performClick();
		String score = ((TextView) countdown.findViewById(R.id.CountdownLabel)).getText().toString();
		countdown.findViewById(R.id.CountdownFastForwardButton).performClick();
		return score;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void anUnknownEmailIsRefusedWithAMessage() {
		// Started without extras, as when a new game is begun.
		CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
		create.findViewById(R.id.CreateGameChooseEmailButton).performClick();
		((EditText) create.findViewById(R.id.CreateGameEmailText)).setText("nobody@example.org");
		create.findViewById(R.id.CreateGameSearchButton).performClick();
		// The refusal appears as an alert dialog, so the test waits up to 10 s for one.
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("This person doesn't have the"));
		// No screen was started, so the refused email leaves Ann on the create screen.
		assertNull(Host.nextStarted());
	}

	@Test
	public void aMultipleChoiceAnswerIsSentAndItsScoreShown() throws Exception {
		String id = newGame();
		// A new game is at question 1 round 1, Ann's turn, so her board is question 1's. A second
		// game(id) call loads a separate copy for the screen.
		Question q = game(id).getQuestion1();
		MultipleChoiceQuestionActivity mc = start(MultipleChoiceQuestionActivity.class, game(id));
		// Dismissing the first-time hint frees the board for taps.
		mc.findViewById(R.id.MultipleChoicePointerHintPresenterView).performClick();  // first-time hint
		// Row 2 gets board answer 2, so the countdown should stop at score 2.
		type(mc, 2, q.getAnswersArray().get(2));
		Host.run(600);
		Host.screenshot(mc, "two_player_multiple_choice");
		mc.findViewById(R.id.MultipleChoiceQuestionPlayButton).performClick();
		// The score is compared as text: a score of 37 must read "37".
		assertEquals("" + q.getScoresArray().get(2), countdown());
		// After Ann's round 1 the game waits for Bob's round 2.
		assertEquals(Game.GameState.QUESTION1_ROUND2, game(id).getState());
	}

	@Test
	public void aFreeTextAnswerIsSentAndItsScoreShown() throws Exception {
		String id = newGame();
		// Each pass of four is one question: i % 4 gives Ann on slot 0, Bob on 1, Bob on 7, Ann on
		// 4, so i = 5 is Bob on slot 1. All eight "x" answers leave the game at question 3 round
		// 1, Ann's turn.
		for (int i = 0; i < 8; i++)  // questions 1 and 2 on the server, every answer wrong
			turn(i % 4 == 0 || i % 4 == 3 ? ann : bob, id, new int[] {0, 1, 7, 4}[i % 4], "x");
		// Question 3 takes free text; Ann types board answer 1 and expects its score.
		Question q = game(id).getQuestion3();
		FreeTextQuestionActivity free = start(FreeTextQuestionActivity.class, game(id));
		free.findViewById(R.id.FreeTextQuestionAnswerButton).performClick();
		((EditText) free.findViewById(R.id.FreeTextEditText)).setText(q.getAnswersArray().get(1));
		Host.run(600);
		Host.screenshot(free, "two_player_free_text");
		free.findViewById(R.id.FreeTextQuestionPlayButton).performClick();
		assertEquals("" + q.getScoresArray().get(1), countdown());
		assertEquals(Game.GameState.QUESTION3_ROUND2, game(id).getState());
	}

	@Test
	public void aHintAndARevealEachUseOneHelper() throws Exception {
		String id = newGame();
		MultipleChoiceQuestionActivity mc = start(MultipleChoiceQuestionActivity.class, game(id));
		mc.findViewById(R.id.MultipleChoicePointerHintPresenterView).performClick();
		TextView hints = mc.findViewById(R.id.HelperHintCount), reveals = mc.findViewById(R.id.HelperRevealCount);
		View useHint = mc.findViewById(R.id.UseHelperHint), useReveal = mc.findViewById(R.id.UseHelperReveal);
		View panel = mc.findViewById(R.id.HelpersView);
		// Hint and reveal counts the panel should show before each opening: 20/20, then 19/20
		// after the hint, then 19/19 after the reveal.
		String[] counts = {"20", "20", "19", "20", "19", "19"};
		// Pass 0 uses the hint, pass 2 the reveal, pass 4 only closes the panel; each pass also
		// checks which buttons are enabled by then.
		for (int i = 0; i < 6; i += 2) {
			mc.findViewById(R.id.MultipleChoiceQuestionHelpersButton).performClick();
			// A copy of i, since the lambda below can only use an effectively final variable.
			int at = i;
			// Waits until the panel is open and both counts match this pass's pair, so the enabled
			// checks read a settled panel.
			Host.waitUntil(() -> panel.getVisibility() == View.VISIBLE && counts[at].equals(hints.getText().toString())
					&& counts[at + 1].equals(reveals.getText().toString()), 10000);
			assertEquals(i == 0, useHint.isEnabled());
			assertEquals(i < 4, useReveal.isEnabled());
			(i == 0 ? useHint : i == 2 ? useReveal : mc.findViewById(R.id.HelpersCloseButton2)).performClick();
			Host.waitUntil(() -> panel.getVisibility() != View.VISIBLE, 10000);
		}
		// Reloaded after the helpers so the question holds the indexes the server picked; Ann's
		// are read as player 1's.
		Question q = game(id).getQuestion1();
		int hint = q.getPlayer1_hint_index(), reveal = q.getPlayer1_reveal_index();
		Host.run(300);
		ListView list = mc.getListView();
		// List children are offset by the header, as in type.
		EditText hintRow = list.getChildAt(hint + 1).findViewById(R.id.MultipleChoicePlayerResponseField);
		EditText revealRow = list.getChildAt(reveal + 1).findViewById(R.id.MultipleChoiceAnswerHintField);
		// The hinted row shows only each word's first letter as its field hint, e.g. "BLUE SKIES"
		// as "B___ S____"; the revealed row shows the whole answer in capitals.
		assertEquals(UserInterfaceUtils.hintString(q.getAnswersArray().get(hint).toUpperCase()), hintRow.getHint().toString());
		assertEquals(q.getAnswersArray().get(reveal).toUpperCase(), revealRow.getText().toString());
	}

	@Test
	public void theShareIntentCarriesTheResult() throws Exception {
		String id = newGame();
		Game g = game(id);
		// Slots 0 and 4 are Ann's on questions 1 and 2, so answers.get(slot) is right for her; on
		// question 3 her free text is board answer 0 in round 0 and answer 3 in round 3.
		for (int question = 1; question <= 3; question++) {  // Ann right every time, Bob wrong
			List<String> answers = g.questionByNumber(question).getAnswersArray();
			int[] slots = question < 3 ? new int[] {0, 1, 7, 4} : new int[] {-1, -1, -1, -1};
			for (int round = 0; round < 4; round++)
				turn(round == 0 || round == 3 ? ann : bob, id, slots[round],
						round == 1 || round == 2 ? "x" : answers.get(question < 3 ? slots[round] : round));
		}
		GameSummaryActivity summary = start(GameSummaryActivity.class, game(id));
		summary.findViewById(R.id.GameSummaryShareButton).performClick();
		// The share button starts a chooser, and the ACTION_SEND intent it offers rides in its
		// EXTRA_INTENT.
		Intent send = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just won a game against bob Test on the "));
	}

	/**
	 * From CreateGameActivity to the game summary: Ann wins questions 1 and 3, Bob question 2.
	 * Between her turns Ann comes back to the game as the home screen opens it: at round 4, the
	 * round summary.
	 */
	@Test
	public void aGamePlayedToItsEndShowsTheWinnerAndTallies() throws Exception {
		CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
		create.findViewById(R.id.CreateGameChooseEmailButton).performClick();
		((EditText) create.findViewById(R.id.CreateGameEmailText)).setText("bob@example.org");
		create.findViewById(R.id.CreateGameSearchButton).performClick();
		// A known email leads straight to the new game's summary, within 10 s.
		GameSummaryActivity summary = Host.open(GameSummaryActivity.class, 10000);
		assertEquals("BOB TEST", text(summary, R.id.GameSummaryVsPlayerName));
		// The game made through the app, read back from the summary's extra for its id and
		// questions.
		Game g = (Game) summary.getIntent().getSerializableExtra("game");
		String id = g.getMyid();
		for (int question = 1; question <= 3; question++) {
			List<String> answers = g.questionByNumber(question).getAnswersArray();
			// From question 2 on, the game summary shows between questions and Continue moves to
			// the next.
			if (question > 1)
				Host.open(GameSummaryActivity.class, 15000).findViewById(R.id.GameSummaryContinueButton).performClick();
			Host.open(RoundSummaryActivity.class, 15000);
			// r takes only 1 and 4, Ann's rounds; Bob's 2 and 3 are played on the server.
			for (int r = 1; r <= 4; r += 3) {
				// Copy for the lambda below.
				int round = r;
				// Question 2 gets "x" in both rounds; question 1 takes board answers 0 then 4;
				// question 3 takes round / 4, i.e. answer 0 in round 1 and answer 1 in round 4.
				String answer = question == 2 ? "x" : answers.get(question == 3 ? round / 4 : round == 1 ? 0 : 4);
				if (question < 3) {
					MultipleChoiceQuestionActivity mc = Host.open(MultipleChoiceQuestionActivity.class, 15000);
					mc.findViewById(R.id.MultipleChoicePointerHintPresenterView).performClick();
					View presenter = mc.findViewById(R.id.MultipleChoicePresenterView);
					// Only in round 4 does the test wait for the presenter view to hide before
					// typing.
					Host.waitUntil(() -> round == 1 || presenter.getVisibility() != View.VISIBLE, 10000);
					type(mc, 0, answer);
					if (question == 1 && round == 4)
						Host.screenshot(mc, "two_player_multiple_choice_round4");
					mc.findViewById(R.id.MultipleChoiceQuestionPlayButton).performClick();
				} else {
					FreeTextQuestionActivity free = Host.open(FreeTextQuestionActivity.class, 15000);
					((EditText) free.findViewById(R.id.FreeTextEditText)).setText(answer);
					if (round == 4)
						Host.screenshot(free, "two_player_free_text_round4");
					free.findViewById(R.id.FreeTextQuestionPlayButton).performClick();
				}
				// The score is not checked here; the call only moves the app on.
				countdown();
				if (round == 1) {
					Host.open(RoundSummaryActivity.class, 10000);
					// Bob answers on slots 1 and 7, or free text on question 3, and is right only
					// on question 2, which is the question he wins.
					for (int slot : new int[] {1, 7})
						turn(bob, id, question < 3 ? slot : -1, question == 2 ? answers.get(slot) : "x");
					// The round summary is restarted with a freshly loaded game so it reflects
					// Bob's turns, and Continue leads to Ann's round 4.
					start(RoundSummaryActivity.class, game(id)).findViewById(R.id.RoundSummaryContinueButton).performClick();
				}
			}
		}
		summary = Host.open(GameSummaryActivity.class, 15000);
		assertEquals("GAME OVER", text(summary, R.id.GameSummaryTitle));
		assertEquals("ANN TEST WINS!", text(summary, R.id.GameSummarySubTitle));
		int[] dots = {R.id.GameSummaryPlayer1Dot1, R.id.GameSummaryPlayer1Dot2, R.id.GameSummaryPlayer2Dot1, R.id.GameSummaryPlayer2Dot2};
		// Ann's two dots expect the same drawable and Bob's two expect different ones, matching
		// two questions won to one.
		int[] lights = {R.drawable.headtoheadpinkon_, R.drawable.headtoheadpinkon_, R.drawable.headtoheadblueon_, R.drawable.headtoheadblue_};
		for (int i = 0; i < 4; i++)
			assertSame(summary.getDrawable(lights[i]).getConstantState(),
					((ImageView) summary.findViewById(dots[i])).getDrawable().getConstantState());
		Host.screenshot(summary, "two_player_game_over");
	}
}
