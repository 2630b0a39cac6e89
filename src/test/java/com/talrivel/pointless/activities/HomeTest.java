/*
 * Builds HomeActivity against a fresh in-process server after signing in through Accounts, and
 * seeds games directly on the server using other accounts' sessions. Helpers read the games list
 * through its adapter and find laid-out rows by their upper-cased name text. They drive swipes,
 * taps and pulls with raw MotionEvents sent to the ListView. Tests then wait on the list or on
 * toasts and compare with the server's own answers.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.webservices.WebService;

import host.Host;
import server.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, from HomeActivity against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() {
		GameServer.startInProcess();
		Host.newProcess();
	}

	/** Registers a second account on the server; returns its session. */
	private static String other(String name) throws Exception {
		// The register response is XML; the regex keeps only the text inside session_id, which
		// then serves as that account's session in later calls.
		return GameServer.get("api/register?email=" + name + "@example.org&password=pw&first_name=" + name
				+ "&last_name=Test", null).replaceAll("(?s).*<session_id>(.*)</session_id>.*", "$1");
	}

	private static String newGame(String session, String against) throws Exception {
		// Returns the first numeric id in the create_game response; the lazy .*? makes it the
		// first <id> element rather than the last.
		return GameServer.get("api/create_game?user2=" + against + "@example.org", session)
				.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
	}

	/** HomeActivity, as the app starts it after sign-in. */
	private HomeActivity home() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		return controller.get();
	}

	/** The games list as the app fills it: headers, then opponents' names. */
	private static List<String> lines(HomeActivity home) {
		List<String> out = new ArrayList<>();
		ListView list = home.getListView();
		// Starts past the header views, which the adapter's count includes. Items are a section
		// heading String, a UserProfile, or else a Game shown by its other player's name.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			out.add(item instanceof String ? (String) item : item instanceof UserProfile ? ((UserProfile) item)
					.getUsername() : ((com.talrivel.pointless.model.Game) item).otherPlayer().getUsername());
		}
		return out;
	}

	/** The your-turn and their-turn part of the list. */
	private static List<String> turns(HomeActivity home) {
		List<String> lines = lines(home);
		// Cuts the list at the PREVIOUS PLAYERS heading; if it is missing, indexOf gives -1 and
		// subList throws.
		return lines.subList(0, lines.indexOf("PREVIOUS PLAYERS"));
	}

	/** The row the list shows for an opponent, once it is laid out. */
	private static View row(HomeActivity home, String name) {
		View[] found = new View[1];
		// Polls only the children laid out now, since a row exists as a view once the list has
		// drawn it; names show upper-cased, so "cat Test" is matched as "CAT TEST".
		Host.waitUntil(() -> {
			ListView list = home.getListView();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(R.id.GameRowName);
				if (t != null && t.getText().toString().equals(name.toUpperCase()))
					return (found[0] = list.getChildAt(i)) != null;
			}
			return false;
		}, 10000);
		return found[0];
	}

	private static void touch(View view, int action, long down, float x, float y) {
		// Every event of one gesture is given the same down time, as in a real gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Swipes a row of the games list to the left, as a finger would. */
	private static void swipe(HomeActivity home, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(home.getListView(), MotionEvent.ACTION_DOWN, down, 200, y);
		// After a down at x 200, moves to 170, 140 and 110, 10 ms apart: 90 pixels left in
		// 30-pixel steps.
		for (int x = 170; x >= 110; x -= 30) {
			SystemClock.sleep(10);
			touch(home.getListView(), MotionEvent.ACTION_MOVE, down, x, y);
		}
		release(home, down, 110, y);
	}

	/** Lifts the finger, and lets the list's pressed-state delay pass as on a device. */
	private static void release(HomeActivity home, long down, float x, float y) {
		touch(home.getListView(), MotionEvent.ACTION_UP, down, x, y);
		// Advances the main looper's clock by a second so delayed callbacks, such as the
		// pressed-state reset, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Taps a row of the games list, as a finger would. */
	private static void tap(HomeActivity home, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(home.getListView(), MotionEvent.ACTION_DOWN, down, 200, y);
		release(home, down, 200, y);
	}

	/** The opponents whose rows show DELETE. */
	private static List<String> deleteShown(HomeActivity home) {
		List<String> out = new ArrayList<>();
		ListView list = home.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View container = list.getChildAt(i).findViewById(R.id.GameRowContainer);
			// A row counts as showing DELETE when its container has a right margin above zero; the
			// names collected are the upper-cased text.
			if (container != null && ((RelativeLayout.LayoutParams) container.getLayoutParams()).rightMargin > 0)
				out.add(((TextView) list.getChildAt(i).findViewById(R.id.GameRowName)).getText().toString());
		}
		return out;
	}

	/** Pulls the games list down from its top. */
	private static void pull(HomeActivity home) {
		ListView list = home.getListView();
		long down = SystemClock.uptimeMillis();
		// Goes from y 1 straight to one pixel above the bottom, with no move events in between.
		touch(list, MotionEvent.ACTION_DOWN, down, 10, 1);
		touch(list, MotionEvent.ACTION_UP, down, 10, list.getHeight() - 1);
	}

	@Test
	public void listsFillFromTheServersGames() throws Exception {
		UserProfile me = Accounts.signIn("ann@example.org");
		// A game's creator moves first. The game another account opens with the user shows under
		// THEIR TURN, and the one the user opens shows under YOUR TURN. A game made and then
		// deleted leaves its opponent only among previous players.
		newGame(other("bob"), "ann");
		other("cat");
		newGame(me.getSessionid(), "cat");
		String dan = other("dan");
		GameServer.get("api/delete_game?game_id=" + newGame(dan, "ann"), dan);
		HomeActivity home = home();
		Host.waitUntil(() -> lines(home).contains("dan Test") && lines(home).contains("bob Test"), 10000);
		assertEquals(List.of("YOUR TURN", "cat Test", "THEIR TURN", "bob Test"), turns(home));
		// The play button is visible only where it is the user's turn; elsewhere it is INVISIBLE,
		// so it still takes its space.
		assertEquals(View.VISIBLE, row(home, "cat Test").findViewById(R.id.GameRowPlayButton).getVisibility());
		assertEquals(View.INVISIBLE, row(home, "bob Test").findViewById(R.id.GameRowPlayButton).getVisibility());
	}

	@Test
	public void nudgeIsSentThenRefusedWithin24Hours() throws Exception {
		Accounts.signIn("eve@example.org");
		newGame(other("fay"), "eve");
		HomeActivity home = home();
		View nudge = row(home, "fay Test").findViewById(R.id.GameRowNudgeButton);
		assertTrue(nudge.isEnabled());
		// After a successful nudge the button is disabled, and it stays so when pause and resume
		// reload the row.
		nudge.performClick();
		Host.waitUntil(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(row(home, "fay Test").findViewById(R.id.GameRowNudgeButton).isEnabled());
		controller.pause().resume();
		assertFalse(row(home, "fay Test").findViewById(R.id.GameRowNudgeButton).isEnabled());
	}

	@Test
	public void deletingAGame() throws Exception {
		UserProfile me = Accounts.signIn("gus@example.org");
		String hal = other("hal"), ida = other("ida");
		newGame(me.getSessionid(), "hal");
		String over = newGame(ida, "gus");
		HomeActivity home = home();
		View row = row(home, "hal Test");
		swipe(home, row);
		View container = row.findViewById(R.id.GameRowContainer);
		// The swipe gives the row's container a right margin of 50 dp, the same test deleteShown
		// uses for DELETE being shown.
		assertEquals((int) home.dipToPixels(50), ((RelativeLayout.LayoutParams) container.getLayoutParams()).rightMargin);
		row.findViewById(R.id.GameRowDeleteButton).performClick();
		Host.waitUntil(() -> !turns(home).contains("hal Test"), 10000);
		// The deletion reached the server: the opponent's games list is now empty.
		assertEquals("<games></games>", GameServer.get("api/games", hal).replaceAll("(?s).*(<games>.*)", "$1"));

		// ida ends her game on the server: the app keeps it as finished, and deletes it only here.
		GameServer.get("api/delete_game?game_id=" + over, ida);
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(home);
		// The first pull reloads from the server; the test waits until the ended game is held
		// among the finished ones.
		pull(home);
		Host.waitUntil(() -> data.finishedMultiPlayerGames.size() == 1, 10000);
		pull(home);
		row = row(home, "ida Test");
		swipe(home, row);
		row.findViewById(R.id.GameRowDeleteButton).performClick();
		// Deleting a finished game removes it from local data at once, with no wait.
		assertTrue(data.finishedMultiPlayerGames.isEmpty());
		assertFalse(turns(home).contains("ida Test"));
	}

	@Test
	public void aSwipeShowsDeleteOnItsRowOnlyAndATapMovesIt() throws Exception {
		UserProfile me = Accounts.signIn("pat@example.org");
		for (String name : new String[] {"quin", "rex", "sue"}) {
			other(name);
			newGame(me.getSessionid(), name);
		}
		HomeActivity home = home();
		Host.waitUntil(() -> lines(home).contains("THEIR TURN"), 10000);
		// The three games sit under the YOUR TURN heading at index 0, so items 1 to 3 are them in
		// list order.
		List<String> games = turns(home).subList(1, 4);
		swipe(home, row(home, games.get(1)));
		// Only the swiped row shows DELETE. A tap on another row moves it there, and a new swipe
		// moves it again.
		assertEquals(List.of(games.get(1).toUpperCase()), deleteShown(home));
		tap(home, row(home, games.get(2)));
		assertEquals(List.of(games.get(2).toUpperCase()), deleteShown(home));
		swipe(home, row(home, games.get(0)));
		assertEquals(List.of(games.get(0).toUpperCase()), deleteShown(home));
		pull(home);  // the reload redraws the rows
		Host.run(1000);
		assertEquals(List.of(games.get(0).toUpperCase()), deleteShown(home));
	}

	@Test
	public void facebookFriendsThatFailToLoadShowAnError() {
		// The session reads as open, but its token has expired: the friends request answers null.
		Session.setActiveSession(new Session(RuntimeEnvironment.getApplication()) {
			@Override
			public SessionState getState() {
				return SessionState.OPENED;
			}
		});
		Robolectric.buildActivity(CreateGameFacebookActivity.class).setup();
		assertEquals("Error, please check your connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void globalLeaderboardShowsTheServersPlayersInOrder() throws Exception {
		UserProfile me = Accounts.signIn("jo@example.org");
		String kim = other("kim");
		// Uploads a won single-player score for the second account, signed with an md5 hash, so it
		// ranks first on the board.
		GameServer.get("single_player/upload_score?question1_id=1&question2_id=2&question3_id=3&completed_questions=4"
				+ "&pointless_answers=1&won=1&hash=" + WebService.md5("<LEADERBOARD_SALT>123141"), kim);
		HomeActivity home = home();
		home.findViewById(R.id.SinglePlayerButton).performClick();
		home.findViewById(R.id.GlobalLeaderboardButton).performClick();
		ListView board = home.findViewById(R.id.LeaderboardListView);
		List<String> server = new ArrayList<>();
		// Splitting the raw XML on <username> leaves each name before its closing tag, giving the
		// server's order to compare against.
		for (String name : GameServer.get("api/global_leaderboard", me.getSessionid()).split("<username>"))
			if (name.contains("</username>"))
				server.add(name.substring(0, name.indexOf("</username>")));
		// Waits until the adapter holds one row per server player plus the headers.
		Host.waitUntil(() -> board.getAdapter().getCount() == server.size() + board.getHeaderViewsCount(), 10000);
		assertEquals("kim Test", server.get(0));
		for (int i = 0; i < server.size(); i++)
			assertEquals(server.get(i), ((UserProfile) board.getAdapter().getItem(i + board.getHeaderViewsCount())).getUsername());
		Host.run(300);
		// Checks the drawn text: the user's own row labelled YOU with £0, then the other player at
		// £1250.
		assertTrue(Host.visibleText(board).contains("YOU\n£0\n0\n1\nKIM TEST\n£1250\n1\n"));
		Host.screenshot(home, "home-leaderboard");
	}

	@Test
	public void helpOverlayStepsThroughItsTextsOnce() throws Exception {
		UserProfile me = Accounts.signIn("lou@example.org");
		newGame(other("max"), "lou");
		other("ned");
		newGame(me.getSessionid(), "ned");
		String oz = other("oz");
		GameServer.get("api/delete_game?game_id=" + newGame(oz, "lou"), oz);
		HomeActivity home = home();
		View help = home.findViewById(R.id.HomeShowHowToPlay);
		Host.waitUntil(() -> help.getVisibility() == View.VISIBLE, 10000);
		int[] texts = {R.id.HomeHelpText1, R.id.HomeHelpText2, R.id.HomeHelpText3};
		// Each click moves the overlay on: at steps 0, 1 and 2, exactly that text is visible, and
		// at the last step the sample row has the 50 dp margin of a swiped row.
		for (int step = 0; step < 3; step++) {
			for (int i = 0; i < 3; i++)
				assertEquals(i == step, home.findViewById(texts[i]).getVisibility() == View.VISIBLE);
			if (step == 2)
				assertEquals((int) home.dipToPixels(50), ((RelativeLayout.LayoutParams) home.findViewById(R.id.HomeHelpGameRow)
						.getLayoutParams()).rightMargin);
			help.performClick();
		}
		// After the third click the overlay is gone, and it stays gone after pause and resume, so
		// it shows only once.
		assertEquals(View.GONE, help.getVisibility());
		controller.pause().resume();
		Host.waitUntil(() -> lines(home).equals(List.of("YOUR TURN", "ned Test", "THEIR TURN", "max Test",
				"PREVIOUS PLAYERS", "oz Test")), 10000);
		assertEquals(View.GONE, help.getVisibility());
		row(home, "oz Test");
		Host.screenshot(home, "home");
	}

	@Test
	public void anonymousPlayerSeesTheAccountPanel() {
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.LoginSkipButton).performClick();
		HomeActivity home = Host.open(HomeActivity.class, 5000);
		// An anonymous player gets the account panel in place of the games list, with practice
		// still offered.
		assertEquals(View.VISIBLE, home.findViewById(R.id.HomeTwoPlayerAnonymousView).getVisibility());
		assertEquals(View.GONE, home.getListView().getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.HomePracticeButton).getVisibility());
		Host.screenshot(home, "home-anonymous");
	}
}
