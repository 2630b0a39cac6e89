/*
 * Plays the two practice tutorials from start to finish and checks that they stay offline. After
 * signing in and loading the bundled question bank, signedIn() points WebService at a local HTTP
 * server that only counts requests and answers 500. Each tutorial test ends by asserting that
 * count is zero and that no game was stored. The helpers wait for the presenter overlay, read its
 * label and tap through its steps, click controls once they are shown and enabled, and skip
 * countdowns. tearDown stops that server and restores the base URL from the api.base.url system
 * property; a third test checks that the home screen opens practice only on the first visit.
 */
package com.talrivel.pointless.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.pointless.Accounts;
import com.talrivel.pointless.R;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.webservices.WebService;

import host.Host;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The practice tutorials, from PracticeActivity, with the presenter over each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PracticeTest {

	/**
	 * Requests the local server has received; each tutorial test expects 0 at the end.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Stays null in tests that never call signedIn, which tells tearDown there is nothing to stop
	 * or restore.
	 */
	private HttpServer spy;

	@Before
	public void setUp() {
		Host.newProcess();
	}

	@After
	public void tearDown() throws Exception {
		if (spy != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			spy.stop(0);
			// Puts back the system property's URL so later tests in this JVM reach the usual
			// server.
			baseUrl(System.getProperty("api.base.url"));
		}
	}

	private static void baseUrl(String url) throws Exception {
		// BASE_URL is a static field of WebService, written by reflection with null as the target
		// because it is static; setAccessible lets the test write it whatever its access modifier.
		java.lang.reflect.Field field = WebService.class.getDeclaredField("BASE_URL");
		field.setAccessible(true);
		field.set(null, url);
	}

	/**
	 * Signs in and loads the bundled bank as the home screen would; from then on the app's server
	 * is one that only counts what it is asked.
	 */
	private LocalGameDataManager signedIn() throws Exception {
		Accounts.signIn("pat@example.org");
		LocalGameDataManager data = LocalGameDataManager.sharedInstance(RuntimeEnvironment.getApplication());
		// The bank load and a further run happen before the server is swapped, so requests made
		// while signing in and loading go to the usual server and are not counted.
		Host.waitUntil(() -> data.singlePlayerQuestions.size() > 0, 10000);
		Host.run(500);
		// Port 0 lets the system choose a free loopback port, read back through getAddress() for
		// the URL; a backlog of 0 means the system default.
		spy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		spy.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Every request is counted and answered 500 with no body (length -1), so the app never
			// receives usable data from it.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		spy.start();
		baseUrl("http://127.0.0.1:" + spy.getAddress().getPort() + "/");
		return data;
	}

	private static View overlay(Activity screen) {
		// Both base classes declare the overlay field. Any screen that is not a BaseActivity is
		// cast to BaseListActivity, so a screen of another type throws ClassCastException.
		return screen instanceof BaseActivity ? ((BaseActivity) screen).practiceGameOverlay : ((BaseListActivity) screen).practiceGameOverlay;
	}

	/** What the presenter says, once the overlay shows. */
	private static String says(Activity screen) {
		// The overlay may still be null before the screen creates it, hence the null check before
		// its visibility is read.
		Host.waitUntil(() -> overlay(screen) != null && overlay(screen).getVisibility() == View.VISIBLE, 10000);
		return ((TextView) overlay(screen).findViewById(R.id.PresenterViewLabel)).getText().toString();
	}

	/** Taps the overlay n times: each tap is one presenter step. */
	private static void tap(Activity screen, int n) {
		for (int i = 0; i < n; i++) {
			// Waits for the overlay before each tap, so a step is never clicked while the overlay
			// is hidden between steps.
			says(screen);
			overlay(screen).performClick();
		}
	}

	private static void click(Activity screen, int id) {
		// Waits until the control is both visible and enabled, so a click is not lost on a control
		// the tutorial is still holding back.
		Host.waitUntil(() -> screen.findViewById(id).getVisibility() == View.VISIBLE && screen.findViewById(id).isEnabled(), 10000);
		screen.findViewById(id).performClick();
	}

	/** The countdown the app opens after an answer, fast-forwarded: the score to beat it showed, if any. */
	private static String countdown() {
		CountdownActivity countdown = Host.open(CountdownActivity.class, 15000);
		// The red line shows only when there is a score to beat; otherwise the empty string is
		// returned, which the two-player test expects after its first answer.
		String toBeat = countdown.findViewById(R.id.RedLineParent).getVisibility() == View.VISIBLE
				? ((TextView) countdown.findViewById(R.id.RedLineScore)).getText().toString() : "";
		// Two fast-forward clicks end the countdown, and click() waits for the button to be ready
		// before each one.
		click(countdown, R.id.CountdownFastForwardButton);
		click(countdown, R.id.CountdownFastForwardButton);
		return toBeat;
	}

	private static PracticeActivity practice() {
		// Each call builds a new PracticeActivity, created, started and resumed by setup().
		return Robolectric.buildActivity(PracticeActivity.class).setup().get();
	}

	@Test
	public void onePlayerTutorialPlaysThroughItsFinalRound() throws Exception {
		LocalGameDataManager data = signedIn();
		// From here on, every screen is started by the app and picked up with Host.open.
		practice().findViewById(R.id.PracticeOnePlayerButton).performClick();

		SinglePlayerIntroActivity intro = Host.open(SinglePlayerIntroActivity.class, 5000);
		assertTrue(says(intro).startsWith("In 1 Player mode you face a new contestant"));
		// One tap per presenter step; the intro has two steps before the question screen opens.
		tap(intro, 1);
		assertTrue(says(intro).startsWith("Give an answer that fewer people said"));
		tap(intro, 1);

		SinglePlayerQuestionActivity question = Host.open(SinglePlayerQuestionActivity.class, 10000);
		assertEquals("Dan said \"France\" so we need to score lower than 66.", says(question));
		Host.run(300);
		Host.screenshot(question, "practice-question");
		tap(question, 2);
		ListView list = question.getListView();
		// performItemClick takes list positions, which include header rows, so the header count is
		// added to the board index.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);  // France: not the one
		// A wrong pick hides the overlay rather than advancing the script.
		assertEquals(View.GONE, overlay(question).getVisibility());
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);  // Italy
		assertEquals("Nice! Now tap 'Play'", says(question));
		tap(question, 1);
		click(question, R.id.SinglePlayerPlayButton);
		// The score to beat matches the 66 the presenter named.
		assertEquals("66", countdown());
		// After the countdown the question screen opens again with the results, and its next-round
		// button leads on.
		click(Host.open(SinglePlayerQuestionActivity.class, 10000), R.id.SinglePlayerNextRoundButton);

		intro = Host.open(SinglePlayerIntroActivity.class, 5000);
		assertTrue(says(intro).startsWith("Well done! You're through to the final round"));
		tap(intro, 1);
		click(Host.open(TrophyActivity.class, 5000), R.id.TrophyPlayButton);

		ChooseCategoryActivity category = Host.open(ChooseCategoryActivity.class, 5000);
		tap(category, 1);
		category.getListView().performItemClick(null, 0, 0);
		assertEquals("Great! Now tap 'Play'", says(category));
		tap(category, 1);
		click(category, R.id.CategoryPlayButton);

		FinalRoundQuestionActivity last = Host.open(FinalRoundQuestionActivity.class, 5000);
		assertTrue(says(last).startsWith("Hmm, try \"Turkey\""));
		tap(last, 1);
		((EditText) last.findViewById(R.id.FinalRoundAnswer1)).setText("a");
		((EditText) last.findViewById(R.id.FinalRoundAnswer2)).setText("b");
		((EditText) last.findViewById(R.id.FinalRoundAnswer3)).setText("c");
		click(last, R.id.FinalRoundPlayButton);
		// Three answers bring three countdowns, each followed by the final round screen opening
		// again; last ends up as the screen shown after the third.
		for (int i = 0; i < 3; i++) {
			countdown();
			last = Host.open(FinalRoundQuestionActivity.class, 10000);
		}
		assertEquals(View.VISIBLE, last.findViewById(R.id.FinalRoundPracticeEndButton).getVisibility());
		Host.run(500);
		// Zero requests shows the tutorial never reached the server, and the empty lists show it
		// stored no single-player game.
		assertEquals(0, requests.get());
		assertTrue(data.singlePlayerGames.isEmpty() && data.finishedSinglePlayerGames.isEmpty());
	}

	@Test
	public void twoPlayerTutorialPlaysToItsFreeTextQuestionAndOn() throws Exception {
		LocalGameDataManager data = signedIn();
		practice().findViewById(R.id.PracticeMultiPlayerButton).performClick();

		GameSummaryActivity summary = Host.open(GameSummaryActivity.class, 5000);
		assertTrue(says(summary).startsWith("Play against your real friends"));
		// The summary has three presenter steps before round 1 opens.
		tap(summary, 3);
		RoundSummaryActivity round = Host.open(RoundSummaryActivity.class, 5000);
		assertTrue(says(round).startsWith("4 options in round 1"));
		tap(round, 1);

		MultipleChoiceQuestionActivity mc = Host.open(MultipleChoiceQuestionActivity.class, 5000);
		tap(mc, 1);
		// Row 1 is the board's second row; type() adds one more to reach the matching list child.
		type(mc, 1, "Blur");
		click(mc, R.id.MultipleChoiceQuestionPlayButton);
		// There is no score to beat on the first answer, so the red line stays hidden.
		assertEquals("", countdown());
		round = Host.open(RoundSummaryActivity.class, 10000);
		assertEquals("Tina has scored 20 and 51. Now we need a score lower than 47. Tap continue.", says(round));
		tap(round, 1);
		click(round, R.id.RoundSummaryContinueButton);

		mc = Host.open(MultipleChoiceQuestionActivity.class, 5000);
		assertEquals("This is hard! Time to use a Pointer I think...", says(mc));
		// Four steps here, ahead of the typed answer.
		tap(mc, 4);
		type(mc, 0, "The Clash");
		click(mc, R.id.MultipleChoiceQuestionPlayButton);
		// The second answer must beat 47, the score the round summary named.
		assertEquals("47", countdown());
		summary = Host.open(GameSummaryActivity.class, 10000);
		assertEquals("Nice! It's 1-0 to you.", says(summary));
		tap(summary, 2);
		click(summary, R.id.GameSummaryContinueButton);
		round = Host.open(RoundSummaryActivity.class, 5000);
		assertTrue(says(round).startsWith("As it's a tie"));
		tap(round, 1);

		FreeTextQuestionActivity free = Host.open(FreeTextQuestionActivity.class, 5000);
		assertEquals("Tap the 'I' button to see question info.", says(free));
		Host.run(300);
		Host.screenshot(free, "practice-free-text");
		tap(free, 3);
		// answer() opens the text field, types and taps Play.
		answer(free);
		assertEquals("", countdown());
		round = Host.open(RoundSummaryActivity.class, 10000);
		assertEquals("To win the round, score less than 90. Tap continue.", says(round));
		tap(round, 1);
		click(round, R.id.RoundSummaryContinueButton);
		free = Host.open(FreeTextQuestionActivity.class, 5000);
		assertEquals("Ooh tricky! Let's use a Pointer to help us.", says(free));
		tap(free, 4);
		answer(free);
		assertEquals("90", countdown());
		summary = Host.open(GameSummaryActivity.class, 10000);
		assertEquals("Nice! Now tap 'Home' to play for real ...", says(summary));
		// Besides the presenter's line, the subtitle announces the signed-in player as winner.
		assertEquals("PAT TEST WINS!", ((TextView) summary.findViewById(R.id.GameSummarySubTitle)).getText().toString());
		Host.run(500);
		assertEquals(0, requests.get());
		// The two-player tutorial leaves the multiplayer games list empty.
		assertTrue(data.games.isEmpty());
	}

	private static void answer(FreeTextQuestionActivity free) {
		// The answer button has to be clicked before the text field is filled in; the play button
		// then submits.
		click(free, R.id.FreeTextQuestionAnswerButton);
		((EditText) free.findViewById(R.id.FreeTextEditText)).setText("x");
		click(free, R.id.FreeTextQuestionPlayButton);
	}

	@Test
	public void theFirstHomeVisitOpensPracticeOnceWithSkip() {
		Accounts.signIn("sam@example.org");
		// First visit to home after signing in, so it is expected to open practice on its own.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		PracticeActivity practice = Host.open(PracticeActivity.class, 5000);
		// On this first-visit practice screen Skip is shown and Back is gone.
		assertEquals(View.VISIBLE, practice.findViewById(R.id.PracticeSkipButton).getVisibility());
		assertEquals(View.GONE, practice.findViewById(R.id.BackButton).getVisibility());
		Host.screenshot(practice, "practice");
		// Pausing and resuming the same home, and building a second one, must not start practice
		// again.
		home.pause().resume();
		ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
		Host.run(500);
		// Drains every intent started so far, ending when nextStarted returns null, and checks
		// that none is practice.
		for (Intent next; (next = Host.nextStarted()) != null;)
			assertNotEquals(PracticeActivity.class.getName(), next.getComponent().getClassName());
		practice.findViewById(R.id.PracticeSkipButton).performClick();
		// Skip goes to home and finishes the practice screen.
		assertEquals(HomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(practice.isFinishing());
		home.pause();  // their timers stop reloading the lists
		again.pause();
	}

	/** Taps ANSWER on a row of the board and types the answer. */
	private static void type(MultipleChoiceQuestionActivity mc, int row, String answer) {
		ListView list = mc.getListView();
		// The list child used is row + 1, so board rows count from the list's second child;
		// waiting for more than row + 1 children makes sure that child exists.
		Host.waitUntil(() -> list.getChildCount() > row + 1, 5000);
		list.getChildAt(row + 1).findViewById(R.id.MultipleChoiceRowAnswerButton).performClick();
		// Gives the answer field time to appear after the ANSWER tap before its text is set.
		Host.run(100);
		((EditText) list.getChildAt(row + 1).findViewById(R.id.MultipleChoicePlayerResponseField)).setText(answer);
	}
}
