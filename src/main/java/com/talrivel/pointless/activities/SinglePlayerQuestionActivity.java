/*
 * Runs one single-player question screen. It lists the question's answers under a scrolling
 * header, lets the player pick a free row and press Play, then compares that row's score with the
 * opponent's and hands off to the countdown screen. Started with a "showingAnswers" extra, the
 * same screen instead replays the previous question with the remaining scores revealed and offers
 * next-round, play-again, home or versus buttons. The Game travels between screens as an intent
 * extra and is re-read on every resume. The currentQuestion, selectedIndex and showingAnswers
 * fields are set there and shared by the click handlers and the list adapter.
 */
package com.talrivel.pointless.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Answer;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.ScoreRingView;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SinglePlayerQuestionActivity extends PauseViewController
{
    private Game game;
    private Question currentQuestion;
    private SinglePlayerQuestionAdapter adapter;
    private TextView questionText;
    private TextView questionInfoText;
    private Button questionInfoButton;
    private View showingAnswersView;
    private TextView showingAnswersLabel;
    /**
     * Used only to name the round-end log event.
     */
    private int questionNumber;
    /**
     * True whenever the intent carries the "showingAnswers" extra at all, whatever its value.
     */
    private boolean showingAnswers;
    private Button homeButton;
    private Button playAgainButton;
    private Button nextRoundButton;
    private Button gameOverVsButton;
    private Button playButton;
    /**
     * Index into the answer list with the header row excluded; -1 means nothing is picked, and
     * Play stays disabled while it is negative.
     */
    private int selectedIndex = -1;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_player_question);
        
        // The question header scrolls with the answers; it is added before setListAdapter at the
        // end of this method, the order older ListView versions require.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.single_player_question_header, null);
        getListView().addHeaderView(view);
        
		// These three views live in the inflated header, so they are looked up on it rather than
		// on the activity layout.
		this.questionText = (TextView) view.findViewById(R.id.QuestionText);
		this.questionInfoText = (TextView) view.findViewById(R.id.QuestionInfoText);
		this.questionInfoButton = (Button) view.findViewById(R.id.QuestionInfoButton);
		this.showingAnswersView = findViewById(R.id.QuestionShowingAnswersView);
		this.showingAnswersLabel = (TextView) findViewById(R.id.QuestionShowingAnswersLabel);
		this.gameOverVsButton = (Button) findViewById(R.id.SinglePlayerGameOverVsButton);
		this.homeButton = (Button) findViewById(R.id.SinglePlayerHomeButton);
		this.playAgainButton = (Button) findViewById(R.id.SinglePlayerPlayAgainButton);
		this.nextRoundButton = (Button) findViewById(R.id.SinglePlayerNextRoundButton);
		this.playButton = (Button) findViewById(R.id.SinglePlayerPlayButton);
		// Play stays off until onListItemClick records a free row.
		this.playButton.setEnabled(false);
		
		this.playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    play();
			}
		});
		this.questionInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				flip();
			}
		});
		
		this.homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                SoundManager.getInstance(SinglePlayerQuestionActivity.this).playSound(SinglePlayerQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
    			Intent i = new Intent(SinglePlayerQuestionActivity.this, HomeActivity.class);
    			startActivity(i);
                finish();
			}
		});
		
		
		this.playAgainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                SoundManager.getInstance(SinglePlayerQuestionActivity.this).playSound(SinglePlayerQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
				// A fresh game is created before the intro screen opens and is passed to it with
				// the welcome flag set.
				Game newGame = LocalGameDataManager.sharedInstance(SinglePlayerQuestionActivity.this).createSinglePlayerGame(SinglePlayerQuestionActivity.this);
				Intent i = new Intent(SinglePlayerQuestionActivity.this, SinglePlayerIntroActivity.class);
				i.putExtra("game", newGame);
				i.putExtra("showWelcome", true);
				startActivity(i);
                finish();
			}
		});
		
		this.nextRoundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SoundManager.getInstance(SinglePlayerQuestionActivity.this).playSound(SinglePlayerQuestionActivity.this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
                nextRound();
            }
        });
		
		this.gameOverVsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The static flag is set before HomeActivity starts, so it is already raised when
            	// that screen resumes.
            	HomeActivity.SHOW_VS_ON_RESUME = true;
    			Intent i = new Intent(SinglePlayerQuestionActivity.this, HomeActivity.class);
    			startActivity(i);
                finish();
            }
        });
		
        Button pauseButton = (Button) findViewById(R.id.PauseButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPause();
            }
        });
        
        // The adapter starts empty; onResume fills it from the current question.
        adapter = new SinglePlayerQuestionAdapter(this, R.layout.single_player_question_row, new ArrayList<Answer>());
        setListAdapter(adapter);
    }
    
    private void setupNavigation()
    {
        // In the answers phase Play is hidden; at game over the player may go home or start again,
        // otherwise only next round is offered and the home button keeps whatever visibility it
        // already had.
        if (showingAnswers)
        {
            playButton.setVisibility(View.GONE);
            if (this.game.getState() == GameState.GAME_OVER)
            {
                homeButton.setVisibility(View.VISIBLE);
                playAgainButton.setVisibility(View.VISIBLE);
                nextRoundButton.setVisibility(View.GONE);
            }
            else
            {
                nextRoundButton.setVisibility(View.VISIBLE);
                playAgainButton.setVisibility(View.GONE);
            }
        }
        else
        {
            // In the question phase Play is the only navigation button shown.
            homeButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playAgainButton.setVisibility(View.GONE);
            nextRoundButton.setVisibility(View.GONE);
        }
    }
    
    private void flip()
    {
        logEvent("User taps 'i' button");
        // onResume shows the question text and hides the info text, so toggling both makes them
        // swap places on each tap.
        this.questionInfoText.setVisibility(questionInfoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        this.questionText.setVisibility(questionText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
    
    public void onResume()
    {
        super.onResume();
        // Reset on every resume so a selection from an earlier visit cannot enable Play.
        this.playButton.setEnabled(false);
        this.selectedIndex = -1;
        Intent intent = getIntent();
        // The game is taken fresh from the intent extras each time, so changes made on a previous
        // visit only survive if they went back into the intent.
        this.game = (Game)intent.getExtras().get("game");
        this.questionNumber = this.game.currentQuestionNumber();
        this.game.currentQuestionNumber();
        this.showingAnswers = intent.hasExtra("showingAnswers");
        
        SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.DISPLAY_SWEEP.ordinal(), false);
        
        if (!showingAnswers)
        {
            // The music loop runs only while a question is being answered; its handle is kept in
            // musicLoop.
            musicLoop = SoundManager.getInstance(this).loopSound(this, SoundManager.SOUNDS.FINAL_60S.ordinal(), false);
            this.currentQuestion = this.game.currentQuestion();
            this.questionText.setText(currentQuestion.getText().toUpperCase());
            this.questionText.setVisibility(View.VISIBLE);
            String infoText = currentQuestion.getExtra_text();
            // When extra text exists it starts hidden, and the 'i' button lets flip() swap it in.
            if (UserInterfaceUtils.isNotBlank(infoText))
            {
                questionInfoText.setText(infoText.toUpperCase());
                questionInfoText.setVisibility(View.GONE);
                questionInfoButton.setVisibility(View.VISIBLE);
            }
            else
            {
                questionInfoText.setVisibility(View.GONE);
                questionInfoButton.setVisibility(View.GONE);
            }
        }
        else
        {
            // The answers phase shows the question just played, labelled with its round number.
            this.currentQuestion = this.game.lastQuestion();
            this.questionText.setVisibility(View.INVISIBLE);
            this.questionInfoText.setVisibility(View.INVISIBLE);
            this.showingAnswersView.setVisibility(View.VISIBLE);
            this.showingAnswersLabel.setText("ROUND " + this.game.lastQuestionNumber());
            this.questionInfoButton.setVisibility(View.INVISIBLE);
            
            // The versus shortcut appears only once the game is over.
            if (this.game.getState() == GameState.GAME_OVER)
                this.gameOverVsButton.setVisibility(View.VISIBLE);
        }

        // Rows are rebuilt as text-only Answer objects; whether a row is taken, and its score, are
        // looked up on currentQuestion when each row is drawn.
        adapter.clear();
        for (String answer : this.currentQuestion.getAnswersArray())
        {
            Answer answerObject = new Answer();
            answerObject.setAnswer(answer);
            adapter.add(answerObject);
        }
        adapter.notifyDataSetChanged();
        
        TextView jackpot = (TextView) findViewById(R.id.QuestionJackpot);
        jackpot.setText("£" + this.game.getJackpot());
        
        // The tutorial overlay appears only during the question phase of a practice game.
        if (this.game.isPracticeGame() && !showingAnswers)
            setupForPracticeGame();
        
        setupNavigation();
    }
    
    private void setupForPracticeGame()
    {
        showPracticeOverlay();
        this.presenterView.addAlexSpeaking(this);
        this.presenterView.setText("Dan said \"France\" so we need to score lower than 66.");
    }

    @Override
    protected void continuePractice()
    {
        // Each call moves the tutorial on one step. Step 3 is reached from onListItemClick once
        // row 1 is picked, and steps 2 and 4 hide the overlay so the list, then Play, can be
        // tapped.
        this.practiceStep++;
        if (this.practiceStep == 1)
        {
            this.presenterView.setText("I think Italy would be a good guess! Tap \"Italy\" ...");
        }
        else if (this.practiceStep == 2)
        {
            this.practiceGameOverlay.setVisibility(View.GONE);
        }
        else if (this.practiceStep == 3)
        {
            this.practiceGameOverlay.setVisibility(View.VISIBLE);
            this.presenterView.setText("Nice! Now tap 'Play'");
        }
        else if (this.practiceStep == 4)
        {
            this.practiceGameOverlay.setVisibility(View.GONE);
        }
    }
    
    private void nextRound()
    {
        if (this.game.isPracticeGame())
        {
            // Practice games go straight to the final round
            this.game.setState(GameState.FINAL_ROUND);
        }
        
        Intent i = new Intent(this, SinglePlayerIntroActivity.class);
        i.putExtra("game", this.game);
        // Answer number 1 is the player's. A zero score is tested first, so it leads to the
        // jackpot screen even in the final round: score 0 gives showJackpot, score 12 in
        // FINAL_ROUND gives showFinal, and score 12 in any other state gives showPlayers.
        Answer yourAnswer = this.currentQuestion.getSinglePlayerQuestionAnswerByAnswerNumber(1);
        if (yourAnswer.getScore() == 0)
            i.putExtra("showJackpot", true);
        else if (game.getState() == GameState.FINAL_ROUND)
            i.putExtra("showFinal", true);
        else
            i.putExtra("showPlayers", true);
        
        startActivity(i);
        finish();
    }
    
    private void play()
    {
        SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
        // Play is switched off as soon as it is pressed; the null-game branch of completePlay
        // switches it back on.
        playButton.setEnabled(false);
        
        // With no row picked the press only plays the button sound.
        if (this.selectedIndex >= 0)
        {
            new Thread(new Runnable() {
                public void run() {
                    // Check whether your score is lower than the one your opponent got
                    int theirScore = currentQuestion.getSinglePlayerQuestionAnswers().get(0).getScore();
                    int yourScore = currentQuestion.getScoresArray().get(selectedIndex);
                    // The test is strict, so a tie ends the game: against 66, a score of 40
                    // advances the state while 66 gives GAME_OVER.
                    if (yourScore < theirScore)
                        SinglePlayerQuestionActivity.this.game.setState(GameState.getGameState(SinglePlayerQuestionActivity.this.game.getState().ordinal()+4)); // TODO: Hack!
                    else
                        SinglePlayerQuestionActivity.this.game.setState(GameState.GAME_OVER);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            completePlay(SinglePlayerQuestionActivity.this.game);
                        }
                    });
                }   
            }).run();
        }
    }
    
    private void completePlay(Game newGame)
    {
        if (newGame != null)
        {
            // The opponent's score is read through the row it matched, before the rows below are
            // reordered and that index could change.
            int theirScore = currentQuestion.getScoresArray().get(currentQuestion.getUserAnswerMatchArray().get(0));
            int yourScore = currentQuestion.getScoresArray().get(selectedIndex);
            // Records row 1 for the player's answer, the row the move below puts it in.
            currentQuestion.getUserAnswerMatchArray().add(1);
            currentQuestion.getUserAnswersArray().add(currentQuestion.getAnswersArray().get(selectedIndex));
            
            // Move the chosen answer and its score to position 1 of the question
            String answerString = currentQuestion.getAnswersArray().get(selectedIndex);
            // With answers [A,B,C,D,E] and selectedIndex 3, removing D gives [A,B,C,E] and
            // inserting it at 1 gives [A,D,B,C,E]; scores are moved the same way so each score
            // stays beside its answer.
            currentQuestion.getAnswersArray().remove(selectedIndex);
            currentQuestion.getAnswersArray().add(1, answerString);
            currentQuestion.getScoresArray().remove(selectedIndex);
            currentQuestion.getScoresArray().add(1, yourScore);
            // The opponent's row moves down with the rows it shifts.
            int theirRow = currentQuestion.getUserAnswerMatchArray().get(0);
            // Only rows from 1 up to just below the picked row shift down by one. With
            // selectedIndex 3 and the opponent on row 2, C moves to row 3, so 2 becomes 3; rows 0
            // and those beyond the picked row keep their index.
            if (theirRow >= 1 && theirRow < selectedIndex)
                currentQuestion.getUserAnswerMatchArray().set(0, theirRow + 1);
            
            // TODO: Is there any way we can avoid passing the game to the next activity?
            Map<String, String> parameters = new HashMap<String, String>();
            // "Success" uses the same strict test as play(), so a tie is logged as "Fail".
            parameters.put("Result", yourScore < theirScore ? "Success" : "Fail");
            logEvent("1P round " + questionNumber + " end", parameters);
            
            // Save locally before we show the countdown
            LocalGameDataManager.sharedInstance(this).updateGame(this, newGame);
            
            // The countdown gets both scores, the reordered question and the game, and this screen
            // closes.
            Intent i = new Intent(this, CountdownActivity.class);
            i.putExtra("score", yourScore);
            i.putExtra("scoreToBeat", theirScore);
            i.putExtra("question", currentQuestion);
            i.putExtra("game", newGame);
            startActivity(i);
            finish();
        }
        else
        {
            // With no game, Play is re-enabled so the player can try again, and an error toast is
            // shown.
            this.playButton.setEnabled(true);
            UserInterfaceUtils.showToastMessage(this, "Error, please check your connection and try again.");
        }
    }
    
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        if (!showingAnswers)
        {
            // Subtracting the header count turns the list position into an answer index. A row
            // that already holds an answer returns non-null and is ignored, which leaves any
            // earlier selection in place.
            Answer userAnswer = this.currentQuestion.getSinglePlayerQuestionAnswer(position-listView.getHeaderViewsCount());
            if (userAnswer == null)
            {
                if (this.game.isPracticeGame())
                {
                    // A practice game accepts only row 1, then advances the tutorial.
                    if (position - listView.getHeaderViewsCount() == 1)
                    {
                        this.selectedIndex = position - listView.getHeaderViewsCount();
                        adapter.notifyDataSetChanged();
                        continuePractice();
                    }
                }
                else
                {
                    this.selectedIndex = position - listView.getHeaderViewsCount();
                    adapter.notifyDataSetChanged();
                }
            }
            // Play is enabled whenever some free row has been picked, including one picked by an
            // earlier tap.
            this.playButton.setEnabled(this.selectedIndex < 0 ? false : true);
        }
    }
    
    /**
     * Draws each answer row. It marks claimed rows with the owner's score ring and picture,
     * highlights the picked free row, and in the answers phase shows scores for the unclaimed rows
     * as well.
     */
    private class SinglePlayerQuestionAdapter extends ArrayAdapter<Answer>
    {
        private List<Answer> items;
        
        public SinglePlayerQuestionAdapter(Context context, int textViewResourceId, List<Answer> items)
        {
            super(context, textViewResourceId, items);            
            // ArrayAdapter works on the list passed in, so this reference sees the rows that
            // onResume clears and adds.
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused when one is offered; otherwise a new row is inflated.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.single_player_question_row, null);
            }
            // ListView handles the header itself, so position here is already the answer index
            // that matches selectedIndex.
            Answer answer = items.get(position);
            if (answer != null)
            {
                ScoreRingView scoreRing = (ScoreRingView)v.findViewById(R.id.AnswerScoreRing);
                TextView textLabel = (TextView)v.findViewById(R.id.AnswerText);
                ImageView answerImage = (ImageView)v.findViewById(R.id.AnswerImage);
                ImageView imageBackground = (ImageView)v.findViewById(R.id.AnswerBackgroundImage);

                Answer userAnswer = SinglePlayerQuestionActivity.this.currentQuestion.getSinglePlayerQuestionAnswer(position);
                
                // The ring is hidden first because a recycled row may still show the ring of the
                // row it drew before.
                scoreRing.setVisibility(View.INVISIBLE);

                // If they entered an answer into this spot
                if (userAnswer != null)
                {
                    answerImage.setVisibility(View.VISIBLE);
                    imageBackground.setImageDrawable(SinglePlayerQuestionActivity.this.getResources().getDrawable(R.drawable.ninepatch_answer));
                    scoreRing.setVisibility(View.VISIBLE);
                    scoreRing.setNewScore(userAnswer.getScore());
                    
                    // Index 1 marks the player's own answer, drawn in blue with the profile
                    // picture, or with a null URL when there is no profile.
                    if (userAnswer.getIndex() == 1)
                    {
                        // If YOU
                        scoreRing.setBlue();
                        DrawableManager.fetchDrawableOnThread(MyApplication.profile == null ? null : MyApplication.profile.getImageUrl(), answerImage);
                    }
                    else
                    {
                        // If THEM
                        
                        // Animate the score ring once if we're not showing all of the answers
                        if (!SinglePlayerQuestionActivity.this.showingAnswers && !SinglePlayerQuestionActivity.this.animatedScores)
                        {
                            Animation anim = AnimationUtils.loadAnimation(SinglePlayerQuestionActivity.this, R.anim.anim_slide_in_right);
                            v.findViewById(R.id.SinglePlayerParentView).startAnimation(anim);
                            
                            scoreRing.animateToScore(userAnswer.getScore());
                            SinglePlayerQuestionActivity.this.animatedScores = true;
                        }
                        scoreRing.setPink();
                        answerImage.setImageDrawable(SinglePlayerQuestionActivity.this.getResources().getDrawable(SinglePlayerQuestionActivity.this.currentQuestion.getOpponent().smallDrawable));
                    }
                }
                else
                    // If empty answer slot
                {
                    answerImage.setVisibility(View.GONE);
                    // A free row shows the "on" background only when it is the picked row.
                    if (position == SinglePlayerQuestionActivity.this.selectedIndex)
                        imageBackground.setImageDrawable(SinglePlayerQuestionActivity.this.getResources().getDrawable(R.drawable.ninepatch_answeron));
                    else
                        imageBackground.setImageDrawable(SinglePlayerQuestionActivity.this.getResources().getDrawable(R.drawable.ninepatch_answer_off));
                    // In the answers phase a free row also shows its score from scoresArray in a
                    // yellow ring, with the pointless avatar.
                    if (SinglePlayerQuestionActivity.this.showingAnswers)
                    {
                        scoreRing.setYellow();
                        scoreRing.setVisibility(View.VISIBLE);
                        scoreRing.setNewScore(SinglePlayerQuestionActivity.this.currentQuestion.getScoresArray().get(position));
                        answerImage.setVisibility(View.VISIBLE);
                        answerImage.setImageResource(R.drawable.avatarpointless_);
                        imageBackground.setImageDrawable(SinglePlayerQuestionActivity.this.getResources().getDrawable(R.drawable.ninepatch_answer));
                    }
                }
                
                textLabel.setText(answer.getAnswer().toUpperCase());
            }
            return v;
        }
    }
}
