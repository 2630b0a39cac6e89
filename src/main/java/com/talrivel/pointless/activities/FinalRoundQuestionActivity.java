/*
 * Runs the single-player final round: the player types three answers, they are matched against the
 * question's answer list, and the screen then either reveals one answer at a time or shows an end
 * screen that lists answers. onResume reads the game and the mode flags from the launching intent.
 * setupGame then rebuilds the whole screen for one mode, checking showingAnswersToReorder, then
 * showingAnswers, then showingAllAnswers, and falling back to plain answer entry. The text-change
 * callbacks keep the answers list in step with the three fields and decide whether play is
 * enabled. play scores the answers, marks the game over and passes it to completePlay, which
 * updates the profile and the stored game and then re-enters setupGame in reveal mode. In reveal
 * mode a timer opens CountdownActivity after three seconds, and two list adapters draw their rows
 * according to the same mode flags.
 */
package com.talrivel.pointless.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.ScoreRingView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class FinalRoundQuestionActivity.
 */
public class FinalRoundQuestionActivity extends PauseViewController implements TextWatcher, View.OnKeyListener {
	
	/** The presenter view. */
	private PresenterView presenterView;
	
	/** The question text. */
	private TextView questionText;
	
	/** The question info text. */
	private TextView questionInfoText;
	
	/** The question info button. */
	private Button questionInfoButton;

	/** The answers view. */
	private View answersView;
	
	/** The reorder view. */
	private View reorderView;
	
	/** The adapter. */
	private FinalRoundQuestionAdapter adapter;
	
	/** The answer adapter. */
	private FinalRoundAnswerAdapter answerAdapter;
	
	/** The answer1. */
	private EditText answer1;
	
	/** The answer2. */
	private EditText answer2;
	
	/** The answer3. */
	private EditText answer3;
	
	/** The watcher1. */
	private CustomTextWatcher watcher1;
	
	/** The watcher2. */
	private CustomTextWatcher watcher2;
	
	/** The watcher3. */
	private CustomTextWatcher watcher3;
	
	/** The play button. */
	private Button playButton;
	
	/** The reorder play button. */
	private Button reorderPlayButton;
	
	/** The next button. */
	private Button nextButton;
	
	/** The answers. */
	private List<String> answers = new ArrayList<String>(3);
	
	/** The close keyboard button. */
	private Button closeKeyboardButton;
	
	/** The game. */
	private Game game;
	
	/** The showing answers. */
	private boolean showingAnswers;
	
	/** The showing answer. */
	private int showingAnswer;
	
	/** The home button. */
	private Button homeButton;
	
	/** The play again button. */
	private Button playAgainButton;
	
	/** The practice end button. */
	private Button practiceEndButton;
	
	/** The jackpot label. */
	private TextView jackpotLabel;
	
	/** The vs button. */
	private Button vsButton;
	
	/** The answer write button. */
	private Button answerWriteButton;
	
	/** The answer write button2. */
	private Button answerWriteButton2;
	
	/** The showing all answers. */
	private boolean showingAllAnswers;
	
	/** The showing all answers possible answers button. */
	private Button showingAllAnswersPossibleAnswersButton;
	
	/** The showing all answers played answers button. */
	private Button showingAllAnswersPlayedAnswersButton;
	
	/** The showing all answers view. */
	private View showingAllAnswersView;
	
	/** The showing all answers label. */
	private TextView showingAllAnswersLabel;
	
	/** The showing pointless answers. */
	private List<Answer> showingPointlessAnswers = new ArrayList<Answer>();
	
	/** The showing answers to reorder. */
	private boolean showingAnswersToReorder;
	
	/** The countdown timer. */
	private Timer countdownTimer;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.final_round_question);
		
		// The pause button only calls showPause, which comes from the base controller.
		Button pause = (Button) findViewById(R.id.FinalRoundPauseButton);
        pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPause();
			}});	
        
        // The header is inflated without a parent and added here, before setupGame attaches any
        // list adapter during onResume.
        View header = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.final_round_header, null);
        getListView().addHeaderView(header);
        
        this.jackpotLabel = (TextView) findViewById(R.id.QuestionJackpot);
        this.showingAllAnswersLabel = (TextView) findViewById(R.id.ShowingAllAnswersLabel);
        
        this.vsButton = (Button) findViewById(R.id.FinalRoundVsButton);
        this.vsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// HomeActivity's static flag is set before finishing, so it is already true
				// whenever that class next reads it.
				HomeActivity.SHOW_VS_ON_RESUME = true;
				FinalRoundQuestionActivity.this.finish();				
			}}
        );
        
        // The reorder screen's play button runs the same play method as the main play button.
        this.reorderPlayButton = (Button) findViewById(R.id.FinalRoundReorderPlayButton);
        this.reorderPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();				
			}}
        );
        
        this.nextButton = (Button) findViewById(R.id.FinalRoundNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance(FinalRoundQuestionActivity.this).playSound(FinalRoundQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				// Does the same as the vs button, plus the button-press sound.
				HomeActivity.SHOW_VS_ON_RESUME = true;
				FinalRoundQuestionActivity.this.finish();	
			}}
        );
        
        this.reorderView = findViewById(R.id.FinalRoundReorderView);
        
        this.answersView = findViewById(R.id.FinalRoundAnswersView);
        
        this.answerWriteButton = (Button) findViewById(R.id.FinalRoundAnswerButton);
        this.answerWriteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance(FinalRoundQuestionActivity.this).playSound(FinalRoundQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				// Focusing the first field before showSoftInput attaches the keyboard to that
				// field; SHOW_IMPLICIT makes this a non-forced request.
				answer1.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(answer1, InputMethodManager.SHOW_IMPLICIT); 
			}}
        );

        this.answerWriteButton2 = (Button) findViewById(R.id.FinalRoundAnswerButton2);
        this.answerWriteButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same focus-and-keyboard request as the answer button, without the sound.
				answer1.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(answer1, InputMethodManager.SHOW_IMPLICIT); 
			}}
        );        
        
        this.presenterView = (PresenterView) findViewById(R.id.FinalRoundPresenterView);

        this.showingAllAnswersView = findViewById(R.id.ShowingAllAnswersView);
        
        this.showingAllAnswersPossibleAnswersButton = (Button) findViewById(R.id.ShowingAllAnswersPossibleButton);
        this.showingAllAnswersPossibleAnswersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePossibleAnswers();
			}});
        
        this.showingAllAnswersPlayedAnswersButton = (Button) findViewById(R.id.ShowingAllAnswersPlayedButton);
        this.showingAllAnswersPlayedAnswersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePlayedAnswers();
			}});
        
        this.closeKeyboardButton = (Button) findViewById(R.id.FinalRoundCloseKeyboardButton);
        this.closeKeyboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears focus from all three fields, because any of them may be holding it.
				answer1.clearFocus();
				answer2.clearFocus();
				answer3.clearFocus();
				
			}}
        );
        
        this.homeButton = (Button) findViewById(R.id.FinalRoundHomeButton);
        this.homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens HomeActivity explicitly instead of only finishing, then closes this
				// screen.
				Intent i = new Intent(FinalRoundQuestionActivity.this, HomeActivity.class);
				startActivity(i);
				FinalRoundQuestionActivity.this.finish();
			}}
        );
        
        this.playAgainButton = (Button) findViewById(R.id.FinalRoundPlayAgainButton);
        this.playAgainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance(FinalRoundQuestionActivity.this).playSound(FinalRoundQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				
				// A fresh single-player game comes from LocalGameDataManager and goes to the intro
				// screen with the showWelcome flag.
				Game newGame = LocalGameDataManager.sharedInstance(FinalRoundQuestionActivity.this).createSinglePlayerGame(FinalRoundQuestionActivity.this);
				Intent i = new Intent(FinalRoundQuestionActivity.this, SinglePlayerIntroActivity.class);
				i.putExtra("showWelcome", true);
				i.putExtra("game", newGame);
				startActivity(i);
				FinalRoundQuestionActivity.this.finish();
			}}
        );
        
        this.practiceEndButton = (Button) findViewById(R.id.FinalRoundPracticeEndButton);
        this.practiceEndButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.getInstance(FinalRoundQuestionActivity.this).playSound(FinalRoundQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				
				Intent i = new Intent(FinalRoundQuestionActivity.this, HomeActivity.class);
				startActivity(i);
				FinalRoundQuestionActivity.this.finish();
			}}
        );

        // The three empty slots are added before any listener is attached, because
        // afterTextChanged and CustomTextWatcher write with set(0..2), and set throws on a list
        // with fewer than three entries.
        answers.clear();
        answers.add("");
        answers.add("");
        answers.add("");

		answer1 = (EditText) findViewById(R.id.FinalRoundAnswer1);
		// The activity itself watches all three fields, so an edit in any one of them makes
		// afterTextChanged re-read all three.
		answer1.addTextChangedListener(this);
		answer2 = (EditText) findViewById(R.id.FinalRoundAnswer2);
		answer2.addTextChangedListener(this);
		answer3 = (EditText) findViewById(R.id.FinalRoundAnswer3);
		answer3.addTextChangedListener(this);

		// All three fields share one key listener, but onKey only acts on the third.
		answer1.setOnKeyListener(this);
		answer2.setOnKeyListener(this);
		answer3.setOnKeyListener(this);

		// Each watcher holds the index of the answers slot it writes to.
		this.watcher1 = this.new CustomTextWatcher(0);
        this.watcher2 = this.new CustomTextWatcher(1);
        this.watcher3 = this.new CustomTextWatcher(2);

		questionText = (TextView) findViewById(R.id.QuestionText);
		
        questionInfoText = (TextView) findViewById(R.id.QuestionInfoText);
        questionInfoButton = (Button) findViewById(R.id.QuestionInfoButton);
        
		playButton = (Button) findViewById(R.id.FinalRoundPlayButton);
		// Play starts disabled; afterTextChanged enables it once all three fields contain
		// non-blank text.
		playButton.setEnabled(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}});
		
		questionInfoButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				flip();
			}
		});
        
	}
	
    
    /**
     * Flip.
     */
    private void flip() {
    	// Toggles the info text and the question text separately. Because setupGame leaves the
    	// info text hidden while the question shows, each tap swaps which one is visible:
    	// VISIBLE/GONE becomes GONE/VISIBLE.
    	logEvent("User taps 'i' button");

    	questionInfoText.setVisibility(questionInfoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		questionText.setVisibility(questionText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The extras are read on every resume rather than in onCreate, so an intent replaced
		// through onNewIntent takes effect here.
		this.game = (Game)getIntent().getExtras().get("game");
		// Only the presence of these keys counts; their values are ignored, so an extra set to
		// false still turns the mode on.
		this.showingAnswers = getIntent().hasExtra("showingAnswers");
		this.showingAllAnswers = getIntent().hasExtra("showingAllAnswers");
		
		// Defaults to -1 when the extra is absent; only reveal mode reads it, as an index into the
		// user's answers.
		this.showingAnswer = getIntent().getIntExtra("showingAnswer", -1);

		setupGame();
	}

	/**
	 * Setup game.
	 */
	private void setupGame() {
		// New adapters are built on every call, so nothing from the previous mode stays in the
		// list. The question adapter is the default, and the reveal and end-screen modes swap in
		// answerAdapter.
		adapter = new FinalRoundQuestionAdapter(this, R.layout.final_round_question_row, new ArrayList<Answer>());
		answerAdapter = new FinalRoundAnswerAdapter(this, R.layout.final_round_answer_row, new ArrayList<Answer>());
		setListAdapter(adapter);

        adapter.clear();
		adapter.notifyDataSetChanged();

		questionText.setText(game.getFinalRoundQuestion().getText().toUpperCase());
		
		String questionInfo = game.getFinalRoundQuestion().getExtra_text().toUpperCase();
		// The info button is offered only when the extra text is not blank; the info text starts
		// hidden in both cases.
		if (UserInterfaceUtils.isNotBlank(questionInfo)) {
			questionInfoText.setText(questionInfo);
			questionInfoText.setVisibility(View.GONE);
			questionInfoButton.setVisibility(View.VISIBLE);
		} else {
			questionInfoText.setVisibility(View.GONE);
			questionInfoButton.setVisibility(View.GONE);
		}
		
		// Every mode-specific view is hidden first, so each branch below only has to show the
		// views it uses.
		showingAllAnswersView.setVisibility(View.GONE);
		showingAllAnswersLabel.setVisibility(View.GONE);
		answersView.setVisibility(View.GONE);
		
		vsButton.setVisibility(View.GONE);
		homeButton.setVisibility(View.GONE);
		reorderPlayButton.setVisibility(View.GONE);
		practiceEndButton.setVisibility(View.GONE);
		
		// Reorder mode fills the list with one Answer per typed string, keeping their order.
		if (showingAnswersToReorder) {
			reorderPlayButton.setVisibility(View.VISIBLE);
			playButton.setEnabled(true);
			
			questionText.setVisibility(View.INVISIBLE);
			questionInfoText.setVisibility(View.INVISIBLE);
			showingAllAnswersLabel.setVisibility(View.INVISIBLE);
			
			reorderView.setVisibility(View.VISIBLE);
			questionInfoButton.setVisibility(View.GONE);
			
			for (String answer: answers) {
				Answer a = new Answer();
				a.setAnswer(answer);
				adapter.add(a);
			}
			
			adapter.notifyDataSetChanged();
			
			if (game.isPracticeGame()) {
				practiceGameOverlay.setVisibility(View.VISIBLE);
				// super.presenterView is the base class's field. It is separate from this class's
				// private presenterView, which onCreate finds by id.
				super.presenterView.setText("Now you get the chance to reorder your answers, least confident at the top.");
			}
			
		} else {
			// Reveal mode shows the single user answer at showingAnswer. The presenter line
			// depends on that index: one line for 0, one for 1, and one for any other value.
			if (showingAnswers) {
				SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.CHARACTER_SWOOSH.ordinal(), false);
				
				playButton.setVisibility(View.GONE);
	
				questionText.setText("LET'S SEE IF IT'S CORRECT AND IF SO, HOW MANY PEOPLE SAID IT...");
				presenterView.addAlexSpeaking(this);
	
				if (showingAnswer == 0) {
					presenterView.setText("Let's see how far will it go down the column");	
				} else if (showingAnswer == 1) {
					presenterView.setText("Fingers crossed!");	
				} else {
					presenterView.setText("Only one more chance");	
				}
	
				answerAdapter.clear();
				// Only one row is added, because the answer adapter in reveal mode shows the
				// answer at showingAnswer no matter which position is drawn.
				setListAdapter(answerAdapter);
				
				// showingAnswer must be a valid index into the stored user answers; the -1 default
				// from onResume would make get throw.
				String answer = game.getFinalRoundQuestion().getUserAnswersArray().get(showingAnswer);
				
				Answer a = new Answer();
				a.setAnswer(answer);
				answerAdapter.add(a);
	
				answerAdapter.notifyDataSetChanged();
	
				questionInfoButton.setVisibility(View.GONE);
				
				// Delay the final screen display for countdown; an earlier setup's timer is cancelled
				// so the countdown starts once.
				if (countdownTimer != null)
					countdownTimer.cancel();
				// The final local copy lets the task cancel its own timer. The task runs on the
				// Timer's background thread after 3000 ms and skips the countdown if the screen is
				// paused at that moment.
				final Timer timer = countdownTimer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						if (!FinalRoundQuestionActivity.this.isPaused()) {
							showCountdown();
						}
					}
				}, 3000);
			} else {
				// End-screen mode opens on the possible-answers tab.
				if (showingAllAnswers) {
					SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.DISPLAY_SWEEP.ordinal(), false);
					
					homeButton.setVisibility(View.VISIBLE);
					// The pointless answers are kept in a field so that choosePossibleAnswers and
					// the answer adapter read the same list.
					showingPointlessAnswers  = game.getFinalRoundQuestion().getPointlessAnswers();
					
					homeButton.setVisibility(View.VISIBLE);			
					vsButton.setVisibility(View.VISIBLE);
					
					playAgainButton.setVisibility(View.VISIBLE);
					practiceEndButton.setVisibility(game.isPracticeGame()? View.VISIBLE : View.GONE);
					
					playButton.setVisibility(View.GONE);
				
					questionText.setVisibility(View.GONE);
					questionInfoText.setVisibility(View.GONE);
					showingAllAnswersLabel.setVisibility(View.VISIBLE);
					
					showingAllAnswersView.setVisibility(View.VISIBLE);
					answersView.setVisibility(View.GONE);
					
					questionInfoButton.setVisibility(View.GONE);
					
					choosePossibleAnswers();
				} else {				
					// The tension loop starts only while musicLoop is negative. Its handle is
					// stored, so a later resume in this mode does not start a second loop.
					if (musicLoop < 0)
						musicLoop = SoundManager.getInstance(this).loopSound(this, SoundManager.SOUNDS.FINAL_TENSION_LOOP.ordinal(), false);
						
					answersView.setVisibility(View.VISIBLE);
					
					// Practice games add an overlay, presenter text and hints for the three fixed
					// answers that play will later substitute.
					if (game.isPracticeGame()) {
						showPracticeOverlay();
						super.presenterView.addAlexSpeaking(this);
						super.presenterView.setText("Hmm, try \"Turkey\". Click the pencil or the Answer button...");
						answer1.setHint("Type \"Turkey\" here");
						answer2.setHint("Type \"Mexico\" here");
						answer3.setHint("Type \"Ethiopia\" here");
					}

				}
			}
		}
		
		// The jackpot is £1000 plus £250 for each answer counted by
		// getSinglePlayerPointlessAnswers; for example, 2 gives 1000 + 500 = £1500. It is
		// recomputed in every mode.
		this.jackpotLabel.setText("£" + (1000 + game.getSinglePlayerPointlessAnswers() * 250));
	}
	
	/**
	 * Choose possible answers.
	 */
	private void choosePossibleAnswers() {
		// FinalRoundAnswerAdapter.getView checks which tab button is selected to decide each row's
		// content, so the selection is set before the list refills.
		showingAllAnswersPossibleAnswersButton.setSelected(true);
		showingAllAnswersPlayedAnswersButton.setSelected(false);
		
		// Clears the list and refills it from showingPointlessAnswers; an empty source leaves an
		// empty list.
		setListAdapter(answerAdapter);
		answerAdapter.clear();		
		for (Answer a: showingPointlessAnswers) {		
			answerAdapter.add(a);
		}
		answerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Choose played answers.
	 */
	private void choosePlayedAnswers() {
		// The played tab adds one row per stored user answer. In this tab getView reads
		// getFinalRoundAnswer(position) for the row's content, so these rows mainly set the count.
		showingAllAnswersPossibleAnswersButton.setSelected(false);
		showingAllAnswersPlayedAnswersButton.setSelected(true);

		setListAdapter(answerAdapter);
		answerAdapter.clear();		
		for (String answer: game.getFinalRoundQuestion().getUserAnswersArray()) {		
			Answer a = new Answer();
			a.setAnswer(answer);
			answerAdapter.add(a);			
		}
		answerAdapter.notifyDataSetChanged();
	}
	
    /**
     * Play.
     */
    private void play() {
    	// Moving focus to a dummy view and hiding the keyboard takes focus out of the answer
    	// fields before their text is used.
    	findViewById(R.id.DummyFocus).requestFocus();
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(answer1.getWindowToken(), 0);
    	
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		
		boolean showReorder = false;
        if (!showingAllAnswers && !showingAnswers && !showingAnswersToReorder && showReorder) {
        	answer1.clearFocus();
        	answer2.clearFocus();
        	answer3.clearFocus();

			answers = new ArrayList<String>();
			answers.add(answer1.getText().toString());
			answers.add(answer2.getText().toString());
			answers.add(answer3.getText().toString());

			if (game.isPracticeGame()) {
				answers = new ArrayList<String>();
				answers.add("Turkey");
				answers.add("Mexico");
				answers.add("Ethiopia");
			} 
			
			showingAnswersToReorder = true;
			setupGame();
		} else {
			// This is the scoring path. checkMatch fills the match and score lists in parallel
			// with userAnswers.
			List<String> userAnswers = new ArrayList<String>();
			List<Integer> userAnswerMatch = new ArrayList<Integer>();
			List<Integer> scoresArray = new ArrayList<Integer>();

			// Practice games always score the fixed answers Turkey, Mexico and Ethiopia, whatever
			// was typed.
			if (game.isPracticeGame()) {
				answers = new ArrayList<String>();
				answers.add("Turkey");
				answers.add("Mexico");
				answers.add("Ethiopia");
			}
			
			userAnswers.addAll(answers);
			answers = userAnswers;
			
			// The three calls must run in this order. They share userAnswerMatch, so a later
			// answer cannot claim an answer index an earlier one already took. userAnswers must
			// hold at least three entries.
			checkMatch(userAnswerMatch, scoresArray, userAnswers.get(0));
			checkMatch(userAnswerMatch, scoresArray, userAnswers.get(1));
			checkMatch(userAnswerMatch, scoresArray, userAnswers.get(2));

			// Stores the strings and, for each one, its matched answer index or -1.
			game.getFinalRoundQuestion().setUserAnswersArray(userAnswers);			
			game.getFinalRoundQuestion().setUserAnswerMatchArray(userAnswerMatch);

			// The state is set to game over before completePlay saves the game.
			game.setState(Game.GameState.GAME_OVER);
			completePlay(game);
			
			// Focus goes back to the dummy view, because setupGame has just rebuilt the screen.
			findViewById(R.id.DummyFocus).requestFocus();
		}
    }
    
    /**
     * Check match.
     *
     * @param userAnswerMatch the user answer match
     * @param scores the scores
     * @param userAnswer the user answer
     */
    private void checkMatch(List<Integer> userAnswerMatch,
    		List<Integer> scores, String userAnswer) {
		// Walks the question's answers with one index that also lines up the accepts and scores
		// arrays, and skips indices already claimed. If several unclaimed answers match, the last
		// one wins, because foundAt is overwritten. Example: answers [Turkey, Mexico] with user
		// answers "turkey" then "Turkey" gives match 0 with its score, then -1 with 100, because
		// index 0 is skipped.
		int index = 0;
		int foundAt = -1;
		int score = -1;
		for (String a : game.getFinalRoundQuestion().getAnswersArray()) {
			
			// If already found something dont try again
			if(userAnswerMatch.contains(index)) {
				index++;
				continue;
			}
			
			// Get accepts if available
			String accept = null;
			// The accepts array is optional and may be shorter than the answers; any index past
			// its end gets null.
			if (game.getFinalRoundQuestion().getAcceptsArray() != null && 
				game.getFinalRoundQuestion().getAcceptsArray().size() > index) {
				accept = game.getFinalRoundQuestion().getAcceptsArray().get(index);
			}
			
			if (matches(userAnswer, a, accept)) {
				foundAt = index;
				// The scores array needs an entry at every index that can match.
				score = game.getFinalRoundQuestion().getScoresArray().get(index);
			}				
			index++;
		}

		// No match: record -1 with a score of 100
		if (foundAt == -1) {
			// The -1 entries never satisfy the contains check above, because index starts at 0.
			userAnswerMatch.add(-1); 
			scores.add(100);
		} else {
			userAnswerMatch.add(foundAt);
			scores.add(score);
		}
	}

    /**
     * Content matches.
     *
     * @param string1 the string1
     * @param string2 the string2
     * @return true, if successful
     */
    private boolean matchesString(String string1, String string2) {
    	// Both strings are lower-cased and every character outside a-z and 0-9 is removed. For
    	// example, "St. Lucia" and "st lucia" both become "stlucia". Accented letters are removed
    	// too, so "Café" becomes "caf". A null or blank input never matches.
    	return string1 != null && string2 != null &&  
    		   !UserInterfaceUtils.isBlank(string1) && !UserInterfaceUtils.isBlank(string2) &&
    		   string1.toLowerCase().replaceAll("[^a-zA-Z0-9]", "").equals(string2.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""));
    }

    
    /**
     * Content matches.
     *
     * @param userAnswer the user answer
     * @param otherAnswer the other answer
     * @param accepts the accepts
     * @return true, if successful
     */
    private boolean matches(String userAnswer, String otherAnswer, String accepts) {
    	// See if the two strings match directly
    	if (matchesString(userAnswer, otherAnswer)) {
    		// An exact normalized match with the listed answer succeeds before any accepts are
    		// checked.
    		return true;
    	}

    	// If the answer has any accepted answers, check them against userAnswer
    	if (UserInterfaceUtils.isNotBlank(accepts)) {
    		// Replace all forward slashes with "|" and then split on "|"
    		accepts = accepts.replace('/', '|');
    		// For example, "USA/United States|America" splits into USA, United States and America.
    		// Empty pieces such as the one in "a//b" are skipped by the blank check below.
    		String[] acceptsArray = accepts.split("\\|");
    		for (String s : acceptsArray) {
    			if(UserInterfaceUtils.isNotBlank(s) && matchesString(s, userAnswer)) {
    				return true;
    			}
    		}
    	}
		return false;
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		// Replacing the stored intent makes the next onResume read the new extras.
		setIntent(newIntent);
	}	

	/**
     * Show countdown.
     */
    private void showCountdown() {
		// Only when the first answer is revealed does this log the round's outcome: success if any
		// of the three final answers scores 0.
		if (showingAnswer == 0) {
			boolean won = false;
			
			Answer a1 = game.getFinalRoundQuestion().getFinalRoundAnswer(0);
			Answer a2 = game.getFinalRoundQuestion().getFinalRoundAnswer(1);
			Answer a3 = game.getFinalRoundQuestion().getFinalRoundAnswer(2);
			
			if (a1.getScore() == 0 || a2.getScore() == 0 || a3.getScore() == 0) {
				won = true; 
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("Result", won ? "Success" : "Fail");
			logEvent("1P Final End", params);
		}

        // The revealed answer's score, its index and the game go to CountdownActivity, and this
        // screen finishes.
        Answer a = game.getFinalRoundQuestion().getFinalRoundAnswer(showingAnswer);
        
		Intent i = new Intent(FinalRoundQuestionActivity.this, CountdownActivity.class);
		i.putExtra("finalRoundIndex", showingAnswer);
		i.putExtra("score", a.getScore());
		i.putExtra("game", game);
		startActivity(i);
		
		finish();
	}
	
    /**
     * Complete play.
     *
     * @param newGame the new game
     */
    private void completePlay(Game newGame) {
		if (newGame != null) {
			
			// Practice games skip the profile update and the trophy event, but they are still
			// saved and revealed.
			if (!game.isPracticeGame()) {
				Apptentive.logSignificantEvent(FinalRoundQuestionActivity.this);
				MyApplication app = (MyApplication) getApplication();
				UserProfile profile = MyApplication.profile;
				
				boolean won = false;
				int points = newGame.getSinglePlayerPointlessAnswers();
				
				// A win needs exactly three match entries and at least one final answer with a
				// score of 0.
				if (newGame.getFinalRoundQuestion() != null && 
					newGame.getFinalRoundQuestion().getUserAnswerMatchArray().size() == 3) 
				{
					
					boolean answer1Pointless = game.getFinalRoundQuestion().getFinalRoundAnswer(0).getScore() == 0;
					boolean answer2Pointless = game.getFinalRoundQuestion().getFinalRoundAnswer(1).getScore() == 0;
					boolean answer3Pointless = game.getFinalRoundQuestion().getFinalRoundAnswer(2).getScore() == 0;
	
					if (answer1Pointless || answer2Pointless || answer3Pointless) {
						won = true;
					}
				}

				if (profile != null) {
					if (won) {
						// A win adds the same amount the jackpot label shows; with points 3 that
						// is 1000 + 750 = 1750. Trophies go up by one whether the player won or
						// lost.
						profile.setScore(profile.getScore() + 1000 + points * 250);
					}
					profile.setTrophies(profile.getTrophies() + 1);
				}
				
				Map<String, String> params = new HashMap<String, String>();
				// A win logs the word "total"; otherwise the trophy count after the increment is
				// logged, or nothing without a profile.
				params.put("Result", won ? "total" : profile == null ? "" : "" + profile.getTrophies());
				logEvent("Won Trophy", params);
			}
			
			// Update local game and activate summary screen
			LocalGameDataManager.sharedInstance(FinalRoundQuestionActivity.this).updateGame(FinalRoundQuestionActivity.this, newGame);
			
			// These two assignments put setupGame into reveal mode for the first answer, unless
			// showingAnswersToReorder is set, since that flag is checked first.
			showingAnswer = 0;
			showingAnswers = true;
			setupGame();
		} else {
			// Reached only when completePlay receives a null game.
			UserInterfaceUtils.showToastMessage(FinalRoundQuestionActivity.this, "Error, please check your connection and try again.");
		}
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }
    

    /**
     * No empty strings.
     *
     * @param strings the strings
     * @return true, if successful
     */
    private boolean noEmptyStrings(List<String> strings) {
    	// Returns true for an empty list and false at the first blank string.
    	for (String s: strings)
    		if (UserInterfaceUtils.isBlank(s))
    			return false;
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	public void afterTextChanged(Editable s) {

		// All three slots are rewritten on each edit, because this one callback serves every
		// field.
		answers.set(0, answer1.getText().toString());
		answers.set(1, answer2.getText().toString());
		answers.set(2, answer3.getText().toString());
		
		playButton.setEnabled(noEmptyStrings(answers));
		
		// Both pencil buttons show only while the first field is blank.
		answerWriteButton.setVisibility(UserInterfaceUtils.isBlank(answer1.getText().toString()) ? View.VISIBLE : View.INVISIBLE);
		answerWriteButton2.setVisibility(UserInterfaceUtils.isBlank(answer1.getText().toString()) ? View.VISIBLE : View.INVISIBLE);
		
		answer1.setBackgroundResource(UserInterfaceUtils.isBlank(answer1.getText().toString()) ? R.drawable.ninepatch_fieldresponseoff : R.drawable.ninepatch_fieldresponse);
		answer2.setBackgroundResource(UserInterfaceUtils.isBlank(answer2.getText().toString()) ? R.drawable.ninepatch_fieldresponseoff : R.drawable.ninepatch_fieldresponse);
		answer3.setBackgroundResource(UserInterfaceUtils.isBlank(answer3.getText().toString()) ? R.drawable.ninepatch_fieldresponseoff : R.drawable.ninepatch_fieldresponse);
		
		// setBackgroundResource can replace the padding with the nine-patch's own, so the padding
		// is set after it: 20dp on the left and 60dp on the right, which is 40px and 120px at a
		// density of 2.0.
		int padding = (int) dipToPixels(20);
		answer1.setPadding(padding, 0, padding * 3, 0);
		answer2.setPadding(padding, 0, padding * 3, 0);
		answer3.setPadding(padding, 0, padding * 3, 0);
	}
	
	/**
	 * Dip to pixels.
	 *
	 * @param dipValue the dip value
	 * @return the float
	 */
	public float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For dip units the value is multiplied by the screen density; for example, 20 at a
        // density of 1.5 gives 30.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
				
	}
	

	/**
	 * Text watcher that stores the edited text at its answer index.
	 */
	private class CustomTextWatcher implements TextWatcher {
		
	    /**
	     * Index 0 to 2 of the answers slot this watcher writes to.
	     */
	    private int tag;

		public CustomTextWatcher(int tag) {
		    this.tag = tag;
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void afterTextChanged(Editable s) {
			
			// Writes only its own slot, which relies on answers already holding three entries.
			answers.set(tag, s.toString());
			playButton.setEnabled(noEmptyStrings(answers));
		}
	}
	
	/**
	 * The Class FinalRoundQuestionAdapter.
	 */
	private class FinalRoundQuestionAdapter extends ArrayAdapter<Answer> {

		/** The items. */
		private List<Answer> items;

		/**
		 * Instantiates a new final round question adapter.
		 *
		 * @param context the context
		 * @param textViewResourceId the text view resource id
		 * @param items the items
		 */
		public FinalRoundQuestionAdapter(Context context, int textViewResourceId, List<Answer> items) {
			super(context, textViewResourceId, items);
			// items is the same list given to ArrayAdapter, so the adapter's add and clear change
			// what getView reads here.
			this.items = items;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row is reused; a new row is inflated only when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) FinalRoundQuestionActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.final_round_question_row, null);
			}
			
			Answer a = items.get(position);
			// A null entry leaves a recycled row showing its previous text.
			if (a != null) {
					EditText answerText = (EditText) v.findViewById(R.id.FinalRoundAnswerText);
					answerText.setText(a.getAnswer());
			}
			return v;
		}
	}	
	
	/**
	 * The Class FinalRoundAnswerAdapter.
	 */
	private class FinalRoundAnswerAdapter extends ArrayAdapter<Answer> {

		/** The items. */
		private List<Answer> items;

		/**
		 * Instantiates a new final round answer adapter.
		 *
		 * @param context the context
		 * @param textViewResourceId the text view resource id
		 * @param items the items
		 */
		public FinalRoundAnswerAdapter(Context context, int textViewResourceId, List<Answer> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) FinalRoundQuestionActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.final_round_answer_row, null);
			}
			
			ScoreRingView scoreRing = (ScoreRingView) v.findViewById(R.id.FinalRoundAnswerScoreRing);
			TextView answerText = (TextView) v.findViewById(R.id.FinalRoundAnswerText);
			ImageView image = (ImageView) v.findViewById(R.id.FinalRoundAnswerImage);
			
			// In reveal mode every row shows the user answer at showingAnswer rather than at
			// position, hides the score ring and loads the profile image, passing a null URL when
			// there is no profile.
			if (showingAnswers) {
				String answer = game.getFinalRoundQuestion().getUserAnswersArray().get(showingAnswer);

				answerText.setText(answer.toUpperCase());
				scoreRing.setVisibility(View.INVISIBLE);
				DrawableManager.fetchDrawableOnThread(MyApplication.profile == null ? null : MyApplication.profile.getImageUrl(), image);
			} else {
				if (showingAllAnswers) {
					// On the end screen, the selected tab decides where the row's data comes from:
					// the final-round answers in blue or the pointless answers in yellow.
					if (showingAllAnswersPlayedAnswersButton.isSelected()) {
						Answer a = game.getFinalRoundQuestion().getFinalRoundAnswer(position);

						DrawableManager.fetchDrawableOnThread(MyApplication.profile == null ? null : MyApplication.profile.getImageUrl(), image);

						answerText.setText(a.getAnswer().toUpperCase());
						scoreRing.setBlue();
						scoreRing.setNewScore(a.getScore());
					} else {
						// position indexes showingPointlessAnswers, which choosePossibleAnswers
						// also used to fill this adapter, so the counts agree.
						Answer a = showingPointlessAnswers.get(position);					
						image.setImageResource(R.drawable.avatarpointless_);
						
						answerText.setText(a.getAnswer().toUpperCase());
						scoreRing.setYellow();
						scoreRing.setNewScore(a.getScore());
					}
				} else {
					if (showingAnswersToReorder) {
						// Reorder rows read the typed strings by position. When no mode flag is
						// set, the row is returned without changes.
						String answer = answers.get(position);
						
						answerText.setText(answer.toUpperCase());
						scoreRing.setVisibility(View.INVISIBLE);
						
						DrawableManager.fetchDrawableOnThread(MyApplication.profile.getImageUrl(), image);
					} 
				}
			}
			
			return v;
		}
	}	
	
	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		
	    // Only a key-down Enter on the third field is consumed; every other key returns false, so
	    // the default handling still runs.
	    if ((v == answer3) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    	// answer1's window token is used because all three fields are in the same window.
	    	imm.hideSoftInputFromWindow(answer1.getWindowToken(), 0);

	    	handled = true;
	    }
		
		return handled;
	}
	
	/* (non-Javadoc)
	 * @see com.talrivel.pointless.activities.PauseViewController#continuePractice()
	 */
	@Override
	protected void continuePractice() {
		// practiceStep is increased before the checks, so the first call handles step 1; steps
		// after 5 do nothing.
		practiceStep++;

		if (practiceStep == 1) {
			practiceGameOverlay.setVisibility(View.GONE);
		} else if (practiceStep == 2) {
			super.presenterView.setText("Hmm, I think \"Mexico\" is a better answer. Move \"Turkey\" down a place...");
		} else if (practiceStep == 3) {
			practiceGameOverlay.setVisibility(View.GONE);			
		} else if (practiceStep == 4) {
			practiceGameOverlay.setVisibility(View.VISIBLE);
			super.presenterView.setText("Perfect!\nNow tap \"Play\"...");
		} else if (practiceStep == 5) {
			practiceGameOverlay.setVisibility(View.GONE);			
		}
	}
}
