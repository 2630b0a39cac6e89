/*
 * Lists the player's Facebook friends so they can start a game with one who has the app or invite
 * one who does not. Each resume checks for an open session, closing the screen if there is none,
 * and otherwise requests the friends with their id, name and installed fields. The request
 * callback rebuilds facebookFriendsArray on the UI thread, and refreshTable copies it into the
 * adapter. Each row shows a play or an invite button tagged with its position, and onClick uses
 * that tag to index facebookFriendsArray, so the array and adapter must stay in the same order.
 * Starting a game creates it on a worker thread, saves it locally and opens GameSummaryActivity.
 */
package com.talrivel.pointless.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.ArrayList;
import java.util.List;

public class CreateGameFacebookActivity extends BaseListActivity implements View.OnClickListener {
	
	/**
	 * Friends in display order. The adapter keeps the first list it was given; later loads assign
	 * a new list here, and refreshTable copies its entries into the adapter, so positions in both
	 * match.
	 */
	private List<UserProfile> facebookFriendsArray = new ArrayList<UserProfile>();
	private CreateGameAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_game_facebook);
		
		adapter = new CreateGameFacebookActivity.CreateGameAdapter(this, R.layout.create_game_facebook_row, facebookFriendsArray);
		getListView().setAdapter(adapter);
		
		Button btn = (Button)findViewById(R.id.BackButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Reloads the friends on every resume, including on return from an invite dialog. Without an
	 * open session the screen closes, because every request here needs one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
        Session session = UserInterfaceUtils.getFacebookSession(this);

        if (session != null && session.getState() == SessionState.OPENED) {
        	loadFacebookFriends(true);
        } else {
        	finish();
        }
	}
	
	/**
	 * With an open session this sends the friends request. Otherwise, when forceRequest is set, it
	 * opens a session with the login screen allowed and calls itself again once the session is
	 * open.
	 */
	private void loadFacebookFriends(final boolean forceRequest) {
        Session session = UserInterfaceUtils.getFacebookSession(this);

        if (session != null && session.getState() == SessionState.OPENED) {
	        // Turns on the SDK's request and raw response logging for the whole app, not just this
	        // request.
	        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
	        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
	        
	        Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
	        	
	        	@Override
	        	public void onCompleted(final List<GraphUser> users, Response response) {
	        		runOnUiThread(new Runnable() {
    		    		public void run() {
    		                // A failed request (network error, expired token) answers null users;
    		                // the friends already listed stay.
    		                if (users == null) {
    		                	UserInterfaceUtils.showToastMessage(CreateGameFacebookActivity.this, "Error, please check your connection");
    		                	return;
    		                }
    		                // A fresh list on each successful load keeps friends from an earlier
    		                // load from being listed twice.
    		                facebookFriendsArray = new ArrayList<UserProfile>();
    		                
    		                for (GraphUser user : users) {
    		                	Object installedProperty = user.getProperty("installed");
    		                    UserProfile friend = new UserProfile();
    		                    friend.setUserId(user.getId());
    		                    friend.setUsername(user.getName());
    		                    // The picture address is built from the friend's id alone, so it
    		                    // needs no extra request.
    		                    friend.setImageUrl("http://graph.facebook.com/" + friend.getUserId() + "/picture?type=square");
    		                    // Only the presence of the installed property is tested, not its
    		                    // value.
    		                    friend.setInstalled(installedProperty != null);

    		                    // Friends who already have the app are listed first
    		                    if (installedProperty != null) {	
	    		                    // Inserting each installed friend at the front reverses their
	    		                    // order. Installed friends A then B in the response are listed
	    		                    // as B, A, followed by the others in arrival order.
	    		                    facebookFriendsArray.add(0, friend);
    		                    } else {
	    		                    facebookFriendsArray.add(friend);
    		                    }
    		                }
    		                refreshTable(false);
    		    		}
    		    	});
	        	}
	        });
	        
	        // Limits the response to the three fields the callback reads.
	        Bundle params = new Bundle();
	        params.putString("fields", "id, name, installed");
	        request.setParameters(params);
	        // The request runs asynchronously, which is why the callback wraps its list changes in
	        // runOnUiThread.
	        Request.executeBatchAsync(request); 
        } else if (forceRequest) {
        	Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                    	loadFacebookFriends(true);
                    }
                }
            });
        }
	}
	
	/**
	 * Turns a multi-result response's data into a list of GraphUser objects.
	 */
	private List<GraphUser> getResults(Response response) {
	    GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
	    GraphObjectList<GraphObject> data = multiResult.getData();
	    return data.castToListOf(GraphUser.class);
	}
	
	/**
	 * Returns null; the friends shown come only from loadFacebookFriends.
	 */
	protected List<UserProfile> getItemsFromFile() {
		return null;
	}
	
    /**
     * Clears the adapter, re-adds every entry of facebookFriendsArray in order, then tells the
     * list view to redraw.
     */
    protected void refreshTable(final boolean forceRefresh) {
    	adapter.clear();
    	for (UserProfile profile : facebookFriendsArray) {
    		adapter.add(profile);
    	}
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Sends the friend's Facebook id, stored as userId when the list was loaded, rather than a
     * game account id. On success the game is saved locally and the summary opens in place of this
     * screen; on failure the user stays here with an error toast.
     */
    private void createFacebookGame(final UserProfile profile) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Game newGame = WebService.getInstance().createGameWithFacebookId(CreateGameFacebookActivity.this, profile.getUserId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (newGame != null) {
                            LocalGameDataManager.sharedInstance(CreateGameFacebookActivity.this).updateGame(CreateGameFacebookActivity.this, newGame);
                            Intent intent = new Intent(CreateGameFacebookActivity.this, GameSummaryActivity.class);
                            intent.putExtra("game", newGame);
                            startActivity(intent);
                            finish();
                        } else {
                            UserInterfaceUtils.showToastMessage(CreateGameFacebookActivity.this, "Error, please check your connection");
                        }
                    }
                });
            }
        }).start();
    }
	
    /**
     * Fills each row from the shared friends list and wires its buttons to the activity's onClick.
     */
    private class CreateGameAdapter extends ArrayAdapter<UserProfile> {

        private List<UserProfile> items;

        public CreateGameAdapter(Context context, int textViewResourceId, List<UserProfile> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        // Inflates a row only when there is no recycled view to reuse.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.create_game_facebook_row, null);
	        }
	        
	        UserProfile profile = items.get(position);
	        
            if (profile != null) {
                    TextView textView = (TextView) v.findViewById(R.id.CreateGameFacebookRowName);
                    ImageView imageView = (ImageView) v.findViewById(R.id.HomeHeaderPlayerImage);
                    Button playButton = (Button) v.findViewById(R.id.CreateGameFacebookRowPlay);
                    Button inviteButton = (Button) v.findViewById(R.id.CreateGameFacebookRowInvite);

                    textView.setText(profile.getUsername());
                    
                    // Loads the friend's picture on another thread so scrolling does not wait on
                    // the network.
                    DrawableManager.fetchDrawableOnThread(profile.getImageUrl(), imageView, false);
                    // Exactly one of the two buttons is visible: play for friends who have the
                    // app, invite for the rest.
                    playButton.setVisibility(profile.isInstalled() ? View.VISIBLE : View.INVISIBLE);
                    inviteButton.setVisibility(profile.isInstalled() ?  View.INVISIBLE : View.VISIBLE);
                    playButton.setOnClickListener(CreateGameFacebookActivity.this);
                    // Tags are reset on every call, so a recycled row always points at its current
                    // position.
                    playButton.setTag(position);
                    inviteButton.setOnClickListener(CreateGameFacebookActivity.this);
                    inviteButton.setTag(position);
            }
            return v;
        }
		
}

	/**
	 * A tap on the row goes straight to createFacebookGame. The installed check is made only in
	 * onClick, for the buttons.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		UserProfile profile = facebookFriendsArray.get(position);
		
		createFacebookGame(profile);
	}
	
	  /**
	   * Forwards login results to the active session so that the open started in
	   * loadFacebookFriends can complete.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      
	      if (Session.getActiveSession() != null) {
	          Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	      }
	  }

	/**
	 * Shared handler for every row's play and invite buttons.
	 */
	@Override
	public void onClick(View v) {
        SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		// The position comes from the tag set in getView and indexes facebookFriendsArray, which
		// matches the adapter's order.
		int position = (Integer) v.getTag();
		
		UserProfile profile = facebookFriendsArray.get(position);
		
		if (profile.isInstalled()) {
			createFacebookGame(profile);
		} else {
			logEvent("Invite a friend to play via Facebook");
		    Bundle params = new Bundle();
		    params.putString("description", "I want to challenge you to a game of Pointless. Download the app here:");
			params.putString("link", "http://bit.ly/1eqlZ6E");
		    // Addresses the feed post to the chosen friend by their Facebook id.
		    params.putString("to", profile.getUserId());

		    WebDialog feedDialog = (
		        new WebDialog.FeedDialogBuilder(this,
		        		Session.getActiveSession(),
		            params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            // The dialog's outcome is not acted on; sent and cancelled invites end the
		            // same way.
		            @Override
		            public void onComplete(Bundle values, FacebookException error) {
		        	}
		        }).build();
		    feedDialog.show();
		}
	}
}
