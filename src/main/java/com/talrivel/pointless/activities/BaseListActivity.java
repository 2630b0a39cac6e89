/*
 * ListActivity counterpart of BaseActivity, with the same practice overlay, skippable delayed
 * task, paused flag and analytics logging. It has no Apptentive hooks, no profile refresh and no
 * skip-button wiring. It also keeps a music loop id, where -1 means none, and onPause stops that
 * loop.
 */
package com.talrivel.pointless.activities;

import android.app.ListActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.utils.PresenterView;
import com.talrivel.pointless.utils.SoundManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseListActivity extends ListActivity {

	protected int practiceStep;
	protected PresenterView presenterView;

	protected int cancelStage;

    protected boolean cancelled;
    /**
     * Reset to false on each resume, along with the cancel fields.
     */
    protected boolean animatedScores;

	protected View practiceGameOverlay;

	protected void showPracticeOverlay() {
		// Built once; a second call keeps the first overlay.
		if (practiceGameOverlay == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			practiceGameOverlay = inflater.inflate(R.layout.practice_overlay, null, false);
			presenterView = (PresenterView)practiceGameOverlay.findViewById(R.id.PracticePresenterView);
			
			ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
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
		// A new Timer per call; the fields then point only at the latest task.
		this.timer = new Timer();
		
		// The scheduled wrapper is what skipAction runs, so its cancel() tells whether the timer
		// thread has already taken it.
		this.timer.schedule(this.timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs the caller's task on the timer thread, then clears both fields so
				// skipAction sees nothing pending.
				timerTask.run();
				BaseListActivity.this.timerTask = null;
				BaseListActivity.this.timer = null;
			}
		}, delay);
	}
	
	protected void skipAction() {
		// Read once, as the timer thread clears the fields when it runs the task
		Timer timer = this.timer;
		TimerTask timerTask = this.timerTask;
		// cancel() succeeds only while the wrapper is still pending, which keeps the task from
		// running both here and on the timer thread.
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
		
        this.paused = true;
		// Drops the pending task reference, so skipAction does nothing for it after a pause.
		this.timer = null;
		this.timerTask = null;
		
		// Only a non-negative id is a playing loop; resetting it to -1 keeps a second pause from
		// stopping it twice.
		if (musicLoop >= 0) {
			SoundManager.getInstance(this).stopSound(this, this.musicLoop);
			musicLoop = -1;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        this.paused = false;

        cancelled = false;
        cancelStage = 0;
        animatedScores = false;
	}

    private boolean paused;

    public boolean isPaused(){
        return this.paused;
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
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
        
        // Round number is included only when a game is passed.
        if (game != null)
        	parameters.put("Round number", "" + game.currentRoundNumber());
        
        // Types other than "hint", including null, count as reveals.
        if ("hint".equals(type))
        	logEvent("Use hint", parameters);
        else
        	logEvent("Use reveal", parameters);
    }

    /**
     * -1 means no music loop; onPause checks this before stopping sound.
     */
    protected int musicLoop = -1;

}
