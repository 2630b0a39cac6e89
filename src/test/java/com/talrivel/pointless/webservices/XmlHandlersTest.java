/*
 * Runs hand-written XML responses through XMLHandler and XMLMapHandler using the JDK's SAX parser,
 * and checks the model objects the handlers fill. The responses cover a games list with players
 * and questions, a question list, a fetched profile with nested games and previous players, a
 * leaderboard, categories, and the flat name-to-text map. The PLAYER and GAME fixtures include
 * "|;" lists, padded numbers, a NULL profile id, empty elements and a missing question, so each
 * test checks parsing rules as well as field mapping.
 */
package com.talrivel.pointless.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrivel.pointless.model.Category;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.UserProfile;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandlersTest {

	/**
	 * The parser is namespace-aware, which matches the default-namespace response in
	 * mapHandlerReadsElementNameToText. The same handler object comes back, so a test can chain
	 * its getter straight onto the parse call.
	 */
	private static <H extends DefaultHandler> H parse(String xml, H handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	private static final String PLAYER = "<userId>u%s</userId><username>P%s</username><userProfileId>%s</userProfileId>"
			+ "<image_url>http://img/%s</image_url><score>%s0</score><trophies>%s</trophies>";

	private static String player(String tag, int n) {
		// Player 2 gets the literal userProfileId NULL instead of "p2", and the games test expects
		// that player to read as not registered.
		return "<" + tag + ">" + String.format(PLAYER, n, n, n == 2 ? "NULL" : "p" + n, n, n, n) + "</" + tag + ">";
	}

	/**
	 * State 7 and type 1 are expected to map to QUESTION2_ROUND2 and WITH_FRIENDS. The padded
	 * scores check trimming, the empty player1_hint_index checks the default of -1, and question3
	 * is left out so it stays null.
	 */
	private static final String GAME = "<game><id>g1</id><type>1</type><state>7</state><player1_tally>2</player1_tally>"
			+ "<player2_tally>1</player2_tally>" + player("player1", 1) + player("player2", 2)
			+ "<question1><id>q1</id><type>0</type><category>SPORT</category><text>Name a club</text>"
			+ "<questions>A|;B</questions><answers>a|;b</answers><scores>\n 10|;0 \n</scores><userAnswers>a|;b</userAnswers>"
			+ "<userAnswerMatch>1|;1</userAnswerMatch><indexes>0|;1</indexes><player1_hint_index></player1_hint_index>"
			+ "<player2_reveal_index>1</player2_reveal_index><deleted>1</deleted></question1>"
			+ "<question2><id>q2</id><type>1</type></question2><final_round_question><id>f</id></final_round_question></game>";

	@Test
	public void gamesResponseFillsGamesPlayersAndQuestions() throws Exception {
		// The GAME fixture is wrapped in a games root, the shape of a games response.
		List<Game> games = parse("<games>" + GAME + "</games>", new XMLHandler()).getGames();
		assertEquals(1, games.size());
		Game g = games.get(0);
		assertEquals("g1", g.getMyid());
		assertEquals(Game.GameType.WITH_FRIENDS, g.getType());
		assertEquals(Game.GameState.QUESTION2_ROUND2, g.getState());
		assertEquals("2 1", g.getPlayer1Tally() + " " + g.getPlayer2Tally());
		UserProfile p1 = g.getPlayer1(), p2 = g.getPlayer2();
		assertEquals("u1 P1 p1 http://img/1 10 1", p1.getUserId() + " " + p1.getUsername() + " " + p1.getUserProfileId()
				+ " " + p1.getImageUrl() + " " + p1.getScore() + " " + p1.getTrophies());
		assertEquals("u2", p2.getUserId());
		assertTrue(p2.isNotRegistered());
		Question q = g.getQuestion1();
		// Type 0 is expected to read as MULTIPLE_CHOICE.
		assertEquals("q1 MULTIPLE_CHOICE SPORT Name a club", q.getMyid() + " " + q.getType() + " " + q.getCategory() + " " + q.getText());
		assertEquals(Arrays.asList("A", "B"), q.getQuestionsArray());
		// "\n 10|;0 \n" has to be trimmed before it is split on "|;", giving [10, 0].
		assertEquals(Arrays.asList(10, 0), q.getScoresArray());
		assertEquals(Arrays.asList(0, 1), q.getIndexesArray());
		// An empty element yields -1, while the filled player2_reveal_index yields 1.
		assertEquals(-1, q.getPlayer1_hint_index());
		assertEquals(1, q.getPlayer2_reveal_index());
		assertTrue(q.isDeleted());
		assertEquals(10, q.getPlayerTotalScore(1));
		assertEquals(Question.QuestionType.FREE_TEXT, g.getQuestion2().getType());
		// The fixture has no question3 element, so the getter is expected to stay null.
		assertNull(g.getQuestion3());
		assertEquals("f", g.getFinalRoundQuestion().getMyid());
	}

	@Test
	public void questionsResponseListsEveryQuestion() throws Exception {
		// Each question element starts a new Question: the first has only clue text and type 3
		// (SINGLE_PLAYER), the second only answers and type 2 (FINAL_ROUND).
		List<Question> questions = parse("<questions><question><id>1</id><type>3</type><questions>x|;y</questions></question>"
				+ "<question><id>2</id><type>2</type><answers>a|;b|;c</answers></question></questions>", new XMLHandler()).getQuestions();
		assertEquals(2, questions.size());
		assertEquals(Arrays.asList("x", "y"), questions.get(0).getQuestionsArray());
		assertEquals(Question.QuestionType.SINGLE_PLAYER, questions.get(0).getType());
		assertEquals(Question.QuestionType.FINAL_ROUND, questions.get(1).getType());
		assertEquals(3, questions.get(1).getAnswersArray().size());
	}

	@Test
	public void profileResponsesFillTheFetchedUserAndTheLeaderboard() throws Exception {
		// The nested GAME repeats userId, username and score elements, for example score 10 and
		// 20. The asserts below expect the fetched user to keep u1, P1 and 1250, so the nested
		// players must not overwrite it.
		XMLHandler handler = parse("<user><userId>u1</userId><username>P1</username><userProfileId>p1</userProfileId>"
				+ "<games_count>5</games_count><won_count>3</won_count><lost_count>1</lost_count><draw_count>1</draw_count>"
				+ "<points>7</points><score>1250</score><trophies>2</trophies><previous_players><previous_player><userId>u3</userId>"
				+ "<username>P3</username><userProfileId>p3</userProfileId></previous_player></previous_players><games>" + GAME
				+ "</games></user>", new XMLHandler());
		UserProfile user = handler.getUserProfileFetch();
		assertEquals("u1 P1 p1 5 3 1 1 1250 2", user.getUserId() + " " + user.getUsername() + " " + user.getUserProfileId() + " "
				+ user.getGamesCount() + " " + user.getWonCount() + " " + user.getLostCount() + " " + user.getDrawCount() + " "
				+ user.getScore() + " " + user.getTrophies());
		assertEquals("P3", user.getPreviousPlayers().get(0).getUsername());
		assertEquals("g1", user.getGames().get(0).getMyid());
		// The fetched profile id is p1, not NULL, so this user counts as registered.
		assertFalse(user.isNotRegistered());

		// A leaderboard has a players root with player elements. They keep document order, so P1
		// with score 10 comes before P2 with score 20.
		List<UserProfile> board = parse("<players>" + player("player", 1) + player("player", 2) + "</players>", new XMLHandler())
				.getUserProfiles();
		assertEquals("P1 10 P2 20", board.get(0).getUsername() + " " + board.get(0).getScore() + " "
				+ board.get(1).getUsername() + " " + board.get(1).getScore());
	}

	@Test
	public void categoriesResponseListsEachCategory() throws Exception {
		// Two category elements are expected to give two Category objects, with ids 1 and 2 in
		// order.
		List<Category> categories = parse("<categories><category><id>1</id><name>Sport</name></category>"
				+ "<category><id>2</id><name>Music</name></category></categories>", new XMLHandler()).getCategories();
		assertEquals(2, categories.size());
		assertEquals("1 2", categories.get(0).getMyid() + " " + categories.get(1).getMyid());
	}

	@Test
	public void mapHandlerReadsElementNameToText() throws Exception {
		// The root declares a default namespace, but the map is keyed by the plain element name.
		// session_id is trimmed to "abc", and the empty error element is stored as "" rather than
		// being left out.
		Map<String, String> map = parse("<response xmlns=\"urn:x\"><success>1</success><session_id>\n abc \n</session_id>"
				+ "<userId>7</userId><error/><helper_hint_count>3</helper_hint_count></response>", new XMLMapHandler()).getMap();
		assertEquals("1", map.get("success"));
		assertEquals("abc", map.get("session_id"));
		assertEquals("7", map.get("userId"));
		assertEquals("", map.get("error"));
		assertEquals("3", map.get("helper_hint_count"));
	}
}
