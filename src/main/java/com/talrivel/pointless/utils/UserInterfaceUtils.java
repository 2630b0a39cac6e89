/*
 * Static helpers shared across the screens. They cover the Facebook session, calendar events, a
 * reusable loading dialog, input checks and parsing, stored settings, email and web intents, hint
 * masking and analytics events. Every preference helper reads or writes one private
 * SharedPreferences file named "preferences". The sound and vibrate settings written here are the
 * ones SoundManager checks before each play.
 */
package com.talrivel.pointless.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Question;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInterfaceUtils {

	/**
	 * Returns the active session, falling back to one reopened from the cached token.
	 */
	public static Session getFacebookSession(Activity context) {
		Session facebookSession = Session.getActiveSession();
		if (facebookSession==null)
			facebookSession = Session.openActiveSessionFromCache(context);
		return facebookSession;
	}

	public static void logoutFacebook(Context context) {
		Session facebookSession = Session.getActiveSession();
		// Only an active session that is still open is closed and has its token cleared; otherwise
		// nothing happens.
		if (facebookSession!=null && !facebookSession.isClosed())
			facebookSession.closeAndClearTokenInformation();
	}

	@SuppressLint("InlinedApi") 
	public static void addToCalendar(Activity context, String title, Date when) {
		try {
			// Newer platforms hand the event to the calendar app through an insert intent, and no
			// success toast is shown on this path; older ones write the event directly through the
			// calendar content provider.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Intent calIntent = new Intent(Intent.ACTION_INSERT);
				calIntent.setType("vnd.android.cursor.item/event");
				calIntent.putExtra(Events.TITLE, title);
				calIntent.putExtra(Events.ALL_DAY, false);
				calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, when.getTime());
				// The event always lasts two hours: 2*60*60*1000 = 7,200,000 ms after the start.
				calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, when.getTime()+2*60*60*1000);
				context.startActivity(calIntent);

			} else {
				Uri calendars;        
				Uri calendarEvents;   
				// Platforms up to ECLAIR_MR1 use the older calendar authority.
				if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ECLAIR_MR1) 
				{
					calendars =  Uri.parse("content://calendar/calendars");
					calendarEvents = Uri.parse("content://calendar/events");
				} else {
					calendars =  Uri.parse("content://com.android.calendar/calendars");
					calendarEvents = Uri.parse("content://com.android.calendar/events");
				}

				String[] calendarProjection = { 
						"_id", 
						"name"
				};
				// Only calendars marked selected are listed, and the first row returned receives
				// the event.
				String selection = "selected=1";
				String[] selectionArgs = null;

				Cursor managedCursor = context.managedQuery(calendars, 
						calendarProjection, 
						selection, 
						selectionArgs, 
						null);

				String calendarId = null;
				if (managedCursor.moveToFirst()) {
					int idColumn = managedCursor.getColumnIndex("_id"); 
					calendarId = managedCursor.getString(idColumn);
				}

				if (calendarId!=null) {
					ContentValues contentEvent = new ContentValues();
					contentEvent.put("calendar_id", calendarId);
					contentEvent.put("title", title);
					contentEvent.put("dtstart", when.getTime());
					contentEvent.put("dtend", when.getTime()+2*60*60*1000);
					context.getContentResolver().insert(calendarEvents, contentEvent);
				}
				managedCursor.close();
				showToastMessage(context, "Added to your calendar");
			}
		} catch (Exception e) {
			// Any failure in either branch ends in this error toast, including having no app that
			// handles the insert intent.
			showToastMessage(context, "Error adding to your calendar");
		}
	}

	/**
	 * When di is given, only its label is changed and it is shown again. Otherwise a new
	 * full-screen, non-cancelable dialog is built. Callers keep the returned dialog and pass it
	 * back to reuse it.
	 */
	public static Dialog showProgressDialog(Context context, String message, Dialog di) {
		if (di!=null) {
			final TextView label = (TextView) di.findViewById(R.id.CategoryLabel);
			label.setText(message);
			di.show();
		} else {
			Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.loading_dialog);
			dialog.setCancelable(false);
			final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.x = 0;
			lp.y = 0;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			lp.gravity = Gravity.CENTER;
			// No dimming. FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window reach the
			// windows behind it.
			lp.dimAmount = 0.0f;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			final TextView label = (TextView) dialog.findViewById(R.id.CategoryLabel);
			label.setText(message);
			final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
			imageView.setBackgroundResource(R.drawable.loading);
			dialog.show();
			// The animation starts in a posted runnable so it runs after show() has attached the
			// view to a window, which AnimationDrawable needs before it can play.
			imageView.post(new Runnable() {
				@Override
				public void run() {
					AnimationDrawable ani = (AnimationDrawable) imageView.getBackground();
					ani.start();
				}
			});

			di = dialog;
		}
		return di;
	}

	public static int venueIdFromName(String name) {
		String lcName = name.toLowerCase().trim();
		// The name is trimmed and lower-cased, then checked against six fixed names, so "
		// Twickenham " gives 1. Any other name gives -1.
		return lcName.equals("twickenham")?1:lcName.equals("stade de france")?2:lcName.equals("aviva stadium")?3:
				lcName.equals("stadio olympico")?4:lcName.equals("murrayfield")?5:lcName.equals("millenium stadium")?6:-1;
	}

	public static boolean validateEmail(String email) {
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
		return matchFound;
	}

	public static boolean isNotBlank(String string) {
		// Null, empty and whitespace-only strings all count as blank.
		return string!=null&&!"".equals(string.trim());
	}
	public static boolean isBlank(String string) {
		return !isNotBlank(string);
	}

	public static void showToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static int getInt(Context context, String key, int defaultInt) {
		// All preference helpers share this one private file, so keys must be unique across the
		// app.
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultInt);

	}
	public static void storeInt(Context context, String key, int value) {
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit() writes synchronously before returning.
		editor.commit();

	}	

	public static void storeString(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	public static String getString(Context context, String key, String defaultString) {
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return preferences.getString(key, defaultString);

	}

	public static void postToOpenGraph(Activity activity, final Question question, final boolean correct) {
		// FACEBOOK
		final String facebookAccess = getString(activity, "facebookKey", null);
		// Skipped when nothing is stored under "facebookKey" or the value is empty; otherwise the
		// client is created and given the token on a new thread.
		if (facebookAccess!=null && !"".equals(facebookAccess)) {
			new Thread() {
				@Override
				public void run() {
					try {
						Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						facebook.setAccessToken(facebookAccess);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		// END FACEBOOK
	}


	public static void sendEmail(Activity activity, String to, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		// A chooser lets the user pick the mail app; EXTRA_EMAIL needs the recipient wrapped in an
		// array.
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}

	/**
	 * Returns defaultValue for null, empty or non-numeric text and for values outside int range,
	 * e.g. "12a" or "3000000000".
	 */
	public static int safeInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static int safeInt(String value) {
		return safeInt(value, 0);
	}

	public static void setSound(Context context, boolean value) {
		// Settings are stored as 1 or 0. The is* readers treat a missing key as 1, so sound, push
		// and vibration start enabled.
		storeInt(context, "sound", value?1:0);
	}

	public static void setPush(Context context, boolean value) {
		storeInt(context, "push", value?1:0);
	}

	public static void setVibrate(Context context, boolean value) {
		storeInt(context, "vibrate", value?1:0);
	}

	public static boolean isPush(Context context) {
		int push = getInt(context, "push", 1);
		return push==1?true:false;
	}

	public static boolean isSound(Context context) {
		int sound = getInt(context, "sound", 1);
		return sound==1?true:false;
	}

	public static boolean isVibrate(Context context) {
		int vibrate = getInt(context, "vibrate", 1);
		return vibrate==1?true:false;
	}

	public static void vibrate(Context c) {
		// Each call vibrates once for 250 ms.
		final int VIBRATE_LONG = 250;
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(VIBRATE_LONG);		
	}

	public static void showUrl(Context context, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(browserIntent);
	}

	/**
	 * Keeps the first character of each space-separated run and turns the rest into underscores,
	 * leaving spaces as they are: "New York" becomes "N__ Y___". An empty input gives an empty
	 * result.
	 */
	public static String hintString(String input) {
		String results = "";
		boolean addUnderscore = false;
		for (int i=0; i<input.length(); i++) {
			if (addUnderscore && input.charAt(i)!=' ') {
				results += "_";
			} else {
				results += input.charAt(i);
				addUnderscore = input.charAt(i)!=' ';
			}
		}
		return results;
	}

	public static void logEvent(String name) {
		FlurryAgent.logEvent(name);
	}

	/**
	 * Wraps the description in a one-entry parameter map under the key "description".
	 */
	public static void logEvent(String name, String description) {
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("description", description);
		logEvent(name, flurryParams);
	}

	public static void logEvent(String name, Map<String, String> params) {
		FlurryAgent.logEvent(name, params);
	}



}
