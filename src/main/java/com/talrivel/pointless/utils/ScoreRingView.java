/*
 * Draws a score column in three layers: a background image filling the view, a ring image whose
 * height is the score's share of the view's height, and a centred text label. Style setters swap
 * the ring drawable and the label colour and can set a wrong state, which makes the label show X.
 * animateToScore restarts from 100 and counts down to the target on a background Timer, posting
 * each step to the UI thread. onSizeChanged reapplies the current score so the ring height follows
 * the view's size.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScoreRingView extends RelativeLayout
{	
	/**
	 * Holds at most one countdown per view, because animateToScore cancels the previous timer
	 * before it schedules a new one.
	 */
	private Timer t;
	
	/**
	 * Starts at 100, which setNewScore shows as X with a full-height ring.
	 */
	private int score = 100;
	private int targetScore;
	private boolean wrong;
	
	private TextView scoreLabel;
	private ImageView ringImage;
	
	public ScoreRingView(Context context)
	{
		super(context);
		setup(context);
	}

	public ScoreRingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public ScoreRingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context)
	{
		if (!isInEditMode()) MainActivity.initialiseFontsIfNeeded(context);

		//Image first
		ImageView i = new ImageView(context);
		i.setImageDrawable(context.getResources().getDrawable(R.drawable.columnminibgd_));
		addView(i, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
		ringImage = new CentreBottomImageView(context);
		ringImage.setImageDrawable(context.getResources().getDrawable(R.drawable.purplescorering));
		// In the constructor getWidth and getHeight are still 0, so the ring starts with no size
		// until onSizeChanged calls setNewScore.
		addView(ringImage, this.getWidth(), this.getHeight());
				
		scoreLabel = new TextView(context);
		scoreLabel.setTextColor(Color.BLACK);
		scoreLabel.setTypeface(MainActivity.NINA);
		scoreLabel.setTextSize(18);
		scoreLabel.setBackgroundColor(Color.TRANSPARENT);
		scoreLabel.setGravity(Gravity.CENTER);
		addView(scoreLabel, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Replaces the parameters from the addView call with a centred match-parent layout, so the
		// number sits in the middle of the column.
		RelativeLayout.LayoutParams newLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		newLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		scoreLabel.setLayoutParams(newLayout);
	}
	
	public TextView getScoreLabel()
	{
		return scoreLabel;
	}
	
	public void setPink()
	{
		setNewStyle(R.drawable.columnminipink_, 0xfff86ff0, false);
	}
	public void setYellow()
	{
		setNewStyle(R.drawable.columnminiyellow_, 0xfffef820, false);
	}
	public void setBlue()
	{
		setNewStyle(R.drawable.columnminiblue_, 0xff38dcff, false);
	}
	public void setPointless()
	{
		setNewStyle(R.drawable.columnminipointless_, 0xff00ff00, false);
	}
	public void setWrong()
	{
		setNewStyle(R.drawable.columnminiwrong_, 0xffff0000, true);
	}
	/**
	 * The wrong flag does not relabel anything immediately; it only takes effect on the next
	 * setNewScore.
	 */
	public void setNewStyle(int drawableId, int colour, boolean wrongState)
	{
		wrong = wrongState;
		scoreLabel.setTextColor(colour);
		ringImage.setImageDrawable(this.getResources().getDrawable(drawableId));
	}
	
	public void animateFromScore(int oldScore, int newScore)
	{
		// TODO Should we animate?
	}
	
	public void setNewScore(int newScore)
	{
		score = newScore;

		scoreLabel.setText("" + newScore);
		// A score of 100 and the wrong state both overwrite the number with X.
		if (wrong || (newScore == 100)) scoreLabel.setText("X");
		
		//Need to repos image now
		int width = this.getWidth();
		// The product is computed in int and then divided as a float, which is truncated. For
		// height 200 and score 30 this gives 6000/100 = 60; for height 199 and score 33 it gives
		// 6567/100 = 65.67, which becomes 65.
		int height = (int)((getHeight() * newScore) / (float)100);
		RelativeLayout.LayoutParams newLayout = new RelativeLayout.LayoutParams(width, height);
		ringImage.setLayoutParams(newLayout);
	}
	
	public void animateToScore(int _newScore)
	{
		if (t != null)
		{
			t.cancel();
			t = null;
		}
		
		// Resetting to 100 first means every countdown starts from a full ring.
		setNewScore(100);
		targetScore = _newScore;
		
		// The task cancels its own timer, never the field, which a later call may have replaced.
		final Timer timer = t = new Timer();
		// With a delay of 0 and a 50 ms period, each tick lowers score by one. Going from 100 to
		// 80 takes 20 ticks, the last at about 950 ms. A target of 100 or more stops on the first
		// tick and jumps straight to the target.
		t.schedule(new TimerTask()
		{
			public void run()
			{
				score--;
				if (score <= targetScore)
				{
					score = targetScore;
					timer.cancel();
				}
				
				//Will be running in a non-gui thread
				post(new Runnable()
				{
					public void run()
					{
						setNewScore(score);
					}
				});
			}
			
		}, 0, 50);
	}
	
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The new size is already in place when this runs, so setNewScore recomputes the ring from
		// it.
		setNewScore(score);
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
