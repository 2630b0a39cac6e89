/*
 * Signs in, restarts the app process and builds MainActivity. It then checks that push is on and
 * its alias becomes the user id, and that opening a notification afterwards starts MainActivity.
 */
package com.talrivel.pointless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrivel.pointless.model.UserProfile;
import com.urbanairship.push.PushManager;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void theLaunchScreenTurnsPushOnForTheUserAndAnOpenedPushReachesIt() throws Exception {
		Host.newProcess();
		UserProfile me = Accounts.signIn("push" + System.nanoTime() + "@example.org");
		Host.newProcess();  // the app starts again, with the stored profile
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(PushManager.shared().isPushEnabled());
		Host.waitUntil(() -> me.getUserId().equals(PushManager.shared().getAlias()), 10000);  // after the splash
		// Drains the queue of started screens, so the next intent read is the one the opened
		// notification caused.
		while (Host.nextStarted() != null)
			;
		assertTrue(PushManager.shared().notificationOpened(RuntimeEnvironment.getApplication(), "Your turn"));
		assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
