/*
 * Runs the screen for one free-text question of a game passed in the launching Intent under
 * "game". When the Intent also has the key "showingAnswers", it shows the last question's results
 * instead of taking an answer. onCreate wires views and listeners once, and onResume reloads the
 * game from the Intent and rebuilds the screen on every resume. Typing makes the play button
 * appear; play sends the answer on a background thread, completePlay stores the returned game, and
 * showCountdown opens CountdownActivity after two seconds. Helpers are fetched, spent and shown
 * through the web service. Practice games skip the network and use fixed answers and presenter
 * steps instead.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.ScoreRingView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements OnKeyListener only so that Enter in the answer field hides the keyboard (see onKey).
 */
public class FreeTextQuestionActivity extends PauseViewController implements OnKeyListener {
	/**
	 * Replaced from the Intent in every onResume and by a successful useHelper; showCountdown
	 * reads it to choose the question and round.
	 */
	private Game game;
	/**
	 * The current question while playing, or the last answered question when showing answers; set
	 * in onResume and useHelper.
	 */
	private Question question;
	private TextView questionText;
	private EditText helper1Field;
	private EditText helper2Field;
	private EditText answerText;
		
	/**
	 * Both answer buttons call answer(). The second one is hidden while the answer field has focus
	 * and comes back when focus leaves.
	 */
	private Button answerButton;
	private Button answerButton2;
	/**
	 * Shown only while the answer field holds non-blank text (see the TextWatcher in onCreate).
	 */
	private Button playButton;

	private Button continueButton;
	
	private TextView questionInfoText;
	private Button questionInfoButton;
	/**
	 * True whenever the Intent has the "showingAnswers" key; the key's value is never read.
	 */
	private boolean showingAnswers;
	
	/**
	 * Passed back into showProgressDialog on each request, and dismissed on the UI thread when the
	 * request returns.
	 */
	private Dialog progressDialog;
	private Button helpersButton;
	/**
	 * This field hides the inherited presenterView, so the practice code writes
	 * super.presenterView to reach the parent's view instead.
	 */
	private PresenterView presenterView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.free_text_question);	
		
		((Button)findViewById(R.id.FreeTextQuestionPauseButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPause();
			}
		});
			
		helper1Field = (EditText)findViewById(R.id.Helper1Field);
		helper2Field = (EditText)findViewById(R.id.Helper2Field);
		
		answerText = (EditText)findViewById(R.id.FreeTextEditText);
		answerText.setOnKeyListener(this);
		// Reads game, so it relies on onResume having loaded it before the field can take focus.
		// Gaining focus shows the soft keyboard and hides the second answer button; losing focus
		// reverses both.
		answerText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					// Show the placeholder for the practice game
					if (game.isPracticeGame()) {
						if (game.getState() == GameState.QUESTION3_ROUND1) {answerText.setHint("Type " + "\"Neptune\"" + " here");}
						if (game.getState() == GameState.QUESTION3_ROUND4) {answerText.setHint("Type " + "\"Venus\"" + " here");}
					}

					answerButton2.setVisibility(View.INVISIBLE);
					getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				} else {
					getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					answerButton2.setVisibility(View.VISIBLE);
				}
			}
		});
		// The text is trimmed before the check, so an answer made only of spaces is judged as
		// empty and keeps the play button hidden.
		answerText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (UserInterfaceUtils.isNotBlank(answerText.getText().toString().trim())) {
					playButton.setVisibility(View.VISIBLE);
				} else {
					playButton.setVisibility(View.INVISIBLE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
		questionText = (TextView)findViewById(R.id.QuestionText);
		questionInfoText = (TextView)findViewById(R.id.QuestionInfoText);
		questionInfoButton = (Button)findViewById(R.id.QuestionInfoButton);
				
		helpersButton = (Button)findViewById(R.id.FreeTextQuestionHelpersButton);
		helpersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showHelpers();
			}
		});
		
		findViewById(R.id.HelpersContentView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Do nothing so we don't close the helpers
			}
		});
		
		((Button)findViewById(R.id.HelpersCloseButton1)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeHelpers();
			}
		});

		((Button)findViewById(R.id.HelpersCloseButton2)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeHelpers();
			}
		});
		
		((Button)findViewById(R.id.BuyMoreHelpersButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FreeTextQuestionActivity.this, ShopActivity.class);
				startActivity(intent);
			}
		});
			
		presenterView = (PresenterView)findViewById(R.id.FreeTextPresenterView);
		
		continueButton = (Button)findViewById(R.id.FreeTextQuestionContinueButton);
		// Continue is shown only in the results mode set up in onResume.
		continueButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance(FreeTextQuestionActivity.this).playSound(FreeTextQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				continueGame();
			}
		});
		
		// These views are declared further down the class but are bound here, together with the
		// other views.
		showingAllAnswersTitle = (TextView)findViewById(R.id.ShowingAllAnswersTitle);
		showingAllAnswersView = (View)findViewById(R.id.ShowingAllAnswersView);
		showingAllAnswersPossibleAnswersButton = (Button)findViewById(R.id.ShowingAllAnswersPossibleButton);
		showingAllAnswersPlayedAnswersButton = (Button)findViewById(R.id.ShowingAllAnswersPlayedButton);
		showingAllAnswersPossibleAnswersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAllPossibleAnswers();
			}
		});
		showingAllAnswersPlayedAnswersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAllPlayedAnswers();
			}
		});
		
		answerButton = (Button)findViewById(R.id.FreeTextQuestionAnswerButton);
		answerButton2 = (Button)findViewById(R.id.FreeTextQuestionAnswerButton2);
		answerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer();
			}
		});
		answerButton2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer();
			}
		});
		
		playButton = (Button)findViewById(R.id.FreeTextQuestionPlayButton);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		
		questionInfoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				flip();
			}
		});

		// Helper panel views and counts; the count fields are filled from the server in
		// setupHelpers(Map) or with fixed values in continuePractice.
		helpersView = findViewById(R.id.HelpersView);
		helperHintCount = (TextView)findViewById(R.id.HelperHintCount);
		helperRevealCount = (TextView)findViewById(R.id.HelperRevealCount);;
		useHelperHint = (Button)findViewById(R.id.UseHelperHint);
		useHelperReveal = (Button)findViewById(R.id.UseHelperReveal);
		useHelperHint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				useHelper("hint");
			}
		});
		useHelperReveal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				useHelper("reveal");
			}
		});
		
		// Starts with an empty list; onResume fills it through add and clear.
		adapter = new FreeTextQuestionAdapter(this, R.layout.single_player_question_row, new ArrayList<Answer>());
		setListAdapter(adapter);
	}
	
	private void closeHelpers() {
		helpersView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Does nothing in a practice game, where the panel is opened by continuePractice instead. The
	 * network call runs off the UI thread, and the result is handled back on it. A null result is
	 * treated as a connection failure: a toast is shown and the panel stays closed.
	 */
	private void showHelpers() {
		if (!game.isPracticeGame()) {
			progressDialog = UserInterfaceUtils.showProgressDialog(FreeTextQuestionActivity.this, "Loading...", progressDialog);
			new Thread(new Runnable() {
				public void run() {
					final Map<String, String> results = WebService.getInstance().getHelpers(FreeTextQuestionActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							if (results == null) {
								UserInterfaceUtils.showToastMessage(FreeTextQuestionActivity.this, "Please check your connection.");
							} else {
								helpersView.setVisibility(View.VISIBLE);
								setupHelpers(results);
							}
						}
					});
				}
			}).start();	
		}
	}
	
	/**
	 * The counts are shown as raw strings. If either string fails to parse, the exception is
	 * swallowed and the int fields keep their earlier values, which are 0 the first time. A button
	 * is enabled only when its count is above 0 and its index in the game is negative, meaning
	 * that helper is not yet used. For example, reveal count "2" with a reveal index of 3 leaves
	 * Reveal disabled.
	 */
	private void setupHelpers(Map<String, String> results) {
		helperRevealCount.setText(results.get("helper_reveal_count"));
		helperHintCount.setText(results.get("helper_hint_count"));

		try {
			helperRevealCountInt = Integer.parseInt(results.get("helper_reveal_count"));
			helperHintCountInt = Integer.parseInt(results.get("helper_hint_count"));
		} catch (Exception e) {}
		
		int yourHintIndex		= game.getYourHintIndex();
		int yourRevealIndex		= game.getYourRevealIndex();
		
		useHelperReveal.setEnabled((helperRevealCountInt > 0 && yourRevealIndex < 0));
		useHelperHint.setEnabled((helperHintCountInt > 0 && yourHintIndex < 0));
	}
	
	/**
	 * Both fields are hidden first, so each call starts from a clean state. With both helpers
	 * used, field 1 gets the revealed answer and field 2 the hinted form of the hint answer. With
	 * only one used, field 1 shows it. Each index is looked up in the question's answers array.
	 */
	private void setupHelpers() {
		int yourHintIndex		= game.getYourHintIndex();
		int yourRevealIndex		= game.getYourRevealIndex();
		
		helper1Field.setVisibility(View.GONE);
		helper2Field.setVisibility(View.GONE);
		
		if (yourHintIndex >= 0 && yourRevealIndex >= 0) {
			helper1Field.setVisibility(View.VISIBLE);
			helper2Field.setVisibility(View.VISIBLE);
			helper1Field.setText(question.getAnswersArray().get(yourRevealIndex).toUpperCase());
			helper2Field.setText(UserInterfaceUtils.hintString(question.getAnswersArray().get(yourHintIndex).toUpperCase()));
		} else if (yourHintIndex >= 0) {
			helper1Field.setVisibility(View.VISIBLE);
			helper1Field.setText(UserInterfaceUtils.hintString(question.getAnswersArray().get(yourHintIndex).toUpperCase()));
		} else if (yourRevealIndex >= 0) {
			helper1Field.setVisibility(View.VISIBLE);
			helper1Field.setText(question.getAnswersArray().get(yourRevealIndex).toUpperCase());
		}
	}
	
	/**
	 * type is "hint" or "reveal" and is passed straight to the web service. On success the new
	 * game is also written back into the Intent. Without that, the next onResume would reload the
	 * old game from the Intent and the used helper would disappear from the screen.
	 */
	private void useHelper(final String type) {
		SoundManager.getInstance(this).playSound(FreeTextQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		progressDialog = UserInterfaceUtils.showProgressDialog(FreeTextQuestionActivity.this, "Loading...", progressDialog);
		new Thread(new Runnable() {
			public void run() {
				final Game newGame = WebService.getInstance().useHelperForGame(FreeTextQuestionActivity.this, game, type);
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (newGame == null) {
							UserInterfaceUtils.showToastMessage(FreeTextQuestionActivity.this, "Please check your connection");
						} else {
							game = newGame;
							trackHelper(type, game);
							Intent intent = getIntent();
							intent.putExtra("game", game);
							setIntent(intent);
							question = newGame.currentQuestion();
							helpersView.setVisibility(View.INVISIBLE);
							LocalGameDataManager.sharedInstance(FreeTextQuestionActivity.this).updateGame(FreeTextQuestionActivity.this, newGame);
							setupHelpers();
						}
					}
				});
			}
		}).start();	
	}
	
	/**
	 * finish() removes this screen, so Back from the summary does not return to the question.
	 */
	private void continueGame() {
		Intent intent = new Intent(FreeTextQuestionActivity.this, GameSummaryActivity.class);
		intent.putExtra("game", game);
		startActivity(intent);
		finish();
	}

	/**
	 * Lists the answers actually played for the question and marks the played tab as selected.
	 */
	private void showAllPlayedAnswers() {
		showingAllAnswersPlayedAnswersButton.setSelected(true);
		showingAllAnswersPossibleAnswersButton.setSelected(false);
		adapter.clear();
		for (Answer answer : question.getAnswerObjects()) {
			adapter.add(answer);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Pairs answersArray[i] with scoresArray[i] into a new Answer, so it relies on scoresArray
	 * having at least as many entries as answersArray.
	 */
	private void showAllPossibleAnswers() {
		showingAllAnswersPossibleAnswersButton.setSelected(true);
		showingAllAnswersPlayedAnswersButton.setSelected(false);
		adapter.clear();
		for (int i = 0; i < question.getAnswersArray().size(); i++) {
			String answerString = question.getAnswersArray().get(i);
			Answer answer = new Answer();
			answer.setAnswer(answerString);
			answer.setScore(question.getScoresArray().get(i));
			adapter.add(answer);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Moving focus to the field fires its focus listener, which brings up the keyboard.
	 */
	private void answer() {
		answerButton.setVisibility(View.INVISIBLE);
		answerButton2.setVisibility(View.INVISIBLE);
		answerText.requestFocus();
	}
	
	/**
	 * Each call swaps which of the two texts is visible. onResume hides the info text, so the
	 * first tap shows the info text and hides the question.
	 */
	private void flip() {
		logEvent("User taps 'i' button");
		questionInfoText.setVisibility(questionInfoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		questionText.setVisibility(questionText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		game = (Game)getIntent().getExtras().get("game");
		// Only the key's presence matters here; its value is never read.
		showingAnswers = getIntent().getExtras().containsKey("showingAnswers");
		
		if (showingAnswers) {
			// Show the results of the last question played
			SoundManager.getInstance(this).playSound(FreeTextQuestionActivity.this, SoundManager.SOUNDS.DISPLAY_SWEEP.ordinal(), false);
			// Round 3 is labelled DECIDER; for example, round 2 shows "ROUND 2" and round 3 shows
			// "DECIDER".
			int round = game.lastQuestionNumberAnswered();
			((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("ROUND " + round);
			if (round == 3) {((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("DECIDER");}
			helpersButton.setVisibility(View.INVISIBLE);
			answerButton.setVisibility(View.INVISIBLE);
			question = game.lastQuestion();
			continueButton.setVisibility(View.VISIBLE);
		} else {
			
			// Fires once after 500 ms, then cancels its own timer so the timer thread ends. The
			// animation is run through runOnUiThread because the timer task runs off the UI
			// thread.
			final java.util.Timer timer = new java.util.Timer();
			timer.schedule(
			        new java.util.TimerTask() {
			            @Override
			            public void run() {
			                timer.cancel();
			                runOnUiThread(new Runnable() {
			                	public void run() {
			                    	findViewById(R.id.PointerShine).setAlpha(1.0f);
			                		findViewById(R.id.PointerShine).startAnimation(AnimationUtils.loadAnimation(FreeTextQuestionActivity.this, R.anim.fade_in_and_out));
			                	}
			                });
			            }
			        }, 500);
			
			// Otherwise, play the current question
			musicLoop = SoundManager.getInstance(this).loopSound(this, SoundManager.SOUNDS.FINAL_60S.ordinal(), false);
			
			int round = game.currentQuestionNumber();
			((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("ROUND " + round);
			if (round == 3) {((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("DECIDER");}
			question = game.currentQuestion();
			answerButton.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.INVISIBLE);

			// Only rounds 2 and 4 show the presenter. Round 4 overwrites the first text, and the
			// presenter is hidden after 2000 ms through hidePresenter.
			if (game.currentRoundNumber() == 2 || game.currentRoundNumber() == 4) {
				presenterView.addAlexSpeaking(this);
				presenterView.setText("Let's see their first answer");
				if (game.currentRoundNumber() == 4) presenterView.setText("Let's see your opponent's answers");
     			final java.util.Timer presenterTimer = new java.util.Timer();
     			presenterTimer.schedule(
     			        new java.util.TimerTask() {
     			            @Override
     			            public void run() {
     			                presenterTimer.cancel();
     			                runOnUiThread(new Runnable() {
     			                	public void run() {
     			                		hidePresenter();
     			                	}
     			                });
     			            }
     			        }, 2000);
			}
		}
		
		// Update the view
		if (!showingAnswers) {
			answerText.setVisibility(View.VISIBLE);
			showingAllAnswersView.setVisibility(View.INVISIBLE);
			adapter.clear();
			for (Answer answer : question.getAnswerObjects()) {
				adapter.add(answer);
			}
			adapter.notifyDataSetChanged();
		
		} else {
			answerText.setVisibility(View.GONE);
			answerButton2.setVisibility(View.GONE);
			showingAllAnswersTitle.setText("");
			showingAllAnswersView.setVisibility(View.VISIBLE);
			showAllPossibleAnswers();
		}
		// The info button appears only when the question has non-blank extra text, and the info
		// text always starts hidden.
		questionText.setText(question.getText().toUpperCase());
		String extraText = question.getExtra_text();
		if (UserInterfaceUtils.isNotBlank(extraText)) {
			questionInfoText.setText(extraText.toUpperCase());
			questionInfoText.setVisibility(View.GONE);
			questionInfoButton.setVisibility(View.VISIBLE);
		} else {
			questionInfoText.setVisibility(View.GONE);
			questionInfoButton.setVisibility(View.GONE);
		}
		
		if (game.isPracticeGame() && game.getState() == Game.GameState.QUESTION3_ROUND1) {
			showPracticeOverlay();
			super.presenterView.addAlexSpeaking(this);
			super.presenterView.setText("Tap the 'I' button to see question info.");
		}
		
		// Redraws any helpers already used for this question, for example after returning from the
		// shop.
		setupHelpers();
	}
	
	/**
	 * In the practice game's round 4, this sets practiceStep to 100 so that the next
	 * continuePractice call reaches the helper walkthrough at 101.
	 */
	private void hidePresenter() {
		presenterView.setVisibility(View.GONE);
		
		if (game.isPracticeGame() && game.getState() == Game.GameState.QUESTION3_ROUND4) {
			showPracticeOverlay();
			super.presenterView.addAlexSpeaking(this);
			super.presenterView.setText("Ooh tricky! Let's use a Pointer to help us.");
			practiceStep = 100;
		}
	}
	
	/**
	 * The practice branch makes no network call. It writes fixed answers into question 3 and
	 * advances the state locally: QUESTION3_ROUND1 moves to QUESTION3_ROUND2, and any other state
	 * moves to GAME_OVER.
	 */
	private void play() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(playButton.getWindowToken(), 0);
		SoundManager.getInstance(FreeTextQuestionActivity.this).playSound(FreeTextQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		if (game.isPracticeGame()) {
			if (game.getState() == Game.GameState.QUESTION3_ROUND1) {
				game.getQuestion3().setUserAnswers("NEPTUNE");
				game.getQuestion3().setUserAnswerMatch("3");
				game.setState(GameState.QUESTION3_ROUND2);
			} else {
				game.getQuestion3().getUserAnswersArray().add("VENUS");
				game.getQuestion3().getUserAnswerMatchArray().add(0);
				game.setState(GameState.GAME_OVER);
			}
			playButton.setVisibility(View.INVISIBLE);
			presenterView.addAlexSpeaking(FreeTextQuestionActivity.this);
			presenterView.setText("Let's see if you're correct...");
 			final java.util.Timer timer = new java.util.Timer();
 			timer.schedule(
 			        new java.util.TimerTask() {
 			            @Override
 			            public void run() {
 			                timer.cancel();
 			                runOnUiThread(new Runnable() {
 			                	public void run() {
 			                		// The countdown is skipped if the screen is paused when the
 			                		// two seconds end.
 			                		if (!isPaused()) showCountdown(game);
 			                	}
 			                });
 			            }
 			        }, 2000);
		} else if (UserInterfaceUtils.isNotBlank(answerText.getText().toString())) {
			progressDialog = UserInterfaceUtils.showProgressDialog(FreeTextQuestionActivity.this, "Sending...", progressDialog);
			new Thread(new Runnable() {
				public void run() {
					final Game newGame = WebService.getInstance().answerFreeTextWithGame(FreeTextQuestionActivity.this, game, answerText.getText().toString());
					runOnUiThread(new Runnable() {
						public void run() {
							completePlay(newGame);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * If the returned game has the same state as the old one, the answer is counted as not
	 * accepted. The play button then stays visible, so the player can try again.
	 */
	private void completePlay(final Game newGame) {

		// Already in the UI thread when this happens
		progressDialog.dismiss();
		
		// The new game's state should differ from the old one's
		if (newGame == null || newGame.getState().equals(game.getState())) {
			UserInterfaceUtils.showToastMessage(this, "There was an error, please check your connection and try again.");
		} else {
			playButton.setVisibility(View.INVISIBLE);
			LocalGameDataManager.sharedInstance(this).updateGame(this, newGame);
			presenterView.addAlexSpeaking(FreeTextQuestionActivity.this);
			presenterView.setText("Let's see if you're correct...");
 			final java.util.Timer timer = new java.util.Timer();
 			timer.schedule(
 			        new java.util.TimerTask() {
 			            @Override
 			            public void run() {
 			                timer.cancel();
 			                runOnUiThread(new Runnable() {
 			                	public void run() {
 			                		if (!isPaused()) showCountdown(newGame);
 			                	}
 			                });
 			            }
 			        }, 2000);
		}
	}
	
	/**
	 * The question and round come from the old game, since newGame has already moved on. In
	 * practice, the state was advanced by play(), so QUESTION3_ROUND2 means round 1 was just
	 * played and any other state means round 4. The last answer in the returned question's list is
	 * taken as the one just played.
	 */
	private void showCountdown(Game newGame) {
		
		int questionToUse = game.currentQuestionNumber();
		int roundToUse = game.currentRoundNumber();

		if (game.isPracticeGame()) {
			questionToUse = 3;
			if (game.getState() == GameState.QUESTION3_ROUND2) { roundToUse = 1; } else { roundToUse = 4; }
		}
		
		List<Answer> answers = newGame.questionByNumber(questionToUse).getAnswerObjects();
		Answer answer = answers.get(answers.size()-1);

		// Stays -1 for rounds 1 and 2. Round 3: the +100 on both sides cancels in the comparison.
		// If p1 < p2, the result is p1+100-p2, so 40 and 70 give 70; otherwise it is p1-p2, so 80
		// and 50 give 30. Round 4 uses the absolute difference, so 40 and 70 give 30. The totals
		// come from the question field set in onResume.
		int scoreToBeat = -1;
		if (roundToUse == 3 || roundToUse == 4) {
			int player1Points = question.getPlayerTotalScore(1);
			int player2Points = question.getPlayerTotalScore(2);

			if (roundToUse == 3 && ((player1Points + 100) < (player2Points + 100))) scoreToBeat = (player1Points + 100) - player2Points;
			else if (roundToUse == 3 && ((player2Points + 100) <= (player1Points + 100))) scoreToBeat = player1Points - player2Points;
			if (roundToUse == 4) scoreToBeat = Math.abs(player1Points - player2Points);
		}
		
		// Fixed scores to beat for the practice game
		if (game.isPracticeGame()) {
			if (game.getState() == GameState.QUESTION3_ROUND2) {
				scoreToBeat = 0;
			} else {
				scoreToBeat = 90;
			}
		}
		
		Intent intent = new Intent(FreeTextQuestionActivity.this, CountdownActivity.class);
		intent.putExtra("game", newGame);
		intent.putExtra("score", answer.getScore());
		intent.putExtra("scoreToBeat", scoreToBeat);
		intent.putExtra("question", newGame.questionByNumber(questionToUse));
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Do nothing
	}
	
	private TextView showingAllAnswersTitle;
	private View showingAllAnswersView;
	
	private Button showingAllAnswersPossibleAnswersButton;
	private Button showingAllAnswersPlayedAnswersButton;
		
	/**
	 * Rows are read by position from the list this adapter was built with, so add and clear from
	 * the activity change what getView sees.
	 */
	private class FreeTextQuestionAdapter extends ArrayAdapter<Answer> {

		private List<Answer> items;

		public FreeTextQuestionAdapter(Context context, int textViewResourceId, List<Answer> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new row only when convertView
			// is null.
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.free_text_question_row, null);
			}
			
			Answer answer = items.get(position);
			if (answer == null) return v;
			
			ScoreRingView scoreRing = (ScoreRingView)v.findViewById(R.id.AnswerScoreRing);
			TextView textLabel = (TextView)v.findViewById(R.id.FreeTextRowText);
			ImageView answerImage = (ImageView)v.findViewById(R.id.AnswerImage);
			
			// On the possible-answers tab every row gets the same avatar and a yellow ring.
			// Otherwise rows 0 and 3 get player 1's image and a pink ring, and all other rows get
			// player 2's image and a blue ring.
			if (showingAnswers && showingAllAnswersPossibleAnswersButton.isSelected()) {
				answerImage.setImageResource(R.drawable.avatarpointless_);
				scoreRing.setYellow();
			} else {
				if (position == 0 || position == 3) {
					DrawableManager.fetchDrawableOnThread(game.getPlayer1().getImageUrl(), answerImage);
					scoreRing.setPink();
				} else {
					DrawableManager.fetchDrawableOnThread(game.getPlayer2().getImageUrl(), answerImage);
					scoreRing.setBlue();
				}
			}
		
			scoreRing.setNewScore(answer.getScore());
			textLabel.setText(answer.getAnswer().toUpperCase());
			
			// Animate each item as it comes in
			if (animatedScores == false && showingAnswers == false) {
				int numAnswers = question.getUserAnswersArray().size();
				if (numAnswers == 1 || (numAnswers == 3 && position > 0)) {
					Animation anim = AnimationUtils.loadAnimation(FreeTextQuestionActivity.this, R.anim.anim_slide_in_right);
					v.findViewById(R.id.FreeTextRowParentView).startAnimation(anim);
					scoreRing.animateToScore(answer.getScore());
				}
				
				if (position == numAnswers - 1) animatedScores = true;
			}
			
			return v;
		}
	}
		
	@Override
	protected boolean showRestart() {
		return false;
	}
	
	/**
	 * Only Enter key-down is consumed, to hide the keyboard. All other keys pass through, so
	 * typing in the field is unaffected.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(playButton.getWindowToken(), 0);
	    	handled = true;
	    }
	    
		return handled;
	}

	/**
	 * Steps 1 and 2 follow the round 1 practice overlay: each flips the info text once, showing it
	 * and then hiding it again. Steps 101 to 103 follow hidePresenter's jump to 100 in round 4.
	 * Any other step value hides the practice overlay.
	 */
	@Override
	protected void continuePractice() {
		practiceStep++;
		if (practiceStep == 101) {
			// Show the helpers and advice
			helpersView.setVisibility(View.VISIBLE);
			// Fixed counts of 0 hints and 1 reveal, so only the Reveal button is enabled.
			helperHintCountInt = 0;
			helperRevealCountInt = 1;
			helperHintCount.setText("0");
			helperRevealCount.setText("1");
			useHelperReveal.setEnabled(true);
			useHelperHint.setEnabled(false);
			
			super.presenterView.setText("Use Reveal to show the highest answer. Tap 'Use Reveal' now.");
		} else if (practiceStep == 102) {
			// Sets the reveal index directly on question 3 and redraws the helper fields, with no
			// web service call.
			game.getQuestion3().setPlayer1_reveal_index(4);
			setupHelpers();
			
			super.presenterView.setText("If we were really stuck we could play \"Mars\"...");
			helpersView.setVisibility(View.GONE);
		} else if (practiceStep == 103) {
			super.presenterView.setText("I have a better idea, let's guess \"Venus\". Tap the pencil ...");			
		} else if (practiceStep == 1) {
			flip();
			super.presenterView.setText("Unlucky for Pluto, better not say that!");
		} else if (practiceStep == 2) {
			flip();
			super.presenterView.setText("Difficult! try \"Neptune\". Tap the pencil or answer button ...");
		} else {
			practiceGameOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Field defaults are 0; they are set from the server's strings in setupHelpers(Map) or to
	 * fixed values in continuePractice, and they decide whether each helper button is enabled.
	 */
	int helperRevealCountInt;
	int helperHintCountInt;
	private Button useHelperReveal;
	private Button useHelperHint;
	private TextView helperRevealCount;
	private TextView helperHintCount;
	private View helpersView;
	private FreeTextQuestionAdapter adapter;
}
