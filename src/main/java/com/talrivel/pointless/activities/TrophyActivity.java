/*
 * Shows the jackpot of the Game passed in the intent and, on continue, moves toward the final
 * round. If the game already has a final-round question it opens that question screen; otherwise
 * it opens category choice. The Game is re-read from the intent on each resume and forwarded in
 * both cases, and the screen then closes.
 */
package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;

public class TrophyActivity extends PauseViewController
{
    private Game game;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trophy);

        Button continueButton = (Button) findViewById(R.id.TrophyPlayButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finalRound();
            }
        });
        
        Button pauseButton = (Button) findViewById(R.id.PauseButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPause();
            }
        });
    }

    public void onResume()
    {
        super.onResume();
        Intent intent = getIntent();
        this.game = (Game)intent.getExtras().get("game");
        TextView jackpot = (TextView) findViewById(R.id.TrophyJackpot);
        jackpot.setText("£" + game.getJackpot());
    }
    
    private void finalRound()
    {
        // A final-round question already on the game means category choice can be skipped.
        if (this.game.getFinalRoundQuestion() != null)
        {
            Intent intent = new Intent(this, FinalRoundQuestionActivity.class);
            intent.putExtra("game", this.game);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, ChooseCategoryActivity.class);
            intent.putExtra("game", this.game);
            startActivity(intent);
        }
        finish();
    }
}
