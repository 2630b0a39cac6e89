/*
 * Drives the profile, shop, settings, about and instructions screens under Robolectric, reaching
 * each one through the taps a user would make. Every test first starts an in-process game server
 * and then a fresh app process. The helpers chain together: settings() builds the home screen and
 * taps its settings button, myProfile() continues from there to the profile and waits for its
 * figures, and tap() clicks a button and returns the activity that click opens. Checks read
 * visible text, view state and counts fetched straight from the test server, and each screen is
 * saved as a screenshot.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.utils.ProfileImage;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.urbanairship.push.PushManager;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile, shop, settings, about and instructions, each opened from where the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MenuScreensTest {

	@Before
	public void setUp() {
		server.GameServer.startInProcess();  // first: WebService reads the server's URL when its class loads
		Host.newProcess();
	}

	/**
	 * Clicks the button on screen and returns the activity of type next that Host.open yields,
	 * with 5000 as its wait limit, so the caller always holds the new screen rather than the old
	 * one.
	 */
	private static <T extends Activity> T tap(Activity screen, int button, Class<T> next) {
		screen.findViewById(button).performClick();
		return Host.open(next, 5000);
	}

	/** Settings, opened from the home screen's settings button. */
	private static SettingsActivity settings() {
		// The home screen gets an explicit intent naming itself, and setup() takes it through
		// create, start and resume before its settings button is clicked.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(MyApplication.THIS, HomeActivity.class)).setup().get();
		return tap(home, R.id.SettingsButton, SettingsActivity.class);
	}

	/**
	 * Pulls the word characters between <name> and the next '<' out of a server reply. (?s) lets
	 * the dots span line breaks, and the greedy leading .* makes the last such tag win; for
	 * example, "<session_id>ab12</session_id>" with name "session_id" gives "ab12". If the tag is
	 * absent, replaceAll finds no match and returns the whole xml unchanged, so a later comparison
	 * fails instead of throwing.
	 */
	private static String tag(String xml, String name) {
		return xml.replaceAll("(?s).*<" + name + ">(\\w+)<.*", "$1");
	}

	/**
	 * Asks the server directly for the signed-in player's helper counts, using the session id in
	 * MyApplication.profile, and returns one of them; type "hint" reads helper_hint_count. This
	 * checks what the server stored rather than what the screen shows.
	 */
	private static String helpers(String type) throws Exception {
		return tag(server.GameServer.get("api/get_helpers", MyApplication.profile.getSessionid()), "helper_" + type + "_count");
	}

	/** Your own profile, opened from Settings once its figures have loaded. */
	private static ProfileActivity myProfile() {
		SettingsActivity settings = settings();
		// The profile button must already be enabled here; for an anonymous player it is disabled,
		// as profileButtonDisabledWithoutAccount shows.
		assertTrue(settings.findViewById(R.id.SettingsProfileButton).isEnabled());
		ProfileActivity profile = tap(settings, R.id.SettingsProfileButton, ProfileActivity.class);
		// The hint count label fills in only once the profile's data has arrived, so waiting for
		// non-empty text keeps the checks from reading a half-loaded screen.
		Host.waitUntil(() -> !Host.visibleText(profile.findViewById(R.id.ProfileHintCount)).isEmpty(), 10000);
		return profile;
	}

	/**
	 * Depth-first search: returns view itself if it matches, otherwise the first match among its
	 * children in index order, or null if nothing matches. The loop condition tests instanceof on
	 * every pass, so a leaf view simply ends the loop.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void profileShowsServerFiguresAndChallenges() throws Exception {
		// Registers a second account straight on the server. Its reply carries the session id that
		// is used below to create a game against the signed-in player, so that player shows up
		// among the profile's previous players.
		String opponent = server.GameServer.get("api/register?email=kim@example.org&password=pw&first_name=Kim&last_name=Lo", null);
		String me = Accounts.signIn("ann@example.org").getUserId();
		server.GameServer.get("api/create_game_by_id?user2Id=" + me, tag(opponent, "session_id"));
		ProfileActivity mine = myProfile();
		String shown = Host.visibleText(mine.getWindow().getDecorView());
		Host.screenshot(mine, "profile");
		// Passing shown as the message prints all of the screen's text if the check fails; a new
		// player is expected to show 0 games and 20 hints.
		assertTrue(shown, shown.contains("ANN TEST\n0\nGAMES") && shown.contains("Hints \n20\n") && shown.contains("KIM LO"));
		// The play button stays hidden on one's own profile; it becomes visible only on the other
		// player's profile below.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.ProfilePlayButton).getVisibility());

		// The first ProfileImage under the previous-players view belongs to the only other player
		// created here, and clicking it opens that player's profile.
		find(mine.findViewById(R.id.ProfilePreviousPlayers), ProfileImage.class).performClick();
		ProfileActivity theirs = Host.open(ProfileActivity.class, 5000);
		Host.waitUntil(() -> theirs.findViewById(R.id.ProfilePlayButton).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, theirs.findViewById(R.id.ProfilePointersView).getVisibility());
		Host.screenshot(theirs, "profile_other");
		theirs.findViewById(R.id.ProfilePlayButton).performClick();
		// One-element array so the lambda can store the intent it polls, since a local captured by
		// a lambda must be effectively final.
		Intent[] next = new Intent[1];
		// Keeps taking started intents until one targets the game summary, passing over any others
		// started along the way.
		Host.waitUntil(() -> (next[0] = Host.nextStarted()) != null && next[0].getComponent().getClassName().endsWith("GameSummaryActivity"), 10000);
		assertEquals("Kim Lo", ((Game) next[0].getSerializableExtra("game")).otherPlayer().getUsername());
		// Starting the game also finishes the other player's profile screen.
		assertTrue(theirs.isFinishing());
	}

	@Test
	public void shopBuysUnpaidThenTestPaid() throws Exception {
		Accounts.signIn("bo@example.org");
		ShopActivity shop = tap(myProfile(), R.id.ProfileShopButton, ShopActivity.class);
		Host.waitUntil(() -> shop.findViewById(R.id.ShopHintCount).isShown(), 10000);
		// The first shop row is taken to be the hints pack; its buy button is kept and clicked
		// twice.
		View buyHints = ((ListView) shop.findViewById(R.id.ShopListView)).getChildAt(0).findViewById(R.id.ShopRowBuyButton);
		buyHints.performClick();
		// The first purchase is refused because no purchase has been allowed yet, so an error
		// dialog appears and the server count stays at 20.
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
		assertEquals("20", helpers("hint"));

		OpenIabHelper.allowNextPurchase();
		buyHints.performClick();
		// Polls the server until the count reads 30, which is 20 plus the 10 hints the thank-you
		// message names. The request's checked exception is rethrown as AssertionError because the
		// lambda cannot throw it.
		Host.waitUntil(() -> {
			try {
				return helpers("hint").equals("30");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thank you! 10 HINTS have been added.", shadowOf(thanks).getMessage().toString());
		thanks.dismiss();
		// Gives the shop time to update after the dialog closes, before its label is read.
		Host.run(300);
		assertEquals("30", Host.visibleText(shop.findViewById(R.id.ShopHintCount)).trim());
		// Reveals remain at 20, so the purchase added only hints.
		assertEquals("20", helpers("reveal"));
		Host.screenshot(shop, "shop");
	}

	@Test
	public void settingsTogglesAreStoredAndPushFollows() {
		Accounts.signIn("cy@example.org");
		SettingsActivity settings = settings();
		View sound = settings.findViewById(R.id.SettingsSoundsToggleButton);
		View push = settings.findViewById(R.id.SettingsNotificationsToggleButton);
		// Both toggles start out selected for a new player.
		assertTrue(sound.isSelected() && push.isSelected());
		sound.performClick();
		push.performClick();
		// One click on each turns off both stored settings, and the push library reports push
		// disabled as well.
		assertFalse(UserInterfaceUtils.isSound(settings) || UserInterfaceUtils.isPush(settings) || PushManager.shared().isPushEnabled());
		Host.screenshot(settings, "settings_off");
		// A second click on push turns it back on, leaving sound off and push on, a mixed state
		// the reopened screen must reproduce.
		push.performClick();
		assertTrue(PushManager.shared().isPushEnabled());

		// A freshly built settings screen reads the stored values, so this checks that they
		// persisted and not just the old views' state.
		SettingsActivity again = settings();
		assertFalse(again.findViewById(R.id.SettingsSoundsToggleButton).isSelected());
		assertTrue(again.findViewById(R.id.SettingsNotificationsToggleButton).isSelected());
		Host.screenshot(again, "settings");
	}

	@Test
	public void profileButtonDisabledWithoutAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.LoginSkipButton).performClick();
		assertTrue(MyApplication.profile.isAnonymous());
		SettingsActivity settings = settings();
		assertFalse(settings.findViewById(R.id.SettingsProfileButton).isEnabled());
		Host.screenshot(settings, "settings_anonymous");
	}

	@Test
	public void aboutOpensLinksAndInstructionsOpen() {
		Accounts.signIn("di@example.org");
		Host.screenshot(tap(settings(), R.id.SettingsInstructionsButton, InstructionsActivity.class), "instructions");
		AboutActivity about = tap(settings(), R.id.SettingsAboutButton, AboutActivity.class);
		Host.screenshot(about, "about");
		// Each of the three link buttons must start a view intent for a web address;
		// Host.nextStarted takes the intent each click started.
		for (int id : new int[] {R.id.AboutTermsButton, R.id.AboutJamButton, R.id.AboutJamButton2}) {
			about.findViewById(id).performClick();
			Intent view = Host.nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// The data string is used as the failure message, so a wrong link is printed.
			assertTrue(view.getDataString(), view.getDataString().startsWith("http://www."));
		}
	}
}
