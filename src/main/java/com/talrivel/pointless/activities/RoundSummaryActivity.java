/*
 * Shows the score board between questions of a game passed in through the launching intent, then
 * moves the player on to the next question screen. onResume reads the game and picks which
 * question to show: the last one answered when a "showPreviousResult" extra is present, otherwise
 * the current one. It fills the score labels and then starts a timed sequence of presenter,
 * category or players panels. Each step schedules a 3000 ms timer whose task hops back onto the UI
 * thread before touching views or calling continueRound, which starts the matching question
 * activity and finishes this one. In practice games a practiceStep counter chooses which coaching
 * text continuePractice shows.
 */
package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.Question.QuestionType;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.SoundManager.SOUNDS;

import java.util.List;
import java.util.TimerTask;

public class RoundSummaryActivity extends BaseActivity
{
    /**
     * Question whose scores are displayed; assigned in onResume before any timer or button can use
     * it, so seeAnswers and continueRound depend on onResume having run first.
     */
    private Question question;
    private TextView roundLabel;
    private TextView categoryRoundLabel;
    private TextView subTitleLabel;
    private TextView player1Round1Score;
    private TextView player1Round2Score;
    private TextView player2Round1Score;
    private TextView player2Round2Score;
    private TextView player1Score;
    private TextView player2Score;
    private ImageView player1Image;
    private ImageView player2Image;
    private Button seeAnswersButton;
    private Button continueButton;
    private Button homeButton;
    private Button nextBoardButton;
    private Game game;
    private View playersView;
    private PresenterView myPresenterView;
    private TextView categoryLabel;
    private View categoryView;
    private ImageView light1;
    private ImageView light2;
    private ImageView light3;
    private ImageView light4;
    /**
     * Set once the illumination sound has played so later showPlayers calls on this instance stay
     * silent; nothing in this class resets it.
     */
    private boolean playedSound;
    /**
     * True whenever the launching intent carries a "showPreviousResult" key, whatever its value;
     * it blocks the automatic advance in every timed sequence.
     */
    private boolean showPreviousResult;

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which reads the game from getIntent(), sees
        // the new extras when this activity is reused rather than recreated.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Views are looked up once here; onResume only changes their text and visibility, so it
        // can run many times safely against the same views.
        setContentView(R.layout.round_summary);

        this.roundLabel = (TextView) this.findViewById(R.id.RoundSummaryRoundLabel);
        this.categoryRoundLabel = (TextView) this.findViewById(R.id.RoundSummaryCategoryRoundLabel);
        this.subTitleLabel = (TextView) this.findViewById(R.id.RoundSummarySubTitleLabel);
        this.player1Round1Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer1Round1Score);
        this.player1Round2Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer1Round2Score);
        this.player2Round1Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer2Round1Score);
        this.player2Round2Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer2Round2Score);
        this.player1Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer1Score);
        this.player2Score = (TextView) this.findViewById(R.id.RoundSummaryPlayer2Score);
        this.player1Image = (ImageView) this.findViewById(R.id.RoundSummaryYourPlayerImage);
        this.player2Image = (ImageView) this.findViewById(R.id.RoundSummaryVsPlayerImage);
        this.categoryView = this.findViewById(R.id.RoundSummaryCategoryView);
        this.categoryLabel = (TextView) this.findViewById(R.id.RoundSummaryCategoryLabel);
        this.playersView = this.findViewById(R.id.RoundSummaryPlayersView);
                
        this.seeAnswersButton = (Button) this.findViewById(R.id.RoundSummarySeeAnswersButton);
        this.seeAnswersButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seeAnswers();
            }
        });
        
        this.homeButton = (Button) this.findViewById(R.id.RoundSummaryHomeButton);
        this.homeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing after starting the home screen keeps this summary off the back stack.
                Intent intent = new Intent(RoundSummaryActivity.this, HomeActivity.class);
                RoundSummaryActivity.this.startActivity(intent);
                RoundSummaryActivity.this.finish();
            }
        });
        
        // The next-board and continue buttons both call continueRound; onResume makes only one of
        // them visible, and only in rounds 3 and 4.
        this.nextBoardButton = (Button) this.findViewById(R.id.RoundSummaryNextBoardButton);
        this.nextBoardButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                continueRound();
            }
        });
        
        this.continueButton = (Button) this.findViewById(R.id.RoundSummaryContinueButton);
        this.continueButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                continueRound();
            }
        });
        
        this.myPresenterView = (PresenterView) findViewById(R.id.RoundSummaryPresenterView);
    }
      
    private void showPresenter()
    {
        // Intro step: plays a sound, shows the category panel with its label hidden, puts up the
        // presenter line, and after 3000 ms chooses the category or players panel.
        SoundManager.getInstance(this).playSound(this, SOUNDS.CHARACTER_SWOOSH.ordinal(), false);
        this.categoryView.setVisibility(View.VISIBLE);
        this.categoryLabel.setVisibility(View.INVISIBLE);

        this.myPresenterView.addAlexSpeaking(this);
        this.myPresenterView.setText("Let's play Pointless!");
        
        this.scheduleTimerTask(new TimerTask()
        {            
            @Override
            public void run()
            {
                // Timer tasks run off the UI thread, so view changes and activity starts are
                // posted back with runOnUiThread.
                RoundSummaryActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Same test onResume uses: in rounds 1 or 2, when isNextPlayer is true and
                        // no previous result is shown, the category comes next; otherwise the
                        // players panel.
                        if((game.currentRoundNumber() == 1 || game.currentRoundNumber() == 2) && game.isNextPlayer() && showPreviousResult != true)
                        {
                            showCategory();
                        }
                        else
                        {
                            showPlayers();
                        }
                    }
                });
            }
        }, 3000);
    }

    private void showCategory()
    {
        // Hides the presenter and players, shows the category in upper case, and after 3000 ms
        // either hands a practice game to continuePractice or advances automatically, but only
        // outside rounds 3 and 4 and not for a previous result.
        SoundManager.getInstance(this).playSound(this, SOUNDS.DISPLAY_SWEEP.ordinal(), false);
        this.myPresenterView.setVisibility(View.INVISIBLE);
        this.categoryLabel.setVisibility(View.VISIBLE);
        this.categoryView.setVisibility(View.VISIBLE);
        this.playersView.setVisibility(View.INVISIBLE);
        this.categoryLabel.setText(this.question.getCategory().toUpperCase());
        
        this.scheduleTimerTask(new TimerTask()
        {            
            @Override
            public void run()
            {
                RoundSummaryActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(game.isPracticeGame())
                        {
                            continuePractice();
                        }
                        else if(showPreviousResult != true && game.currentRoundNumber() != 3 && game.currentRoundNumber() != 4)
                        {
                            continueRound();
                        }
                    }
                });
            }
        }, 3000);
    }

    private void showPlayers()
    {
        if(playedSound == false)
        {
            // The flag makes this sound play at most once per activity instance even when onResume
            // reaches showPlayers again.
            SoundManager.getInstance(this).playSound(this, SOUNDS.CIRCLE_ILLUMINATES.ordinal(), false);
            playedSound = true;
        }
        this.myPresenterView.setVisibility(View.INVISIBLE);
        this.categoryView.setVisibility(View.INVISIBLE);
        this.playersView.setVisibility(View.VISIBLE);
        
        this.scheduleTimerTask(new TimerTask()
        {            
            @Override
            public void run()
            {
                RoundSummaryActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // In rounds 3 and 4, or when a previous result is shown, nothing happens
                        // after the delay; the player must tap a button to move on.
                        if(showPreviousResult != true && game.currentRoundNumber() != 3 && game.currentRoundNumber() != 4)
                        {
                            continueRound();
                        }
                    }
                });
            }
        }, 3000);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The game is read again on every resume, so an intent delivered through onNewIntent
        // replaces the game shown.
        game = (Game) getIntent().getExtras().get("game");
        showPreviousResult = getIntent().hasExtra("showPreviousResult");
        
        int roundNumber = game.currentRoundNumber();
        int questionNumber = game.currentQuestionNumber();
        
        if(showPreviousResult)
        {
            this.seeAnswersButton.setVisibility(View.VISIBLE);
            this.question = game.lastQuestionAnswered();
            questionNumber = game.lastQuestionNumberAnswered();
            // The previous result belongs to the round before the current one; for example current
            // round 1 gives 0, which wraps to 4.
            roundNumber = roundNumber - 1;
            if(roundNumber <= 0)
            {
                // wrap around to the last round
                roundNumber = 4;
            }
        }
        else
        {
            this.seeAnswersButton.setVisibility(View.INVISIBLE);
            this.question = game.currentQuestion();
            if(game.currentRoundNumber() == 3 || game.currentRoundNumber() == 4)
            {
                // Round 3 with question number 1 or 2 shows the next-board button; round 3 from
                // question 3 on, and round 4, show the continue button.
                if(game.currentRoundNumber() == 3 && game.currentQuestionNumber() < 3)
                {
                    this.nextBoardButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.continueButton.setVisibility(View.VISIBLE);
                }
            }
        }

        int player1Points = this.question.getPlayerTotalScore(1);
        int player2Points = this.question.getPlayerTotalScore(2);
        this.player1Score.setText(""+player1Points);
        this.player2Score.setText(""+player2Points);
        
        if(showPreviousResult)
        {
            // The lower total wins: 40 against 65 names player 1, 70 against 65 names player 2;
            // equal totals then overwrite the label with DRAW!.
            String winner = player1Points < player2Points ? game.getPlayer1().getUsername() : game.getPlayer2().getUsername();
            this.subTitleLabel.setText(winner.toUpperCase() + " WINS!");
            
            if(player1Points == player2Points)
            {
                this.subTitleLabel.setText("DRAW!");
            }
        }
        
        // For round 2, player 2's total is replaced by a waiting label in smaller text.
        if(roundNumber == 2)
        {
            this.player2Score.setText("THEIR TURN");
            this.player2Score.setTextSize(14);
        }
        
        // The label carries the question number, not the round number; question 3 is labelled as
        // the decider.
        this.roundLabel.setText("ROUND "+questionNumber);
        this.categoryRoundLabel.setText("ROUND "+questionNumber);
        
        if(questionNumber == 3)
        {
            this.roundLabel.setText("DECIDER ROUND");
            this.categoryRoundLabel.setText("DECIDER ROUND");
        }
        
        List<Answer> answers;
        if(this.question.getType() == QuestionType.MULTIPLE_CHOICE)
        {
            answers = this.question.getMultipleQuestionAnswers();
        }
        else
        {
            answers = this.question.getAnswerObjects();
        }
        
        // The first four answer scores fill the cells in the order player 1 round 1, player 2
        // round 1, player 2 round 2, player 1 round 2; cells past the list size stay blank, so a
        // list of 2 fills only the two round 1 cells.
        this.player1Round1Score.setText(answers.size() > 0 ? answers.get(0).getScore() + "" : "");
        this.player2Round1Score.setText(answers.size() > 1 ? answers.get(1).getScore() + "" : "");
        this.player2Round2Score.setText(answers.size() > 2 ? answers.get(2).getScore() + "" : "");
        this.player1Round2Score.setText(answers.size() > 3 ? answers.get(3).getScore() + "" : "");
        
        DrawableManager.fetchDrawableOnThread(game.getPlayer1().getImageUrl(), this.player1Image);
        DrawableManager.fetchDrawableOnThread(game.getPlayer2().getImageUrl(), this.player2Image);
        
        // Home is hidden while isNextPlayer is true or the game is over, and shown otherwise.
        int visibility = (game.isNextPlayer() || game.getState() == GameState.GAME_OVER) ? View.INVISIBLE : View.VISIBLE;
        this.homeButton.setVisibility(visibility);
        
        // Practice entry points by state: question 1 of round 1 goes straight to the category;
        // question 3 of round 1 sets step 200 so the next continuePractice increment reaches 201
        // and the decider text; game over shows players; any other state shows coaching and sets
        // step 100 or 300, whose next increment to 101 or 301 just hides the overlay.
        if(game.isPracticeGame())
        {            
            if(game.getState() == GameState.QUESTION1_ROUND1)
            {
                this.showCategory();
            }
            else if(game.getState() == GameState.QUESTION3_ROUND1)
            {
                this.practiceStep = 200;
                this.showCategory();
            }
            else if(game.getState() == GameState.GAME_OVER)
            {
                this.showPlayers();
            }
            else
            {
                this.showPracticeOverlay();
                this.presenterView.addAlexSpeaking(this);
                if(game.getState() == GameState.QUESTION1_ROUND4)
                {
                    this.practiceStep = 100;
                    this.presenterView.setText("Tina has scored 20 and 51. Now we need a score lower than 47. Tap continue.");
                }
                else
                {
                    this.practiceStep = 300;
                    this.presenterView.setText("To win the round, score less than 90. Tap continue.");
                }
                this.showPlayers();
            }
        }
        else if(showPreviousResult || game.currentQuestionNumber() != 1 || (game.currentRoundNumber() != 1 && game.currentRoundNumber() != 2) || game.isNextPlayer() != true)
        {
            if((game.currentRoundNumber() == 1 || game.currentRoundNumber() == 2) && game.isNextPlayer() && showPreviousResult != true)
            {
                this.showCategory();
            }
            else
            {
                this.showPlayers();
            }
        }
        else 
        {
            this.showPresenter();
        }
    }    
    
    @Override
    protected void continuePractice()
    {
        this.practiceStep ++;
        if(this.practiceStep == 1)
        {

            this.showPracticeOverlay();
            this.presenterView.addAlexSpeaking(this);
            this.presenterView.setText("4 options in round 1. Choose the option you'd like to answer ...");
        }
        else if(this.practiceStep == 101)
        {
            this.practiceGameOverlay.setVisibility(View.GONE);
        }
        else if(this.practiceStep == 301)
        {
            this.practiceGameOverlay.setVisibility(View.GONE);
        }
        else if(this.practiceStep == 201)
        {
            this.showPracticeOverlay();
            this.presenterView.addAlexSpeaking(this);
            this.presenterView.setText("As it's a tie, we'll play the Decider round. You must give two answers to this question...");
        }
        else
        {  
            this.practiceGameOverlay.setVisibility(View.GONE);
            this.continueRound();
        }
    }
    
    private void seeAnswers()
    {
        // Opens the question screen matching the question type in answer-showing mode with the
        // same game, and finishes this summary.
        SoundManager.getInstance(this).playSound(this, SOUNDS.BUTTON_PRESS.ordinal(), false);
        Intent intent = null;
        if(this.question.getType() == QuestionType.FREE_TEXT)
        {
            intent = new Intent(RoundSummaryActivity.this, FreeTextQuestionActivity.class);            
        }
        else if(this.question.getType() == QuestionType.MULTIPLE_CHOICE)
        {
            intent = new Intent(RoundSummaryActivity.this, MultipleChoiceQuestionActivity.class);
        }
        intent.putExtra("showingAnswers", true);
        intent.putExtra("game", game);
        startActivity(intent);
        this.finish();
    }

    private void continueRound()
    {
        // Only when isNextPlayer is true does it open the question screen for the question type; a
        // finished game opens the free-text screen in answer-showing mode; in any other state it
        // does nothing and this screen stays open.
        if(game.isNextPlayer() == true)
        {
            Intent intent = null;
            
            if(this.question.getType() == QuestionType.FREE_TEXT)
            {
                intent = new Intent(this, FreeTextQuestionActivity.class);            
            }
            else if(this.question.getType() == QuestionType.MULTIPLE_CHOICE)
            {
                intent = new Intent(this, MultipleChoiceQuestionActivity.class);
            }
            
            intent.putExtra("game", this.game);
            this.startActivity(intent);

            this.finish();
        }
        else if(game.getState() == GameState.GAME_OVER)
        {
            Intent intent = new Intent(this, FreeTextQuestionActivity.class);
            intent.putExtra("showingAnswers", true);
            intent.putExtra("game", this.game);
            this.startActivity(intent);
            this.finish();
        }
    }

    private void play()
    {
        Intent intent = new Intent(RoundSummaryActivity.this, SinglePlayerQuestionActivity.class);
        intent.putExtra("game", game);
        startActivity(intent);
        this.finish();
    }
}
