/*
 * Shows the head-to-head screen between rounds and at the end of a game. On each resume the Game
 * passed under the "game" extra goes to setupGame, which plays a sound, fills in names, avatars
 * and won-round dots, and picks the logo or the head-to-head panel. When the state is GAME_OVER,
 * showGameOver adds the winner or draw title, the share button and a one-time share hint.
 * Otherwise continueRound hands the game to RoundSummaryActivity, either from the button or after
 * 3 seconds. Practice games run a scripted presenter walkthrough, driven by practiceStep through
 * continuePractice.
 */
package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is used to show the game over winner, and end game stats
 * 
 */
public class GameSummaryActivity extends BaseActivity {

	private TextView player1Name;
	private TextView player2Name;
	private ImageView player1Image;
	private ImageView player2Image;
	private ImageView player1Dot1;
	private ImageView player1Dot2;
	private ImageView player2Dot1;
	private ImageView player2Dot2;
	private ImageView logoImage;
	private Button homeButton;
	private Button nextRoundButton;
	private Button shareButton;
	private Game game;
	private View headToHeadView;
	private TextView myTitle;
	private TextView mySubTitle;
	/**
	 * Set once the share hint has been set up in this activity instance, so later game-over passes
	 * only make it visible again instead of rebinding it.
	 */
	private boolean shownPresenterHint;
	/**
	 * Reset at the start of every setupGame, so the subtitle fade-in runs at most once per setup.
	 */
	private boolean animatedSubTitle;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads the game from getIntent(), so storing the new intent here makes a
		// re-delivered activity show the newest game rather than the first one.
		setIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before any findViewById call below, or they all return null.
		setContentView(R.layout.game_summary);

		this.headToHeadView = this.findViewById(R.id.GameSummaryHeadToHeadView);

		this.logoImage = (ImageView) this.findViewById(R.id.GameSummaryLogo);
		this.player1Name = (TextView) this.findViewById(R.id.GameSummaryYourPlayerName);
		this.player2Name = (TextView) this.findViewById(R.id.GameSummaryVsPlayerName);
		this.player1Dot1 = (ImageView) this.findViewById(R.id.GameSummaryPlayer1Dot1);
		this.player1Dot2 = (ImageView) this.findViewById(R.id.GameSummaryPlayer1Dot2);
		this.player2Dot1 = (ImageView) this.findViewById(R.id.GameSummaryPlayer2Dot1);
		this.player2Dot2 = (ImageView) this.findViewById(R.id.GameSummaryPlayer2Dot2);

		this.player1Image = (ImageView) this.findViewById(R.id.GameSummaryYourPlayerImage);
		this.player2Image = (ImageView) this.findViewById(R.id.GameSummaryVsPlayerImage);

		homeButton = (Button) this.findViewById(R.id.GameSummaryHomeButton);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(GameSummaryActivity.this).playSound(GameSummaryActivity.this,
						SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				Intent intent = new Intent(GameSummaryActivity.this, HomeActivity.class);
				startActivity(intent);
				// Finishing keeps this summary off the back stack once the user has gone home.
				finish();
			}
		});
		shareButton = (Button) this.findViewById(R.id.GameSummaryShareButton);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		this.nextRoundButton = (Button) this.findViewById(R.id.GameSummaryContinueButton);
		this.nextRoundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(GameSummaryActivity.this).playSound(GameSummaryActivity.this,
						SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				continueRound();
			}
		});

		this.myTitle = (TextView) this.findViewById(R.id.GameSummaryTitle);
		this.mySubTitle = (TextView) this.findViewById(R.id.GameSummarySubTitle);
	}

	private void share() {
		// The wording depends on getYouWon: "won" for a win, "finished" for a loss or a draw.
		boolean youWon = this.getYouWon();
		String shareText;
		if (youWon) {
			shareText = "I just won a game against " + game.otherPlayer().getUsername() + " on the Pointless app. http://bit.ly/1jwhZtE";
		} else {
			shareText = "I just finished a game against " + game.otherPlayer().getUsername() + " on the Pointless app. http://bit.ly/1jwhZtE";
		}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sendIntent.setType("text/plain");
		// The chooser makes the user pick the target app on each share.
		startActivity(Intent.createChooser(sendIntent, "Share..."));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The game is read on every resume rather than in onCreate, so a game set by onNewIntent
		// takes effect; the intent is expected to carry a "game" extra.
		Game game = (Game) this.getIntent().getExtras().get("game");
		this.setupGame(game);
	}

	private void setupGame(final Game game) {
		this.game = game;
		this.animatedSubTitle = false;

		// The head-to-head sound plays at once only for question 1 when isNextPlayer is true.
		// Every other case plays the circle sound after 1000 ms, posted to the UI thread, and the
		// task cancels its own Timer.
		if (this.game.isNextPlayer() && this.game.currentQuestionNumber() == 1) {
			SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.HEAD_TO_HEAD.ordinal(), false);
		} else {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					GameSummaryActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SoundManager.getInstance(GameSummaryActivity.this).playSound(GameSummaryActivity.this,
									SoundManager.SOUNDS.CIRCLE_ILLUMINATES.ordinal(), false);
						}
					});
				}
			}, 1000);
		}

		// Home is hidden while isNextPlayer is true; showGameOver always shows it again.
		this.homeButton.setVisibility(game.isNextPlayer() ? View.INVISIBLE : View.VISIBLE);

        this.player1Name.setText(game.getPlayer1().getUsername().toUpperCase());
        this.player2Name.setText(game.getPlayer2().getUsername().toUpperCase());

		// Each player's dot pair shows rounds won: a count of 1 lights only the first dot, and 2
		// or more lights both.
		int player1Won = game.getQuestionsWon(1);
		int player2Won = game.getQuestionsWon(2);

		this.player1Dot1.setImageResource(player1Won > 0 ? R.drawable.headtoheadpinkon_ : R.drawable.headtoheadpink_);
		this.player1Dot2.setImageResource(player1Won > 1 ? R.drawable.headtoheadpinkon_ : R.drawable.headtoheadpink_);
		this.player2Dot1.setImageResource(player2Won > 0 ? R.drawable.headtoheadblueon_ : R.drawable.headtoheadblue_);
		this.player2Dot2.setImageResource(player2Won > 1 ? R.drawable.headtoheadblueon_ : R.drawable.headtoheadblue_);

        // Avatars are fetched from their URLs off the UI thread and set into the given views.
        DrawableManager.fetchDrawableOnThread(game.getPlayer1().getImageUrl(), this.player1Image);
        DrawableManager.fetchDrawableOnThread(game.getPlayer2().getImageUrl(), this.player2Image);

		// Past question 1 the head-to-head panel replaces the logo.
		if (this.game.currentQuestionNumber() > 1) {
			this.logoImage.setVisibility(View.INVISIBLE);
			this.headToHeadView.setVisibility(View.VISIBLE);
		} else {
			this.logoImage.setVisibility(View.VISIBLE);
			this.headToHeadView.setVisibility(View.INVISIBLE);
		}

		// Practice game
		if (this.game.isPracticeGame()) {
			showPracticeOverlay();
			this.presenterView.addAlexSpeaking(this);

			// The practice state picks the script. QUESTION1_ROUND1 gives the intro. GAME_OVER
			// sets practiceStep to 200, so continuePractice only hides the overlay. Any other
			// state sets 100, so the next tap is step 101.
			if (this.game.getState() == GameState.QUESTION1_ROUND1) {
				this.presenterView.setText("Play against your real friends in Vs. Friends mode. It's best of 3 rounds to win the game...");
			} else if (this.game.getState() == GameState.GAME_OVER) {
				this.presenterView.setText("Nice! Now tap 'Home' to play for real ...");
				practiceStep = 200; // Stop presenting
			} else {
				this.presenterView.setText("Nice! It's 1-0 to you.");
				practiceStep = 100;
			}
		}

		// Hidden by default; only the game-over path shows it.
		this.shareButton.setVisibility(View.GONE);
		if (this.game.getState() == GameState.GAME_OVER) {
			showGameOver();
		} else {
			// A real game at question 1 hides the button and advances on its own after 3000 ms.
			// Practice games and later questions wait for a tap.
			if (this.game.currentQuestionNumber() == 1 && !this.game.isPracticeGame()) {
				this.nextRoundButton.setVisibility(View.INVISIBLE);
				this.scheduleTimerTask(new TimerTask() {
					@Override
					public void run() {
						GameSummaryActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								continueRound();
							}
						});
					}
				}, 3000);
			} else {
				this.nextRoundButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showGameOver() {
		// Records a significant event with the feedback SDK, once per game-over display.
		Apptentive.logSignificantEvent(this);

		// Removes the finished game from the locally stored multiplayer games.
		LocalGameDataManager.sharedInstance(this).removeFinishedMultiplayerGame(this, game);
		this.showPointerHintIfNeeded();
		this.shareButton.setVisibility(View.VISIBLE);
		// After 500 ms the share shine is made fully opaque and then faded out. The task cancels
		// its own Timer and runs the view work on the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				GameSummaryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GameSummaryActivity.this.findViewById(R.id.ShareShine).setAlpha(1);
						GameSummaryActivity.this.findViewById(R.id.ShareShine).startAnimation(AnimationUtils.loadAnimation(GameSummaryActivity.this, R.anim.fade_out));
					}
				});
			}
		}, 500);

		// Game over always shows the head-to-head panel and Home, whatever setupGame chose above.
		this.logoImage.setVisibility(View.INVISIBLE);
		this.headToHeadView.setVisibility(View.VISIBLE);
		this.homeButton.setVisibility(View.VISIBLE);

		this.myTitle.setText("GAME OVER");

		UserProfile winner = this.game.getWinnerFromWinnerId();

		// Display the winners name as the header
		int player1Won = this.game.getQuestionsWon(1);
		int player2Won = this.game.getQuestionsWon(2);

		// A winner from the winner id takes precedence. Otherwise the player with more questions
		// won is named, and a tie falls to player 2. A tie with no winner id is then overwritten
		// with "DRAW!". For example, 1–1 with no winner id shows "DRAW!".
		if (winner != null) {
			this.mySubTitle.setText((winner.getUsername() + " WINS!").toUpperCase());
		} else {
			String winnerName = "";
			if (player1Won > player2Won) {
				winnerName = this.game.getPlayer1().getUsername();
			} else {
				winnerName = this.game.getPlayer2().getUsername();
			}
			this.mySubTitle.setText((winnerName + " WINS!").toUpperCase());
		}
		if (player1Won == player2Won && winner == null) {
			this.mySubTitle.setText("DRAW!");
		}
		// The flag keeps the fade-in from restarting if this runs again in the same setup.
		if (!this.animatedSubTitle && this.mySubTitle != null) {
			this.animatedSubTitle = true;
			final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			this.mySubTitle.startAnimation(anim);
		}

	}

	private void home() {
		this.finish();
	}

	private void pause() {
	}

	/**
	 * Passes the current game on and finishes, so the next screen replaces this one.
	 */
	private void continueRound() {
		// Start the next round
		Intent intent = new Intent(this, RoundSummaryActivity.class);
		intent.putExtra("game", this.game);
		startActivity(intent);

		this.finish();
	}

	/**
	 * Returns true when the hint is shown. That needs three things: no "shownShareHint" value
	 * stored, a non-practice game, and a win. The value is stored only when the hint is tapped, so
	 * an untapped hint comes back on every later win.
	 */
	private boolean showPointerHintIfNeeded() {
		boolean retval = false;
		boolean youWon = getYouWon();
		if ((UserInterfaceUtils.getString(this, "shownShareHint", null)) == null && !this.game.isPracticeGame() && youWon) {
			final PresenterView pointerHintPresenterView = (PresenterView) this.findViewById(R.id.GameSummaryPointerHintPresenterView);
			// The first time the hint is fully configured; later calls in the same instance only
			// make it visible again.
			if (!shownPresenterHint) {
				this.shownPresenterHint = true;
				pointerHintPresenterView.setVisibility(View.VISIBLE);
				pointerHintPresenterView.addAlexPointing(this);
				// The hint gets a semi-transparent black backdrop.
				pointerHintPresenterView.setBackgroundColor(0xAA000000);
				pointerHintPresenterView.setText("You win! Share your success now!");
				pointerHintPresenterView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pointerHintPresenterView.setVisibility(View.GONE);
						UserInterfaceUtils.storeString(GameSummaryActivity.this, "shownShareHint", "true");
					}
				});
			} else {
				pointerHintPresenterView.setVisibility(View.VISIBLE);
			}
			retval = true;
		}
		return retval;
	}

	/**
	 * A winner from the winner id decides the result. Without one, the player with more questions
	 * won decides, and a tie returns false. For example, 2 to 1 with yourPlayer as player 1 gives
	 * true.
	 */
	private boolean getYouWon() {
		int player1Won = this.game.getQuestionsWon(1);
		int player2Won = this.game.getQuestionsWon(2);

		UserProfile winner = this.game.getWinnerFromWinnerId();

		boolean youWon = false;

		// Get 'youWon' based on either who won the game (based on winnerId), or
		// who won questions
		if (winner != null) {
			// This compares object identity, not equals, so it is true only when both calls return
			// the same UserProfile instance.
			if (winner == this.game.yourPlayer()) {
				youWon = true;
			}
		} else if ((player1Won > player2Won && this.game.yourPlayer() == this.game.getPlayer1()) || (player1Won < player2Won && this.game.yourPlayer() == this.game.getPlayer2())) {
			youWon = true;
		}
		return youWon;
	}

	@Override
	protected void continuePractice() {
		// Steps 1–3 walk through the intro, and step 3 hides the overlay and advances. Step 101
		// follows the 1-0 screen: setupGame there resets practiceStep to 100 and the 1-0 text. So
		// the line after it restores 101 and replaces the text, and the next tap (102) only hides
		// the overlay.
		practiceStep++;
		if (practiceStep == 1) {
			this.presenterView.setText("At the end of each round, the scores will be added together and the player with the lowest score will win that round...");
		} else if (practiceStep == 2) {
			this.presenterView.setText("If you win 2 rounds you'll win the VS Friends game! Let's go to round 1 ...");
		} else if (practiceStep == 3) {
			practiceGameOverlay.setVisibility(View.GONE);
			continueRound();
		} else if (practiceStep == 101) {
			this.game.setState(GameState.QUESTION3_ROUND1);
			// Question 2's indexes, match flags and answers are overwritten with fixed
			// "|;"-separated values before the screen is rebuilt.
			this.game.getQuestion2().setIndexes("0|;1|;4|;5");
			this.game.getQuestion2().setUserAnswerMatch("0|;1|;1|;0");
			this.game.getQuestion2().setUserAnswers("|;|;|;");
			setupGame(this.game);
			practiceStep = 101;
			this.presenterView.setText("For this practice game, I've let Tina win round 2 so it's a tie. Tap \"Next round\".");
		} else {
			practiceGameOverlay.setVisibility(View.GONE);
		}
	}
}
