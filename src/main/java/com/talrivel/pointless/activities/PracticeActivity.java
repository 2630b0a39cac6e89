/*
 * Runs the practice screen, which offers a one-player and a two-player tutorial. Each tutorial
 * button builds an in-memory Game marked as practice and filled with fixed questions, then passes
 * it as the "game" extra to the first game screen. Back, skip and start-playing all return to
 * HomeActivity and finish this screen. onResume shows either skip or back, depending on whether
 * the launching intent carried a firstShow extra. Answers, scores and prompts are strings whose
 * entries are separated by "|;", and each list for a question holds the same number of entries.
 */
package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class PracticeActivity extends BaseActivity {

	private Button backButton;
	private Button skipButton;
	private Button playButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.practice);

		backButton = ((Button) findViewById(R.id.BackButton));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent homeIntent = new Intent(PracticeActivity.this, HomeActivity.class);
                startActivity(homeIntent);
                finish();
			}
		});

		skipButton = (Button) findViewById(R.id.PracticeSkipButton);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent homeIntent = new Intent(PracticeActivity.this, HomeActivity.class);
				startActivity(homeIntent);
				finish();
			}
		});
		
		playButton = (Button) findViewById(R.id.PracticeStartPlayingButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent homeIntent = new Intent(PracticeActivity.this, HomeActivity.class);
				startActivity(homeIntent);
				finish();
			}
		});

		((Button) findViewById(R.id.PracticeOnePlayerButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnePlayer();
			}
		});

		((Button) findViewById(R.id.PracticeMultiPlayerButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMultiPlayer();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the presence of firstShow matters, not its value; on a first showing, skip takes
		// the place of back.
		if (getIntent().hasExtra("firstShow")) {
			skipButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		} else {
			skipButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void showOnePlayer() {
		logEvent("One Player Tutorial press");
		
		// The game is built locally and never saved here; setPracticeGame(true) below marks it as
		// practice.
		Game tutorialGame = new Game();
		tutorialGame.setState(Game.GameState.QUESTION1_ROUND1);
		tutorialGame.setType(Game.GameType.SINGLE_PLAYER);
		
		Question q1 = new Question();
		q1.setOpponent(Question.SinglePlayerOpponent.DAN);
		q1.setType(Question.QuestionType.SINGLE_PLAYER);
		q1.setText("NAME ONE OF THE SIX COUNTRIES THAT COMPETE IN THE SIX NATIONS RUGBY");
		q1.setCategory("SPORT");
		// Seven answers and seven scores in matching order, so FRANCE pairs with 66 and GERMANY
		// with 100.
		q1.setAnswers("FRANCE|;ITALY|;GERMANY|;SCOTLAND|;WALES|;ENGLAND|;IRELAND");
		q1.setScores("66|;47|;100|;63|;76|;85|;61");
		// The tutorial answer FRANCE is the first entry of the answer list, and the match value is
		// given as "0".
		q1.setUserAnswers("FRANCE");
		q1.setUserAnswerMatch("0");
		
		// The same Question object serves all three rounds, so a change made to it in one round
		// shows in the others.
		tutorialGame.setQuestion1(q1);
		tutorialGame.setQuestion2(q1);
		tutorialGame.setQuestion3(q1);
				
		List<Question> finalRoundQuestions = new ArrayList<Question>();
		Question f1 = new Question();
		f1.setCategory("COUNTRIES");
		f1.setType(Question.QuestionType.FINAL_ROUND);
		f1.setText("COUNTRIES WITH A POPULATION GREATER THAN THE UK");
		f1.setExtra_text("");
		f1.setAnswers("MEXICO|;TURKEY|;ETHIOPIA|;THE DEMOCRATIC REPUBLIC OF THE CONGO|;PHILLIPINES|;UNITED STATES");
		// Six answers and six scores. Only f1 carries text and answers, while f2 and f3 set just a
		// category.
		f1.setScores("18|;6|;0|;0|;0|;0");

		Question f2 = new Question();
		f2.setCategory("SPORT");
		
		Question f3 = new Question();
		f3.setCategory("CELEBRITIES");

		finalRoundQuestions.add(f1);
		finalRoundQuestions.add(f2);
		finalRoundQuestions.add(f3);

		tutorialGame.setFinalRoundQuestions(finalRoundQuestions);
		
		tutorialGame.setPracticeGame(true);
		
		// This activity is not finished, so it stays on the back stack under the tutorial.
		Intent gameIntent = new Intent(PracticeActivity.this, SinglePlayerIntroActivity.class);
		// The Game travels as an intent extra, which the putExtra overloads accept only for
		// Serializable or Parcelable values.
		gameIntent.putExtra("game", tutorialGame);
		startActivity(gameIntent);
	}
	
	private void showMultiPlayer() {
		logEvent("Two Player Tutorial press");

		Game tutorialGame = new Game();
		tutorialGame.setType(Game.GameType.WITH_FRIENDS);
		tutorialGame.setState(Game.GameState.QUESTION1_ROUND1);
		tutorialGame.setPracticeGame(true);
		// Player one is the current profile held in MyApplication, and player two is a fixed
		// opponent built here.
		tutorialGame.setPlayer1(MyApplication.profile);

        UserProfile player2 = new UserProfile();
        player2.setUsername("TINA");
        player2.setImageUrl("anonymous_avatar");
		tutorialGame.setPlayer2(player2);

		Question q1 = new Question();
		q1.setText("WHO HAD A HIT WITH THESE POP SONGS?");
		q1.setExtra_text("");
		// All four hint and reveal indices are -1 on every question, a value outside the answer
		// positions 0 to 7.
		q1.setPlayer1_hint_index(-1);
		q1.setPlayer2_hint_index(-1);
		q1.setPlayer1_reveal_index(-1);
		q1.setPlayer2_reveal_index(-1);
		q1.setCategory("POP MUSIC");
		q1.setType(Question.QuestionType.MULTIPLE_CHOICE);
		q1.setAnswers("T.Rex|;Blur|;Elvis Presley|;Maurice Williams and the Zodiacs|;The Clash|;The Beatles|;The Rolling Stones|;The Beach Boys");
		// The eight song prompts pair with the eight artists and scores by position, so Song 2
		// (1997) goes with Blur and 24.
		q1.setQuestions("Metal Guru (1972)|;Song 2 (1997)|;All Shook Up (1957)|;Stay (1961)|;White Riot (1977)|;Please please me (1963)|;Not Fade Away (1964)|; I get around (1964)");
		q1.setScores("20|;24|;62|;0|;12|;51|;18|;34");

		// q2 repeats q1's content in a separate object, unlike the one-player tutorial, which
		// reuses one object for every round.
		Question q2 = new Question();
		q2.setText("WHO HAD A HIT WITH THESE POP SONGS?");
		q2.setExtra_text("");
		q2.setPlayer1_hint_index(-1);
		q2.setPlayer2_hint_index(-1);
		q2.setPlayer1_reveal_index(-1);
		q2.setPlayer2_reveal_index(-1);
		q2.setCategory("POP MUSIC");
		q2.setType(Question.QuestionType.MULTIPLE_CHOICE);
		q2.setAnswers("T.Rex|;Blur|;Elvis Presley|;Maurice Williams and the Zodiacs|;The Clash|;The Beatles|;The Rolling Stones|;The Beach Boys");
		q2.setQuestions("Metal Guru (1972)|;Song 2 (1997)|;All Shook Up (1957)|;Stay (1961)|;White Riot (1977)|;Please please me (1963)|;Not Fade Away (1964)|; I get around (1964)");
		q2.setScores("20|;24|;62|;0|;12|;51|;18|;34");

		Question q3 = new Question();
		// The third question is free text, with eight answers and eight scores in matching order,
		// so MARS scores 96.
		q3.setType(Question.QuestionType.FREE_TEXT);
		q3.setPlayer1_hint_index(-1);
		q3.setPlayer2_hint_index(-1);
		q3.setPlayer1_reveal_index(-1);
		q3.setPlayer2_reveal_index(-1);
		q3.setCategory("ASTRONOMY");
		q3.setText("NAME ANY OF THE EIGHT PLANETS OF THE SOLAR SYSTEM.");
		q3.setExtra_text("PLUTO IS NOT ACCEPTABLE AS IT WAS RE-CLASSIFIED AS A DWARF PLANET IN 2006.");
		q3.setAnswers("VENUS|;EARTH|;MERCURY|;NEPTUNE|;MARS|;JUPITER|;URANUS|;SATURN");
		q3.setScores("73|;84|;53|;47|;96|;86|;70|;62");

		tutorialGame.setQuestion1(q1);
		tutorialGame.setQuestion2(q2);
		tutorialGame.setQuestion3(q3);

		// The two-player tutorial opens on the game summary screen rather than an intro, and it
		// sets no final-round questions.
		Intent gameIntent = new Intent(PracticeActivity.this, GameSummaryActivity.class);
		gameIntent.putExtra("game", tutorialGame);
		startActivity(gameIntent);		
	}
}
