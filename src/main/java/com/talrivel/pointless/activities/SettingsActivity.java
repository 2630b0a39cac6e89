/*
 * Settings screen with two toggle buttons whose selected state mirrors the sound and push
 * preferences stored through UserInterfaceUtils, plus buttons that open other screens or services.
 * Each toggle flips its own selection and then saves it; the notifications toggle then reads the
 * saved value back to turn push on or off through the push library. onResume reloads both toggles
 * and the profile image from MyApplication.profile, and enables the profile button only for a
 * non-anonymous profile.
 */
package com.talrivel.pointless.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.apptentive.android.sdk.Apptentive;
import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.urbanairship.push.PushManager;

public class SettingsActivity extends BaseActivity
{
    /**
     * Selected state stands for on and off; it is loaded from stored preferences on each resume.
     */
    private Button soundSwitch;
    private Button notificationsSwitch;
    private ImageView profileImageView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.settings);   
        
        this.soundSwitch = (Button) this.findViewById(R.id.SettingsSoundsToggleButton);
        this.notificationsSwitch = (Button) this.findViewById(R.id.SettingsNotificationsToggleButton);
        this.profileImageView = (ImageView) this.findViewById(R.id.SettingsProfilePicture);
        
        this.soundSwitch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selection is flipped first and then saved, so the stored value always equals
                // the new selection.
                SettingsActivity.this.soundSwitch.setSelected(!SettingsActivity.this.soundSwitch.isSelected());
                UserInterfaceUtils.setSound(SettingsActivity.this, SettingsActivity.this.soundSwitch.isSelected());
            }
        });
        
        this.notificationsSwitch.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.notificationsSwitch.setSelected(!SettingsActivity.this.notificationsSwitch.isSelected());
                UserInterfaceUtils.setPush(SettingsActivity.this, SettingsActivity.this.notificationsSwitch.isSelected());

                // Push is switched from the stored preference just written, not from the button
                // itself.
                if(UserInterfaceUtils.isPush(SettingsActivity.this))
                {
                    PushManager.enablePush();
                }
                else
                {
                    PushManager.disablePush();
                }
            }
        });
        
        ((Button)this.findViewById(R.id.BackButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing returns to whatever screen opened settings.
                SettingsActivity.this.finish();
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsProfileButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showProfile();
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsPracticeButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showPractice();
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsInstructionsButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showInstructions();
            }
        });
        
        
        ((Button)this.findViewById(R.id.SettingsFacebookButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showFacebook();
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsAboutButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showAbout();
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsLogoutButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logout is delegated to MainActivity with this activity as the context.
                MainActivity.logout(SettingsActivity.this);
            }
        });
        
        ((Button)this.findViewById(R.id.SettingsFeedbackButton)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.showApptentive();
            }
        });
        
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The profile may be absent, so the image is only fetched when one is loaded.
        if(MyApplication.profile != null)
        {
            DrawableManager.fetchDrawableOnThread(MyApplication.profile.getImageUrl(), profileImageView);
        }
        

        // Both toggles are resynced on every resume, so changes stored elsewhere show up when
        // returning here.
        this.soundSwitch.setSelected(UserInterfaceUtils.isSound(this));
        this.notificationsSwitch.setSelected(UserInterfaceUtils.isPush(this));
        
        // A missing or anonymous profile disables the button; showProfile reads the user id from
        // the profile, so it is only reachable when one is present.
        if(MyApplication.profile == null || MyApplication.profile.isAnonymous())
        {
            ((Button)this.findViewById(R.id.SettingsProfileButton)).setEnabled(false);
        }
        else
        {
            ((Button)this.findViewById(R.id.SettingsProfileButton)).setEnabled(true);
        }
    }
    
    private void showProfile()
    {
        // Opens the profile screen for the current user without finishing, so Back returns to
        // settings.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("userId", MyApplication.profile.getUserId());
        this.startActivity(intent);
    }
    
    private void showPractice()
    {
        Intent intent = new Intent(this, PracticeActivity.class);
        this.startActivity(intent);
    }
    
    private void showInstructions()
    {
        Intent intent = new Intent(this, InstructionsActivity.class);
        this.startActivity(intent);
    }
    
    private void showFacebook()
    {
       // Opens a fixed external web page through UserInterfaceUtils.showUrl.
       UserInterfaceUtils.showUrl(this, "http://www.facebook.com/ExampleGameShow");
    }
    
    private void showAbout()
    {
        Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }
    
    private void showApptentive()
    {
        // Opens the Apptentive message center for feedback, using this activity as the context.
        Apptentive.showMessageCenter(this);
    }
}
