/*
 * Runs WebService's register, login, score upload, image resize and session-expiry paths against
 * the in-process GameServer that setUp starts before each test. The server keeps its users for as
 * long as the JVM runs, so each test registers a fresh address built from System.nanoTime().
 * GameServer.accessLog holds the method and URI of each request, and the tests read it to see what
 * the app put in the URL. The static MyApplication.profile carries the session between calls and
 * is cleared after each test.
 */
package com.talrivel.pointless.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.activities.LoginActivity;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** WebService's account calls against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceServerTest {

	/**
	 * A created activity is the context for each WebService call, and a test can read from it
	 * which screen was started next.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		server.GameServer.startInProcess();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		// The profile is static, so a session set by one test would otherwise still be in place
		// for the next.
		MyApplication.profile = null;
	}

	@Test
	public void registerThenLoginGivesThatUserASession() {
		String email = "ann" + System.nanoTime() + "@example.org";
		// Registering already logs the user in: the response carries success "1", a userId and a
		// session_id.
		Map<String, String> registered = WebService.getInstance().registerUser(activity, email, "secret", "Ann", "Lee");
		assertEquals("1", registered.get("success"));
		Map<String, String> login = WebService.getInstance().loginUser(activity, email, "secret");
		assertNotNull(login.get("session_id"));
		// Logging in returns the userId that registration gave, which ties the new session to the
		// same account.
		assertEquals(registered.get("userId"), login.get("userId"));
		assertFalse(server.GameServer.accessLog.toString().contains("secret"));  // sent in the body, not the URL
	}

	@Test
	public void aScoreUploadCountsItsPointlessAnswers() {
		Map<String, String> me = WebService.getInstance().registerUser(activity, "cy" + System.nanoTime() + "@example.org", "secret", "Cy", "Ng");
		MyApplication.profile = new UserProfile();
		// This reuses the session from registration, so no separate login call is needed before
		// the upload.
		MyApplication.profile.setSessionid(me.get("session_id"));
		Game game = new Game();
		game.setQuestion1(answered("1", 0));  // two pointless answers
		game.setQuestion2(answered("2", 30));
		game.setQuestion3(answered("3", 30));
		game.setFinalRoundQuestion(answered("4", 30));
		assertNotNull(WebService.getInstance().uploadScore(activity, game));
		// The upload is the most recent request in the log, and its parameters appear in the
		// logged URI.
		String upload = server.GameServer.accessLog.get(server.GameServer.accessLog.size() - 1);
		assertTrue(upload, upload.contains("pointless_answers=2&completed_questions=4"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as the app's screens run: a file that isn't there decodes to null
	public void aMissingImageResizesToNoBitmap() {
		// The path names no file, so resizeBitmap is expected to give null rather than throw.
		assertNull(WebService.resizeBitmap("/no/such/image.png"));
	}

	/**
	 * Builds a question with one score, two user answers and a match value of 0 for each of them.
	 */
	private static Question answered(String id, int score) {
		Question question = new Question();
		question.setMyid(id);
		question.setScoresArray(new ArrayList<>(Arrays.asList(score)));
		question.setUserAnswersArray(new ArrayList<>(Arrays.asList("a", "b")));
		question.setUserAnswerMatchArray(new ArrayList<>(Arrays.asList(0, 0)));
		return question;
	}

	@Test
	public void loginWithAWrongPasswordGivesNoSession() {
		String email = "bob" + System.nanoTime() + "@example.org";
		WebService.getInstance().registerUser(activity, email, "secret", "Bob", "Ray");
		Map<String, String> login = WebService.getInstance().loginUser(activity, email, "wrong");
		assertNull(login.get("session_id"));
		// A wrong password gives an error element in the response and no session_id.
		assertNotNull(login.get("error"));
	}

	@Test
	public void unknownSessionSendsTheAppToLogin() {
		UserProfile stale = new UserProfile();
		stale.setUserId("1");
		stale.setSessionid("stale");
		MyApplication.profile = stale;
		// The server does not know the session "stale" and answers that the user is not logged in,
		// so the app is expected to start LoginActivity from this activity.
		WebService.getInstance().getGames(activity);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
