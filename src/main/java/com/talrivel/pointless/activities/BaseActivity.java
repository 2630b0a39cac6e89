/*
 * Common base for the app's screens. It adds a practice-tutorial overlay, a one-shot delayed task
 * that a skip button can run early, a paused flag, and session hooks for Apptentive, Flurry and
 * Google Analytics. Subclasses schedule work with scheduleTimerTask and react to overlay taps by
 * overriding continuePractice; onResume resets the cancel fields and refreshes MyApplication's
 * statics.
 */
package com.talrivel.pointless.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.ApptentiveActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.utils.PresenterView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends ApptentiveActivity {
	
	protected int practiceStep;
	protected PresenterView presenterView;

	/**
	 * Reset to 0 and false on every resume; practiceStep is not reset.
	 */
	protected int cancelStage;

    protected boolean cancelled;

	protected View practiceGameOverlay;

	protected void showPracticeOverlay() {
		// Inflated and attached once per activity; later calls leave the existing overlay and
		// presenterView as they are.
		if (practiceGameOverlay == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			practiceGameOverlay = inflater.inflate(R.layout.practice_overlay, null, false);
			presenterView = (PresenterView)practiceGameOverlay.findViewById(R.id.PracticePresenterView);
			
			ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
			// Added over android.R.id.content so it covers the whole layout and catches the taps
			// that advance the tutorial.
			contentView.addView(practiceGameOverlay);
			
			practiceGameOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					continuePractice();
				}
			});
		}
	}
	
	protected void continuePractice() {
		// override me
	}
	
	private Timer timer;
	private TimerTask timerTask;
	
	protected void scheduleTimerTask(final TimerTask timerTask, long delay) {
		// Each call makes a fresh Timer and overwrites both fields, so only the most recent task
		// can be skipped.
		this.timer = new Timer();
		
		// The scheduled wrapper is what skipAction runs, so its cancel() tells whether the timer
		// thread has already taken it.
		this.timer.schedule(this.timerTask = new TimerTask() {
			@Override
			public void run() {
				timerTask.run();
				// Runs on the timer thread, so the wrapped task must post UI work itself.
				BaseActivity.this.timerTask = null;
				BaseActivity.this.timer = null;
			}
		}, delay);
	}
	
	protected void skipAction() {
		// Read once, as the timer thread clears the fields when it runs the task
		Timer timer = this.timer;
		TimerTask timerTask = this.timerTask;
		// cancel() returns true only if the wrapper has not yet run, so the task runs once, either
		// here or on the timer thread, never both.
		if (timerTask != null && timer != null && timerTask.cancel()) {
			// cancel the timer
			timer.cancel();
			
			// run the TimerTask in the foreground
			timerTask.run();
			
			// reset
			this.timerTask = null;
			this.timer = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Forgets the pending task without cancelling it, so the skip button cannot trigger it
		// after a pause.
		this.timer = null;
		this.timerTask = null;

        this.paused = true;
	}

    private boolean paused;

    public boolean isPaused(){
        return this.paused;
    }
	
	@Override
	public void onResume() {
		super.onResume();

        this.paused = false;

		// Refills the profile and app statics if they are null.
		MyApplication.checkApplicationState(getApplication());

		// Only layouts that contain this button get the skip handler.
		View view = findViewById(R.id.DedicatedSkipActionButton);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipAction();
				}	
			});
		}
		
		this.timer = null;
		this.timerTask = null;

        cancelled = false;
        cancelStage = 0;
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        Apptentive.onStart(this);
        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Apptentive.onStop(this);
        
        FlurryAgent.onEndSession(this);
        
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    public void logEvent(String key) {
        FlurryAgent.logEvent(key);
    }
    
    public void logEvent(String action, String description) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("description", description);
        logEvent(action, flurryParams);
    }
    
    public void logEvent(String action, Map<String, String> parameters) {
        FlurryAgent.logEvent(action, parameters);
    }
    
    public void trackHelper(String type, Game game) {
        Map<String, String> parameters = new HashMap<String, String>();
        
        // Round number is sent only with a game; otherwise an empty map is logged.
        if (game != null)
        	parameters.put("Round number", "" + game.currentRoundNumber());
        
        // Any type other than "hint", null included, is logged as a reveal.
        if ("hint".equals(type))
        	logEvent("Use hint", parameters);
        else
        	logEvent("Use reveal", parameters);
    }

}
