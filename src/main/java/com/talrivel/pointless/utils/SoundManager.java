/*
 * Plays the app's sound effects through one shared SoundPool, with an optional short vibration.
 * The constructor starts a thread that loads the raw resource for every SOUNDS constant and
 * records the pool's sample id under that constant's ordinal. While that thread runs, the
 * preparing flag makes the play and stop methods do nothing. Callers pass an ordinal to a play
 * method and keep the returned stream id to hand to stopSound. The sound and vibrate settings are
 * read on each call, so changing them takes effect at once.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.talrivel.pointless.R;

import java.util.HashMap;

public class SoundManager {
	
	/**
	 * Each constant's ordinal is the key into mSoundPoolMap, so the play methods expect
	 * SOUNDS.X.ordinal() as their index.
	 */
	public enum SOUNDS {
		COUNTER_SCORE_100,
		COUNTER_SOFT_END,
		COUNTER_STING,
		COUNTER_STOPS,
		COUNTER_TING,
		COUNTER_WRONG,
		CIRCLE_ILLUMINATES,
		POINTLESS_TROPHY,
		SCORE_UPDATE,
		FINAL_60S,
		FINAL_TENSION_LOOP,
		DISPLAY_SWEEP,
		BUTTON_PRESS,
		CHARACTER_SWOOSH,
		HEAD_TO_HEAD,
		CONTESTANT_SWAP
	};
	
	private static SoundManager instance;
	
	/**
	 * The context given on the first call is kept for the instance's lifetime; contexts passed on
	 * later calls are ignored.
	 */
	public static SoundManager getInstance(Context context) {
		if (instance==null)
			instance = new SoundManager(context);
		return instance;
	}
    private SoundPool mSoundPool; 
    private HashMap<Integer, Integer> mSoundPoolMap; 
    private AudioManager  mAudioManager;
    private Context mContext;
    /**
     * True from construction until the loader thread has issued every load call; volatile so other
     * threads see the loader's final write.
     */
    private volatile boolean preparing;

    
    private SoundManager(Context theContext) 
    { 
        mContext = theContext; 
        // At most four streams play at once, all on the music stream.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0); 
        mSoundPoolMap = new HashMap<Integer, Integer>(); 
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
        preparing = true;
        new Thread(new Runnable() {
			
			@Override
			public void run() {
		        // add all the sounds
		        addSound(SOUNDS.COUNTER_SCORE_100.ordinal(), R.raw.counter_score100);
		        addSound(SOUNDS.COUNTER_SOFT_END.ordinal(), R.raw.counter_soft_end);
		        addSound(SOUNDS.COUNTER_STING.ordinal(), R.raw.counter_sting);
		        addSound(SOUNDS.COUNTER_STOPS.ordinal(), R.raw.counter_stops1_3);
		        addSound(SOUNDS.COUNTER_TING.ordinal(), R.raw.counter_ting);
		        addSound(SOUNDS.COUNTER_WRONG.ordinal(), R.raw.counter_wrong);
		        addSound(SOUNDS.CIRCLE_ILLUMINATES.ordinal(), R.raw.circle_illuminates);
		        addSound(SOUNDS.POINTLESS_TROPHY.ordinal(), R.raw.pointless_trophy);
		        addSound(SOUNDS.SCORE_UPDATE.ordinal(), R.raw.score_update);
		        addSound(SOUNDS.FINAL_60S.ordinal(), R.raw.final_60s_countdown_loop);
		        addSound(SOUNDS.DISPLAY_SWEEP.ordinal(), R.raw.display_sweep);
		        addSound(SOUNDS.FINAL_TENSION_LOOP.ordinal(), R.raw.final_tension_loop);
		        addSound(SOUNDS.BUTTON_PRESS.ordinal(), R.raw.button_press);
		        addSound(SOUNDS.CHARACTER_SWOOSH.ordinal(), R.raw.character_swoosh);
		        addSound(SOUNDS.HEAD_TO_HEAD.ordinal(), R.raw.head_to_head);
		        addSound(SOUNDS.CONTESTANT_SWAP.ordinal(), R.raw.contestant_swap);
		        // Cleared only after all sixteen constants have an entry, so once it is false
		        // every SOUNDS ordinal can be looked up.
		        preparing = false;
			}
		}).start();

    }
                 
    /**
     * Queues the resource for loading and stores the returned sample id under Index; a repeated
     * Index replaces the earlier id.
     */
    public void addSound(int Index,int SoundID) 
    { 
        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1)); 
    } 
    
	public int loopSound(Context context, int index, boolean vibrate) {
		int streamId = -1;
		if (!preparing) {
			if (UserInterfaceUtils.isSound(context)) { 
	            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	            // Scales the current music volume to SoundPool's 0 to 1 range, e.g. level 9 of a
	            // maximum 15 gives 0.6 for both channels.
	            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	            // Loop count -1 repeats until stopped, so keep the returned stream id for
	            // stopSound.
	            streamId = mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f); 
			}
	    	// Vibration depends only on the vibrate argument and setting, so it still happens when
	    	// sound is off.
	    	if (vibrate) if (UserInterfaceUtils.isVibrate(context)) UserInterfaceUtils.vibrate(context);
		}
	    return streamId;
	}

	public int playSound(Context context, int index, boolean vibrate) {
		int streamId = -1;
	    if (!preparing) {
	    	if (UserInterfaceUtils.isSound(context)) { 
	            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	            // Loop count 0 plays the sound once.
	            streamId = mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f); 
	    	}
	    	if (vibrate) if (UserInterfaceUtils.isVibrate(context)) UserInterfaceUtils.vibrate(context);
	    }
	    return streamId;
	}

	public void stopSound(Context context, int streamId) {
	    // Does nothing while loading; exceptions from stopping are printed, not thrown.
	    if (!preparing)
	    	try {
	    		mSoundPool.stop(streamId);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	}
	
	public void playLoopedSound(Context context, int index, boolean vibrate) {
	    if (!preparing) {
	    	if (UserInterfaceUtils.isSound(context)) { 
	            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	            // Loops like loopSound, but the stream id is not returned.
	            mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	    	}
	    	if (vibrate) if (UserInterfaceUtils.isVibrate(context)) UserInterfaceUtils.vibrate(context);
	    }
	}
}
