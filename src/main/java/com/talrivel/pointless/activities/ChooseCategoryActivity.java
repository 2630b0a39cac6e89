/*
 * Final-round category picker. onResume fills the list from the game passed in the intent, a tap
 * highlights one row, and Play stores the chosen question on the game, saves it and opens the
 * final question screen. In a practice game the overlay guides the player, only the first row can
 * be picked, and practiceStep tracks the tutorial.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Question;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.SoundManager;

import java.util.ArrayList;
import java.util.List;

public class ChooseCategoryActivity extends PauseViewController {
	
	private Game game;

	private void play() {
		// The press sound plays even when nothing is selected; everything else waits for a
		// selection.
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		
		if (selectedIndex >= 0) {
			// selectedIndex is a list position, and it maps to the question because onResume adds
			// categories in the same order as getFinalRoundQuestions.
			game.setFinalRoundQuestion(game.getFinalRoundQuestions().get(selectedIndex));
			
			// Saved locally before the game is handed to the next screen in the intent.
			LocalGameDataManager.sharedInstance(this).updateGame(this, game);
			
			Intent intent = new Intent(this, FinalRoundQuestionActivity.class);
			intent.putExtra("game", game);
			startActivity(intent);
			
			// Finishing keeps back navigation from returning to the picker.
			finish();
		}
	}

	private Dialog progressView;
	private Button playButton;

    @Override
    protected void continuePractice() {
        // Step 1 hides the overlay, step 2 shows it again with the Play hint, step 3 hides it;
        // later steps change nothing.
        practiceStep++;
        if (practiceStep==1) {
            practiceGameOverlay.setVisibility(View.GONE);
        } else if (practiceStep==2) {
            practiceGameOverlay.setVisibility(View.VISIBLE);
            presenterView.setText("Great! Now tap 'Play'");
        } else if (practiceStep==3) {
            practiceGameOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_category);

        adapter = new CategoryAdapter(this, R.layout.choose_category_row, new ArrayList<String>());
        setListAdapter(adapter);

        playButton = (Button)findViewById(R.id.CategoryPlayButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        ((Button)findViewById(R.id.BackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPause();
            }
        });
    }
    
    /**
     * -1 means no row is chosen, so play() does nothing until a tap sets it.
     */
    private int selectedIndex = -1;

	private CategoryAdapter adapter;
	
	private class CategoryAdapter extends ArrayAdapter<String> {
		private List<String> items;

		public CategoryAdapter(Context context, int resourceId, List<String> items) {
			super(context, resourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates only when no recycled row is offered; a null item leaves a recycled row's
			// old text in place.
			if (v==null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.choose_category_row, null);
			}
			ImageView iv = (ImageView)v.findViewById(R.id.CategoryRowBackground);

			String item = items.get(position);
			if (item != null) {
				TextView tt = (TextView) v.findViewById(R.id.CategoryText);
				tt.setText(item.toUpperCase());
			}

			// Every row sets its background, so recycled views never keep an old highlight.
			if (position == selectedIndex) {
				iv.setImageResource(R.drawable.ninepatch_answeron);
			} else {
				iv.setImageResource(R.drawable.ninepatch_answer_off);
			}

			return v;
		}
	}

	@Override
    public void onResume() {
    	super.onResume();
    	
    	game = (Game)this.getIntent().getExtras().get("game");
    	
    	TextView jackpotView = (TextView)findViewById(R.id.CategoryJackpot);
    	// Prefixes the jackpot with a pound sign.
    	jackpotView.setText("\u00a3" + game.getJackpot());
    	
    	// Cleared first so that resuming again does not duplicate categories.
    	adapter.clear();
    	for (Question question: game.getFinalRoundQuestions()) {
    		adapter.add(question.getCategory());
    	}
    	adapter.notifyDataSetChanged();
    	
    	// selectedIndex survives a resume, so an earlier choice stays highlighted.
    	if (game.isPracticeGame()) {
    		showPracticeOverlay();
    		presenterView.addAlexSpeaking(this);
            presenterView.setText("I'm feeling confident about countries. Tap 'Countries' ...");
    	}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	if (game.isPracticeGame()) {
    		// Practice accepts only the first row; taps on other rows do nothing and do not
    		// advance the tutorial.
    		if (position==0) {
    			selectedIndex = position;
    	        adapter.notifyDataSetChanged();
    	        playButton.setEnabled(true);
    	        continuePractice();
    		}
    	} else {
	        selectedIndex = position;
	        adapter.notifyDataSetChanged();
	        playButton.setEnabled(true);
    	}
    }

}
