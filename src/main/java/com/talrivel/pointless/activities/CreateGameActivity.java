/*
 * Lets the player choose an opponent for a new game by typing an email address, through Facebook
 * friends, or at random. The email and random paths each ask the web service on a worker thread
 * and then return to the UI thread with runOnUiThread to read the result. A null map means the
 * request failed. A map with a userId is handed to createGame, which makes a second background
 * call to create the game, stores it locally, and opens GameSummaryActivity. The Facebook path
 * only makes sure a session is open, then hands off to CreateGameFacebookActivity. The email
 * search panel is shown and hidden in place, and the back button reads its visibility.
 */
package com.talrivel.pointless.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.Map;

public class CreateGameActivity extends BaseActivity {
	
	/**
	 * Holds the address that searchByEmail looks up, and that the invite email is later sent to.
	 */
	private EditText emailField;
	/**
	 * Panel holding the email field and search button; its visibility is the only state the back
	 * button checks.
	 */
	private View emailView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_game);

		
		emailView = findViewById(R.id.CreateGameSearchView);
		emailField = (EditText) findViewById(R.id.CreateGameEmailText);
		
		Button button = (Button)findViewById(R.id.CreateGameChooseEmailButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseByEmail();
			}
		});
		
		button = (Button)findViewById(R.id.CreateGameChooseFacebookButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseByFacebook();
			}
		});
		
		button = (Button)findViewById(R.id.CreateGameChooseRandomButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseByRandom();
			}
		});
		
		button = (Button)findViewById(R.id.CreateGameSearchButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchByEmail();
			}
		});
		
		button = (Button)findViewById(R.id.BackButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back closes an open search panel first, and only finishes the screen when the
				// panel is already hidden.
				if (emailView.getVisibility() == View.VISIBLE) {
					emailView.setVisibility(View.INVISIBLE);
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Starts a login when there is no open session. The callback opens the friends screen only if
	 * the session it reports is open, so a cancelled or failed login leaves the user on this
	 * screen.
	 */
	private void chooseByFacebook() {
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
        Session session = UserInterfaceUtils.getFacebookSession(this);

        if (session == null || session.getState() != SessionState.OPENED) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session != null && session.isOpened()) {
                        Intent intent = new Intent(CreateGameActivity.this, CreateGameFacebookActivity.class);
    					startActivity(intent);
                    }
                }
	        });
        } else {
        	Intent intent = new Intent(this, CreateGameFacebookActivity.class);
        	startActivity(intent);
        }
	}
	
	  /**
	   * The Facebook login runs as a separate activity whose result arrives here. Passing it to
	   * the active session lets the open started in chooseByFacebook complete and fire its
	   * callback; there is nothing to forward when no session exists.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      
	      if (Session.getActiveSession() != null) {
	          Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	      }
	  }
	
	/**
	 * Only reveals the panel; the lookup itself waits for the search button.
	 */
	private void chooseByEmail() {
        SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		emailView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The lookup runs off the UI thread because it is a network call. Three outcomes are handled:
	 * null means no answer, so a connection toast is shown. A map with a userId starts a game. A
	 * map without one means no player has that address, so the user is offered an email invite to
	 * the typed address.
	 */
	private void searchByEmail() {
		new Thread(new Runnable(){
			public void run() {
				final Map<String,String>profile = WebService.getInstance().getUserByEmail(CreateGameActivity.this, emailField.getText().toString());
				runOnUiThread(new Runnable() {
					public void run() {
						if (profile != null) {
							if (profile.get("userId") != null) {
								UserProfile userProfile = new UserProfile();
								userProfile.setUserId(profile.get("userId"));
								userProfile.setUserProfileId(profile.get("userProfileId"));
								createGame(userProfile);
							} else {
				                AlertDialog.Builder builder = new AlertDialog.Builder(CreateGameActivity.this);
				                builder.setMessage("This person doesn't have the Pointless app. Would you like to invite them by email?")
				                       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				                           // Declining needs no action beyond the dialog closing.
				                           public void onClick(DialogInterface dialog, int id) {
				                           }
				                       })
				                       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				                           public void onClick(DialogInterface dialog, int id) {
				                        	   logEvent("Invite friend via email");
				                        	   UserInterfaceUtils.sendEmail(CreateGameActivity.this, emailField.getText().toString(), "Let's play Pointless", "I want to challenge you to a game of Pointless. Download the app here: http://bit.ly/1eqlZ6E .");
				                           }
				                       });
				                builder.create();
				                builder.show();
							}
						} else {
							UserInterfaceUtils.showToastMessage(CreateGameActivity.this, "Please check your connection");
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Uses the same three-way check as searchByEmail, but a map without a userId only shows a
	 * toast, since there is no address to invite.
	 */
	private void chooseByRandom() {
        SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		new Thread(new Runnable(){
			public void run() {
				final Map<String,String>profile = WebService.getInstance().getRandomUser(CreateGameActivity.this);
				runOnUiThread(new Runnable() {
					public void run() {
						if (profile != null) {
							if (profile.get("userId") != null) {
								UserProfile userProfile = new UserProfile();
								userProfile.setUserId(profile.get("userId"));
								userProfile.setUserProfileId(profile.get("userProfileId"));
    							logEvent("Start Random player game");
								createGame(userProfile);
							} else {
								UserInterfaceUtils.showToastMessage(CreateGameActivity.this, "No such user");
							}
						} else {
							UserInterfaceUtils.showToastMessage(CreateGameActivity.this, "Please check your connection");
						}
					}
				});
			}
		}).start();
	}
	
    /**
     * Only the chosen player's user id is sent to the server. On success the game is saved in
     * LocalGameDataManager before the summary opens, so local data already holds it. Finishing
     * this screen keeps back from the summary from returning here; a null game leaves the user
     * here with an error toast.
     */
    private void createGame(final UserProfile profile) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Game newGame = WebService.getInstance().createGameWithPlayerId(CreateGameActivity.this, profile.getUserId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (newGame != null) {
                            LocalGameDataManager.sharedInstance(CreateGameActivity.this).updateGame(CreateGameActivity.this, newGame);
                            Intent intent = new Intent(CreateGameActivity.this, GameSummaryActivity.class);
                            intent.putExtra("game", newGame);
                            startActivity(intent);
                            finish();
                        } else {
                            UserInterfaceUtils.showToastMessage(CreateGameActivity.this, "Error, please check your connection");
                        }
                    }
                });
            }
        }).start();
    }
}
