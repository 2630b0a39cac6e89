package com.talrivel.pointless.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.activities.LoginActivity;
import com.talrivel.pointless.model.UserProfile;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WebService's account calls against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceServerTest {

	private Activity activity;

	@Before
	public void setUp() {
		server.GameServer.startInProcess();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		MyApplication.profile = null;
	}

	@Test
	public void registerThenLoginGivesThatUserASession() {
		String email = "ann" + System.nanoTime() + "@example.org";
		Map<String, String> registered = WebService.getInstance().registerUser(activity, email, "secret", "Ann", "Lee");
		assertEquals("1", registered.get("success"));
		Map<String, String> login = WebService.getInstance().loginUser(activity, email, "secret");
		assertNotNull(login.get("session_id"));
		assertEquals(registered.get("userId"), login.get("userId"));
	}

	@Test
	public void loginWithAWrongPasswordGivesNoSession() {
		String email = "bob" + System.nanoTime() + "@example.org";
		WebService.getInstance().registerUser(activity, email, "secret", "Bob", "Ray");
		Map<String, String> login = WebService.getInstance().loginUser(activity, email, "wrong");
		assertNull(login.get("session_id"));
		assertNotNull(login.get("error"));
	}

	@Test
	public void unknownSessionSendsTheAppToLogin() {
		UserProfile stale = new UserProfile();
		stale.setUserId("1");
		stale.setSessionid("stale");
		MyApplication.profile = stale;
		WebService.getInstance().getGames(activity);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
