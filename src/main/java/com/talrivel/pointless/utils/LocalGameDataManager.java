/*
 * Keeps the app's local game state as one shared instance: active and finished multiplayer and
 * single-player games, question pools, nudge records and pending purchase uploads. Each list is
 * loaded from StorageUtils when the instance is built and saved back under its own key after
 * changes. The question pools are seeded from FileService on first run and then merged with
 * WebService updates, and single-player games are built by drawing questions from them and
 * rewriting each question's answers to fit a round. Network calls run on background threads and
 * their results are applied on the main thread, where two one-minute timers also retry pending
 * purchase and finished-game uploads. Game-over games move from the active lists into finished
 * lists; from there single-player games are uploaded and multiplayer games are fetched by id.
 */
package com.talrivel.pointless.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.ShopProduct;
import com.talrivel.pointless.webservices.FileService;
import com.talrivel.pointless.webservices.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LocalGameDataManager {

	/**
	 * Storage key under which the active multiplayer games list is saved and loaded.
	 */
	public static final String GAMES_KEY = "games1.0";
	public List<Game> finishedMultiPlayerGames;
	/**
	 * Ids of questions already played. getQuestion and getFinalRoundQuestion skip these until no
	 * candidate is left, and then the list is reset and saved empty.
	 */
	public List<String> finishedSinglePlayerQuestionIds;
	/**
	 * Ids of multiplayer games that vanished from the server list. They wait here until
	 * loadFinishedMultiPlayerGames fetches them, and are removed once fetched.
	 */
	public List<String> finishedMultiPlayerGameIds;
	private List<LocalNudgeRecord> nudges;
	public List<Question> singlePlayerQuestions;
	public List<Question> finalRoundQuestions;
	/**
	 * True while the first load of bundled questions is pending; updateQuestions does nothing
	 * until completeSetupQuestions clears it.
	 */
	private boolean initialSetup;
	/**
	 * Purchases the server has not yet confirmed; the purchases timer sends the head of this list
	 * on each tick.
	 */
	private List<ShopProduct> purchasedItems;
	private Timer purchasesTimer;
	private Timer uploadFinishedGamesTimer;

	public List<Game> games;
	public List<Game> singlePlayerGames;
	/**
	 * Game-over single-player games waiting for upload; uploadGame takes them out and uploadFailed
	 * puts them back.
	 */
	public List<Game> finishedSinglePlayerGames;

	private Map<String, Game> gameIdsToGames;
	private Map<String, String> gameIdToLastViewedState;

	private static LocalGameDataManager sharedInstance;

	/**
	 * Creates the instance lazily on the first call. The context from that call is the one
	 * captured by the constructor's timers and background loads, and later contexts are not used
	 * for them.
	 */
	public static LocalGameDataManager sharedInstance(Context context) {
		if (sharedInstance == null) sharedInstance = new LocalGameDataManager(context);
		return sharedInstance;
	}

	/**
	 * Both removals use the lists' equality lookup, and both lists are saved at once so the
	 * removal survives a restart.
	 */
	public void removeFinishedMultiplayerGame(Context context, Game finishedGame) {
		finishedMultiPlayerGameIds.remove(finishedGame.getMyid());
		finishedMultiPlayerGames.remove(finishedGame);
		StorageUtils.storeObject(context, (Serializable) finishedMultiPlayerGameIds, "finishedMultiPlayerGameIds");
		StorageUtils.storeObject(context, (Serializable) finishedMultiPlayerGames, "finishedMultiPlayerGames");
	}

	/**
	 * Each list falls back to an empty one when storage has nothing under its key. An empty
	 * single-player pool marks a first run and starts the bundled question load, and both timers
	 * then begin firing at once.
	 */
	public LocalGameDataManager(final Context context) {
		initialSetup = false;
		if (games == null) games = (List<Game>) StorageUtils.retrieveObject(context, GAMES_KEY);
		if (games == null) games = new ArrayList<Game>();

		if (nudges == null) nudges = (List<LocalNudgeRecord>) StorageUtils.retrieveObject(context, "nudges");
		if (nudges == null) nudges = new ArrayList<LocalNudgeRecord>();

		if (singlePlayerQuestions == null) singlePlayerQuestions = (List<Question>) StorageUtils.retrieveObject(context, "singlePlayerQuestions");
		if (singlePlayerQuestions == null) singlePlayerQuestions = new ArrayList<Question>();

		if (finalRoundQuestions == null) finalRoundQuestions = (List<Question>) StorageUtils.retrieveObject(context, "finalRoundQuestions");
		if (finalRoundQuestions == null) finalRoundQuestions = new ArrayList<Question>();

		if (finishedMultiPlayerGames == null) finishedMultiPlayerGames = (List<Game>) StorageUtils.retrieveObject(context, "finishedMultiPlayerGames");
		if (finishedMultiPlayerGames == null) finishedMultiPlayerGames = new ArrayList<Game>();

		if (finishedSinglePlayerQuestionIds == null) finishedSinglePlayerQuestionIds = (List<String>) StorageUtils.retrieveObject(context, "finishedSinglePlayerQuestionIds");
		if (finishedSinglePlayerQuestionIds == null) finishedSinglePlayerQuestionIds = new ArrayList<String>();

		if (finishedMultiPlayerGameIds == null) finishedMultiPlayerGameIds = (List<String>) StorageUtils.retrieveObject(context, "finishedMultiPlayerGameIds");
		if (finishedMultiPlayerGameIds == null) finishedMultiPlayerGameIds = new ArrayList<String>();
		
		if (singlePlayerGames == null) singlePlayerGames = (List<Game>) StorageUtils.retrieveObject(context, "singlePlayerGames");
		if (singlePlayerGames == null) singlePlayerGames = new ArrayList<Game>();

		if (finishedSinglePlayerGames == null) finishedSinglePlayerGames = (List<Game>) StorageUtils.retrieveObject(context, "finishedSinglePlayerGames");
		if (finishedSinglePlayerGames == null) finishedSinglePlayerGames = new ArrayList<Game>();
		
		if (purchasedItems == null) purchasedItems = (List<ShopProduct>) StorageUtils.retrieveObject(context, "purchasedItems");
		if (purchasedItems == null) purchasedItems = new ArrayList<ShopProduct>();

		// On first run the bundled questions are read off the main thread and merged on it.
		// completeSetupQuestions then clears initialSetup and calls updateQuestions. If the file
		// yields no questions, the early return there leaves initialSetup set, so updateQuestions
		// stays idle.
		if (singlePlayerQuestions.size() == 0) {
			initialSetup = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<Question> questions = FileService.getInstance().getQuestions(context);
					Handler uiThreadHandler = new Handler(context.getMainLooper());
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
			    			completeSetupQuestions(context, questions);
						}
					});
				}
	    	}).start();
		}

		if (purchasesTimer != null) {
			purchasesTimer.cancel();
			purchasesTimer = null;
		}
		
		// Retries pending purchase uploads every 60000 ms (one minute), starting immediately, on the
		// main thread, which also changes the pending list.
		purchasesTimer = new Timer();
		purchasesTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				new Handler(context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						uploadAnyPurchasedItems();
					}
				});
			}
		}, 0, 60000);
		
		if (uploadFinishedGamesTimer != null) {
			uploadFinishedGamesTimer.cancel();
			uploadFinishedGamesTimer = null;
		}
		
		if (uploadFinishedGamesTimer == null) {
			uploadFinishedGamesTimer = new Timer();
			// Retries pending finished-game uploads every minute, starting immediately, on the main
			// thread, which also changes the pending list.
			uploadFinishedGamesTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Handler(context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							uploadAnyPreviousGames();
						}
					});
				}
			}, 0, 60000);
		}
	}
	
	/**
	 * Sends only the head of the list. uploadPurchase does not chain to the next product, so one
	 * product is tried per timer tick, and a product that is put back goes to the end.
	 */
	private void uploadAnyPurchasedItems() {
		if (purchasedItems.size() > 0) uploadPurchase(purchasedItems.get(0));
	}
	
	/**
	 * The product is taken out of the pending list before the request. If the request gets no
	 * answer (an empty map), it is put back on the main thread, so the timer retries it; either
	 * way the list is saved, so a sent product is not sent again at the next start.
	 */
	public void uploadPurchase(final ShopProduct product) {
		purchasedItems.remove(product);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request runs on a background thread, while the list change and the save are
				// posted to the main thread.
				final Map<String, String> results = WebService.getInstance().addHelpers(MyApplication.THIS, product);
				Handler uiThreadHandler = new Handler(Looper.getMainLooper());
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// Put the product back so the timer retries the upload later
						if (results == null || results.isEmpty()) purchasedItems.add(product);
						StorageUtils.storeObject(MyApplication.THIS, (Serializable) purchasedItems, "purchasedItems");
					}
				});
			}
    	}).start();
	}
	
	/**
	 * Fetches only the questions changed since the stored timestamp, on a background thread, and
	 * merges them on the main thread. It is skipped while initialSetup is true, so it cannot race
	 * the first bundled load, which calls it once that load is done.
	 */
	public void updateQuestions(final Context activity) {
		if (!initialSetup) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Date lastUpdated = (Date) StorageUtils.retrieveObject(activity, "questionsLastUpdated");
					// With no stored timestamp, a fixed fallback date is used as the lower bound.
					if (lastUpdated == null) lastUpdated = new Date(1395748299000L);
	    			final List<Question> newQuestions = WebService.getInstance().getQuestions(activity, lastUpdated);
					Handler uiThreadHandler = new Handler(activity.getMainLooper());
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
			    			completeSetupQuestions(activity, newQuestions);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Merges new questions into the pools on the main thread. A null or empty list returns before
	 * anything is saved, so the timestamp does not move and the next update asks from the same
	 * point.
	 */
	private void completeSetupQuestions(final Context context, final List<Question> newQuestions) {
		if (newQuestions == null || newQuestions.size() <= 0) return;
		for (Question question : newQuestions) {
			// Remove then add replaces an equal stored question with the new version and moves it
			// to the end. FINAL_ROUND and FREE_TEXT go to the final-round pool, SINGLE_PLAYER goes
			// to the single-player pool, and any other type is dropped.
			if (question.getType() == Question.QuestionType.FINAL_ROUND || question.getType() == Question.QuestionType.FREE_TEXT) {
				finalRoundQuestions.remove(question);
				finalRoundQuestions.add(question);
			} else if (question.getType() == Question.QuestionType.SINGLE_PLAYER) {
				singlePlayerQuestions.remove(question);
				singlePlayerQuestions.add(question);
			}
		}
		
		// Runs after the merge, so a question that arrives flagged as deleted first replaces its
		// stored copy and is then removed from both pools.
		removeDeletedQuestions();

		// The timestamp and copies of the lists are written off the main thread, which may change the
		// lists meanwhile. The timestamp is written after the merge, so the next update asks only for
		// changes since now.
		final List<Question> finalRoundCopy = new ArrayList<Question>(finalRoundQuestions);
		final List<Question> singlePlayerCopy = new ArrayList<Question>(singlePlayerQuestions);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (newQuestions != null) StorageUtils.storeObject(context, new Date(), "questionsLastUpdated");
		    	StorageUtils.storeObject(context, (Serializable) finalRoundCopy, "finalRoundQuestions");
		    	StorageUtils.storeObject(context, (Serializable) singlePlayerCopy, "singlePlayerQuestions");
			}
    	}).start();
		
		// Ends the first-run phase and starts the first server update.
		if (initialSetup) { initialSetup = false; updateQuestions(context); }
	}
	
	/**
	 * Builds a single-player game with three round questions from the single-player pool and three
	 * final-round questions from the final-round pool, then saves it to singlePlayerGames. The id
	 * is the current time in milliseconds.
	 */
	public Game createSinglePlayerGame(Activity activity) {
		UserInterfaceUtils.logEvent("Start 1P Game");
		Game game = new Game();
		game.setMyid(""+System.currentTimeMillis());
		game.setType(Game.GameType.SINGLE_PLAYER);
		game.setState(Game.GameState.QUESTION1_ROUND1);
		// Order matters: each round question is set before the next one is chosen, so
		// gameHasQuestion can exclude it. A slot can be null when no question fits.
		game.setQuestion1(getAnsweredQuestionForRound(0, game));
		game.setQuestion2(getAnsweredQuestionForRound(1, game));
		game.setQuestion3(getAnsweredQuestionForRound(2, game));
		// The list must exist and be filled one question at a time, because getFinalRoundQuestion
		// reads it to skip categories already used.
		game.setFinalRoundQuestions(new ArrayList<Question>());
		game.getFinalRoundQuestions().add(getFinalRoundQuestion(game));
		game.getFinalRoundQuestions().add(getFinalRoundQuestion(game));
		game.getFinalRoundQuestions().add(getFinalRoundQuestion(game));
		singlePlayerGames.add(game);
		StorageUtils.storeObject(activity, (Serializable) singlePlayerGames, "singlePlayerGames");
		return game;
	}
	
	/**
	 * Tries 100 random questions for the round. If answerQuestion can reshape none of them, it
	 * clears the played ids so every question is eligible again and tries 100 more, returning null
	 * if those fail too. getQuestion returns deep copies, so the rewriting never touches the
	 * pools.
	 */
	private Question getAnsweredQuestionForRound(int round, Game game) {
		for (int i = 0; i < 100; i++) {
			Question question = getQuestion(game);
			question.setOpponent(Question.SinglePlayerOpponent.random());
			if (answerQuestion(question, round)) return question;
		}
		finishedSinglePlayerQuestionIds = new ArrayList<String>();
		StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedSinglePlayerQuestionIds, "finishedSinglePlayerQuestionIds");
		for (int i = 0; i < 100; i++) {
			Question question = getQuestion(game);
			question.setOpponent(Question.SinglePlayerOpponent.random());
			if (answerQuestion(question, round)) return question;
		}
		return null;
	}
	
	/**
	 * Resets the per-player progress lists and maps and saves each empty one. Active games,
	 * question pools and pending purchases are left as they are.
	 */
	public void clear(Context context) {
		gameIdsToGames = new HashMap<String, Game>();
		gameIdToLastViewedState = new HashMap<String, String>();
		finishedSinglePlayerGames = new ArrayList<Game>();
		finishedMultiPlayerGames = new ArrayList<Game>();
		finishedMultiPlayerGameIds = new ArrayList<String>();
		nudges = new ArrayList<LocalNudgeRecord>();
		finishedSinglePlayerQuestionIds = new ArrayList<String>();

		StorageUtils.storeObject(context, (Serializable) gameIdsToGames, "gameIdsToGames");
		StorageUtils.storeObject(context, (Serializable) gameIdToLastViewedState, "gameIdToLastViewedState");
		StorageUtils.storeObject(context, (Serializable) finishedSinglePlayerGames, "finishedSinglePlayerGames");
		StorageUtils.storeObject(context, (Serializable) finishedMultiPlayerGames, "finishedMultiPlayerGames");
		StorageUtils.storeObject(context, (Serializable) finishedMultiPlayerGameIds, "finishedMultiPlayerGameIds");
		StorageUtils.storeObject(context, (Serializable) nudges, "nudges");
		StorageUtils.storeObject(context, (Serializable) finishedSinglePlayerQuestionIds, "finishedSinglePlayerQuestionIds");
	}
	
	/**
	 * Rewrites a question's answers to at most ten for the given round: the chosen answer first,
	 * then shuffled others. Answers scoring below the chosen one count as winning, those at 100 as
	 * wrong, and the rest as losing. Returns false when the question cannot supply enough answers
	 * or any step throws.
	 */
	private boolean answerQuestion(Question question, int round) {
		try {
			List<Answer> possibleWinningUserAnswers = new ArrayList<Answer>();
			List<Answer> answersWithZeroScores = new ArrayList<Answer>();
			List<Answer> possibleWinningAnswers = new ArrayList<Answer>();
			List<Answer> possibleLosingAnswers = new ArrayList<Answer>();
			List<Answer> possibleWrongAnswers = new ArrayList<Answer>();
			// Round 0 needs 6 winning, 1 wrong and 2 losing; round 1 needs 4, 2 and 3; round 2 and
			// later need 3, 2 and 4. Each set sums to 9.
			int winningAnswers = round == 0 ? 6 : round == 1 ? 4 : 3;
			int wrongAnswers = round == 0 ? 1 : 2;
			int losingAnswers = 9 - wrongAnswers - winningAnswers;
			
			for (int i = 0; i < question.getAnswersArray().size(); i++) {
				String answerText = question.getAnswersArray().get(i);
				int score = question.getScoresArray().get(i);
				// Answers scoring 100 are never candidates for the chosen answer. Answers scoring
				// 0 are counted separately, as answers that can sit below it.
				if (score == 0 || score == 100) {
					if (score == 0) {
						Answer answer = new Answer();
						answer.setScore(score);
						answer.setAnswer(answerText);
						answer.setIndex(i);
						answersWithZeroScores.add(answer);
					}
					continue;
				}
				Answer answer = new Answer();
				answer.setScore(score);
				answer.setAnswer(answerText);
				answer.setIndex(i);
				possibleWinningUserAnswers.add(answer);
			}
			
			// Sorts by ascending score, so index 0 holds the lowest.
			Collections.sort(possibleWinningUserAnswers, new Comparator<Answer>() {
				@Override
				public int compare(Answer lhs, Answer rhs) {
					return rhs.getScore() < lhs.getScore() ? 1 : rhs.getScore() > lhs.getScore() ? -1 : 0;
				}
			});
			int lowestScore = possibleWinningUserAnswers.get(0).getScore();
			
			List<Answer> lowestToBeRemoved = new ArrayList<Answer>();
			for (Answer answer : possibleWinningUserAnswers) if (answer.getScore() == lowestScore) lowestToBeRemoved.add(answer);
			// The lowest-scoring group is never chosen, so that group plus the zero-score answers
			// can sit below the chosen answer.
			possibleWinningUserAnswers.removeAll(lowestToBeRemoved);
			
			int currentWinningUserAnswersCount = lowestToBeRemoved.size() + answersWithZeroScores.size();
			// If those are fewer than the round's winning count, the next lowest candidates are
			// skipped to reserve them. Example: round 0 needs 6, so with one lowest answer and one
			// zero-score answer the count is 2, and the next 4 candidates are dropped.
			if (currentWinningUserAnswersCount < winningAnswers) {
				if (winningAnswers - currentWinningUserAnswersCount > possibleWinningUserAnswers.size()) return false;
				possibleWinningUserAnswers = possibleWinningUserAnswers.subList(winningAnswers - currentWinningUserAnswersCount, possibleWinningUserAnswers.size());
			}
			
			// Drops the losingAnswers highest candidates, so that enough answers remain above the
			// chosen one; too few candidates rejects the question.
			if (losingAnswers > possibleWinningUserAnswers.size()) return false;
			possibleWinningUserAnswers = possibleWinningUserAnswers.subList(0, possibleWinningUserAnswers.size()-losingAnswers);
			
			// Removing the new lowest group makes every remaining candidate score strictly above
			// all the reserved answers, which the partition below needs in order to count them as
			// winning.
			lowestScore = possibleWinningUserAnswers.get(0).getScore();
			
			List<Answer> lowestToBeRemovedAgain = new ArrayList<Answer>();
			for (Answer answer : possibleWinningUserAnswers) if (answer.getScore() == lowestScore) lowestToBeRemovedAgain.add(answer);
			possibleWinningUserAnswers.removeAll(lowestToBeRemovedAgain);
			
			if (possibleWinningUserAnswers.size() == 0) return false;
			int chosenAnswerIndex = (int)(Math.random()*possibleWinningUserAnswers.size());
			Answer chosenAnswer = possibleWinningUserAnswers.get(chosenAnswerIndex);
			
			List<Answer> newAnswerObjects = new ArrayList<Answer>();
			List<String> newAnswers = new ArrayList<String>();
			List<Integer> newScores = new ArrayList<Integer>();
			
			// Sorts the original answers by comparing each score with the chosen one. An answer
			// with the same text as the chosen answer is skipped, so copies of it are dropped.
			for (int i = 0; i < question.getAnswersArray().size(); i++) {
				String answerText = question.getAnswersArray().get(i);
				int score = question.getScoresArray().get(i);
				Answer answer = new Answer();
				answer.setScore(score);
				answer.setAnswer(answerText);
				answer.setIndex(i);
				if (answer.getAnswer().equals(chosenAnswer.getAnswer())) continue;
				if (score < chosenAnswer.getScore()) possibleWinningAnswers.add(answer);
				else if (score == 100) possibleWrongAnswers.add(answer);
				else { possibleLosingAnswers.add(answer); }
			}
			
			// A shortage of score-100 answers is made up with extra losing answers, which keeps
			// the total at nine when enough losing answers exist.
			if (possibleWrongAnswers.size() < wrongAnswers) losingAnswers += wrongAnswers - possibleWrongAnswers.size();
			
			// Each draw removes what it takes, and an empty source adds nothing, so the final list
			// can hold fewer than ten answers.
			for (int i = 0; i < wrongAnswers; i++) { addRandomElementFromList(possibleWrongAnswers, newAnswerObjects); }
			for (int i = 0; i < losingAnswers; i++) { addRandomElementFromList(possibleLosingAnswers, newAnswerObjects); }
			for (int i = 0; i < winningAnswers; i++) { addRandomElementFromList(possibleWinningAnswers, newAnswerObjects); }
			
			// The chosen answer sits at index 0 and is recorded as the only user answer, matched
			// to index 0.
			newAnswers.add(chosenAnswer.getAnswer());
			newScores.add(chosenAnswer.getScore());
			
			Collections.shuffle(newAnswerObjects);
			
			for (Answer answer : newAnswerObjects) {
				newAnswers.add(answer.getAnswer());
				newScores.add(answer.getScore());
			}
			
			question.setAnswersArray(newAnswers);
			question.setScoresArray(newScores);
			question.setUserAnswerMatchArray(new ArrayList<Integer>());
			question.getUserAnswerMatchArray().add(0);
			question.setUserAnswersArray(new ArrayList<String>());
			question.getUserAnswersArray().add(question.getAnswersArray().get(0));
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Moves one random element from list to newAnswerObjects, and does nothing when list is empty.
	 */
	private void addRandomElementFromList(List<Answer> list, List<Answer> newAnswerObjects) {
		if (list.size() > 0) {
			int chosenAnswerIndex = (int)(Math.random()*list.size());
			newAnswerObjects.add(list.get(chosenAnswerIndex));
			list.remove(chosenAnswerIndex);
		}
	}
	
	/**
	 * Makes up to 20 tries and returns the first non-null question, even when answerQuestion
	 * returned false and left its answers as loaded. Exceptions are printed and the loop goes on.
	 */
	private Question getAnsweredQuestion(int round, Game game) {
		for (int x = 0; x < 20; x++) {
			try {
				Question question = getQuestion(game);
				if (question != null) {
					question.setOpponent(Question.SinglePlayerOpponent.random());
					answerQuestion(question, round);
					return question;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Picks a random deep copy from the single-player questions that are not yet played and not
	 * already in the game's three round slots. With no candidate, the played ids are reset and
	 * saved and the pick comes from the whole pool, so it may repeat a question the game already
	 * has.
	 */
	private Question getQuestion(Game game) {
		List<Question> potentialQuestions = new ArrayList<Question>();
		for (Question question : singlePlayerQuestions) {
			if (!finishedSinglePlayerQuestionIds.contains(question.getMyid()) && !gameHasQuestion(question, game)) {
				potentialQuestions.add(question);
			}
		}
		Question question;
		if (potentialQuestions.size() > 0) {
			question = potentialQuestions.get((int) (Math.random()*potentialQuestions.size())).deepCopy();
		} else {
			finishedSinglePlayerQuestionIds = new ArrayList<String>();
			StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedSinglePlayerQuestionIds, "finishedSinglePlayerQuestionIds");
			question = singlePlayerQuestions.get((int) (Math.random()*singlePlayerQuestions.size())).deepCopy();
		}
		return question;
	}
	
	/**
	 * Works like getQuestion on the final-round pool, but also skips questions whose category
	 * matches one already in the game's final-round list, so the picks differ in category while
	 * candidates last. It shares the played-id list, so resetting it here also makes played
	 * single-player questions eligible again.
	 */
	private Question getFinalRoundQuestion(Game game) {
		List<Question> potentialQuestions = new ArrayList<Question>();
		for (Question question : finalRoundQuestions) {
			boolean hasExisting = false;
			for (Question existingQuestion : game.getFinalRoundQuestions()) if (existingQuestion.getCategory().equals(question.getCategory())) hasExisting = true;
			if (!hasExisting && !finishedSinglePlayerQuestionIds.contains(question.getMyid())) potentialQuestions.add(question);
		}
		Question question;
		if (potentialQuestions.size() > 0) {
			question = potentialQuestions.get((int) (Math.random()*potentialQuestions.size())).deepCopy();
		} else {
			finishedSinglePlayerQuestionIds = new ArrayList<String>();
			StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedSinglePlayerQuestionIds, "finishedSinglePlayerQuestionIds");
			question = finalRoundQuestions.get((int) (Math.random()*finalRoundQuestions.size())).deepCopy();
		}
		return question;
	}
	
	/**
	 * Compares ids with each of the three round slots and skips null slots; a null question gives
	 * false.
	 */
	private boolean gameHasQuestion(Question question, Game game) {
		return ((question != null && game.getQuestion1() != null && game.getQuestion1().getMyid().equals(question.getMyid())) || 
				(question != null && game.getQuestion2() != null && game.getQuestion2().getMyid().equals(question.getMyid())) || 
				(question != null && game.getQuestion3() != null && game.getQuestion3().getMyid().equals(question.getMyid())));
	}
	
	/**
	 * Treats _games as the server's full current list, so each known game missing from it is
	 * queued as finished and fetched. The active list is then rebuilt: WITH_FRIENDS games are kept
	 * directly and other games go through updateGame. A null list changes nothing.
	 */
	public void updateGames(Activity activity, List<Game> _games) {
		if (_games != null) {
			List<Game> vanishedGames = new ArrayList<Game>();
			for (Game game : games) {
				if (!_games.contains(game)) {
					vanishedGames.add(game);
				}
			}
			addFinishedMultiPlayerGames(vanishedGames);
			// Starts the fetch before the list is rebuilt; its result is merged later on the UI
			// thread.
			loadFinishedMultiPlayerGames(activity);
			games = new ArrayList<Game>();
			for (Game game : _games) {
				if (game.getType() == Game.GameType.WITH_FRIENDS) {
					games.add(game);
				} else {
					updateGame(activity, game);
				}
			}
			removeFinishedGames();
			StorageUtils.storeObject(activity, (Serializable) games, GAMES_KEY);
			StorageUtils.storeObject(activity, (Serializable) singlePlayerGames, "singlePlayerGames");
			StorageUtils.storeObject(activity, (Serializable) finishedSinglePlayerGames, "finishedSinglePlayerGames");
		}
	}
	
	/**
	 * Remove then add keeps each id once and moves it to the end of the queue.
	 */
	private void addFinishedMultiPlayerGames(List<Game> finishedGames) {
		for (Game game : finishedGames) {
			finishedMultiPlayerGameIds.remove(game.getMyid());
			finishedMultiPlayerGameIds.add(game.getMyid());
		}
		StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedMultiPlayerGameIds, "finishedMultiPlayerGameIds");
	}
	
	/**
	 * Puts the game in the single-player list or the active list by type, replacing an equal entry
	 * in place to keep its position or else appending it. Null and practice games are ignored.
	 * removeFinishedGames then moves game-over games out before saving.
	 */
	public void updateGame(Activity activity, Game game) {
		if (game != null && !game.isPracticeGame()) {
			List<Game> gamesArray = game.getType() == Game.GameType.SINGLE_PLAYER ? singlePlayerGames : games;
			int currentIndex = gamesArray.indexOf(game);
			if (currentIndex >= 0) {
				gamesArray.remove(currentIndex);
				gamesArray.add(currentIndex, game);
			} else { gamesArray.add(game); }
			removeFinishedGames();
			StorageUtils.storeObject(activity, (Serializable) games, GAMES_KEY);
			StorageUtils.storeObject(activity, (Serializable) singlePlayerGames, "singlePlayerGames");
			StorageUtils.storeObject(activity, (Serializable) finishedSinglePlayerGames, "finishedSinglePlayerGames");
			// Only signed-in, non-anonymous players have finished single-player games uploaded.
			if (game.getType() == Game.GameType.SINGLE_PLAYER && game.getState() == Game.GameState.GAME_OVER && MyApplication.profile != null && !MyApplication.profile.isAnonymous()) {
				uploadGame(game);
			}
		}
	}
	
	/**
	 * Starts with the head of the pending list. On success uploadSuccess chains to the next game,
	 * so one tick can drain the list one game at a time.
	 */
	public void uploadAnyPreviousGames() {
		if (finishedSinglePlayerGames != null && finishedSinglePlayerGames.size() > 0) {
			uploadGame(finishedSinglePlayerGames.get(0));
		}
	}
	
	/**
	 * The game is removed from the pending list before upload. On success the list is saved without
	 * it and the next pending game is sent. On failure the game is re-added at the end and saved.
	 */
	private void uploadGame(final Game game) {
		finishedSinglePlayerGames.remove(game);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = WebService.getInstance().uploadSinglePlayerGame(MyApplication.THIS, game);
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success) uploadSuccess(MyApplication.THIS, game);
						else uploadFailed(MyApplication.THIS, game);
					}
				});
			}
		}).start();
	}
	
	/**
	 * uploadGame removed the game only in memory; storing the list here makes that removal last,
	 * and then the next pending game is sent.
	 */
	private void uploadSuccess(final Context activity, final Game game) {
		StorageUtils.storeObject(activity, (Serializable) finishedSinglePlayerGames, "finishedSinglePlayerGames");
		uploadAnyPreviousGames();
	}
	
	/**
	 * Appending at the end means other pending games are tried before this one on later ticks.
	 */
	private void uploadFailed(final Context activity, final Game game) {
		finishedSinglePlayerGames.add(game);
		StorageUtils.storeObject(activity, (Serializable) finishedSinglePlayerGames, "finishedSinglePlayerGames");
	}
	
	/**
	 * answerQuestion seeds the user answers with one entry, so more than one means answers were
	 * added after setup; only then is the question id marked as played.
	 */
	private void addSinglePlayerQuestionToFinishedIfNeeded(Question question) {
		if (question == null || question.getUserAnswersArray() == null || question.getUserAnswersArray().size() <= 1) return;
		finishedSinglePlayerQuestionIds.add(question.getMyid());
	}
	
	/**
	 * Game-over single-player games move to the upload list, and their questions are marked
	 * played, only for a signed-in, non-anonymous profile; otherwise they stay in
	 * singlePlayerGames. Game-over multiplayer games are dropped from the active list.
	 */
	private void removeFinishedGames() {
		for (Game game : singlePlayerGames) {
			if (game.getState() == Game.GameState.GAME_OVER && MyApplication.profile != null && !MyApplication.profile.isAnonymous()) {
				finishedSinglePlayerGames.add(game);
				addSinglePlayerQuestionToFinishedIfNeeded(game.getQuestion1());
				addSinglePlayerQuestionToFinishedIfNeeded(game.getQuestion2());
				addSinglePlayerQuestionToFinishedIfNeeded(game.getQuestion3());
				addSinglePlayerQuestionToFinishedIfNeeded(game.getFinalRoundQuestion());
			}
		}
		singlePlayerGames.removeAll(finishedSinglePlayerGames);
		StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedSinglePlayerQuestionIds, "finishedSinglePlayerQuestionIds");
		
		// This local list shadows the field of the same name, so these games are only removed from
		// games and not stored as finished.
		List<Game> finishedMultiPlayerGames = new ArrayList<Game>();
		for (Game game : games) {
			if (game.getState() == Game.GameState.GAME_OVER) {
				finishedMultiPlayerGames.add(game);
			}
		}
		games.removeAll(finishedMultiPlayerGames);
	}
	
	/**
	 * Collects flagged questions from both pools first and then removes them from both, so a
	 * flagged question is dropped wherever it sits.
	 */
	private void removeDeletedQuestions() {
		List<Question> deletedQuestions = new ArrayList<Question>();
		for (Question question : singlePlayerQuestions) if (question.isDeleted()) deletedQuestions.add(question);
		for (Question question : finalRoundQuestions) if (question.isDeleted()) deletedQuestions.add(question);
		singlePlayerQuestions.removeAll(deletedQuestions);
		finalRoundQuestions.removeAll(deletedQuestions);
	}
	
	/**
	 * Fetches the queued finished games off the main thread and applies them on the activity's UI
	 * thread. Nothing is sent while the queue is empty.
	 */
	private void loadFinishedMultiPlayerGames(final Activity activity) {
		if (finishedMultiPlayerGameIds.size() > 0) {
			new Thread(new Runnable() {
			@Override
			public void run() {
			    	final List<Game> newGames = WebService.getInstance().getFinishedMultiPlayerGames(activity, finishedMultiPlayerGameIds);
			    	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						completeLoadFinishedMultiPlayerGames(newGames);
					}
				});
			}
			}).start();
		}
	}
	
	/**
	 * A null result leaves the queue as it is, so those ids are tried again at the next
	 * updateGames. Fetched games replace equal stored ones and their ids leave the queue, so only
	 * unfetched ids remain.
	 */
	private void completeLoadFinishedMultiPlayerGames(List<Game> newGames) {
		if (newGames != null) {
			finishedMultiPlayerGames.removeAll(newGames);
			finishedMultiPlayerGames.addAll(newGames);
			for (Game game : newGames) {
				finishedMultiPlayerGameIds.remove(game.getMyid());
			}
			StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedMultiPlayerGameIds, "finishedMultiPlayerGameIds");
			StorageUtils.storeObject(MyApplication.THIS, (Serializable) finishedMultiPlayerGames, "finishedMultiPlayerGames");
		}
	}
	
	/**
	 * 86400000 ms is 24 hours. Example: a nudge sent 23 hours ago is 82800000 ms old, which is
	 * below the limit, so this returns true.
	 */
	public boolean hasNudgedWithin24Hrs(Game game) {
		if (nudges != null && nudges.size() > 0) {
			for (LocalNudgeRecord nudge : nudges) {
				if (game.getMyid().equals(nudge.gameId) && System.currentTimeMillis() - nudge.date.getTime() < 86400000) return true;
			}
		}
		return false;
	}
	
	/**
	 * Prunes records older than a day before adding the new one, whose date is set by
	 * LocalNudgeRecord.
	 */
	public void addNudgeForGame(Game game) {
		removeExpiredNudges();
		LocalNudgeRecord record = new LocalNudgeRecord(game.getMyid());
		nudges.add(record);
		StorageUtils.storeObject(MyApplication.THIS, (Serializable) nudges, "nudges");
	}
	
	/**
	 * Uses strictly greater than 24 hours, so a record exactly 24 hours old is kept here yet no
	 * longer counts in hasNudgedWithin24Hrs.
	 */
	private void removeExpiredNudges() {
		List<LocalNudgeRecord> nudgesToBeRemoved = new ArrayList<LocalNudgeRecord>();
		if (nudges != null && nudges.size() > 0) {
			for (LocalNudgeRecord nudge : nudges) {
				if (System.currentTimeMillis() - nudge.date.getTime() > 86400000) {
					nudgesToBeRemoved.add(nudge);
				}
			}
			nudges.removeAll(nudgesToBeRemoved);
			StorageUtils.storeObject(MyApplication.THIS, (Serializable) nudges, "nudges");
		}
	}
}
