package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Game.GameType;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.SoundManager.SOUNDS;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the column down from 100 to the score of the answer just given, one point every 50 ms,
 * past the red line of the score to beat when there is one. A score of 100 is a wrong answer and
 * 0 a pointless one. The game then goes on: single-player answers to their review, final-round
 * answers to the next answer or to all answers, two-player games to the round or game summary.
 * The extras are "game", "score", "scoreToBeat" and "question" or "finalRoundIndex". A score
 * to beat of 0 or less (-1, or absent) means none: the two-player practice passes 0 for a first
 * round, which has nothing to beat.
 */
public class CountdownActivity extends BaseActivity {

	/**
	 * The column rests at 100 for START_DELAY, then drops one point per TICK. A score of 20 takes
	 * 80 ticks: 1000 + 80 × 50 = 5000 ms to the stop, then END_DELAY adds 3000 ms before the game
	 * goes on.
	 */
	private static final long START_DELAY = 1000;
	private static final long TICK = 50;
	private static final long END_DELAY = 3000;

	private Game game;
	private Question question;
	private int score;
	private int scoreToBeat;

	/**
	 * The number the column shows, from 100 down to score.
	 */
	private int count;
	/**
	 * True from startCount until stopCount or onPause. A tick already queued on the UI thread
	 * after its timer was cancelled sees false and does nothing. fastForward uses it to choose
	 * between a stop and a skip.
	 */
	private boolean counting;
	private Timer countTimer;

	private TextView countLabel;
	private View countImage;
	private View wrongImage;
	private View pointlessImage;
	private View purpleRow;
	private View purpleRowGlow;
	private View redLineParent;
	private TextView redLineScore;
	private ImageView redLineFace;
	private View redLineGlow;
	private View stopOverlay;
	private View flare1;
	private View flare2;
	private PresenterView alexPresenter;
	private PresenterView richardPresenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countdown);

		countLabel = (TextView) findViewById(R.id.CountdownLabel);
		countImage = findViewById(R.id.CountdownCountImage);
		wrongImage = findViewById(R.id.CountdownWrongImage);
		pointlessImage = findViewById(R.id.CountdownPointlessImage);
		purpleRow = findViewById(R.id.CountdownPurpleRow);
		purpleRowGlow = findViewById(R.id.CountdownPurpleRowGlow);
		redLineParent = findViewById(R.id.RedLineParent);
		redLineScore = (TextView) findViewById(R.id.RedLineScore);
		redLineFace = (ImageView) findViewById(R.id.RedLineFace);
		redLineGlow = findViewById(R.id.CountdownRedLineGlow);
		stopOverlay = findViewById(R.id.CountdownStopOverlay);
		flare1 = findViewById(R.id.CountdownFlare1);
		flare2 = findViewById(R.id.CountdownFlare2);
		alexPresenter = (PresenterView) findViewById(R.id.AlexPresenter);
		richardPresenter = (PresenterView) findViewById(R.id.RichardPresenter);

		((Button) findViewById(R.id.CountdownFastForwardButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fastForward();
			}
		});
	}

	/**
	 * Every resume starts the count again from 100.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();
		game = (Game) intent.getExtras().get("game");
		question = (Question) intent.getExtras().get("question");
		// A missing score counts as a wrong answer.
		score = intent.getIntExtra("score", 100);
		// A missing score to beat leaves the red line hidden.
		scoreToBeat = intent.getIntExtra("scoreToBeat", -1);

		startCount();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopTimer();
		counting = false;
	}

	private void startCount() {
		count = 100;
		counting = true;

		countLabel.setVisibility(View.VISIBLE);
		countImage.setVisibility(View.VISIBLE);
		wrongImage.setVisibility(View.INVISIBLE);
		pointlessImage.setVisibility(View.INVISIBLE);
		purpleRowGlow.setVisibility(View.INVISIBLE);
		redLineGlow.setVisibility(View.INVISIBLE);
		stopOverlay.setVisibility(View.INVISIBLE);
		flare1.setVisibility(View.INVISIBLE);
		flare2.setVisibility(View.INVISIBLE);

		// The red line carries the face of the player whose score is to be beaten.
		if (scoreToBeat > 0) {
			redLineParent.setVisibility(View.VISIBLE);
			redLineScore.setText("" + scoreToBeat);
			if (game.getType() == GameType.SINGLE_PLAYER) {
				redLineFace.setImageResource(question.getOpponent().smallDrawable);
			} else {
				DrawableManager.fetchDrawableOnThread(game.otherPlayer().getImageUrl(), redLineFace);
			}
		} else {
			redLineParent.setVisibility(View.INVISIBLE);
		}

		alexPresenter.addAlexNervous(this);
		richardPresenter.removeAllViews();

		// Positions need the laid-out column, so the first placing waits for layout.
		countLabel.post(new Runnable() {
			public void run() {
				showCount();
			}
		});

		// A score of 100 does not count down, so it gets no sting.
		if (score < 100) {
			SoundManager.getInstance(this).playSound(this, SOUNDS.COUNTER_STING.ordinal(), false);
		}

		// Without this, a second resume would leave the earlier timer ticking beside the new one.
		stopTimer();
		countTimer = new Timer();
		countTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, and views are touched only on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						tick();
					}
				});
			}
		}, START_DELAY, TICK);
	}

	private void tick() {
		if (!counting) {
			return;
		}
		if (count > score) {
			count--;
			// Falling below the red line beats it.
			if (count == scoreToBeat - 1) {
				// With a score to beat of 40, the ting plays as the count moves from 40 to 39. The
				// count stops at score, so a score to beat of 0 or -1 never sets it off for a
				// score of 0 or more.
				SoundManager.getInstance(this).playSound(this, SOUNDS.COUNTER_TING.ordinal(), false);
				redLineGlow.setVisibility(View.VISIBLE);
			}
			showCount();
		}
		// A score of 100 or more is never lowered by a tick, so it ends here on the first tick
		// after START_DELAY.
		if (count <= score) {
			stopCount();
		}
	}

	/**
	 * Stops a running count at the score at once; once stopped, moves the game on at once.
	 */
	private void fastForward() {
		if (counting) {
			stopCount();
		} else {
			skipAction();
		}
	}

	private void stopTimer() {
		if (countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
	}

	/**
	 * Shows how the answer did, then waits END_DELAY before the game goes on.
	 */
	private void stopCount() {
		counting = false;
		stopTimer();
		// A fast-forward arrives here without the ting, so the red line glow is set again below
		// from the score alone.
		count = score;
		showCount();

		purpleRowGlow.setVisibility(View.VISIBLE);
		stopOverlay.setVisibility(View.VISIBLE);
		redLineGlow.setVisibility(score < scoreToBeat ? View.VISIBLE : View.INVISIBLE);

		SoundManager soundManager = SoundManager.getInstance(this);
		// The order of tests matters. 100 or more is wrong before anything else, and 0 is
		// pointless whatever the score to beat.
		if (score >= 100) {
			soundManager.playSound(this, SOUNDS.COUNTER_WRONG.ordinal(), false);
			countLabel.setVisibility(View.INVISIBLE);
			countImage.setVisibility(View.INVISIBLE);
			wrongImage.setVisibility(View.VISIBLE);
			alexPresenter.addAlexSad(this);
			richardPresenter.addRichardSad(this);
		} else if (score == 0) {
			soundManager.playSound(this, SOUNDS.POINTLESS_TROPHY.ordinal(), false);
			countLabel.setVisibility(View.INVISIBLE);
			countImage.setVisibility(View.INVISIBLE);
			pointlessImage.setVisibility(View.VISIBLE);
			flare1.setVisibility(View.VISIBLE);
			flare2.setVisibility(View.VISIBLE);
			flare1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_and_out));
			flare2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_and_out));
			alexPresenter.addAlexCelebrating(this);
			richardPresenter.addRichardCelebrating(this);
		} else if (scoreToBeat <= 0 || score < scoreToBeat) {
			soundManager.playSound(this, SOUNDS.COUNTER_STOPS.ordinal(), false);
			alexPresenter.addAlexCorrect(this);
			richardPresenter.addRichardCorrect(this);
		} else {
			// This is reached only when the score did not go below the score to beat. An equal
			// score, 40 against 40, does not beat it.
			soundManager.playSound(this, SOUNDS.COUNTER_SOFT_END.ordinal(), false);
			alexPresenter.addAlexSad(this);
			richardPresenter.addRichardSad(this);
		}

		// If the screen has been left when the delay ends, the game does not move on here; the
		// next resume counts again.
		scheduleTimerTask(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isPaused()) {
							continueGame();
						}
					}
				});
			}
		}, END_DELAY);
	}

	/**
	 * The count label shows the number; the purple row, and the red line at the score to beat,
	 * sit down their column in proportion, 100 at the top and 0 at the bottom.
	 */
	private void showCount() {
		countLabel.setText("" + count);
		place(purpleRow, count);
		place(purpleRowGlow, count);
		if (scoreToBeat > 0) {
			place(redLineParent, scoreToBeat);
		}
	}

	private void place(View view, int value) {
		View column = (View) view.getParent();
		// The arithmetic is int until the division by 100f. In a 500 px column, a 20 px view at 40
		// moves (500 - 20) × 60 / 100 = 288 px down. 100 leaves it at the top and 0 at the bottom.
		view.setTranslationY((column.getHeight() - view.getHeight()) * (100 - value) / 100f);
	}

	/**
	 * Opens the screen where the game goes on, passing the game, and closes the countdown.
	 */
	private void continueGame() {
		Intent intent;
		if (getIntent().hasExtra("finalRoundIndex")) {
			// The final round's answers are counted down one by one, then all are shown.
			int finalRoundIndex = getIntent().getIntExtra("finalRoundIndex", 0);
			intent = new Intent(this, FinalRoundQuestionActivity.class);
			// With 3 answers, indexes 0 and 1 lead to the next answer and index 2 to all answers.
			if (finalRoundIndex + 1 < game.getFinalRoundQuestion().getUserAnswersArray().size()) {
				intent.putExtra("showingAnswers", true);
				intent.putExtra("showingAnswer", finalRoundIndex + 1);
			} else {
				intent.putExtra("showingAllAnswers", true);
			}
		} else if (game.getType() == GameType.SINGLE_PLAYER) {
			intent = new Intent(this, SinglePlayerQuestionActivity.class);
			intent.putExtra("showingAnswers", true);
		} else {
			// This runs before the state is read, since it moves a practice game from round 2 to
			// round 4.
			if (game.isPracticeGame()) {
				playPracticeOpponent();
			}
			// A finished question (the next one starts at round 1) or game shows the game summary.
			if (game.getState() == GameState.GAME_OVER || game.currentRoundNumber() == 1) {
				intent = new Intent(this, GameSummaryActivity.class);
			} else {
				intent = new Intent(this, RoundSummaryActivity.class);
			}
		}
		intent.putExtra("game", game);
		startActivity(intent);
		finish();
	}

	/**
	 * In the two-player practice game the opponent's rounds 2 and 3 are played here, with no
	 * server: after round 1 of question 1 she answers T.Rex (20) and The Beatles (51), after
	 * round 1 of question 3 Mercury (53) and Earth (84). Round 4 is then the player's again.
	 */
	private void playPracticeOpponent() {
		if (game.getState() == GameState.QUESTION1_ROUND2) {
			Question q = game.getQuestion1();
			q.getUserAnswersArray().add("T.REX");
			q.getIndexesArray().add(0);
			q.getUserAnswerMatchArray().add(1);
			q.getUserAnswersArray().add("THE BEATLES");
			q.getIndexesArray().add(5);
			q.getUserAnswerMatchArray().add(1);
			// Both of her rounds are played at once, so the state skips round 3.
			game.setState(GameState.QUESTION1_ROUND4);
		} else if (game.getState() == GameState.QUESTION3_ROUND2) {
			Question q = game.getQuestion3();
			q.getUserAnswersArray().add("MERCURY");
			q.getUserAnswerMatchArray().add(2);
			q.getUserAnswersArray().add("EARTH");
			q.getUserAnswerMatchArray().add(1);
			game.setState(GameState.QUESTION3_ROUND4);
		}
	}
}
