/*
 * Drives the home screen: a toggle between a single-player panel and a versus-friends panel, a
 * sectioned list of multiplayer games and previous opponents, and a leaderboard that flips between
 * global and Facebook-friend rankings. getItems fetches games from the web service, and
 * completeLoad stores them in LocalGameDataManager when not reading from file. refreshGames then
 * splits the cached games into your-turn and their-turn lists, which feed the first two sections
 * of SeparatedListAdapter. Leaderboards, nudges, deletes, game creation, login and the profile
 * fetch run on plain threads, and each posts its result back with runOnUiThread. onResume starts a
 * 30-second reload timer that onPause cancels, and horizontal flings reveal a per-row delete
 * button tracked in deleteRow.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Request.GraphUserListCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.Game.GameState;
import com.talrivel.pointless.model.Game.GameType;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.NinaButton;
import com.talrivel.pointless.utils.NinaTextView;
import com.talrivel.pointless.utils.ProfileImage;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.StorageUtils;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import eu.erikw.PullToRefreshListView;
import eu.erikw.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends LoadableStandardMenuActivity<Game> implements OnClickListener,OnRefreshListener{
   
	/**
	 * StorageUtils key recording that the help overlay was finished; showHelpPopupIfNeeded only
	 * checks whether anything is stored under it.
	 */
	private static final String SHOWN_HOME_HELP = "shownHomeHelp1.11";

	/**
	 * Row whose delete button is revealed, or -1 when none; hideDelete receives it plus one, and
	 * GameAdapter.getView keeps the margin only on the row the list holds at this position.
	 */
	private int deleteRow = -1;
	/**
	 * Set by MyGestureListener.onFling once a swipe qualifies; from then on, list taps move the
	 * delete reveal instead of doing nothing.
	 */
	private boolean flinging;

	/**
	 * Shared by single-player creation, deletion and login; it is passed back into
	 * showProgressDialog on each use and only hidden when a request ends.
	 */
	private Dialog progressDialog;

	/**
	 * Starts false, so the friends leaderboard and the button to switch to global show first.
	 */
	boolean showingGlobalLeaderboard;
	private LeaderboardAdapter leaderboardAdapter;
	private ListView leaderboardListView;
	private Button globalLeaderboardButton, facebookLeaderboardButton;
	/**
	 * Points at whichever of the two lists below is on screen; setupLeaderboard reassigns it on
	 * every switch or reload.
	 */
	private List<UserProfile> leaderboard;
	/**
	 * Each is replaced wholesale by a background load; a null result from the web service keeps
	 * the previous list.
	 */
	private List<UserProfile> globalLeaderboard, facebookLeaderboard;
	/**
	 * Holds three sections in a fixed order, fetched by index 0, 1 and 2 elsewhere.
	 */
	private SeparatedListAdapter adapter;
	/**
	 * All opponents come from the fetched profile; the filtered list drops anyone already in a
	 * listed game, and previous-player row positions index into it.
	 */
	private List<UserProfile> allPreviousPlayers,filteredPreviousPlayers;

	/**
	 * Rebuilt by refreshGames; the position tags on row buttons index straight into these two
	 * lists.
	 */
	private List<Game> yourTurnMultiplayerGames;
	private List<Game> theirTurnMultiplayerGames;

	private View multiPlayerView;
	private View singlePlayerView;

	/**
	 * Runs the periodic reload while the screen is resumed; null when stopped.
	 */
	private Timer timer;
	private Button createSinglePlayerButton;
	private Button vsButton;
	private Button singlePlayerButton;
	private TextView yourName, yourPoints, yourTrophies;
	private ProfileImage yourImage;

	private Button shopButton;

	private View twoPlayerAnonymousView;
	private Button practiceButton;

	private ImageView leaderboardTitle;

	private boolean loading;

	/**
	 * Drawable ids for the two question dots per player on a game row, in won and not-won forms.
	 */
	static int theirPlayerOn = R.drawable.headtoheadpinkon_;
	static int theirPlayerOff = R.drawable.headtoheadpink_;

	static int yourPlayerOn = R.drawable.headtoheadblueon_;
	static int yourPlayerOff = R.drawable.headtoheadblue_;

	private MyGestureListener tableGestureListener;

	/**
	 * A one-shot flag written from outside this class; onResume consumes it.
	 */
	public static boolean SHOW_VS_ON_RESUME;

	/**
	 * Selects which panel setupInterface shows.
	 */
	private boolean showingVsFriends;

	private View helpView;
	/**
	 * Counts taps on the help overlay: 0 moves to page two, 1 moves to page three, 2 or more
	 * closes it for good.
	 */
	private int homeHelpStep = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// The overlay stays hidden until showHelpPopupIfNeeded finds at least one game.
		helpView = findViewById(R.id.HomeShowHowToPlay);
		helpView.setVisibility(View.GONE);
		helpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each tap hides the current page and shows the next.
				if (homeHelpStep == 0) {
					findViewById(R.id.HomeHelpText1).setVisibility(View.GONE);
					findViewById(R.id.HomeHelpText2).setVisibility(View.VISIBLE);
				} else if (homeHelpStep == 1) {
					findViewById(R.id.HomeHelpText2).setVisibility(View.GONE);
					findViewById(R.id.HomeHelpText3).setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams params = (LayoutParams) findViewById(R.id.HomeHelpGameRow)
							.getLayoutParams();
					// Shifts the sample row 50dp from the right, the same margin showHideDelete
					// uses, so the third page shows the delete button revealed.
					params.rightMargin = (int) dipToPixels(50);
				}

				else {
					helpView.setVisibility(View.GONE);
					// Storing the flag means the overlay is never shown again.
					StorageUtils.storeObject(HomeActivity.this, "true", SHOWN_HOME_HELP);
				}

				homeHelpStep++;
			}
		});

		singlePlayerButton = (Button) findViewById(R.id.SinglePlayerButton);
		vsButton = (Button) findViewById(R.id.WithFriendsButton);
		singlePlayerView = findViewById(R.id.SinglePlayerView);
		multiPlayerView = findViewById(R.id.HomeMultiPlayerView);
		twoPlayerAnonymousView = findViewById(R.id.HomeTwoPlayerAnonymousView);
		practiceButton = (Button) findViewById(R.id.HomePracticeButton);
		leaderboardListView = (ListView) findViewById(R.id.LeaderboardListView);

		((PullToRefreshListView) leaderboardListView).setOnRefreshListener(this);
		((PullToRefreshListView) getListView()).setOnRefreshListener(this);
		
		// The panels start in the single-player arrangement, but the setupInterface call at the
		// end of onCreate switches to versus-friends.
		singlePlayerView.setVisibility(View.VISIBLE);
		multiPlayerView.setVisibility(View.INVISIBLE);

		// Both toggles rebuild the interface only when the mode actually changes.
		singlePlayerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (showingVsFriends) {
					showingVsFriends = false;
					setupInterface();
				}
			}
		});

		vsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!showingVsFriends) {
					showingVsFriends = true;
					setupInterface();
				}
			}
		});

		Button moreApps = (Button) findViewById(R.id.MoreAppsButton);
		moreApps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInterfaceUtils.showUrl(HomeActivity.this, "http://moreapps.example");
			}
		});

		// Opens CreateGameActivity; the empty your-turn header offers the same action.
		final Button createGame = (Button) findViewById(R.id.CreateGameButton);
		createGame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createGame();
			}
		});

		createSinglePlayerButton = (Button) findViewById(R.id.CreateSinglePlayerGame);
		createSinglePlayerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createSinglePlayerGame();
			}
		});

		final Button settingsButton = (Button) findViewById(R.id.SettingsButton);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});

		shopButton = (Button) findViewById(R.id.ShopButton);
		
		shopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShop();
			}
		});

		globalLeaderboardButton = (Button) findViewById(R.id.GlobalLeaderboardButton);
		globalLeaderboardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLeaderboard();
			}
		});

		facebookLeaderboardButton = (Button) findViewById(R.id.FacebookLeaderboardButton);
		facebookLeaderboardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLeaderboard();
			}
		});

		// Anonymous players reach practice from here; the intent extra is a string "true", not a
		// boolean.
		practiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeActivity.this, PracticeActivity.class);
				intent.putExtra("firstShow", "true");
				startActivity(intent);
			}
		});

		((Button) findViewById(R.id.LoginButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		((Button) findViewById(R.id.LoginCreateAccount)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});

		((Button) findViewById(R.id.LoginFacebookButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginViaFacebook();
			}
		});

		// Sections must be added in this order: refreshGames and completeLoadPreviousOpponents
		// fetch them by index, and MyArrayAdapter matches these exact titles to pick header
		// images.
		adapter = new SeparatedListAdapter(this);
		adapter.addSection("YOUR TURN", new GameAdapter(HomeActivity.this, R.layout.game_row,
				new ArrayList<Game>()));
		adapter.addSection("THEIR TURN", new GameAdapter(HomeActivity.this, R.layout.game_row,
				new ArrayList<Game>()));

		adapter.addSection("PREVIOUS PLAYERS", new PreviousPlayersAdapter(HomeActivity.this,
				R.layout.game_row, new ArrayList<UserProfile>()));
		setListAdapter(adapter);

		// Swipes on the game list go to this listener; onTouchEvent routes the activity's own
		// touches to the same detector.
		tableGestureListener = new MyGestureListener(HomeActivity.this);

		getListView().setOnTouchListener(tableGestureListener);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View leaderboardHeaderView = layoutInflater.inflate(R.layout.leaderboard_header, null);

		// The header is added before setAdapter, which older Android versions require.
		leaderboardListView.addHeaderView(leaderboardHeaderView);

		leaderboardTitle = (ImageView) leaderboardHeaderView.findViewById(R.id.HomeHeaderTitle);

		// These header views show the signed-in player's own image, name, score and trophies,
		// filled in onResume.
		yourImage = (ProfileImage) leaderboardHeaderView.findViewById(R.id.YourImage);
		yourName = (TextView) leaderboardHeaderView.findViewById(R.id.YourName);
		yourPoints = (TextView) leaderboardHeaderView.findViewById(R.id.YourPoints);
		yourTrophies = (TextView) leaderboardHeaderView.findViewById(R.id.YourTrophies);

		leaderboard = new ArrayList<UserProfile>();
		globalLeaderboard = new ArrayList<UserProfile>();
		facebookLeaderboard = new ArrayList<UserProfile>();

		// Starts with an empty list; setupLeaderboard fills it.
		leaderboardAdapter = new LeaderboardAdapter(this, R.layout.leaderboard_row,
				new ArrayList<UserProfile>());

		leaderboardListView.setAdapter(leaderboardAdapter);

		// setupInterface ends with completeLoad(true), so the game list is drawn from the local
		// cache before any network load.
		showingVsFriends = true;
		setupInterface();
	}

	/**
	 * Shows the overlay only when the stored flag is absent and either game list holds at least
	 * one game; a null list counts as empty. It runs after every completeLoad.
	 */
	private void showHelpPopupIfNeeded() {
		if (StorageUtils.retrieveObject(this, SHOWN_HOME_HELP) == null
				&& ((yourTurnMultiplayerGames != null && yourTurnMultiplayerGames.size() > 0) || (theirTurnMultiplayerGames != null && theirTurnMultiplayerGames
						.size() > 0))) {
			helpView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Splits the cached games by isNextPlayer and prepends finished multiplayer games to the
	 * your-turn list. Example: cached A (your move) and B (their move), plus finished F, give your
	 * turn [F, A] and their turn [B]. Adapter positions then equal list indices, which onClick
	 * relies on.
	 */
	private void refreshGames() {

		yourTurnMultiplayerGames = new ArrayList<Game>();
		theirTurnMultiplayerGames = new ArrayList<Game>();

		for (Game game : LocalGameDataManager.sharedInstance(this).games) {
			if (game.isNextPlayer()) {
				yourTurnMultiplayerGames.add(game);
			} else {
				theirTurnMultiplayerGames.add(game);
			}
		}

		yourTurnMultiplayerGames.addAll(0,
				LocalGameDataManager.sharedInstance(this).finishedMultiPlayerGames);

		GameAdapter yourTurnAdapter = (GameAdapter) adapter.getAdapter(0);
		GameAdapter theirTurnAdapter = (GameAdapter) adapter.getAdapter(1);

		// Clearing and re-adding changes the list each ArrayAdapter was built on, which is the
		// same list its getView reads.
		yourTurnAdapter.clear();
		theirTurnAdapter.clear();

		for (Game game : yourTurnMultiplayerGames) {
			yourTurnAdapter.add(game);
		}

		for (Game game : theirTurnMultiplayerGames) {
			theirTurnAdapter.add(game);
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * Flips between the two rankings and redraws at once from the lists already loaded.
	 */
	private void switchLeaderboard() {
		showingGlobalLeaderboard = !showingGlobalLeaderboard;
		setupLeaderboard();
	}

	/**
	 * The visible button is the one that switches to the other ranking, so the global view shows
	 * the Facebook button and the friends view the global one.
	 */
	private void setupLeaderboard() {
		if (showingGlobalLeaderboard) {
			facebookLeaderboardButton.setVisibility(View.VISIBLE);
			globalLeaderboardButton.setVisibility(View.INVISIBLE);

			leaderboardTitle.setImageResource(R.drawable.titleleaderboardglobal);
			leaderboard = globalLeaderboard;
		} else {
			facebookLeaderboardButton.setVisibility(View.INVISIBLE);
			globalLeaderboardButton.setVisibility(View.VISIBLE);

			leaderboardTitle.setImageResource(R.drawable.titleleaderboardfriends);
			leaderboard = facebookLeaderboard;
		}

		// Copies rows into the adapter's own list, so later reloads can replace the global or
		// Facebook lists without touching the rows on screen until this runs again.
		leaderboardAdapter.clear();

		if (leaderboard != null) {
			for (UserProfile profile : leaderboard) {
				leaderboardAdapter.add(profile);
			}
		}

		leaderboardAdapter.notifyDataSetChanged();

	}
	
	private void showShop() {
		// Analytics event through the base class before opening the shop.
		logEvent("IAP taps shop from home");
		Intent intent = new Intent(this, ShopActivity.class);
		startActivity(intent);
	}

	/**
	 * Applies showingVsFriends and the profile's anonymity to every panel and button, then
	 * rebuilds the game list from the cache. It is called on toggles, on resume and after login.
	 */
	private void setupInterface() {

		singlePlayerView.setVisibility(showingVsFriends ? View.INVISIBLE : View.VISIBLE);
		multiPlayerView.setVisibility(showingVsFriends ? View.VISIBLE : View.INVISIBLE);

		shopButton.setVisibility(showingVsFriends ? View.VISIBLE : View.INVISIBLE);
		// GONE rather than INVISIBLE, so the button takes no space in the versus-friends layout.
		createSinglePlayerButton.setVisibility(showingVsFriends ? View.GONE : View.VISIBLE);

		singlePlayerButton
				.setBackgroundDrawable(getResources()
						.getDrawable(
								showingVsFriends ? R.drawable.toggleoneplayeroff : R.drawable.toggleoneplayer));
		vsButton.setBackgroundDrawable(getResources().getDrawable(
				showingVsFriends ? R.drawable.togglevsfriends : R.drawable.togglevsfriendsoff));

		if (showingVsFriends) {
			// Anonymous players get the prompt panel and practice button instead of a game list;
			// with no profile at all, the list branch is taken.
			if (MyApplication.profile != null && MyApplication.profile.isAnonymous()) {
				twoPlayerAnonymousView.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);

				practiceButton.setVisibility(View.VISIBLE);
				shopButton.setVisibility(View.GONE);

			} else {
				twoPlayerAnonymousView.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);

				practiceButton.setVisibility(View.GONE);
				shopButton.setVisibility(View.VISIBLE);

			}
		} else {
			practiceButton.setVisibility(View.GONE);
		}

		completeLoad(true);
		 
	}

	private void logout() {
		MainActivity.logout(this);
	}

	public boolean replace() {
		return true;
	}

	/**
	 * Stopping the timer here stops the 30-second reloads while the screen is not visible;
	 * onResume starts a new one.
	 */
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The progress dialog is only hidden after each request, so it is dismissed here to release
	 * its window with the screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		// Order matters: games and previous opponents load first, then the reload timer, header,
		// leaderboards, panel state and one-time prompts.
		super.onResume();

		loadItems();
		
		updatePreviousOpponents();

		// Cancels any remaining timer so only one reload schedule runs at a time.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// TimerTask runs on the timer's own thread, so loadItems is posted to the UI thread. The
		// delay of 0 runs it at once, then every 30000 ms, that is 30 seconds.
		timer.schedule(new TimerTask() {
			public void run() {
				HomeActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						loadItems();
					}
				});
			}
		}, 0, 30000);

		// Header values come from the in-memory profile; the score is shown with a pound sign, as
		// on leaderboard rows.
		if (MyApplication.profile != null) {
			DrawableManager.fetchDrawableOnThread(MyApplication.profile.getImageUrl(), yourImage,
					false);

			yourImage.setUserId(MyApplication.profile.getUserId(), this);
			yourName.setText("YOU");

			yourPoints.setText("£" + MyApplication.profile.getScore());
			yourTrophies.setText(MyApplication.profile.getTrophies() + "");

		}

		loadGlobalLeaderboard();

		// The friends leaderboard loads only with an open Facebook session; otherwise the friends
		// list keeps whatever it held.
		Session activeSession = UserInterfaceUtils.getFacebookSession(this);
		if (activeSession != null && activeSession.getState() == SessionState.OPENED) {
			loadFacebookFriends();
		}

		// A one-shot request from a finished game: show the vs-friends view once, then forget it.
		if (SHOW_VS_ON_RESUME) {
			showingVsFriends = true;
			SHOW_VS_ON_RESUME = false;
		}

		// Runs after the flag is read so a pending vs-friends request is shown straight away.
		setupInterface();

		// The flag is stored before the practice screen starts, so the screen appears on the first
		// resume only.
		if (UserInterfaceUtils.getString(this, "shownPracticeGames", null) == null) {
			UserInterfaceUtils.storeString(this, "shownPracticeGames", "true");
			Intent intent = new Intent(this, PracticeActivity.class);
			intent.putExtra("firstShow", "true");
			startActivity(intent);
		}

		// At most one Apptentive prompt per resume: the survey is offered only when the rating
		// flow was not shown, and the finished callback does nothing.
		boolean shownRatingFlow = Apptentive.showRatingFlowIfConditionsAreMet(this);
		
		if (!shownRatingFlow) {
			if (Apptentive.isSurveyAvailable(this)) {
				Apptentive.showSurvey(this, new OnSurveyFinishedListener() {
					public void onSurveyFinished(boolean completed) {
					}
				});
			}
		}		
	}

	protected List<Game> getItemsFromFile() {
		return null;
	}

	@Override
	protected List<Game> getItems(Date loadDate) {

		// Without a profile, or for an anonymous profile, an empty list is returned with no
		// network call.
		if (MyApplication.profile == null || MyApplication.profile.isAnonymous()) {
			return new ArrayList<Game>();
		} else {
			return WebService.getInstance().getGames(this);

		}

	}

	protected List<Game> getDeletedItems(Date loadDate) {
		return null;
	}

	protected String getKey() {
		return "games";
	}

	/**
	 * When fromFile is false, the freshly loaded items are written to the local game cache
	 * before the lists are rebuilt from that cache. Calls with true only rebuild from the cache.
	 */
	@Override
	protected void completeLoad(boolean fromFile) {
		if (!fromFile) {
			LocalGameDataManager.sharedInstance(HomeActivity.this).updateGames(this, items);
		}
		refreshGames();
		
		// Ends the pull-to-refresh spinner only if this load came from a pull.
		if (((PullToRefreshListView)getListView()).isRefreshing()){
			 ((PullToRefreshListView)getListView()).onRefreshComplete();
		}
		
		showHelpPopupIfNeeded();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Without a prior fling, taps do nothing here; rows act through their buttons.
		if (flinging) {

			hideDelete(getListView(), deleteRow + 1);
			deleteRow = position;
			showDelete(getListView(), deleteRow + 1);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return tableGestureListener.getDetector().onTouchEvent(event);

	}

	/**
	 * Turns a list position into a game index by subtracting the headers before it, then updates
	 * the row only if it is on screen. Example: with two your-turn games, position 2 gives index 1
	 * and position 4 gives index 2.
	 */
	private void hideDelete(ListView list, int row) {
		int originalRow = row;

		// Convert the list position to a game index by skipping the section headers
		if (row > yourTurnMultiplayerGames.size()) {
			row -= 2;
		} else {
			row -= 1;
		}
		// Positions past the last game, such as previous-player rows, are left alone.
		if (row < yourTurnMultiplayerGames.size() + theirTurnMultiplayerGames.size()) {

			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();

			// Off-screen rows are skipped; GameAdapter.getView resets their margin when they are
			// next bound.
			if (row >= 0 && row < last && row >= first && row <= last) {
				// getChildAt indexes visible children only, so the first visible position is
				// subtracted. Example: first visible 3 and position 5 give child 2.
				View vw = list.getChildAt(originalRow - first);

				if (vw != null) {
					System.out.println("Hiding " + (originalRow - first));
					showHideDelete(vw, false);

				}

			}
		}
	}

	/**
	 * Slides a row's content left by 50dp to uncover its delete button, or back to zero margin to
	 * hide it.
	 */
	private void showHideDelete(View view, boolean showDelete) {
		int pixels = (int) dipToPixels(50);

		View container = view.findViewById(R.id.GameRowContainer);

		if (container != null) {
			RelativeLayout.LayoutParams params = (LayoutParams) container.getLayoutParams();
			int rightMargin = 0;

			if (showDelete) {
				rightMargin = pixels;
			}

			// The params are changed in place, without setLayoutParams, so nothing yet asks for a
			// new layout.
			params.setMargins(0, 0, rightMargin, 0);

			TextView name = (TextView) view.findViewById(R.id.GameRowName);
			name = (TextView) view.findViewById(R.id.GameRowName);
			// Setting the same text again makes the TextView request a layout pass, which applies
			// the changed margin.
			name.setText(name.getText());
		}
	}

	/**
	 * Scales by screen density. Example: 50dp at density 1.5 gives 75 pixels.
	 */
	public float dipToPixels(float dipValue) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Mirrors hideDelete's position-to-index conversion and visibility check, but sets the delete
	 * margin.
	 */
	private void showDelete(ListView list, int row) {
		int originalRow = row;
		if (row > yourTurnMultiplayerGames.size()) {
			row -= 2;
		} else {
			row -= 1;
		}
		if (row <= yourTurnMultiplayerGames.size() + theirTurnMultiplayerGames.size()) {

			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();

			if (row >= 0 && row < last && row >= first && row <= last) {
				View vw = list.getChildAt(originalRow - first);
				System.out.println("Showing " + (originalRow - first));

				showHideDelete(vw, true);

			}
		}
	}

	/**
	 * Chooses the screen for a game. Single-player games open the intro, with flags for the final
	 * round and for a game still at question 1 of round 1. Multiplayer games open a round summary
	 * with the previous result, a plain round summary at round 4, or else the game summary.
	 */
	private void playGame(final Game game) {
		Intent intent = null;

		if (game.getType() == GameType.SINGLE_PLAYER) {
			intent = new Intent(this, SinglePlayerIntroActivity.class);
			if (game.getState() == GameState.FINAL_ROUND) {
				intent.putExtra("showFinal", true);
			}
			if (game.currentQuestionNumber() == 1 && game.currentRoundNumber() == 1) {
				intent.putExtra("showWelcome", true);
			}

		} else {
			boolean showPreviousResult = false;

			// A finished game always shows its result.
			if (game.getState() == GameState.GAME_OVER) {
				showPreviousResult = true;
			} else if (game.currentQuestionNumber() > 1 || game.currentQuestionNumber() < 0) {
				if (game.yourPlayer() == game.getPlayer1()) {
					if (game.currentRoundNumber() != 1 && game.currentRoundNumber() >= 0) {
						showPreviousResult = false;
					} else {
						showPreviousResult = true;
					}

				} else {
					if (game.currentRoundNumber() != 2 && game.currentRoundNumber() >= 0)
						showPreviousResult = false;
					else {
						showPreviousResult = true;
					}
				}
			}

			if (showPreviousResult) {

				intent = new Intent(HomeActivity.this, RoundSummaryActivity.class);
				intent.putExtra("showPreviousResult", true);
			} else if (game.currentRoundNumber() == 4) {
				intent = new Intent(HomeActivity.this, RoundSummaryActivity.class);
			} else {
				intent = new Intent(HomeActivity.this, GameSummaryActivity.class);
			}
		}

		if (intent != null) {
			// The game travels as an intent extra, so Game must be Serializable or Parcelable for
			// this putExtra to compile.
			intent.putExtra("game", game);

			startActivity(intent);

		}

	}

	private void showSettings() {
		Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
		startActivity(intent);

	}

	private void createGame() {
		Intent intent = new Intent(HomeActivity.this, CreateGameActivity.class);
		startActivity(intent);
	}

	/**
	 * Resumes the most recent single-player game if it is not over; otherwise asks
	 * LocalGameDataManager for a new one on a background thread while a progress dialog shows.
	 */
	private void createSinglePlayerGame() {
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(),
				false);

		List<Game> singlePlayerGames = LocalGameDataManager.sharedInstance(this).singlePlayerGames;

		if (singlePlayerGames != null && singlePlayerGames.size() > 0) {
			// The last list element is taken as the current game.
			Game lastGame = singlePlayerGames.get(singlePlayerGames.size() - 1);

			if (lastGame.getState() != GameState.GAME_OVER) {
				Intent intent = new Intent(HomeActivity.this, SinglePlayerIntroActivity.class);

				if (lastGame.getState() == GameState.FINAL_ROUND) {
					intent.putExtra("showFinal", true);
				}
				if (lastGame.currentQuestionNumber() == 1 && lastGame.currentRoundNumber() == 1) {
					intent.putExtra("showWelcome", true);
				}

				intent.putExtra("game", lastGame);

				startActivity(intent);
				return;
			}
		}

		progressDialog = UserInterfaceUtils.showProgressDialog(this, "Creating...", progressDialog);

		new Thread(new Runnable() {
			public void run() {
				final Game newGame = LocalGameDataManager.sharedInstance(HomeActivity.this)
						.createSinglePlayerGame(HomeActivity.this);

				runOnUiThread(new Runnable() {
					public void run() {
						// Hidden on both outcomes; a null game means creation failed and only a
						// toast is shown.
						progressDialog.hide();

						if (newGame != null) {
							Intent intent = new Intent(HomeActivity.this,
									SinglePlayerIntroActivity.class);
							intent.putExtra("showWelcome", true);
							intent.putExtra("game", newGame);

							startActivity(intent);
						} else {
							UserInterfaceUtils.showToastMessage(HomeActivity.this,
									"Please check your connection");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Requests the user's Facebook friends with the installed field, keeps those whose installed
	 * property is present, and sends their ids to the web service for a friends leaderboard.
	 */
	private void loadFacebookFriends() {

		Session activeSession = UserInterfaceUtils.getFacebookSession(this);
		if (activeSession != null && activeSession.getState() == SessionState.OPENED) {

			// Turns on SDK request and raw-response logging each time this runs.
			Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);

			Request request = Request.newMyFriendsRequest(Session.getActiveSession(),
					new GraphUserListCallback() {
						public void onCompleted(List<GraphUser> users, Response response) {
							// The web-service call runs on its own thread, off the SDK callback's
							// thread, then the redraw is posted back.
							new Thread(new Runnable() {
								public void run() {
									// A null friend list leaves the leaderboard and screen
									// untouched.
									if (users != null) {
										List<String> facebookFriendIds = new ArrayList<String>();

										for (GraphUser user : users) {
											Object installed = user.getProperty("installed");

											if (installed != null) {
												facebookFriendIds.add(user.getId());
											}
										}

										List<UserProfile> newLeaderboard = WebService.getInstance()
												.getFacebookLeaderboard(HomeActivity.this,
														facebookFriendIds);

										// A failed lookup keeps the earlier friends leaderboard,
										// though the redraw below still runs.
										if (newLeaderboard != null) {
											facebookLeaderboard = newLeaderboard;
										}

										runOnUiThread(new Runnable() {
											public void run() {
												setupLeaderboard();
											}
										});

									}
								}
							}).start();
						}
					});

			Bundle parameters = new Bundle();
			// Without "installed" in the fields, no friend would pass the check above.
			parameters.putString("fields", "id, name, installed");
			request.setParameters(parameters);
			Request.executeBatchAsync(request);
		}
	}

	/**
	 * Fetches the global ranking off the UI thread and redraws on it, also ending a
	 * pull-to-refresh on the leaderboard list.
	 */
	private void loadGlobalLeaderboard() {

		new Thread(new Runnable() {
			public void run() {
				List<UserProfile> newLeaderboard = WebService.getInstance().getGlobalLeaderboard(
						HomeActivity.this);

				if (newLeaderboard != null) {
					globalLeaderboard = newLeaderboard;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						setupLeaderboard();
						if (((PullToRefreshListView)leaderboardListView).isRefreshing()){
							 ((PullToRefreshListView)leaderboardListView).onRefreshComplete();
						}
					}
				});
			}
		}).start();
	}

	public void loginToFacebookForLeaderboard() {
		// The true argument lets the SDK show its login UI; the callback fires on each session
		// state change and reloads friends whenever the session is open.
		Session.openActiveSession(this, true, new StatusCallback() {

			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					loadFacebookFriends();
				}
			}
		});
	}

	/**
	 * Shared handler for buttons built by GameAdapter and PreviousPlayersAdapter, told apart by
	 * their tags: a "nudge" plain tag, then the previous-players key, then a plain position tag
	 * for your-turn games. The order matters because previous-player buttons also carry a plain
	 * position tag.
	 */
	public void onClick(View arg0) {

		Button button = (Button) arg0;
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(),
				false);

		if ("nudge".equals(button.getTag())) {
			// The nudge button's position indexes the their-turn list, since only their-turn rows
			// show it enabled.
			final int index = (Integer) button.getTag(R.id.NUDGE_ROW_ID);

			final Game game = theirTurnMultiplayerGames.get(index);

			new Thread(new Runnable() {
				public void run() {
					final boolean result = WebService.getInstance().nudge(HomeActivity.this, game);
					runOnUiThread(new Runnable() {
						public void run() {
							if (result) {
								// Recording the nudge locally lets GameAdapter disable the button
								// through hasNudgedWithin24Hrs; completeLoad(true) redraws from
								// the cache.
								LocalGameDataManager.sharedInstance(HomeActivity.this).addNudgeForGame(
										game);
								
								UserInterfaceUtils.showToastMessage(HomeActivity.this, "Sent");
								completeLoad(true);
							} else {
								UserInterfaceUtils.showToastMessage(HomeActivity.this, "Error sending");
							}
						}
					});
				}
			}).start();
		} else if (button.getTag(R.id.PREVIOUS_PLAYERS_ROW) != null) {
			final int index = (Integer) button.getTag(R.id.PREVIOUS_PLAYERS_ROW);

			// The index refers to the filtered list that filled the previous-players section.
			final UserProfile profile = filteredPreviousPlayers.get(index);

			new Thread(new Runnable() {
				public void run() {
					final Game newGame = WebService.getInstance().createGameWithPlayerId(
							HomeActivity.this, profile.getUserId());
					runOnUiThread(new Runnable() {
						public void run() {
							if (newGame != null) {
								// The new game is cached before the summary opens; finish then
								// removes the home screen, and the next launch resumes it fresh.
								LocalGameDataManager.sharedInstance(HomeActivity.this).updateGame(
										HomeActivity.this, newGame);

								Intent intent = new Intent(HomeActivity.this,
										GameSummaryActivity.class);
								intent.putExtra("game", newGame);

								startActivity(intent);
								finish();
							} else {
								UserInterfaceUtils.showToastMessage(HomeActivity.this,
										"Error, please check your connection");
							}
						}
					});
				}
			}).start();

		} else {

			// Any other button is a your-turn play button whose plain tag is its index in the
			// your-turn list.
			int index = (Integer) button.getTag();

			final Game game = yourTurnMultiplayerGames.get(index);
			playGame(game);
		}
	}

	/**
	 * Finished games are removed only locally, with no server call; games still in progress are
	 * deleted through the web service, which answers the updated game that is then cached. Both
	 * paths reset deleteRow so no row keeps the delete margin.
	 */
	private void deleteGame(final Game game) {
		if (game.getState() == GameState.GAME_OVER) {
			deleteRow = -1;

			// The game is removed from the base class's items and from both split lists before the
			// cache, so the redraw cannot show it.
			items.remove(game);
			theirTurnMultiplayerGames.remove(game);
			yourTurnMultiplayerGames.remove(game);

			LocalGameDataManager.sharedInstance(HomeActivity.this).removeFinishedMultiplayerGame(
					this, game);
			completeLoad(true);
		} else {
			progressDialog = UserInterfaceUtils.showProgressDialog(this, "Deleting", progressDialog);

			new Thread(new Runnable() {
				public void run() {
					final Game newGame = WebService.getInstance().deleteGame(HomeActivity.this, game);

					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.hide();
							if (newGame != null) {
								deleteRow = -1;

								LocalGameDataManager.sharedInstance(HomeActivity.this).updateGame(
										HomeActivity.this, newGame);
								HomeActivity.this.completeLoad(true);
							} else {
								UserInterfaceUtils.showToastMessage(HomeActivity.this,
										"Please check your connection");
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Pulling the leaderboard reloads both rankings; pulling the game list reloads games.
	 */
	public void onRefresh(PullToRefreshListView listView) {
		if (listView == leaderboardListView){
			loadGlobalLeaderboard();	
			loadFacebookFriends();
		} else {
			loadItems();
		}
	}

	/**
	 * Fetches the signed-in player's full profile for its previous-player list; anonymous or
	 * missing profiles make no request and leave the section as it was.
	 */
	private void updatePreviousOpponents() {
		new Thread(new Runnable() {
			public void run() {
				if (MyApplication.profile != null && !MyApplication.profile.isAnonymous()) {
					final UserProfile _profile = WebService.getInstance().getProfile(
								HomeActivity.this, MyApplication.profile.getUserId());
					runOnUiThread(new Runnable() {
						public void run() {
							HomeActivity.this.completeLoadPreviousOpponents(_profile);
						}
					});
				}
			}
		}).start();
		
	}
	
	/**
	 * A null profile leaves the section unchanged. Otherwise both lists are rebuilt, and they stay
	 * empty when the profile lists no previous players.
	 */
	private void completeLoadPreviousOpponents(final UserProfile newProfile) {
		if (newProfile != null) {	
			
			allPreviousPlayers = new ArrayList<UserProfile>();
			filteredPreviousPlayers = new ArrayList<UserProfile>();
			
			if (newProfile.getPreviousPlayers() != null) {
				allPreviousPlayers = newProfile.getPreviousPlayers();
				// Filtering reads the game lists built by refreshGames; onCreate's setupInterface
				// fills them before onResume starts this request.
				filterPreviousOpponents();
			}
			
			// Index 2 is the third section added in onCreate.
			PreviousPlayersAdapter previousPlayersAdapter = (PreviousPlayersAdapter) adapter.getAdapter(2);
			
			previousPlayersAdapter.clear();
			for (UserProfile profile : filteredPreviousPlayers) {
				previousPlayersAdapter.add(profile);
			}
			
			adapter.notifyDataSetChanged();
			
		}
	}

	/**
	 * Drops previous players who are the opponent in any listed game, finished ones included.
	 * Example: previous players X, Y and Z with a current game against Y give [X, Z].
	 */
	private void filterPreviousOpponents() {
		
		filteredPreviousPlayers = new ArrayList<UserProfile>();
		
		List<String> playersToExclude = new ArrayList<String>();

		for (Game game : yourTurnMultiplayerGames) {
			playersToExclude.add(game.otherPlayer().getUserId());
		}

		for (Game game : theirTurnMultiplayerGames) {
			playersToExclude.add(game.otherPlayer().getUserId());
		}
		
		for (UserProfile profile : allPreviousPlayers) {
			if (!playersToExclude.contains(profile.getUserId())) {
				filteredPreviousPlayers.add(profile);
			}
		}

		
	}

	/**
	 * Starts a fresh Facebook session asking for the email permission and makes it the active
	 * session; onActivityResult passes the login result to it, and once open the callback
	 * continues with completeLoginViaFacebook.
	 */
	private void loginViaFacebook() {
		logEvent("Connects with FB");
		
		StatusCallback mCallback = new Session.StatusCallback() {

			public void call(Session session,SessionState state, Exception exception) {
				if (session.isOpened()) {
					completeLoginViaFacebook();
				}
			}
		};

		OpenRequest request = new Session.OpenRequest(this);

		request.setPermissions(Arrays.asList("email"));

		request.setCallback(mCallback);

		Session mFacebookSession = Session.getActiveSession();

		if (mFacebookSession != null) {
			mFacebookSession.isClosed();
		}

		mFacebookSession = new Session(this);
		Session.setActiveSession(mFacebookSession);

		mFacebookSession.openForRead(request);
	}

	/**
	 * Asks Facebook for the user's id, name, picture and email, then logs into the game server
	 * with those details and the session's access token on a background thread, handing the
	 * server's answer to completeLogin.
	 */
	private void completeLoginViaFacebook() {

		Request request = Request.newMeRequest(Session.getActiveSession(),
				new Request.GraphUserCallback() {

					public void onCompleted(final GraphUser user, Response response) {
						// A failed request (network error, expired token) answers a null user
						if (user == null) {
							UserInterfaceUtils.showToastMessage(HomeActivity.this, "Error logging in.");
							return;
						}

						new Thread(new Runnable() {
							public void run() {
								final Map<String, String> resultsObject = WebService.getInstance().loginWithFacebookEmail(HomeActivity.this,
										(String) user.asMap().get("email"), user.getName(),
										user.getId(), user.getId(),
										Session.getActiveSession().getAccessToken());
								
								runOnUiThread(new Runnable() {
									public void run() {
										completeLogin(resultsObject, true, false);							
									}
								});
							}
						}).start();
					}
				});

		String NAME = "name";
		String ID = "id";
		String PICTURE = "picture";
		String EMAIL = "email";
		String FIELDS = "fields";
		String REQUEST_FIELDS = TextUtils.join(",", new String[] { ID, NAME, PICTURE, EMAIL });

		Bundle parameters = new Bundle();
		parameters.putString(FIELDS, REQUEST_FIELDS);
		request.setParameters(parameters);
		Request.executeBatchAsync(request);
	}

	/**
	 * Success requires a session_id in the results; the other keys fill a new UserProfile, with
	 * numeric fields parsed by safeInt. After MainActivity.loginUser, setupInterface redraws for
	 * the now signed-in user. A null map or a missing session id only shows an error toast.
	 */
	protected void completeLogin(Map<String, String> results, boolean facebook, boolean anonymous) {

		loading = false;
		if (progressDialog != null) {
			progressDialog.hide();
		}

		if (null != results && results.get("session_id") != null) {
			UserProfile user = new UserProfile();
			user.setUserId(results.get("userId"));
			user.setUsername(results.get("username"));
			user.setUserProfileId(results.get("userProfileId"));
			user.setSessionid(results.get("session_id"));
			user.setImageUrl(results.get("image_url"));
			user.setScore(UserInterfaceUtils.safeInt(results.get("score")));
			user.setPoints(UserInterfaceUtils.safeInt(results.get("points")));
			user.setTrophies(UserInterfaceUtils.safeInt(results.get("trophies")));

			MainActivity.loginUser(this, user);

			setupInterface();
		} else {
			UserInterfaceUtils.showToastMessage(this, "Error logging in.");
		}
	}

	/**
	 * Forwards activity results to the active Facebook session, which needs them to finish its
	 * login flow.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	private void login() {
		Intent intent = new Intent(this, LoginLoginActivity.class);
		startActivity(intent);
	}

	private void createAccount() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds game rows. The items field is the same list ArrayAdapter changes on clear and add, so
	 * getView always reads the current rows.
	 */
	private class GameAdapter extends ArrayAdapter<Game> {

		private List<Game> items;

		public GameAdapter(Context context, int textViewResourceId, List<Game> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) HomeActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.game_row, null);
			}

			final Game game = items.get(position);

			if (game != null) {
				View container = v.findViewById(R.id.GameRowContainer);

				if (container != null) {
					// Recycled row views can carry the delete margin from an earlier row. Every
					// row except deleteRow is reset here. deleteRow is a whole-list position, so
					// the game the list holds there is the one compared.
					if (deleteRow < 0 || adapter.getItem(deleteRow) != game) {
						RelativeLayout.LayoutParams params = (LayoutParams) container
								.getLayoutParams();
						params.setMargins(0, 0, 0, 0);
					}
				}

				String otherPlayerName = game.otherPlayer().getUsername().toUpperCase();

				TextView name = (TextView) v.findViewById(R.id.GameRowName);
				name.setText(otherPlayerName);

				((TextView) v.findViewById(R.id.GameRowYourTally)).setText(game.getYourTally());
				((TextView) v.findViewById(R.id.GameRowTheirTally)).setText(game.getTheirTally());

				// getQuestionsWon(1) is first taken as theirs and swapped when you are player 1.
				// Example: as player 1 with 2 wins against 0, both of your dots light and neither
				// of theirs does.
				int theirPlayerWon = game.getQuestionsWon(1);
				int yourPlayerWon = game.getQuestionsWon(2);

				if (game.getPlayer1() == game.yourPlayer()) {
					int temp = theirPlayerWon;
					theirPlayerWon = yourPlayerWon;
					yourPlayerWon = temp;

				}

				((ImageView) v.findViewById(R.id.YourPlayerDot1))
						.setImageResource(yourPlayerWon > 0 ? yourPlayerOn : yourPlayerOff);
				((ImageView) v.findViewById(R.id.YourPlayerDot2))
						.setImageResource(yourPlayerWon > 1 ? yourPlayerOn : yourPlayerOff);

				((ImageView) v.findViewById(R.id.TheirPlayerDot1))
						.setImageResource(theirPlayerWon > 0 ? theirPlayerOn : theirPlayerOff);
				((ImageView) v.findViewById(R.id.TheirPlayerDot2))
						.setImageResource(theirPlayerWon > 1 ? theirPlayerOn : theirPlayerOff);

				((Button) v.findViewById(R.id.GameRowPlayButton)).setOnClickListener(HomeActivity.this);
				((Button) v.findViewById(R.id.GameRowPlayButton)).setTag(position);
				((Button) v.findViewById(R.id.GameRowNudgeButton)).setTag(R.id.NUDGE_ROW_ID, position);
				((Button) v.findViewById(R.id.GameRowNudgeButton)).setOnClickListener(HomeActivity.this);
				
				((Button) v.findViewById(R.id.GameRowDeleteButton))
						.setOnClickListener(new OnClickListener() {
							// The listener holds the row's game itself, not its position.
							public void onClick(View arg0) {
								deleteGame(game);
							}
						});

				ProfileImage userImage = (ProfileImage) v.findViewById(R.id.GameRowUserImage);

				DrawableManager.fetchDrawableOnThread(game.otherPlayer().getImageUrl(), userImage);
				userImage.setUserId(game.otherPlayer().getUserId(), HomeActivity.this);

				// While waiting on the other player, play is hidden and nudge stays enabled only
				// if no nudge was recorded for the game in the last 24 hours.
				if (!game.isNextPlayer() && game.getState() != GameState.GAME_OVER) {
					((Button) v.findViewById(R.id.GameRowPlayButton)).setVisibility(View.INVISIBLE);
					
					boolean hasNudgedWithin24hrs = LocalGameDataManager.sharedInstance(HomeActivity.this).hasNudgedWithin24Hrs(game);
					((Button) v.findViewById(R.id.GameRowNudgeButton)).setEnabled(!hasNudgedWithin24hrs);
				}

			}
			return v;

		}

	}

	/**
	 * Builds leaderboard rows; items is the same list the adapter changes on clear and add.
	 */
	private class LeaderboardAdapter extends ArrayAdapter<UserProfile> {

		private List<UserProfile> items;

		public LeaderboardAdapter(Context context, int textViewResourceId, List<UserProfile> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) HomeActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.leaderboard_row, null);
			}

			final UserProfile profile = items.get(position);

			if (profile != null) {

				String name = profile.getUsername().toUpperCase();
				
				((TextView) v.findViewById(R.id.HomeHeaderName)).setText(name);

				((TextView) v.findViewById(R.id.HomeHeaderPoints)).setText("£"
						+ profile.getScore());
				((TextView) v.findViewById(R.id.HomeHeaderTrophies)).setText(""
						+ profile.getTrophies());
				((TextView) v.findViewById(R.id.HomeHeaderPosition)).setText("" + (position + 1));

				ProfileImage userImage = (ProfileImage) v.findViewById(R.id.HomeHeaderPlayerImage);

				DrawableManager.fetchDrawableOnThread(profile.getImageUrl(), userImage);
				userImage.setUserId(profile.getUserId(), HomeActivity.this);
			}
			return v;

		}

	}

	/**
	 * Draws previous opponents on the game-row layout with empty tallies and grey dots.
	 */
	private class PreviousPlayersAdapter extends ArrayAdapter<UserProfile> {

		private List<UserProfile> items;

		public PreviousPlayersAdapter(Context context, int textViewResourceId,
				List<UserProfile> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) HomeActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.game_row, null);
			}

			final UserProfile profile = items.get(position);

			if (profile != null) {

				String otherPlayerName = profile.getUsername().toUpperCase();

				TextView name = (TextView) v.findViewById(R.id.GameRowName);
				name.setText(otherPlayerName);

				((TextView) v.findViewById(R.id.GameRowYourTally)).setText("");
				((TextView) v.findViewById(R.id.GameRowTheirTally)).setText("");

				((ImageView) v.findViewById(R.id.YourPlayerDot1)).setImageResource(R.drawable.minigrey);
				((ImageView) v.findViewById(R.id.YourPlayerDot2)).setImageResource(R.drawable.minigrey);

				((ImageView) v.findViewById(R.id.TheirPlayerDot1)).setImageResource(R.drawable.minigrey);
				((ImageView) v.findViewById(R.id.TheirPlayerDot2)).setImageResource(R.drawable.minigrey);

				((Button) v.findViewById(R.id.GameRowPlayButton)).setTag(R.id.PREVIOUS_PLAYERS_ROW,
						position);
				((Button) v.findViewById(R.id.GameRowPlayButton)).setTag(position);
				((Button) v.findViewById(R.id.GameRowPlayButton))
						.setOnClickListener(HomeActivity.this);

				ProfileImage userImage = (ProfileImage) v.findViewById(R.id.GameRowUserImage);

				DrawableManager.fetchDrawableOnThread(profile.getImageUrl(), userImage);
				userImage.setUserId(profile.getUserId(), HomeActivity.this);

				((Button) v.findViewById(R.id.GameRowPlayButton))
						.setVisibility(View.VISIBLE);
			}
			return v;

		}

	}

	/**
	 * Wraps a GestureDetector so the same detector handles list touches through onTouch and the
	 * activity's touches through getDetector.
	 */
	class MyGestureListener extends SimpleOnGestureListener implements OnTouchListener {

		GestureDetector gDetector;
		Context context;

		public MyGestureListener() {
			super();
		}

		public MyGestureListener(Context context) {
			this(context, null);
		}

		public MyGestureListener(Context context, GestureDetector gDetector) {

			// A null detector is replaced by one that reports to this listener.
			if (gDetector == null)
				gDetector = new GestureDetector(context, this);

			this.context = context;
			this.gDetector = gDetector;

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				// A fling counts as a swipe when it moves more than 40 pixels across, less than 25
				// pixels down or up, and faster than 80 pixels per second across. Example: from
				// (100, 200) to (30, 210) at -500 counts.
				if (Math.abs(e1.getX() - e2.getX()) > 40 && Math.abs(e1.getY() - e2.getY()) < 25
						&& Math.abs(velocityX) > 80) {

					flinging = true;

					// The row is found from where the fling started, not where it ended.
					int itemnum = getListView().pointToPosition((int) e1.getX(), (int) e1.getY());
					int first = getListView().getFirstVisiblePosition();

					int i = itemnum - first;

					// Hides the delete button on the previously swiped row before showing it on
					// the new one, so at most one row is revealed. deleteRow is kept without the
					// list's header row, as onListItemClick keeps it.
					hideDelete(getListView(), deleteRow + 1);
					showDelete(getListView(), itemnum);

					deleteRow = itemnum - 1;

				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		/**
		 * Returns the detector's answer, which tells the list whether the touch was used.
		 */
		public boolean onTouch(View v, MotionEvent event) {

			return gDetector.onTouchEvent(event);
		}

		public GestureDetector getDetector() {
			return gDetector;

		}
	}

	/**
	 * Stacks several adapters into one list, each under a title row. A list position walks the
	 * sections in insertion order, each taking its count plus one for the title; position 0 within
	 * a section is its title. Titles must be unique, since a repeated title would replace the
	 * earlier section in the map.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * A LinkedHashMap keeps insertion order, so iteration order matches the order of titles in
		 * headers.
		 */
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new MyArrayAdapter(context, R.layout.list_header);
		}

		/**
		 * Looks up a section by the title at that index, so index 2 is the third section added.
		 */
		public Adapter getAdapter(int i) {
			return sections.get(headers.getItem(i));
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Replaces the title at a position; the map keeps its old key.
		 */
		public void setHeader(int position, String header) {
			headers.remove(headers.getItem(position));
			headers.insert(header, position);
		}

		public void clear() {
			headers.clear();
			sections.clear();
		}

		/**
		 * Returns the title string for a title row and the section item otherwise. Example: with
		 * sections of 2, 1 and 0 items, position 3 returns "THEIR TURN" and position 4 the first
		 * their-turn game.
		 */
		public Object getItem(int position) {
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				position -= size;
			}
			return null;
		}

		/**
		 * Example: sections of 2, 1 and 0 items give 3 + 2 + 1 = 6 rows.
		 */
		public int getCount() {
			int total = 0;
			for (Adapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// One type for title rows plus every section's own types; three single-type sections
			// give 4.
			int total = 1;
			for (Adapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Each section gets its own view type range, so the list never recycles a
			// previous-players row into a game row or the reverse. Example: with sections of 2, 1
			// and 0 items, positions 1 and 2 give type 1 and position 4 type 2.
			int type = 1;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Title rows cannot be clicked.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(position - 1, convertView, parent);

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Draws section titles as images instead of plain text, building a new layout on each call
		 * instead of reusing convertView.
		 */
		private class MyArrayAdapter extends ArrayAdapter<String> {

			public MyArrayAdapter(Context context, int resource) {
				super(context, resource);
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				String item = getItem(position);
				
				if ("YOUR TURN".equals(item) || "THEIR TURN".equals(item) ||
						"PREVIOUS PLAYERS".equals(item)) {
					
					LinearLayout layout = new LinearLayout(HomeActivity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					ImageView imageView = new ImageView(HomeActivity.this);
					// Anything other than YOUR TURN first gets the their-turn image; PREVIOUS
					// PLAYERS then replaces it.
					imageView.setImageResource("YOUR TURN".equals(item) ? R.drawable.titleyourturn_
							: R.drawable.titletheirturn_);
					

					if ("PREVIOUS PLAYERS".equals(item)){
						imageView.setImageResource(R.drawable.titlepreviousopponents);
					} 
					
					layout.addView(imageView);
					
					// An empty your-turn section gets a button that opens game creation; a null
					// list counts as empty.
					if ("YOUR TURN".equals(item)
							&& (null == yourTurnMultiplayerGames || yourTurnMultiplayerGames.size() == 0)) {
						NinaButton button = new NinaButton(HomeActivity.this);
						button.setBackgroundResource(R.drawable.button_large);
						button.setTextColor(Color.WHITE);
						button.setText("CHALLENGE A NEW FRIEND");
	
						button.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								createGame();
							}
						});
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						params.gravity = Gravity.CENTER;
						
						layout.addView(button,params);

					} else if ("THEIR TURN".equals(item)
							&& (null == theirTurnMultiplayerGames || theirTurnMultiplayerGames
									.size() == 0)) {
						NinaTextView textView = new NinaTextView(HomeActivity.this);
						textView.setBackgroundResource(R.drawable.answer_);
						textView.setTextColor(Color.WHITE);
						textView.setGravity(Gravity.CENTER);
						
						textView.setText("YOU'RE NOT WAITING FOR ANYONE\nTO TAKE THEIR TURN");
	
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER;
						
						layout.addView(textView,params);
					}
					
					return layout;
				} else {
					// Titles other than the three known ones fall back to the plain list_header
					// text row.
					return super.getView(position, convertView, parent);
				}
			}
		}
	}
}
