/*
 * Each test starts the server in-process and a fresh app process, then builds MainActivity and
 * waits up to 8 seconds for the screen it opens.
 */
package com.talrivel.pointless;

import static org.junit.Assert.assertEquals;

import com.talrivel.pointless.activities.HomeActivity;
import com.talrivel.pointless.activities.LoginActivity;
import com.urbanairship.push.PushManager;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher: after the splash, the login screen, or home for a stored profile. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		server.GameServer.startInProcess();
		Host.newProcess();
	}

	@Test
	public void freshInstallOpensLogin() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.open(LoginActivity.class, 8000);
	}

	@Test
	public void storedProfileOpensHome() {
		String userId = Accounts.signIn("sam@example.org").getUserId();
		// The new process drops the in-memory profile, so only the stored copy can lead
		// MainActivity to home.
		Host.newProcess();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.open(HomeActivity.class, 8000);
		// The launch also sets the push alias to the signed-in user id.
		assertEquals(userId, PushManager.shared().getAlias());
	}
}
