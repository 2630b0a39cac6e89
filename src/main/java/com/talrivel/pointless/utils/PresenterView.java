/*
 * Shows one animated presenter figure at a time inside a RelativeLayout. Each two-argument add
 * method clears the current children, inflates a figure layout, and passes it through setupView
 * for scaling, a downward offset and unclipping. It then pins the figure to the bottom and to the
 * given horizontal edge, looks up named parts of the figure, and starts their tween animations or
 * frame-by-frame backgrounds. The one-argument variants only supply a default edge, right or left
 * depending on the figure. setText shows or hides a label found among the current children, and
 * dipToPixels converts density-independent units with the display metrics.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.pointless.R;

/**
 * Every figure method keeps the order clear, inflate, set up, add, then animate. Part lookups
 * search this view's descendants, so they only find the figure's parts after addView has attached
 * it.
 */
public class PresenterView extends RelativeLayout
{	
	//The scale we use for mini peeps
	private static float SCALE = 0.7f;
	
	/**
	 * All three constructors call the matching superclass constructor and then setup, so
	 * code-built and XML-inflated instances end in the same initialisation.
	 */
	public PresenterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public PresenterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public PresenterView(Context context)
	{
		super(context);
		setup();		
	}

	private void setup()
	{
		//Do any sort of setup here (e.g. init).  Optional.		
	}

	/**
	 * Looks the label up among the current descendants on every call, so the call does nothing if
	 * no child has that id. Text that UserInterfaceUtils.isBlank reports as blank is still set,
	 * but the label is hidden with GONE and takes no layout space. Non-blank text makes it visible
	 * again.
	 */
	public void setText(String text)
	{
		TextView label = (TextView)findViewById(R.id.PresenterViewLabel);
		if (label != null)
		{
			label.setText(text);
			if (UserInterfaceUtils.isBlank(text))
			{
				label.setVisibility(View.GONE);
			}
			else
			{
				label.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexCelebrating(Context context)
	{
		addAlexCelebrating(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * The alignment goes straight to addRule next to ALIGN_PARENT_BOTTOM. It should therefore be a
	 * parent-alignment rule that needs no anchor view, such as ALIGN_PARENT_LEFT or
	 * ALIGN_PARENT_RIGHT.
	 */
	public void addAlexCelebrating(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with a null parent leaves the root's XML layout parameters unapplied, and the
		// parameters built below take their place. The cast on the next line requires the layout
		// root to be a ViewGroup.
		View v = inflater.inflate(R.layout.alex_celebrating, null);
		((ViewGroup)v).setClipChildren(false);
		
		// Scales, offsets and unclips the figure while it is still detached, so it is first drawn
		// already in its final size and position.
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With the default right edge, this rule plus the bottom rule places the figure in the
		// bottom-right corner of this view, sized to its own content.
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		Animation rightFootAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_right_foot);
	    // The figure just added is now this view's only content, so each of these ids must exist
	    // in the inflated layout. Otherwise findViewById returns null and startAnimation fails.
	    findViewById(R.id.AlexCelebratingRightFoot).startAnimation(rightFootAnimation);  

		Animation rightThighAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_right_thigh);
	    findViewById(R.id.AlexCelebratingRightLeg).startAnimation(rightThighAnimation);  

		Animation rightArmAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_right_arm);
	    findViewById(R.id.AlexCelebratingRightArm).startAnimation(rightArmAnimation);  

		Animation leftFootAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_left_foot);
	    findViewById(R.id.AlexCelebratingLeftFoot).startAnimation(leftFootAnimation);  

		Animation leftThighAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_left_thigh);
	    findViewById(R.id.AlexCelebratingLeftLeg).startAnimation(leftThighAnimation);  

		Animation leftArmAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_left_arm);
	    findViewById(R.id.AlexCelebratingLeftArm).startAnimation(leftArmAnimation);  

		Animation bodyRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_body_rotation);
	    // A view plays one animation at a time, so both body animations go in one set.
	    AnimationSet bodyAnimations = new AnimationSet(false);
	    // Passing false to the AnimationSet lets the rotation and the body movement each keep
	    // their own interpolator while both run together on one container.
	    bodyAnimations.addAnimation(bodyRotateAnimation);

	    Animation headAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_head);
	    // The head runs its own animation. The body set starts last, once both of its members have
	    // been added.
	    findViewById(R.id.AlexCelebratingHead).startAnimation(headAnimation);  
	    
	    Animation bodyAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_celebrating_body);
	    bodyAnimations.addAnimation(bodyAnimation);
	    findViewById(R.id.AlexCelebratingBodyContainer).startAnimation(bodyAnimations);  
	}

	/**
	 * Uses the left edge as the default; the two-argument form does the work.
	 */
	public void addRichardCelebrating(Context context)
	{
		addRichardCelebrating(context, RelativeLayout.ALIGN_PARENT_LEFT);
	}

	/**
	 * Follows the same sequence as the other celebrating figure, but also animates each hand
	 * separately from its arm, giving ten parts in all, with two of them in the body set.
	 */
	public void addRichardCelebrating(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();

		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The root's child clipping is switched off here and again inside setupView, so limbs that
		// animate past the root's bounds stay visible.
		View v = inflater.inflate(R.layout.richard_celebrating, null);
		((ViewGroup)v).setClipChildren(false);

		setupView(v);

		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		//Add it
		addView(v, params);
		
		//Start the animations
		Animation rightFootAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_right_foot);
	    findViewById(R.id.RichardCelebratingRightFoot).startAnimation(rightFootAnimation);  

		Animation rightThighAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_right_thigh);
	    findViewById(R.id.RichardCelebratingRightLeg).startAnimation(rightThighAnimation);  

		Animation rightArmAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_right_arm);
	    findViewById(R.id.RichardCelebratingRightArm).startAnimation(rightArmAnimation);  

		Animation rightHandAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_right_hand);
	    findViewById(R.id.RichardCelebratingRightHand).startAnimation(rightHandAnimation);  

		Animation leftFootAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_left_foot);
	    findViewById(R.id.RichardCelebratingLeftFoot).startAnimation(leftFootAnimation);  

		Animation leftThighAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_left_thigh);
	    findViewById(R.id.RichardCelebratingLeftLeg).startAnimation(leftThighAnimation);  

		Animation leftArmAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_left_arm);
	    findViewById(R.id.RichardCelebratingLeftArm).startAnimation(leftArmAnimation);  

		Animation leftHandAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_left_hand);
	    findViewById(R.id.RichardCelebratingLeftHand).startAnimation(leftHandAnimation);  

		Animation bodyRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_body_rotation);
	    // A view plays one animation at a time, so both body animations go in one set.
	    AnimationSet bodyAnimations = new AnimationSet(false);
	    bodyAnimations.addAnimation(bodyRotateAnimation);

	    Animation headAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_head);
	    findViewById(R.id.RichardCelebratingHead).startAnimation(headAnimation);  
	    
	    Animation bodyAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_celebrating_body);
	    bodyAnimations.addAnimation(bodyAnimation);
	    // Started after both body animations are in the set; adding a member after startAnimation
	    // would not be reliable.
	    findViewById(R.id.RichardCelebratingBodyContainer).startAnimation(bodyAnimations);  
	}
	
	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexSpeaking(Context context)
	{
		addAlexSpeaking(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * The arm and head move as tweens, and the mouth plays a frame animation through its
	 * background.
	 */
	public void addAlexSpeaking(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alex_speaking, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		Animation armAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_speaking_arm);
		armAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0)
			{
			}
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}
			@Override
			public void onAnimationEnd(Animation arg0)
			{
			}
			
		});
	    findViewById(R.id.AlexSpeakingArm).startAnimation(armAnimation);  

	    Animation headAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_speaking_head);
	    findViewById(R.id.AlexSpeakingHead).startAnimation(headAnimation);  

		// The cast to ImageView and, inside the runnable, the cast of the background to
		// AnimationDrawable both depend on the layout and drawable resources having those types.
		// The drawable must be an animation-list.
		final ImageView mouth = (ImageView)findViewById(R.id.AlexSpeakingMouth);
		mouth.setBackgroundResource(R.drawable.alex_speaking_mouth);
		// Posting defers start() to a later turn of the UI thread's queue, after this method
		// returns and the freshly added figure is attached. Starting an AnimationDrawable before
		// its view is attached may leave it on the first frame.
		mouth.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)mouth.getBackground();
				ani.start();
		}});
	}

	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexNervous(Context context)
	{
		addAlexNervous(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * Animates only the head and the arms, both as tweens; this figure has no frame animation.
	 */
	public void addAlexNervous(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alex_nervous, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		Animation headAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_nervous_head);
		headAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0)
			{
			}
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}
			@Override
			public void onAnimationEnd(Animation arg0)
			{
			}
			
		});
	    findViewById(R.id.AlexNervousHead).startAnimation(headAnimation);  

		Animation armsAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_nervous_arms);
	    findViewById(R.id.AlexNervousArms).startAnimation(armsAnimation);  
	}

	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexSad(Context context)
	{
		addAlexSad(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * The mouth frame animation is queued before the head and eyebrow tweens start. Because post
	 * defers it, the tweens actually begin first.
	 */
	public void addAlexSad(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alex_sad, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		final ImageView mouth = (ImageView)findViewById(R.id.AlexSadMouth);
		mouth.setBackgroundResource(R.drawable.alex_sad_mouth);
		mouth.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)mouth.getBackground();
				ani.start();
		}});
		
		Animation headAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_sad_head);
	    findViewById(R.id.AlexSadHead).startAnimation(headAnimation);  

	    Animation eyebrowsAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_sad_eyebrows);
	    findViewById(R.id.AlexSadEyebrows).startAnimation(eyebrowsAnimation);  
	}

	/**
	 * Uses the left edge as the default; the two-argument form does the work.
	 */
	public void addRichardSad(Context context)
	{
		addRichardSad(context, RelativeLayout.ALIGN_PARENT_LEFT);
	}

	/**
	 * Combines a posted mouth frame animation with three tweens: arms, eyebrows and glasses.
	 */
	public void addRichardSad(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.richard_sad, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		final ImageView mouth = (ImageView)findViewById(R.id.RichardSadMouth);
		mouth.setBackgroundResource(R.drawable.richard_sad_mouth);
		mouth.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)mouth.getBackground();
				ani.start();
		}});
		
		Animation armsAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_sad_arms);
	    findViewById(R.id.RichardSadArms).startAnimation(armsAnimation);  

	    Animation eyebrowsAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_sad_eyebrows);
	    findViewById(R.id.RichardSadEyebrows).startAnimation(eyebrowsAnimation);  
	    
	    Animation glassesAnimation = AnimationUtils.loadAnimation(context, R.anim.richard_sad_glasses);
	    findViewById(R.id.RichardSadGlasses).startAnimation(glassesAnimation);  
	}
	
	/**
	 * Prepares an inflated figure for drawing beyond its box. It turns off clipping on this
	 * container, on the figure's root and on the root's first child, then shrinks and lowers the
	 * figure.
	 */
	private void setupView(View v)
	{
		setClipChildren(false);
		setClipToPadding(false);
		
		// Scaling leaves the measured size unchanged, so layout still reserves the full unscaled
		// box. With the default centre pivot, the drawn figure shrinks toward the middle of that
		// box.
		v.setScaleX(SCALE);
		v.setScaleY(SCALE);
		((ViewGroup)v).setClipChildren(false);
		((ViewGroup)v).setClipToPadding(false);
		// Moves the drawing down by 50 raw pixels, which are not density-scaled, without changing
		// where layout places the view.
		v.setTranslationY(50);
		
		this.setClipChildren(false);
		this.setClipToPadding(false);
		// Only the root's first child is unclipped, and deeper levels keep their clipping. An
		// empty root gives null here, which fails the instanceof check and is skipped.
		View bodyContainer = ((ViewGroup)v).getChildAt(0);
		if (bodyContainer instanceof ViewGroup)
		{
			((ViewGroup)bodyContainer).setClipChildren(false);
			((ViewGroup)bodyContainer).setClipToPadding(false);
		}
	}

	/**
	 * Multiplies by the screen density. For example, 10 dip becomes 20 pixels at density 2.0 and
	 * 30 pixels at density 3.0. The result is a float and is not rounded.
	 */
	public float dipToPixels(float dipValue) {
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexCorrect(Context context)
	{
		addAlexCorrect(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * Here the head is the frame animation, set as its background and started through post, while
	 * the arm runs a tween.
	 */
	public void addAlexCorrect(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alex_correct, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		final ImageView head = (ImageView)findViewById(R.id.AlexCorrectHead);
		head.setBackgroundResource(R.drawable.alex_correct_head);
		head.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)head.getBackground();
				ani.start();
		}});
		
		Animation armsAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_correct_arm);
	    findViewById(R.id.AlexCorrectArm).startAnimation(armsAnimation);  
	}

	/**
	 * Uses the left edge as the default; the two-argument form does the work.
	 */
	public void addRichardCorrect(Context context)
	{
		addRichardCorrect(context, RelativeLayout.ALIGN_PARENT_LEFT);
	}

	/**
	 * Plays only a head frame animation, with no tween parts.
	 */
	public void addRichardCorrect(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.richard_correct, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		final ImageView head = (ImageView)findViewById(R.id.RichardCorrectHead);
		head.setBackgroundResource(R.drawable.richard_correct_head);
		head.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)head.getBackground();
				ani.start();
		}});
	}

	/**
	 * Uses the right edge as the default; the two-argument form does the work.
	 */
	public void addAlexPointing(Context context)
	{
		addAlexPointing(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * Pairs a posted mouth frame animation with an arm tween.
	 */
	public void addAlexPointing(Context context, int alignment)
	{
		//Clear any existing
		removeAllViews();
		
		//Inflate a new view
		LayoutInflater inflater 
		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alex_pointing, null);
		setupView(v);
		
		//Set its alignment properties
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(alignment);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		//Add it
		addView(v, params);
		
		//Start the animations
		final ImageView mouth = (ImageView)findViewById(R.id.AlexPointingMouth);
		mouth.setBackgroundResource(R.drawable.alex_pointing_mouth_anim);
		mouth.post(new Runnable() {
			public void run() {
				AnimationDrawable ani = (AnimationDrawable)mouth.getBackground();
				ani.start();
		}});
		
		Animation armsAnimation = AnimationUtils.loadAnimation(context, R.anim.alex_pointing_arm);
	    findViewById(R.id.AlexPointingArm).startAnimation(armsAnimation);  
	}
}
