/*
 * Drives the account screens through Robolectric, with a fresh in-process server and app process
 * and a LoginActivity for each test. Tests tap buttons and type into fields by resource id. The
 * helpers take screens from Host's queue of started activities in order, so a test can also assert
 * that nothing was started. reachesHome also checks that the stored profile matches
 * MyApplication.profile on user id and session.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.StorageUtils;

import java.util.HashMap;
import java.util.Map;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each followed from the login screen against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AccountsTest {

	private LoginActivity start;

	@Before
	public void setUp() {
		server.GameServer.startInProcess();
		Host.newProcess();
		start = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Clicks the button on screen and waits up to 5 seconds for the app to open next, returning
	 * that activity.
	 */
	private <T extends Activity> T tap(Activity screen, int button, Class<T> next) {
		screen.findViewById(button).performClick();
		return Host.open(next, 5000);
	}

	private static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	/** Fills in the register form correctly, ticks the terms and submits it. */
	private static void submit(RegisterActivity register, String first, String last, String email) {
		type(register, R.id.RegisterFirstName, first);
		type(register, R.id.RegisterLastName, last);
		type(register, R.id.RegisterEmail, email);
		type(register, R.id.RegisterPassword, "secret1");
		type(register, R.id.RegisterPassword2, "secret1");
		register.findViewById(R.id.RegisterTermsCheckbox).performClick();
		register.findViewById(R.id.RegisterButton).performClick();
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/** Waits for the app to start the screen; false if it started another one first. */
	private static boolean starts(Class<? extends Activity> screen) {
		// A one-element array lets the lambda hand the intent it took from the queue back to this
		// method.
		Intent[] next = new Intent[1];
		Host.waitUntil(() -> (next[0] = Host.nextStarted()) != null, 10000);
		// Only the first intent taken is compared, so if another screen started first the result
		// is false; it is not skipped over.
		return screen.getName().equals(next[0].getComponent().getClassName());
	}

	/** Waits for the app to start HomeActivity and checks the profile it stored reads back. */
	private static UserProfile reachesHome() {
		assertTrue(starts(HomeActivity.class));
		// Reads the profile back from storage under MainActivity's key, so this checks what was
		// saved and not only the in-memory copy.
		UserProfile stored = (UserProfile) StorageUtils.retrieveObject(MyApplication.THIS, MainActivity.USER_KEY);
		assertEquals(MyApplication.profile.getUserId(), stored.getUserId());
		assertEquals(MyApplication.profile.getSessionid(), stored.getSessionid());
		return stored;
	}

	@Test
	public void logInAfterAWrongPassword() throws Exception {
		// Registers directly on the server, so the account exists before the login screen is used.
		server.GameServer.get("api/register?email=lee@example.org&password=secret1&first_name=Lee&last_name=Ray", null);
		LoginLoginActivity login = tap(start, R.id.LoginButton, LoginLoginActivity.class);
		type(login, R.id.LoginEmail, "lee@example.org");
		type(login, R.id.LoginPassword, "wrong1");
		login.findViewById(R.id.LoginLoginButton).performClick();
		Host.waitUntil(() -> "Error logging in.".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNull(Host.nextStarted());
		assertNull(MyApplication.profile);
		type(login, R.id.LoginPassword, "secret1");
		Host.screenshot(login, "login_login");
		login.findViewById(R.id.LoginLoginButton).performClick();
		// The username is the registered first and last name joined by a space.
		assertEquals("Lee Ray", reachesHome().getUsername());
	}

	@Test
	public void registerAfterTheDeviceChecksRefuse() {
		RegisterActivity register = tap(start, R.id.LoginCreateAccount, RegisterActivity.class);
		// First name blank, a malformed email, a 3-letter password, a repeat that differs and the
		// terms unticked: every field except the last name should fail.
		type(register, R.id.RegisterLastName, "Lee");
		type(register, R.id.RegisterEmail, "ann@example");
		type(register, R.id.RegisterPassword, "abc");
		type(register, R.id.RegisterPassword2, "abd");
		register.findViewById(R.id.RegisterButton).performClick();
		Host.screenshot(register, "register_errors");
		int[] errors = {R.id.RegisterFirstNameError, R.id.RegisterLastNameError, R.id.RegisterEmailError,
				R.id.RegisterPasswordError, R.id.RegisterPassword2Error, R.id.RegisterTermsError};
		// Joins every error label with a '|' so one assert shows them all; the empty second slot
		// belongs to the valid last name.
		String shown = "";
		for (int id : errors)
			shown += text(register, id) + "|";
		assertEquals("What are you called?||What's your email?|Use at least 6 letters!|Make sure they match!|Please agree to the Ts&Cs.|", shown);
		// A field in error switches its background to the error drawable, while a valid field
		// keeps the normal one.
		assertEquals(R.drawable.fieldformerror, shadowOf(register.findViewById(R.id.RegisterEmail).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.fieldform, shadowOf(register.findViewById(R.id.RegisterLastName).getBackground()).getCreatedFromResId());
		Host.run(300);
		assertNull(Host.nextStarted());
		submit(register, "Ann", "Lee", "ann@example.org");
		assertEquals("Ann Lee", reachesHome().getUsername());
	}

	@Test
	public void registerEndsAfterTheScreenIsLeft() {
		ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
		submit(register.get(), "Cal", "Hart", "cal@example.org");
		register.pause();  // the user switches apps while the request runs
		// Registration still finishes and stores the profile though the activity was paused
		// mid-request.
		assertEquals("Cal Hart", reachesHome().getUsername());
	}

	@Test
	public void forgottenPasswordAfterABlankEmail() throws Exception {
		LoginLoginActivity login = tap(start, R.id.LoginButton, LoginLoginActivity.class);
		ForgottenPasswordActivity forgotten = tap(login, R.id.LoginForgottenPassword, ForgottenPasswordActivity.class);
		forgotten.findViewById(R.id.ForgottenPasswordSendButton).performClick();
		assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
		// The plus sign is percent-encoded in the server URL so the account matches the address
		// typed below.
		server.GameServer.get("api/register?email=kim%2Bquiz@example.org&password=secret1", null);
		type(forgotten, R.id.ForgottenPasswordEmail, "kim+quiz@example.org");
		forgotten.findViewById(R.id.ForgottenPasswordSendButton).performClick();
		Host.waitUntil(forgotten::isFinishing, 5000);
	}

	@Test
	public void facebookSignInOnlyWithAnAccount() {
		start.findViewById(R.id.LoginFacebookButton).performClick();
		assertEquals("Error logging in.", ShadowToast.getTextOfLatestToast());
		Map<String, Object> fay = new HashMap<>();
		fay.put("id", "4242");
		fay.put("name", "Fay Bee");
		fay.put("email", "fay@example.org");
		// Gives the Facebook Session a signed-in user with id, name and email, so the next click
		// can sign in.
		Session.setAccount(new GraphUser(fay), "token42", null);
		start.findViewById(R.id.LoginFacebookButton).performClick();
		assertEquals("Fay Bee", reachesHome().getUsername());
		assertTrue(start.isFinishing());
	}

	@Test
	public void skipPlaysAnonymously() {
		start.findViewById(R.id.LoginSkipButton).performClick();
		UserProfile anonymous = reachesHome();
		assertTrue(anonymous.isAnonymous());
		// Skipping gives the user id "-1" and no session.
		assertEquals("-1", anonymous.getUserId());
	}

	@Test
	public void anonymousPlayerCreatesAnAccountFromHome() {
		start.findViewById(R.id.LoginSkipButton).performClick();
		HomeActivity home = Host.open(HomeActivity.class, 5000);
		// For an anonymous player, home shows a create-account button with the same id as on the
		// login screen.
		RegisterActivity register = tap(home, R.id.LoginCreateAccount, RegisterActivity.class);
		submit(register, "Bram", "Hollis", "bram@example.org");
		UserProfile stored = reachesHome();
		// The profile stored after registering carries a session, so it no longer counts as
		// anonymous.
		assertFalse(stored.isAnonymous());
		assertEquals("Bram Hollis", stored.getUsername());
	}

	@Test
	public void logOutFromSettings() {
		// signIn does not start HomeActivity, so it is built here by hand.
		Accounts.signIn("max@example.org");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SettingsActivity settings = tap(home, R.id.SettingsButton, SettingsActivity.class);
		settings.findViewById(R.id.SettingsLogoutButton).performClick();
		assertTrue(starts(LoginActivity.class));
		assertNull(MyApplication.profile);
		// Logging out clears both the in-memory profile and the stored one.
		assertNull(StorageUtils.retrieveObject(settings, MainActivity.USER_KEY));
	}
}
