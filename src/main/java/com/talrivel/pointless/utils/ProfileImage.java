package com.talrivel.pointless.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.talrivel.pointless.activities.ProfileActivity;

/* A profile image, i.e. the CircularMaskedImage in a profilepage view, that clicks through to the profile of the user with id userId */
public class ProfileImage extends CircularMaskedImageView implements View.OnClickListener
{
	private String userId;
	private Context context;
	
	public ProfileImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}

	public ProfileImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public ProfileImage(Context context)
	{
		super(context);
		setup();		
	}
	
	/**
	 * The context given here is the one used to start the profile screen. It must be set before a
	 * click, or the click will use a null context.
	 */
	public void setUserId(String _userId, Context _context)
	{
		userId = _userId;
		context = _context;
	}

	private void setup()
	{
		this.setOnClickListener(this);
	}	
	
	@Override
	public void onClick(View v)
	{
		// A null id or "-1" means there is no profile to open, so the click is ignored.
		if ((userId != null) && (!"-1".equals(userId)))
		{
			//get the requested profile
			Intent intent = new Intent(context, ProfileActivity.class);
			// The id is passed under the extra key "userId".
			intent.putExtra("userId", userId);
			context.startActivity(intent);
		}
	}
}
