/*
 * Runs one multiple-choice question screen. It reads a Game from the launching intent and lists
 * four answer slots of the current question, either slots 0–3 or slots 4–7. The player picks an
 * empty row, types an answer and plays it. WebService calls for answering and for helpers run on
 * background threads and return through runOnUiThread; a played answer is stored locally and,
 * after 3 seconds, goes to CountdownActivity with its score and a target score. With the
 * showingAnswers extra the screen instead shows finished boards read-only, with two board buttons
 * and a continue button to the summary. Practice games follow a scripted path with fixed answers
 * and presenter prompts, and indexesToShow, selectedIndex and selectedAnswer are shared by the
 * adapter, the input callbacks and play.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for its own rows. As TextWatcher it tracks typed text, as OnClickListener
 * it takes row answer-button taps (the row position is in the button tag), and as OnKeyListener it
 * handles Enter in the answer fields.
 */
public class MultipleChoiceQuestionActivity extends PauseViewController implements TextWatcher, OnClickListener, OnKeyListener {

	/**
	 * Refilled by setupTable whenever indexesToShow or question changes.
	 */
	private MultipleChoiceQuestionAdapter adapter;
	private Game game;
	private Question question;
	private TextView questionText;
	private TextView questionInfoText;
	private Button questionInfoButton;
	private Button playButton;
	private Button continueButton;
	private View helpersView;
	private Button useHelperHint;
	private Button useHelperReveal;
	
	private View showingAnswersView;
	private Button showingAnswersBoard1Button;
	private Button showingAnswersBoard2Button;
	private Button helpersButton;
	/**
	 * Slot indexes shown in the four rows, in row order, so row p shows slot indexesToShow.get(p).
	 * Every assignment in this class uses either {0,1,2,3} or {4,5,6,7}.
	 */
	private List<Integer> indexesToShow;
	private Button closeKeyboardButton;
	private Dialog progressDialog;
	private EditText selectedAnswerText;
	/**
	 * Row position (0–3) chosen for typing, not the slot index; -1 means none, and then play sends
	 * nothing in a non-practice game.
	 */
	private int selectedIndex = -1;
	/**
	 * Raw text from afterTextChanged, cleared when a different empty row is selected and on each
	 * play-mode resume.
	 */
	private String selectedAnswer;
	private TextView helperRevealCount;
	private TextView helperHintCount;
	private TextView showingAnswersTitle;
	private PresenterView myPresenterView;
	/**
	 * Set once the pointer-hint overlay has been configured, so later resumes only make it visible
	 * again.
	 */
	private boolean shownPresenterHint;
	/**
	 * True when the intent carries the showingAnswers extra, which switches the screen to
	 * read-only review.
	 */
	private boolean showingAnswers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_choice_question);
		
        // Header and footer are added before setListAdapter at the end, the order ListView needs
        // on older platform versions.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView =  inflater.inflate(R.layout.multiple_choice_header, null);
        getListView().addHeaderView(headerView);
		
	
		questionText = (TextView)findViewById(R.id.QuestionText);
		questionInfoText = (TextView)findViewById(R.id.QuestionInfoText);
		questionInfoButton = (Button)findViewById(R.id.QuestionInfoButton);

        Button pauseButton = (Button)findViewById(R.id.MultipleChoiceQuestionPauseButton);
        pauseButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg0) {
        		showPause();
        	}
        });
        
        playButton = (Button)findViewById(R.id.MultipleChoiceQuestionPlayButton);
        // Play stays disabled until afterTextChanged sees non-blank text.
        playButton.setEnabled(false);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		
		questionInfoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				flip();
			}
		});	
		helpersView = findViewById(R.id.HelpersView);
		helperHintCount = (TextView)findViewById(R.id.HelperHintCount);
		helperRevealCount = (TextView)findViewById(R.id.HelperRevealCount);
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
		
		continueButton = (Button)findViewById(R.id.MultipleChoiceContinueButton);
		continueButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				continueGame();
			}
		});
		showingAnswersView = findViewById(R.id.MultipleChoiceShowingAnswers);
		showingAnswersBoard1Button = (Button)findViewById(R.id.MultipleChoiceBoard1Button);
		showingAnswersBoard1Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showBoard1();
			}
		});
		showingAnswersBoard2Button = (Button)findViewById(R.id.MultipleChoiceBoard2Button);
		showingAnswersBoard2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showBoard2();
			}
		});
		showingAnswersTitle = (TextView)findViewById(R.id.MultipleChoiceShowingAnswerTitle);
		
		helpersButton = (Button)findViewById(R.id.MultipleChoiceQuestionHelpersButton); 
		helpersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showHelpers();
			}
		});
		
		// Swallow taps on the helpers panel so they don't reach the views behind it
		findViewById(R.id.HelpersContentView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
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
				Intent intent = new Intent(MultipleChoiceQuestionActivity.this, ShopActivity.class);
				startActivity(intent);
			}
		});	
		
		myPresenterView = (PresenterView)findViewById(R.id.MultipleChoicePresenterView);		
		adapter = new MultipleChoiceQuestionAdapter(this, R.layout.single_player_question_row, new ArrayList<Answer>());


		// A 1000-pixel tall footer lets the last rows scroll well up the screen; passing false for
		// isSelectable keeps it from acting as a list item.
		View footerView =  new View(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 1000);
		footerView.setLayoutParams(params);
		getListView().addFooterView(footerView, null, false);
		
		setListAdapter(adapter);
		
	}
	
	/**
	 * Swaps the visibility of the question text and the extra-info text; starting from question
	 * shown and info hidden, each tap shows exactly one of them.
	 */
	private void flip() {
		logEvent("User taps 'i' button");
		questionInfoText.setVisibility(questionInfoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		questionText.setVisibility(questionText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
	}	

	/**
	 * Hands the current game to GameSummaryActivity and finishes, so going back does not return to
	 * this screen.
	 */
	private void continueGame() {
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		Intent intent = new Intent(this, GameSummaryActivity.class);
		intent.putExtra("game", game);
		startActivity(intent);
		finish();
	}

	/**
	 * Rebuilds the screen from the intent on each resume, which is why useHelper writes its new
	 * game back into the intent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Requires a Game under the "game" extra; game, question, mode and board are all reset
		// from it.
		game = (Game)this.getIntent().getExtras().get("game");
		question = game.currentQuestion();
		showingAnswers = getIntent().hasExtra("showingAnswers");
		showingAnswersView.setVisibility(View.INVISIBLE);
		indexesToShow = Arrays.asList(0,1,2,3);
		
		// Play mode in rounds 3 and 4 starts on the second board (slots 4–7); review mode and
		// rounds 1–2 start on the first.
		if (!showingAnswers && game.currentRoundNumber() > 2) {
			indexesToShow = Arrays.asList(4,5,6,7);
		}		
		
		if (showingAnswers) {
			SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.DISPLAY_SWEEP.ordinal(), false);
			// The label number comes from the last answered question's number, with 3 shown as
			// DECIDER.
			int round = game.lastQuestionNumberAnswered();
			((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("ROUND " + round);
			if (round == 3) {
				((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("DECIDER");
			}			
			helpersButton.setVisibility(View.INVISIBLE);
			
			showingAnswersView.setVisibility(View.VISIBLE);
			question = game.lastQuestionAnswered(); 
			continueButton.setVisibility(View.VISIBLE);
			showingAnswersTitle.setText("");
			// Matches the first-board slots set above.
			showingAnswersBoard1Button.setSelected(true);
		} else {
			// True means the pointer-hint overlay is showing; the round 2/4 walkthrough then waits
			// for that overlay to be tapped instead of starting here.
			boolean shownPointer = showPointerHintIfNeeded();
			// A one-shot timer fades the pointer shine out after 500 ms; the view work is moved to
			// the UI thread and the timer cancels itself.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {				
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							findViewById(R.id.PointerShine).setAlpha(1f);
							findViewById(R.id.PointerShine).startAnimation(AnimationUtils.loadAnimation(MultipleChoiceQuestionActivity.this, R.anim.fade_out));
						}
					});					
				}
			}, 500);
			
			showingAnswersTitle.setText("");
			question = game.currentQuestion();
			// Starts the looping question music and keeps its handle.
			musicLoop = SoundManager.getInstance(this).loopSound(this, SoundManager.SOUNDS.FINAL_60S.ordinal(), false);
			int round = game.currentQuestionNumber();
			((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("ROUND " + round);
			if (round == 3) {
				((TextView)findViewById(R.id.SmallRoundNumberTextView)).setText("DECIDER");
			}			
			continueButton.setVisibility(View.INVISIBLE);
			// Clears any earlier selection so play needs a fresh row choice and typed text.
			playButton.setEnabled(false);
			selectedAnswer = null;
			selectedIndex = -1;	
			// In rounds 2 and 4 the presenter first walks through the answers already on the
			// board.
			if (!shownPointer && (game.currentRoundNumber() == 2 || game.currentRoundNumber() == 4)) {
				showFirstBoard();
			}
		}
		
		if (game.isPracticeGame() && game.getState() == Game.GameState.QUESTION1_ROUND1) {
			showPracticeOverlay();
			presenterView.addAlexSpeaking(this);
			presenterView.setText("I think the answer to \"Song 2\" is Blur, tap the pencil.");
			
		}
		
		
		// The info button appears only when the question has extra text; the info text itself
		// starts hidden until flip.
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
		game.isPracticeGame();
		// Rows are built last, once question and indexesToShow are final for this mode.
		setupTable();
	}

	/**
	 * Whether hidePresenter has already moved to the second board during the round-4 walkthrough.
	 */
	boolean shownFirst;
	
	/**
	 * Round 2 keeps the first board and hides the presenter after 2 s. Round 4 switches back to
	 * the first board, and after 4 s hidePresenter shows the second board for another 2 s before
	 * hiding.
	 */
	private void showFirstBoard() {
		myPresenterView.addAlexSpeaking(this);
		myPresenterView.setText("Let's see their answer to the first board...");
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.DISPLAY_SWEEP.ordinal(), false);
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.CHARACTER_SWOOSH.ordinal(), false);		
		// Reset so hidePresenter takes its second-board step once per walkthrough.
		shownFirst = false;
		if (game.currentRoundNumber() == 4) {
			indexesToShow = Arrays.asList(0,1,2,3);	
			setupTable();
			myPresenterView.setText("Let's see your opponent's answers");
		}
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {					
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						hidePresenter();	
					}
				});
			}
		}, game.currentRoundNumber() == 4 ? 4000 : 2000);
	}
	
	/**
	 * Called from timers on the UI thread. It hides the presenter in review mode, in rounds up to
	 * 2, or once the second board has been shown; otherwise it shows slots 4–7, sets shownFirst
	 * and reschedules itself, so the next call hides.
	 */
	private void hidePresenter() {
		if (showingAnswers || game.currentRoundNumber() <= 2 || shownFirst) {
			myPresenterView.setVisibility(View.INVISIBLE);
			// At the practice game's round-4 step this starts the Pointer tutorial; practiceStep
			// 100 makes the next continuePractice call reach step 101.
			if (game.isPracticeGame() && game.getState() == GameState.QUESTION1_ROUND4) {				
				showPracticeOverlay();
				presenterView.addAlexSpeaking(this);
				presenterView.setText("This is hard! Time to use a Pointer I think...");
				practiceStep = 100;
			}
		} else {
			shownFirst = true;
			indexesToShow = Arrays.asList(4,5,6,7);	
			setupTable();
			myPresenterView.setText("Let's see their second answer");
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {					
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							hidePresenter();	
						}
					});
				}
			}, 2000);			
			
		}
	}

	/**
	 * Hides the keyboard, then either scripts a practice answer or submits the typed one.
	 */
	private void play() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(playButton.getWindowToken(), 0);
	    SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		// Practice answers are written straight into question 1 with no server call: round 1
		// records BLUR at slot 1 and later practice plays append THE CLASH at slot 4, each with
		// match value 1, and the state moves on.
		if (game.isPracticeGame()) {		
			if (game.getState() == GameState.QUESTION1_ROUND1) {
				game.getQuestion1().setUserAnswers("BLUR");
				game.getQuestion1().setIndexes("1");
				game.getQuestion1().setUserAnswerMatch("1");
				game.setState(GameState.QUESTION1_ROUND2);
			} else {
				game.getQuestion1().getUserAnswersArray().add("THE CLASH");
				game.getQuestion1().getIndexesArray().add(4);
				game.getQuestion1().getUserAnswerMatchArray().add(1);
				game.setState(GameState.QUESTION2_ROUND1);
			}
			playButton.setVisibility(View.INVISIBLE);
			myPresenterView.addAlexSpeaking(this);
			SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.CHARACTER_SWOOSH.ordinal(), false);
			myPresenterView.setText("Let's count down the score...");
			// After 3 s the countdown opens only if the activity is not paused at that moment; the
			// task runs once.
			new Timer().schedule(new TimerTask() {					
				@Override
				public void run() {
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							if (!MultipleChoiceQuestionActivity.this.isPaused()) {
								showCountdown(game);	
							}
						}
					});
				}
			}, 3000);						
		} else if (selectedIndex >= 0) {
			progressDialog = UserInterfaceUtils.showProgressDialog(MultipleChoiceQuestionActivity.this, null, null);
			// The network call runs off the UI thread and its result is passed back through
			// runOnUiThread to completePlay.
			new Thread(new Runnable() {
				public void run() {
					final Game newGame = WebService.getInstance().answerMultipleChoiceWithGame(MultipleChoiceQuestionActivity.this, game, selectedAnswer, indexesToShow.get(selectedIndex));
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							completePlay(newGame);
						}
					});
				}
			}).start();
		}
	}	
	
	/**
	 * A null game, or one whose state has not moved on, counts as a failed submission: a toast
	 * shows and play stays visible for another try.
	 */
	private void completePlay(final Game newGame) {
		progressDialog.dismiss();
		if (newGame == null || newGame.getState() == game.getState()) {
			UserInterfaceUtils.showToastMessage(this, "There was an error, please check your connection and try again.");
		} else {
			playButton.setVisibility(View.INVISIBLE);	
			// The new game is stored locally, while this activity's game field keeps the old one,
			// which showCountdown reads for question and round numbers.
			LocalGameDataManager.sharedInstance(this).updateGame(this, newGame);
			myPresenterView.addAlexSpeaking(this);	
			SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.CHARACTER_SWOOSH.ordinal(), false);
			myPresenterView.setText("Let's count down the score...");
			new Timer().schedule(new TimerTask() {					
				@Override
				public void run() {
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							if (!MultipleChoiceQuestionActivity.this.isPaused()) {
								showCountdown(newGame);						
							}
						}
					});
				}
			}, 3000);			
		}
		
	}
	
	/**
	 * Question and round numbers come from the game as it was before answering; the scored answer
	 * comes from newGame.
	 */
	private void showCountdown(Game newGame) {
		int questionToUse = game.currentQuestionNumber();
		int roundToUse = game.currentRoundNumber();
		// Practice always uses question 1; state QUESTION1_ROUND2 (just after the round-1 play)
		// counts as round 1, any other state as round 4.
		if (game.isPracticeGame()) {
			questionToUse = 1;
			if (game.getState() == GameState.QUESTION1_ROUND2) {
				roundToUse = 1;
			} else {
				roundToUse = 4;
			}
			
		}
		List<Answer> allAnswers = newGame.questionByNumber(questionToUse).getMultipleQuestionAnswers();		
		// The answer just scored is taken as the last entry in newGame's answer list for that
		// question.
		Answer answer = allAnswers.get(allAnswers.size() - 1);
		Intent intent = new Intent(this,CountdownActivity.class);
		intent.putExtra("game", newGame);
		// -1 means no target, which rounds 1 and 2 keep.
		int scoreToBeat = -1;
		// Totals come from this screen's question, before the new answer. Round 3 with player 1 on
		// 40 and player 2 on 70 gives 40+100−70 = 70; with 70 and 40 it gives 30. Round 4 gives
		// the gap, so 40 and 70 give 30.
		if (roundToUse == 3 || roundToUse == 4) {
			int player1Points = question.getPlayerTotalScore(1);
			int player2Points = question.getPlayerTotalScore(2);
			if (roundToUse == 3 && ((player1Points+100) < (player2Points+100))) {
				scoreToBeat = ((player1Points+100) - (player2Points));
			} else if (roundToUse == 3 && ((player2Points+100) <= (player1Points+100))) {
				scoreToBeat = ((player1Points) - (player2Points));
			}
			if (roundToUse == 4) {
				scoreToBeat = Math.abs(player1Points - player2Points);
			}			
		}
		// Practice play has already added the answer just given to player 1's total; the target
		// is reckoned without it, as the real game does before the answer is played.
		if (game.isPracticeGame() && roundToUse == 4)
			scoreToBeat = Math.abs(question.getPlayerTotalScore(1) - answer.getScore() - question.getPlayerTotalScore(2));
		// CountdownActivity gets the new game, the target and the answer's score; finishing
		// removes this screen from the back stack.
		intent.putExtra("scoreToBeat", scoreToBeat);
		intent.putExtra("score", answer.getScore());	
		startActivity(intent);
		finish();
	}
	
	
	private void closeHelpers() {
		helpersView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * In a real game this fetches helper counts on a background thread and opens the panel only if
	 * a map came back; in a practice game the button does nothing here, and continuePractice opens
	 * the panel itself.
	 */
	private void showHelpers() {
		if (!game.isPracticeGame()) {
			progressDialog = UserInterfaceUtils.showProgressDialog(this, "Loading...", progressDialog);
			new Thread(new Runnable() {
				public void run() {
					final Map<String, String> results = WebService.getInstance().getHelpers(MultipleChoiceQuestionActivity.this);
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							progressDialog.dismiss();
							if (results == null) {
								UserInterfaceUtils.showToastMessage(MultipleChoiceQuestionActivity.this, "Please check your connection.");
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
	 * Parsed from the server's strings; a parse failure leaves that count, and any not yet parsed,
	 * at its previous value (0 initially).
	 */
	int helperRevealCountInt;
	int helperHintCountInt;
	private void setupHelpers(Map<String,String> results) {
		helperRevealCount.setText(results.get("helper_reveal_count"));
		helperHintCount.setText(results.get("helper_hint_count"));
		try { 
			helperRevealCountInt = Integer.parseInt(results.get("helper_reveal_count"));
			helperHintCountInt = Integer.parseInt(results.get("helper_hint_count"));
		} catch (Exception ex) {}
		
		int yourHintIndex = game.getYourHintIndex();
		int yourRevealIndex = game.getYourRevealIndex();	
		// A helper button is enabled only when the player has at least one of that kind and its
		// index in the game is still negative, meaning not used.
		useHelperReveal.setEnabled(helperRevealCountInt > 0 && yourRevealIndex < 0);
		useHelperHint.setEnabled(helperHintCountInt > 0 && yourHintIndex < 0);
		
		
	}
	
	/**
	 * Asks the server to apply a hint or reveal to the current game, off the UI thread.
	 */
	private void useHelper(final String type) {
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		progressDialog = UserInterfaceUtils.showProgressDialog(this, "Loading...", progressDialog);
		new Thread(new Runnable() {
			public void run() {
				final Game newGame = WebService.getInstance().useHelperForGame(MultipleChoiceQuestionActivity.this, game, type);
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						progressDialog.dismiss();
						if (newGame == null) {
							UserInterfaceUtils.showToastMessage(MultipleChoiceQuestionActivity.this, "Please check your connection");											
						} else {
							// The new game also goes back into the intent, because onResume
							// reloads the game from it; question is refreshed and the rows redrawn
							// so getView shows the new hint or reveal.
							game = newGame;
							trackHelper(type, game);
							Intent intent = getIntent();
							intent.putExtra("game", game);
							setIntent(intent);
							question = newGame.currentQuestion();
							helpersView.setVisibility(View.INVISIBLE);
							LocalGameDataManager.sharedInstance(MultipleChoiceQuestionActivity.this).updateGame(MultipleChoiceQuestionActivity.this, newGame);
							setupTable();
						}
					}        	
		        });    			
			}
		}).start();  		
	}	
	
	/**
	 * Review-mode board switch: sets the slots, marks the matching button selected and rebuilds
	 * the rows; showBoard2 does the same for slots 4–7.
	 */
	private void showBoard1() {
		indexesToShow = Arrays.asList(0,1,2,3);
		showingAnswersBoard1Button.setSelected(true);
		showingAnswersBoard2Button.setSelected(false);
		setupTable();
	}
	
	private void showBoard2() {
		indexesToShow = Arrays.asList(4,5,6,7);
		showingAnswersBoard2Button.setSelected(true);
		showingAnswersBoard1Button.setSelected(false);
		setupTable();
	}
	
	/**
	 * Adds one Answer per shown slot, holding only the slot's text. getView rereads everything
	 * from question by slot, so these items mainly set the row count. The question's answer list
	 * must reach the highest shown slot, or get throws.
	 */
	private void setupTable() {
		adapter.clear();				
		List<String> answers = question.getAnswersArray();		
		for (int index : indexesToShow) {
			Answer answerObject = new Answer();
			answerObject.setAnswer(answers.get(index));
			adapter.add(answerObject);
		}
		adapter.notifyDataSetChanged();
	}	
	
	/**
	 * Row taps do nothing; rows are selected through their answer button or by focusing their
	 * field.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}


	/**
	 * Builds each row from the game and question for slot indexesToShow[position], not from the
	 * adapter item.
	 */
	private class MultipleChoiceQuestionAdapter extends ArrayAdapter<Answer> {
		private List<Answer> items;
		

		public MultipleChoiceQuestionAdapter(Context context, int textViewResourceId, List<Answer> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the listeners, tag and most visibilities are set again on each
			// call.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) MultipleChoiceQuestionActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.multiple_choice_question_row, null);
			}
			
			final EditText answerEditText = (EditText)row.findViewById(R.id.MultipleChoicePlayerResponseField);
			answerEditText.setHintTextColor(0x99ffffff);
			final EditText playerHintField = (EditText)row.findViewById(R.id.MultipleChoiceAnswerHintField);
			final Button answerButton = (Button)row.findViewById(R.id.MultipleChoiceRowAnswerButton);
			ScoreRingView scoreRing = (ScoreRingView)row.findViewById(R.id.AnswerScoreRing);
			TextView questionLabel = (TextView)row.findViewById(R.id.MultipleChoiceRowQuestionText);
			TextView answerLabel = (TextView)row.findViewById(R.id.MultipleChoiceRowAnswerText);
			ImageView answerImage = (ImageView)row.findViewById(R.id.AnswerImage);
			View lowerView = (View)row.findViewById(R.id.MultipleChoiceRowLowerView);
			View answerView = (View)row.findViewById(R.id.MultipleChoiceAnswerView);
			View lowerViewsContainer = (View)row.findViewById(R.id.MultipleChoiceRowLowerViewsContainer);
			answerButton.setOnClickListener(MultipleChoiceQuestionActivity.this);
			// The tag carries the row position for onClick and is rewritten each time a recycled
			// row is bound.
			answerButton.setTag(position);
			// A recycled row already carries this watcher; it is added once only.
			answerEditText.removeTextChangedListener(MultipleChoiceQuestionActivity.this);
			answerEditText.addTextChangedListener(MultipleChoiceQuestionActivity.this);
			answerEditText.setOnKeyListener(MultipleChoiceQuestionActivity.this);
		
			// Focusing a field selects its row; the listener captures this call's position and is
			// replaced on every bind.
			answerEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						selectPosition(position);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					} else {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					}                   
				}
			});
			
			

			int yourHintIndex = game.getYourHintIndex();
			int yourRevealIndex = game.getYourRevealIndex();
	        
	        // Maps row to slot; for example row 1 on the second board is slot 5.
	        int actualIndex = indexesToShow.get(position); 
			
			// Null means nobody has answered this slot yet.
			Answer answer = question.getMultipleQuestionAnswer(actualIndex);
			String text = "";
			// Per-slot question text is optional; a slot past the end of that list shows an empty
			// label.
			if (actualIndex < question.getQuestionsArray().size()) {
				text = question.getQuestionsArray().get(actualIndex);				
			} 
			
			// Defaults for every case: lower views hidden, pink ring and the actual-answer line
			// hidden.
			lowerViewsContainer.setVisibility(View.GONE);
			scoreRing.setPink();
			row.findViewById(R.id.MultipleChoiceActualAnswerView).setVisibility(View.GONE);
			if (showingAnswers) {
				String answerText = question.getAnswersArray().get(actualIndex);
				int score = question.getScoresArray().get(actualIndex);
				answerImage.setImageResource(R.drawable.avatarpointless_);
				if (answer != null) {
					// Answers with index 0 or 3 belong to player 1 (player 1's image, pink ring);
					// any other index uses player 2 (blue ring).
					String imageUrl = answer.getIndex() == 0 || answer.getIndex() == 3 ? game.getPlayer1().getImageUrl() : game.getPlayer2().getImageUrl();
					DrawableManager.fetchDrawableOnThread(imageUrl, answerImage);
					answerLabel.setText(answer.getAnswer().toUpperCase());
					scoreRing.setNewScore(answer.getScore());
					if (answer.getIndex() == 0 || answer.getIndex() == 3) {
						scoreRing.setPink();
					} else {
						scoreRing.setBlue();
					}
					// A score of 100 adds a second line with the slot's own answer text and its
					// score from the question's lists, in yellow.
					if (answer.getScore() == 100) {
						row.findViewById(R.id.MultipleChoiceActualAnswerView).setVisibility(View.VISIBLE);
						
						((TextView)row.findViewById(R.id.MultipleChoiceRowActualAnswerText)).setText(answerText.toUpperCase());
						((ScoreRingView)row.findViewById(R.id.ActualAnswerScoreRing)).setNewScore(score);
						((ScoreRingView)row.findViewById(R.id.ActualAnswerScoreRing)).setYellow();
						
					}
				} else {
					// A slot nobody answered shows the slot's answer and score in yellow.
					answerLabel.setText(answerText.toUpperCase());
					scoreRing.setNewScore(score);
					scoreRing.setYellow();
				}
				lowerViewsContainer.setVisibility(View.VISIBLE);
				lowerView.setVisibility(View.VISIBLE);
				answerView.setVisibility(View.GONE);
				answerEditText.setEnabled(false);
				answerButton.setVisibility(View.GONE);
			} else if (answer != null) {
				// An answered slot in play mode is read-only and shows the answer with its owner's
				// image and colour.
				answerImage.setImageResource(R.drawable.avatarpointless_);
				String imageUrl = answer.getIndex() == 0 || answer.getIndex() == 3 ? game.getPlayer1().getImageUrl() : game.getPlayer2().getImageUrl();
				DrawableManager.fetchDrawableOnThread(imageUrl, answerImage);
				lowerViewsContainer.setVisibility(View.VISIBLE);
				lowerView.setVisibility(View.VISIBLE);
				answerView.setVisibility(View.INVISIBLE);
				answerLabel.setText(answer.getAnswer().toUpperCase());
				answerEditText.setEnabled(false);
				answerButton.setVisibility(View.GONE);
				if (answer.getIndex() == 0 || answer.getIndex() == 3) {
					scoreRing.setPink();
				} else {
					scoreRing.setBlue();
				}						
				scoreRing.setNewScore(answer.getScore());
				// Scores animate once per screen. With one answer every answered row slides in;
				// with three, rows after position 0 do. The flag is set on binding the answer
				// whose index equals numAnswers − 1 (index 2 with three answers), so later rebinds
				// draw scores without animation.
				if (!animatedScores) {
					int numAnswers = question.getUserAnswersArray().size();

					if (numAnswers == 1 || (numAnswers == 3 && position > 0)) {
						Animation anim  = AnimationUtils.loadAnimation(MultipleChoiceQuestionActivity.this, R.anim.anim_slide_in_right);
						row.findViewById(R.id.MultipleChoiceRowParentView).startAnimation(anim);
						scoreRing.animateToScore(answer.getScore());
					} 
					if (answer.getIndex() == (numAnswers - 1)) {
						animatedScores = true;
					}
				}
				
				
			} else {
				// An empty slot: the answer button shows and the helper text and hint are cleared
				// before helpers are applied.
				answerButton.setVisibility(View.VISIBLE);
				answerImage.setImageDrawable(null);
				playerHintField.setText("");
				answerEditText.setHint("");
				// Only the selected row shows an enabled input and takes focus.
				if (position == selectedIndex) {
					lowerView.setVisibility(View.INVISIBLE);
					lowerViewsContainer.setVisibility(View.VISIBLE);
					answerView.setVisibility(View.VISIBLE);
					answerEditText.setEnabled(true);
					answerEditText.requestFocus();
				} else {
					answerView.setVisibility(View.INVISIBLE);
					lowerView.setVisibility(View.INVISIBLE);
					lowerViewsContainer.setVisibility(View.GONE);
				}
				
				// A used reveal fills the helper field with the slot's answer in faded white. A
				// used hint puts hintString of the answer into the input's hint and enables the
				// field. If both name the same slot, only the reveal shows.
				if (yourRevealIndex == actualIndex) {
					answerView.setVisibility(View.VISIBLE);
					lowerViewsContainer.setVisibility(View.VISIBLE);
					playerHintField.setTextColor(0x99ffffff);
					playerHintField.setText(question.getAnswersArray().get(actualIndex).toUpperCase());
				} else if (yourHintIndex == actualIndex) {
					answerView.setVisibility(View.VISIBLE);
					lowerViewsContainer.setVisibility(View.VISIBLE);
					answerEditText.setHint(UserInterfaceUtils.hintString(question.getAnswersArray().get(actualIndex).toUpperCase()));
					answerEditText.setEnabled(true);
				}
			}			

				
			
			
			
			questionLabel.setText(text.toUpperCase());			
			// Restoring the remembered text stops a rebind from wiping what was typed; setText
			// fires the attached watcher, so afterTextChanged checks play against this text again.
			if (position == selectedIndex) {
				answerEditText.setText(selectedAnswer);
				// Practice games replace the hint with the answer the script expects.
				if (game.isPracticeGame()) {
					if (game.getState() == GameState.QUESTION1_ROUND1) {
						answerEditText.setHint("Type \"Blur\" here");
					} else {
						answerEditText.setHint("Type \"The Clash\" here");						
					}
				}
			}
			
			return row;
		}			
		
		
				
	}


	/**
	 * Every row's field has this watcher, so any row's edit lands here. Raw text is stored, and
	 * play is enabled only when the trimmed text is not blank, so "  " leaves it disabled.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		playButton.setEnabled(UserInterfaceUtils.isNotBlank(s.toString().trim()));
		selectedAnswer = s.toString();
		
	}


	/**
	 * Not needed here; only afterTextChanged is used.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	
	/**
	 * Enter key-down in an answer field toggles the soft keyboard and is consumed, so the field
	 * gets no newline; other keys are not handled.
	 */
	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            // hide virtual keyboard
            inputManager.toggleSoftInput(0, 0);
            handled = true;
        }
        return handled;
    }


	/**
	 * Not needed here; only afterTextChanged is used.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}


	/**
	 * The tag set in getView is the row position.
	 */
	@Override
	public void onClick(View v) {
		int position = (Integer)v.getTag();		
		selectPosition(position);
	}
	
	/**
	 * Practice steps pin the selection to the scripted row, row 1 in round 1 and row 0 in round 4,
	 * whichever row was tapped.
	 */
	private void selectPosition(int position) {
		if (game.isPracticeGame() && game.getState() == GameState.QUESTION1_ROUND1) {
			position = 1;
		} 
		if (game.isPracticeGame() && game.getState() == GameState.QUESTION1_ROUND4) {
			position = 0;
		} 
		// Re-selecting the current row does nothing, which also ends the loop where the rebind's
		// requestFocus calls back here for the same row.
		if (selectedIndex != position) {
			
			
			int actualIndex = indexesToShow.get(position);
			Answer userAnswer = question.getMultipleQuestionAnswer(actualIndex);
			
			// Only an empty slot becomes selected; the rows are redrawn so the new row takes
			// focus, and the keyboard is toggled. Choosing an answered row leaves the selection as
			// it was but still disables play below.
			if (userAnswer == null) {
	
				selectedIndex = position;
				// The new row starts empty, not with the text typed in the old one.
				selectedAnswer = null;
				adapter.notifyDataSetChanged();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);				
			}
			playButton.setEnabled(false);
			if (selectedAnswerText != null) {
				selectedAnswerText.removeTextChangedListener(this);			
			}
		}		
	}

	@Override
	protected boolean showRestart() {
		return false;
	}	
	
	/**
	 * Shows the Pointer reminder in real play mode until it is dismissed. Dismissal stores
	 * "shownPointerHint", so the stored value stops it from showing again, and then starts the
	 * round 2/4 walkthrough that onResume held back. The return value says whether the overlay is
	 * showing.
	 */
	private boolean showPointerHintIfNeeded() {
		boolean showHint = UserInterfaceUtils.getString(this, "shownPointerHint", null) == null;
		if (game.isPracticeGame()) {
			showHint = false;
		}
		if (showingAnswers) {
			showHint = false;
		}
		if (showHint) {
			final PresenterView pointerHintPresenterView = (PresenterView)findViewById(R.id.MultipleChoicePointerHintPresenterView);
			// Look, text and listener are set up once per activity; later resumes only make the
			// overlay visible.
			if (!shownPresenterHint) {
				shownPresenterHint = true;
				pointerHintPresenterView.setVisibility(View.VISIBLE);
				pointerHintPresenterView.addAlexPointing(this);
				pointerHintPresenterView.setBackgroundColor(0xaa000000);
				pointerHintPresenterView.setText("Don't forget to use a Pointer if you get stuck.");
				pointerHintPresenterView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						pointerHintPresenterView.setVisibility(View.GONE);
						UserInterfaceUtils.storeString(MultipleChoiceQuestionActivity.this, "shownPointerHint", "true");
						if (game.currentRoundNumber() == 2 || game.currentRoundNumber() == 4) {
							showFirstBoard();
						}
					}
				});
				
			} else {
				pointerHintPresenterView.setVisibility(View.VISIBLE);
			}
		}
		return showHint;
	}
	
	/**
	 * Each call moves practiceStep on by one; steps 101–103 follow hidePresenter setting it to
	 * 100. Step 101 opens the helpers panel with local counts of 1 hint and 0 reveals, and step
	 * 102 only changes the presenter text.
	 */
	@Override
	protected void continuePractice() {
		practiceStep++;
		if (practiceStep == 101) {
			helpersView.setVisibility(View.VISIBLE);
			helperHintCountInt = 1;
			helperRevealCountInt = 0;
			helperHintCount.setText("1");
			helperRevealCount.setText("0");
			useHelperReveal.setEnabled(false);
			useHelperHint.setEnabled(true);
			presenterView.setText("We've given you 20 of each Pointer to help when you're stuck.");
		} else if (practiceStep == 102) {
			presenterView.setText("Use Hint to show alternate letters in the lowest answer. Tap 'Use Hint' now ...");
		} else if (practiceStep == 103) {
			// Sets question 1's player 1 hint index to slot 4 and redraws, so the rows are rebuilt
			// with that hint before the panel closes.
			game.getQuestion1().setPlayer1_hint_index(4);
			adapter.notifyDataSetChanged();
			presenterView.setText("Nice hint! I think it's \"The Clash\". Tap the pencil to answer.");
			helpersView.setVisibility(View.GONE);
		} else {
			// Any other step, including any after 103, hides the practice overlay.
			practiceGameOverlay.setVisibility(View.GONE);
		}
	}
	
		
}
