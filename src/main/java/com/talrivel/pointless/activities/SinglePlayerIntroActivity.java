package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.SoundManager.SOUNDS;

import java.util.TimerTask;

/**
 * Single-player screen shown between questions. The "game" extra says where the game is, and one
 * of "showWelcome", "showPlayers", "showJackpot" or "showFinal" says which step it opens on.
 * Each step shows for 3000 ms: welcome, the round summary or the grown jackpot lead to the
 * players and the category, then the question; the final-round step leads to the trophy.
 */
public class SinglePlayerIntroActivity extends PauseViewController
{
    /**
     * Outside practice, going from welcome to the question takes 3 steps × 3000 ms = 9000 ms.
     */
    private static final long STEP_DELAY = 3000;

    private Game game;
    private View welcomeView;
    private View roundSummaryView;
    private View jackpotView;
    private View vsView;
    private View categoryView;
    private View finalView;
    private PresenterView myPresenterView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_player_intro);

        this.welcomeView = findViewById(R.id.SinglePlayerIntroWelcomeView);
        this.roundSummaryView = findViewById(R.id.SinglePlayerIntroRoundSummaryView);
        this.jackpotView = findViewById(R.id.SinglePlayerIntroJackpotView);
        this.vsView = findViewById(R.id.SinglePlayerIntroVsView);
        this.categoryView = findViewById(R.id.SinglePlayerIntroCategoryView);
        this.finalView = findViewById(R.id.SinglePlayerIntroFinalView);
        this.myPresenterView = (PresenterView) findViewById(R.id.SinglePlayerIntroPresenter);

        Button pauseButton = (Button) findViewById(R.id.PauseButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPause();
            }
        });
    }

    /**
     * The game and the opening step come from the intent on every resume, so a resumed screen
     * starts its steps again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.game = (Game) getIntent().getExtras().get("game");

        // The first extra present wins. "showPlayers" opens the round summary, which leads to the
        // players. With none of the four, the players step opens directly.
        if (getIntent().hasExtra("showWelcome"))
            showWelcome();
        else if (getIntent().hasExtra("showJackpot"))
            showJackpot();
        else if (getIntent().hasExtra("showFinal"))
            showFinal();
        else if (getIntent().hasExtra("showPlayers"))
            showRoundSummary();
        else
            showPlayers();
    }

    /**
     * Shows only the given step's view.
     */
    private void showView(View view)
    {
        // Every step view is set each time, so none from an earlier step stays visible. The
        // presenter shows only with the welcome.
        for (View v : new View[] { welcomeView, roundSummaryView, jackpotView, vsView, categoryView, finalView })
            v.setVisibility(v == view ? View.VISIBLE : View.INVISIBLE);
        myPresenterView.setVisibility(view == welcomeView ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs the next step after STEP_DELAY on the UI thread, unless this screen has been left.
     */
    private void nextStep(final Runnable step)
    {
        // Each step schedules the next, so leaving the screen stops the chain at its next check.
        // The following resume starts it again from the intent.
        scheduleTimerTask(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isPaused())
                            step.run();
                    }
                });
            }
        }, STEP_DELAY);
    }

    private void showWelcome()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.CHARACTER_SWOOSH.ordinal(), false);
        showView(welcomeView);
        myPresenterView.addAlexSpeaking(this);
        myPresenterView.setText("Welcome! Beat each contestant's score to reach the final.");
        nextStep(new Runnable() {
            public void run() {
                showPlayers();
            }
        });
    }

    /**
     * After a round is won: the round just played and the jackpot so far.
     */
    private void showRoundSummary()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.CIRCLE_ILLUMINATES.ordinal(), false);
        // The round number and jackpot come from the game as it arrived in the intent.
        showView(roundSummaryView);
        ((TextView) findViewById(R.id.SinglePlayerIntroSummaryLabel)).setText("ROUND " + game.lastQuestionNumber() + " COMPLETE");
        ((TextView) findViewById(R.id.SinglePlayerIntroSummaryJackpot)).setText("£" + game.getJackpot());
        nextStep(new Runnable() {
            public void run() {
                showPlayers();
            }
        });
    }

    /**
     * After a pointless answer: the jackpot, which has grown by it. The game goes on to the final
     * round or to the next contestant.
     */
    private void showJackpot()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.SCORE_UPDATE.ordinal(), false);
        showView(jackpotView);
        ((TextView) findViewById(R.id.SinglePlayerIntroJackpot)).setText("£" + game.getJackpot());
        View shine = findViewById(R.id.JackpotShine);
        shine.setAlpha(1f);
        shine.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        nextStep(new Runnable() {
            public void run() {
                // The game state, not the extras, picks the step after the jackpot.
                if (game.getState() == GameState.FINAL_ROUND)
                    showFinal();
                else
                    showPlayers();
            }
        });
    }

    /**
     * You against this question's contestant.
     */
    private void showPlayers()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.CONTESTANT_SWAP.ordinal(), false);
        showView(vsView);
        Question.SinglePlayerOpponent opponent = game.currentQuestion().getOpponent();
        // Your picture comes from the stored profile; the opponent's comes from the bundled
        // drawable.
        DrawableManager.fetchDrawableOnThread(MyApplication.profile.getImageUrl(), (ImageView) findViewById(R.id.SinglePlayerIntroYourPlayerImage));
        ((TextView) findViewById(R.id.SinglePlayerIntroYourPlayerName)).setText("YOU");
        ((ImageView) findViewById(R.id.SinglePlayerIntroVsPlayerImage)).setImageResource(opponent.largeDrawable);
        ((TextView) findViewById(R.id.SinglePlayerIntroVsPlayerName)).setText(opponent.displayName.toUpperCase());

        // The practice game waits for the tutorial taps instead of the timer.
        if (game.isPracticeGame())
        {
            showPracticeOverlay();
            // The tutorial text goes to presenterView, not myPresenterView, which showView has
            // hidden in this step.
            presenterView.addAlexSpeaking(this);
            presenterView.setText("In 1 Player mode you face a new contestant each round. Here's " + opponent.displayName + " ...");
            return;
        }
        nextStep(new Runnable() {
            public void run() {
                showCategory();
            }
        });
    }

    private void showCategory()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.DISPLAY_SWEEP.ordinal(), false);
        showView(categoryView);
        ((TextView) findViewById(R.id.SinglePlayerIntroCategory)).setText(game.currentQuestion().getCategory().toUpperCase());
        nextStep(new Runnable() {
            public void run() {
                play();
            }
        });
    }

    /**
     * You alone, through to the final round.
     */
    private void showFinal()
    {
        SoundManager.getInstance(this).playSound(this, SOUNDS.CIRCLE_ILLUMINATES.ordinal(), false);
        showView(finalView);
        DrawableManager.fetchDrawableOnThread(MyApplication.profile.getImageUrl(), (ImageView) findViewById(R.id.SinglePlayerIntroFinalPlayerImage));
        ((TextView) findViewById(R.id.SinglePlayerIntroFinalPlayerName)).setText("YOU");

        // Like the players step, the practice final waits for a tap instead of the timer.
        if (game.isPracticeGame())
        {
            showPracticeOverlay();
            presenterView.addAlexSpeaking(this);
            presenterView.setText("Well done! You're through to the final round, where you can win the jackpot ...");
            return;
        }
        nextStep(new Runnable() {
            public void run() {
                finalRound();
            }
        });
    }

    /**
     * Two taps in the players step, one in the final step; the last tap hides the overlay and
     * moves on.
     */
    @Override
    protected void continuePractice()
    {
        practiceStep++;
        // In the final step the game state decides, so whatever practiceStep has reached does not
        // matter there. In the players step, the first tap changes the text and the second moves
        // on.
        if (game.getState() == GameState.FINAL_ROUND)
        {
            practiceGameOverlay.setVisibility(View.GONE);
            finalRound();
        }
        else if (practiceStep == 1)
        {
            presenterView.setText("Give an answer that fewer people said than they did to go through. The lower the score, the better!");
        }
        else if (practiceStep == 2)
        {
            practiceGameOverlay.setVisibility(View.GONE);
            showCategory();
        }
    }

    private void play()
    {
        Intent intent = new Intent(this, SinglePlayerQuestionActivity.class);
        intent.putExtra("game", game);
        startActivity(intent);
        // Finished, so Back does not return to the intro steps.
        finish();
    }

    private void finalRound()
    {
        Intent intent = new Intent(this, TrophyActivity.class);
        intent.putExtra("game", game);
        startActivity(intent);
        finish();
    }
}
