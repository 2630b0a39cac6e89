/*
 * Launch screen: loads the shared typefaces, restores the saved profile, shows a splash sequence
 * once per process, then routes to login or home. Its static helpers sign a user in or out through
 * storage under USER_KEY and MyApplication.profile, which onResume and completeLoad read. Timed
 * steps fire on BaseActivity's timer thread and hop to the UI thread before touching views or
 * starting screens.
 */
package com.talrivel.pointless;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.talrivel.pointless.activities.BaseActivity;
import com.talrivel.pointless.activities.HomeActivity;
import com.talrivel.pointless.activities.LoginActivity;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.StorageUtils;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.urbanairship.push.PushManager;

import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    public final static String STRING = "398u49832";
    /**
     * Storage key for the profile; loginUser, logout and onResume all use it, so changing it
     * orphans profiles already saved.
     */
    public final static String USER_KEY = "user1.0";

    /**
     * Static so any screen can use them; they stay null until onCreate or initialiseFontsIfNeeded
     * runs in this process.
     */
    public static Typeface AKKURAT;
    public static Typeface AKKURAT_LIGHT;
    public static Typeface HELVETICA_NEUE_BLACK;
    public static Typeface NINA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        setContentView(R.layout.activity_main);

        AKKURAT = Typeface.createFromAsset(getAssets(), "fonts/akkurat.ttf");
        AKKURAT_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/akkurat_light.ttf");
        HELVETICA_NEUE_BLACK = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_black.ttf");
        NINA = Typeface.createFromAsset(getAssets(), "fonts/ninab.ttf");
    }

    public static void initialiseFontsIfNeeded(Context context){
        // Reloads all four when any is null, so a screen reached without this activity's onCreate
        // still gets fonts.
        if (AKKURAT == null || AKKURAT_LIGHT == null || HELVETICA_NEUE_BLACK == null || NINA == null){
            AKKURAT = Typeface.createFromAsset(context.getAssets(), "fonts/akkurat.ttf");
            AKKURAT_LIGHT = Typeface.createFromAsset(context.getAssets(), "fonts/akkurat_light.ttf");
            HELVETICA_NEUE_BLACK = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_neue_black.ttf");
            NINA = Typeface.createFromAsset(context.getAssets(), "fonts/ninab.ttf");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads storage only when the static profile is empty, so a profile set by loginUser is
        // kept.
        if (MyApplication.profile == null)
            MyApplication.profile = (UserProfile)StorageUtils.retrieveObject(this, USER_KEY);

        if (UserInterfaceUtils.isPush(this))
            PushManager.enablePush();

        LocalGameDataManager.sharedInstance(this).updateQuestions(this);

        // First pass in a process: a 3000 ms splash, then showSplash2 adds another 3000 ms before
        // completeLoad, about 6 s in all; later resumes go straight to completeLoad.
        if (!MainActivity.SHOWN_SPLASH)
            scheduleTimerTask(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSplash2();
                        }
                    });
                }
            }, 3000);
        else
            completeLoad();
    }

    /**
     * Static, so the splash runs once per process rather than once per activity instance; it is
     * set only when the second stage starts.
     */
    private static boolean SHOWN_SPLASH = false;

    private void showSplash2() {
        MainActivity.SHOWN_SPLASH = true;

        findViewById(R.id.SplashImage).setVisibility(View.INVISIBLE);

        this.scheduleTimerTask(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoad();
                    }
                });
            }
        }, 3000);

    }

    private void completeLoad() {
        if (MyApplication.profile == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);

            // Ties push delivery to this user id on every load that has a profile.
            PushManager.shared().setAlias(MyApplication.profile.getUserId());
        }
    }

    public static void loginUser(Activity activity, UserProfile userProfile) {
        StorageUtils.storeObject(activity, userProfile, MainActivity.USER_KEY);
        MyApplication.profile = userProfile;

        // The value is stored even when userProfile is null; the alias is set only for a real
        // profile.
        if (MyApplication.profile != null)
            PushManager.shared().setAlias(MyApplication.profile.getUserId());
    }

    public static void logout(Activity current) {
        StorageUtils.storeObject(current, null, MainActivity.USER_KEY);
        MyApplication.profile = null;

        LocalGameDataManager.sharedInstance(current).clear(current);

        UserInterfaceUtils.logoutFacebook(current);

        // Storage, memory, local game data and the Facebook session are all cleared first, so a
        // later onResume finds no profile.
        current.finish();
        Intent intent = new Intent(current, LoginActivity.class);
        current.startActivity(intent);
    }
}
