/*
 * Turns SAX events from an XML document into model objects. startElement creates a UserProfile,
 * Game, Question, Category or list when its tag opens, characters collects text, and endElement
 * either attaches a finished object to its owner or copies the trimmed text into a field of the
 * innermost open object. The partly built objects live in fields that act as the parsing context,
 * so one handler instance must see one whole document from startDocument on. Results are read
 * through the getters after parsing. Games go to the fetched user profile when a user element was
 * seen, and otherwise to the handler's own list.
 */
package com.talrivel.pointless.webservices;

import com.talrivel.pointless.model.Category;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

	/**
	 * Current player being filled. It is set by player, player1 and player2 tags, and cleared when
	 * player1 or player2 closes.
	 */
	private UserProfile profile;
	/**
	 * Profile created by a user tag. It stays set after the user element closes, so later games
	 * and fields in the same document still go to it.
	 */
	private UserProfile profileFetch;
	private List<UserProfile> profiles;
	private UserProfile previousPlayer;
	private List<Game> games;
	private List<Category> categories;
	private Game game;
	private Question question;
	private List<Question> questions;

	/**
	 * Text gathered since the last end tag. It is emptied at the end of every endElement, so a
	 * leaf's value is its own text plus the whitespace around it, which endElement trims.
	 */
	private StringBuilder builder;
	private Category category;

	/**
	 * Both formatters read times as GMT, which the constructor sets. SimpleDateFormat keeps parse
	 * state, so one handler should not parse dates from several threads at once.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat dateFormatWithoutSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public XMLHandler() {
		super();
		dateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
		dateFormatWithoutSeconds.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
	}

	public UserProfile getUserProfileFetch() {
		return profileFetch;
	}

	public List<Game> getGames() {
		return games;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<UserProfile> getUserProfiles() {
		return profiles;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// Line breaks are removed before trimming, e.g. a newline, two spaces, 42 and a newline
		// becomes 42.
		String string = builder.toString().replaceAll("\\r|\\n", "").trim();

		// number stays 0 when the text is not an integer, so numeric game fields get 0 for empty
		// or malformed text.
		int number = 0;
		try {
			number = Integer.parseInt(string);
		} catch (Exception e) {
		}
		// Closing user attaches nothing; profileFetch is kept so getUserProfileFetch can return
		// it.
		if (localName.equals("user")) {
		} else if (localName.equals("player") && profiles != null) {
			profiles.add(profile);
		} else if (localName.equals("previous_player") && profileFetch != null & previousPlayer != null) {
			if (profileFetch.getPreviousPlayers() == null) {
				profileFetch.setPreviousPlayers(new ArrayList<UserProfile>());
			}
			profileFetch.getPreviousPlayers().add(previousPlayer);
			this.previousPlayer = null;
		} else if (game != null && localName.equals("player1")) {
			game.setPlayer1(profile);
			profile = null;
		} else if (game != null && localName.equals("player2")) {
			game.setPlayer2(profile);
			profile = null;
		} else if (game != null && localName.equals("question1")) {
			game.setQuestion1(question);
			question = null;
		} else if (questions != null && localName.equals("question") && question != null) {
			questions.add(question);
			question = null;
		} else if (game != null && localName.equals("question2")) {
			game.setQuestion2(question);
			question = null;
		} else if (game != null && localName.equals("question3")) {
			game.setQuestion3(question);
			question = null;
		} else if (game != null && localName.equals("final_round_question")) {
			game.setFinalRoundQuestion(question);
			question = null;
		} else if (game != null && localName.equals("category") && category != null) {
			category = null;
		} else if (categories != null && localName.equals("category") && category != null) {
			categories.add(category);
			category = null;
		} else if (localName.equals("game")) {
			if (profileFetch != null) {
				if (profileFetch.getGames() == null) {
					profileFetch.setGames(new ArrayList<Game>());
				}
				profileFetch.getGames().add(game);
			} else {
				if(this.games == null) {
					this.games = new ArrayList<Game>();
				}
				this.games.add(game);
			}
			game = null;
		} else {
			// Text equal to NULL leaves the field at its current value.
			if("NULL".equals(string) || string == null) {
				//do nothing
			} else {
				// Renaming id to myid lets both tag names reach the setMyid branches below.
				if("id".equals(localName)) {
					localName = "myid";
				}
				// Only the first open object in this order receives the text: profile, category,
				// question, game, previous player, fetched profile. A tag that object does not
				// handle is dropped, not passed on. For example, myid inside player1 of a game is
				// ignored rather than set on the game.
				if (profile != null && localName != null) {
					if (localName.equals("userId")) {
						profile.setUserId(string);
					} else if (localName.equals("username")) {
						profile.setUsername(string);
					} else if (localName.equals("userProfileId")) {
						profile.setUserProfileId(string);
					} else if (localName.equals("image_url")) {
						profile.setImageUrl(string);
					} else if (localName.equals("score")) {
						profile.setScore(safeParseInteger(string));
					} else if (localName.equals("trophies")) {
						profile.setTrophies(safeParseInteger(string));
					}
				} else if (category != null && localName != null) {
					if (localName.equals("myid")) {
						category.setMyid(string);
					} else if (localName.equals("name")) {
						category.setName(string);
					}
				} else if (question != null && localName != null) {
					if (localName.equals("type")) {
						// The question type comes from the parsed integer, which is 0 when the
						// text is not a number.
						question.setType(Question.QuestionType.getQuestionType(number++));
					} else if (localName.equals("myid") || localName.equals("id")) {
						question.setMyid(string);
					} else if (localName.equals("text")) {
						question.setText(string);
					} else if (localName.equals("category")) {
						question.setCategory(string);
					} else if (localName.equals("extra_text")) {
						question.setExtra_text(string);
					} else if (localName.equals("answers")) {
						question.setAnswers(string);
					} else if (localName.equals("scores")) {
						question.setScores(string);
					} else if (localName.equals("accepts")) {
						question.setAccepts(string);
					} else if (localName.equals("userAnswers")) {
						question.setUserAnswers(string);
					} else if (localName.equals("userAnswerMatch")) {
						question.setUserAnswerMatch(string);
					} else if (localName.equals("indexes")) {
						question.setIndexes(string);
					} else if (localName.equals("questions")) {
						question.setQuestions(string);
					} else if (localName.equals("player1_hint_index")) {
						// Hint and reveal indexes become -1 for blank text and 0 for non-numeric
						// text.
						question.setPlayer1_hint_index(blankInt(string));
					} else if (localName.equals("player2_hint_index")) {
						question.setPlayer2_hint_index(blankInt(string));
					} else if (localName.equals("player1_reveal_index")) {
						question.setPlayer1_reveal_index(blankInt(string));
					} else if (localName.equals("player2_reveal_index")) {
						question.setPlayer2_reveal_index(blankInt(string));
					} else if (localName.equals("deleted")) {
						// Only the exact text 1 marks a question deleted.
						question.setDeleted("1".equals(string));
					}
				} else if (game != null && localName != null) {
					if (localName.equals("type")) {
						// Game type and state come from the parsed number, so text that does not
						// parse maps to the value for 0.
						game.setType(Game.GameType.getGameType(number));
					} else if (localName.equals("state")) {
						game.setState(Game.GameState.getGameState(number));
					} else if (localName.equals("myid")) {
						game.setMyid(string);
					} else if (localName.equals("player1_tally")) {
						game.setPlayer1Tally(number);
					} else if (localName.equals("player2_tally")) {
						game.setPlayer2Tally(number);
					}
				} else if (previousPlayer != null && localName != null) {
					if (localName.equals("userId")) {
						previousPlayer.setUserId(string);
					} else if (localName.equals("image_url")) {
						previousPlayer.setImageUrl(string);
					} else if (localName.equals("username")) {
						previousPlayer.setUsername(string);
					} else if (localName.equals("userProfileId")) {
						previousPlayer.setUserProfileId(string);
					}
				} else if (profileFetch != null && localName != null) {
					if (localName.equals("games_count")) {
						profileFetch.setGamesCount(safeParseInteger(string));
					} else if (localName.equals("won_count")) {
						profileFetch.setWonCount(safeParseInteger(string));
					} else if (localName.equals("lost_count")) {
						profileFetch.setLostCount(safeParseInteger(string));
					} else if (localName.equals("draw_count")) {
						profileFetch.setDrawCount(safeParseInteger(string));
					} else if (localName.equals("points")) {
						profileFetch.setPoints(safeParseInteger(string));
					} else if (localName.equals("userId")) {
						profileFetch.setUserId(string);
					} else if (localName.equals("image_url")) {
						profileFetch.setImageUrl(string);
					} else if (localName.equals("score")) {
						profileFetch.setScore(safeParseInteger(string));
					} else if (localName.equals("trophies")) {
						profileFetch.setTrophies(safeParseInteger(string));
					} else if (localName.equals("username")) {
						profileFetch.setUsername(string);
					} else if (localName.equals("userProfileId")) {
						profileFetch.setUserProfileId(string);
					}
				}
			}
		}
		builder.setLength(0);
	}

	/**
	 * Null or blank text gives -1, so a missing index differs from index 0.
	 */
	private int blankInt(String string) {
		if(string == null || UserInterfaceUtils.isBlank(string)) {
			return -1;
		}
		return safeParseInteger(string);
	}

	public boolean safeBool(String string) {
		return safeBool(string, false);
	}

	/**
	 * Boolean.parseBoolean does not throw and is true only for true in any letter case, so the
	 * default applies only to null input. For example, yes with default true gives false.
	 */
	public boolean safeBool(String string, boolean defaultBool) {
		if (string != null) {
			try {
				defaultBool = Boolean.parseBoolean(string);
			} catch (Exception e) {
				//swallow
			}
		}
		return defaultBool;
	}

	public Date safeParseDate(String dateString) {
		return safeParseDate(dateString, true);
	}

	/**
	 * typeSeconds picks the pattern with or without seconds. Null input or text that does not
	 * parse gives null.
	 */
	public Date safeParseDate(String dateString, boolean typeSeconds) {
		Date date = null;

		try {
			if (dateString != null) {
				if (typeSeconds) {
					date = dateFormat.parse(dateString);
				} else {
					date = dateFormatWithoutSeconds.parse(dateString);
				}
			}
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Null, empty, non-numeric or out-of-range text gives 0. Integer.parseInt does not trim, so a
	 * space followed by 5 also gives 0.
	 */
	public static int safeParseInteger(String valueString) {
		int value = 0;

		if (valueString != null && !"".equals(valueString)) {
			try {
				value = Integer.parseInt(valueString);
			} catch (NumberFormatException e) {
				//swallow
			}
		}
		return value;
	}

	/**
	 * Null, empty or non-numeric text gives 0. Unlike the integer version, Float.parseFloat
	 * ignores surrounding whitespace, so a space followed by 1.5 gives 1.5.
	 */
	public static float safeParseFloat(String valueString)
	{
		float value = 0;

		if (valueString != null && !"".equals(valueString))
		{
			try
			{
				value = Float.parseFloat(valueString);
			}
			catch (NumberFormatException e)
			{
				//Ignore errors
			}
		}
		return value;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// characters and endElement assume this builder exists, so parsing must begin with this
		// callback.
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Tags match here regardless of case, but endElement compares exact lowercase names, so
		// only lowercase tags get their objects attached.
		if (localName.equalsIgnoreCase("user")) {
			profileFetch = new UserProfile();
		} else if (localName.equalsIgnoreCase("game")) {
			game = new Game();
		} else if (localName.equalsIgnoreCase("games")) {
			// Each games, categories or players tag replaces its list, so only the last such block
			// is kept. Questions keeps its first list, so several blocks collect into one.
			games = new ArrayList<Game>();
		} else if (localName.equalsIgnoreCase("questions") && this.questions == null) {
			questions = new ArrayList<Question>();
		} else if (localName.equalsIgnoreCase("player1") || localName.equalsIgnoreCase("player2")) {
			profile = new UserProfile();
		} else if (localName.equalsIgnoreCase("previous_player")) {
			previousPlayer = new UserProfile();
		} else if (localName.equalsIgnoreCase("categories")) {
			categories = new ArrayList<Category>();
		} else if (localName.equalsIgnoreCase("category") && question == null) {
			// Inside a question, "category" is a text field of the question.
			category = new Category();
		} else if (localName.equalsIgnoreCase("players")) {
			profiles = new ArrayList<UserProfile>();
		} else if (localName.equalsIgnoreCase("player")) {
			profile = new UserProfile();
		} else if (localName.equalsIgnoreCase("question1") || localName.equalsIgnoreCase("question2") 
				|| localName.equalsIgnoreCase("question3") || localName.equalsIgnoreCase("final_round_question") 
				|| localName.equalsIgnoreCase("question")) {
			// Every question-like tag starts a new Question, replacing any one not yet attached.
			question = new Question();
		}
	}

}
