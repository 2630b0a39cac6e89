/*
 * Tests LocalGameDataManager's question updates and its upload queues against the in-process
 * server, reading results both from the manager's lists and from what StorageUtils stores under
 * keys such as "finalRoundQuestions", "finishedSinglePlayerGames", "purchasedItems" and
 * "questionsLastUpdated". Each test begins a new host process, then either seeds the store or
 * queues work, and restarts the manager where a later app start matters. finishedGame and question
 * build minimal models, and ask wraps server calls for use inside wait conditions.
 */
package com.talrivel.pointless.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.ShopProduct;
import com.talrivel.pointless.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import host.Host;
import server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalGameDataManagerTest {

	@Test
	public void anUpdateReplacesAChangedQuestionRemovesADeletedOneAndStoresTheTime() throws Exception {
		Host.newProcess();
		Context app = RuntimeEnvironment.getApplication();
		// The store is seeded before any manager exists, so the update works on these lists.
		StorageUtils.storeObject(app, new ArrayList<>(Arrays.asList(question("1", Question.QuestionType.SINGLE_PLAYER, 0))), "singlePlayerQuestions");
		StorageUtils.storeObject(app, new ArrayList<>(Arrays.asList(question("9101", Question.QuestionType.FREE_TEXT, 0),
				question("9102", Question.QuestionType.FREE_TEXT, 0))), "finalRoundQuestions");
		// The server deletes 9102 before the app asks for updates.
		GameServer.get("questions/delete?id=9102", null);
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();  // its resume asks the server for updates
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(app);
		// Lookups use a newly built question with the same id, not the stored object.
		Host.waitUntil(() -> !data.finalRoundQuestions.contains(question("9102", null, 0)), 10000);
		// "Old text" must have been replaced by the server's text for 9101.
		assertEquals("Countries that border Germany", data.finalRoundQuestions.get(data.finalRoundQuestions.indexOf(question("9101", null, 0))).getText());
		Host.waitUntil(() -> StorageUtils.retrieveObject(app, "questionsLastUpdated") != null, 5000);
		// The stored time must come from this update, not from before the test began.
		assertTrue(((Date) StorageUtils.retrieveObject(app, "questionsLastUpdated")).getTime() >= start);
	}

	@Test
	public void aFirstRunLoadsTheBundledQuestionsAndStillTakesTheServersUpdates() throws Exception {
		Host.newProcess();
		Context app = RuntimeEnvironment.getApplication();
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(app);  // an empty store: the bundled questions load
		Host.waitUntil(() -> data.singlePlayerQuestions.size() > 0, 10000);
		// Lets the first-run load settle before start is taken, so a date written by it can't
		// satisfy the wait below.
		Host.run(2000);
		long start = System.currentTimeMillis();
		GameServer.get("questions/delete?id=9102", null);
		data.updateQuestions(app);  // as the launcher's resume does
		// Only a stored Date at or after start ends the wait.
		Host.waitUntil(() -> StorageUtils.retrieveObject(app, "questionsLastUpdated") instanceof Date d && d.getTime() >= start, 10000);
	}

	@Test
	public void failedUploadsAreRequeuedAndALaterSuccessEmptiesTheQueue() throws Exception {
		Host.newProcess();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(screen);  // its timers' first ticks find nothing to send
		UserProfile me = Accounts.signIn("uploads" + System.nanoTime() + "@example.org");
		String session = me.getSessionid();
		// A pack of 10 hints to upload.
		ShopProduct pack = new ShopProduct();
		pack.setType("hint");
		pack.setCount(10);
		me.setSessionid("expired");  // the server turns the uploads away
		data.updateGame(screen, finishedGame(Game.GameType.SINGLE_PLAYER));
		data.uploadPurchase(pack);
		// Both rejected uploads must be kept: the game in the queue and the purchase in the store.
		Host.waitUntil(() -> data.finishedSinglePlayerGames.size() == 1 && StorageUtils.retrieveObject(screen, "purchasedItems") != null, 10000);
		me.setSessionid(session);
		data.updateGame(screen, finishedGame(Game.GameType.WITH_FRIENDS));  // the server scores two-player games itself
		LocalGameDataManager restarted = new LocalGameDataManager(screen);  // a new start sends the stored queues at once
		String profile = "api/profile?userId=" + me.getUserId();
		// 30 is the 20 hints a new account shows in TwoPlayerTest plus the pack's 10.
		Host.waitUntil(() -> ask("api/get_helpers", session).contains(">30<") && ask(profile, session).contains("<trophies>1<"), 10000);
		// Gives a repeated send time to land before the checks.
		Host.run(500);
		assertTrue(restarted.finishedSinglePlayerGames.isEmpty());
		assertTrue(((java.util.List<?>) StorageUtils.retrieveObject(screen, "purchasedItems")).isEmpty());  // not sent again at the next start
		assertTrue(ask(profile, session).contains("<trophies>1<"));  // the single-player game's score only
	}

	@Test
	public void aGameSentOnceIsNotSentAgainAtTheNextStart() throws Exception {
		Host.newProcess();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(screen);
		UserProfile me = Accounts.signIn("once" + System.nanoTime() + "@example.org");
		String profile = "api/profile?userId=" + me.getUserId();
		data.updateGame(screen, finishedGame(Game.GameType.SINGLE_PLAYER));
		Host.waitUntil(() -> ask(profile, me.getSessionid()).contains("<trophies>1<"), 10000);
		Host.waitUntil(() -> ((java.util.List<?>) StorageUtils.retrieveObject(screen, "finishedSinglePlayerGames")).isEmpty(), 5000);
		new LocalGameDataManager(screen);  // the app started again: its timer sends what is stored
		Host.run(2000);
		assertTrue(ask(profile, me.getSessionid()).contains("<trophies>1<"));
	}

	/**
	 * Turns the checked IOException into an AssertionError so the call can sit inside waitUntil
	 * lambdas.
	 */
	private static String ask(String pathAndQuery, String session) {
		try {
			return GameServer.get(pathAndQuery, session);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A game of three questions answered twice each and a final answered once: four completed. */
	private static Game finishedGame(Game.GameType type) {
		Game game = new Game();
		game.setMyid("" + System.nanoTime());
		game.setType(type);
		game.setState(Game.GameState.GAME_OVER);
		game.setQuestion1(question("1", null, 2));
		game.setQuestion2(question("2", null, 2));
		game.setQuestion3(question("3", null, 2));
		game.setFinalRoundQuestion(question("4", null, 1));
		return game;
	}

	/**
	 * One board score of 5 and the given number of "answer" entries, each matched to board answer
	 * 0.
	 */
	private static Question question(String id, Question.QuestionType type, int answers) {
		Question question = new Question();
		question.setMyid(id);
		question.setType(type);
		question.setText("Old text");
		question.setScoresArray(new ArrayList<>(Arrays.asList(5)));
		question.setUserAnswersArray(new ArrayList<>(Collections.nCopies(answers, "answer")));
		question.setUserAnswerMatchArray(new ArrayList<>(Collections.nCopies(answers, 0)));
		return question;
	}
}
