/*
 * Shows one user's profile. Each time the screen resumes, it reads the "userId" extra and fetches
 * that profile on a background thread while a progress dialog shows. Back on the UI thread,
 * completeLoadUser fills in the name, stats, image and game list and stores the result in the
 * profile field. setupPlayers, loadHints and play all read that field. The grid of previous
 * opponents and the hint and reveal counts appear only when the loaded profile belongs to the
 * signed-in user. The play button creates a game against the viewed player and opens its summary.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.AkkuratTextView;
import com.talrivel.pointless.utils.DrawableManager;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.NinaTextView;
import com.talrivel.pointless.utils.ProfileImage;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends BaseActivity {

	private Button playButton;
	/**
	 * Receives the loaded profile's games in completeLoadUser; each onCreate starts it empty.
	 */
	private ProfileRowAdapter adapter;
	private TextView gamesLabel, wonLabel, lostLabel, drewLabel;
	private TextView playerName;
	/**
	 * Null until the first successful load; a failed load keeps whatever profile was loaded
	 * before.
	 */
	private UserProfile profile;
	private ImageView profileImage;
	/**
	 * Passed back into showProgressDialog so the same dialog field is reused across loads and game
	 * creation.
	 */
	private Dialog progressDialog;
	private LinearLayout previousPlayersView;
	private View pointersView;
	private TextView hintCount, revealCount;

	/**
	 * Renders each game as a row holding only the opposing player's username.
	 */
	private class ProfileRowAdapter extends ArrayAdapter<Game> {

		private List<Game> items;

		public ProfileRowAdapter(Context context, int textViewResourceId, List<Game> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and the layout is inflated only when none is offered, so a
			// row may still carry text from an earlier game.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.profile_row, null);
			}
			Game game = items.get(position);

			// For a null game the recycled view keeps whatever name it showed before.
			if (game != null) {
				String otherPlayerName = game.otherPlayer().getUsername();
				TextView playerName = (TextView) v.findViewById(R.id.ProfileRowName);
				playerName.setText(otherPlayerName);
			}
			return v;
		}

	}

	private void setupPlayers() {
		// The grid is built only for the signed-in user's own profile; a failed load (null
		// profile) hides it too.
		if (profile == null || profile.getUserId() == null || !profile.getUserId().equals(MyApplication.profile.getUserId())) {
			previousPlayersView.setVisibility(View.GONE);
			return;
		}
		// Clears the grid from any earlier resume so repeated loads do not stack duplicate rows.
		previousPlayersView.removeAllViews();
		AkkuratTextView title = new AkkuratTextView(this);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText("PEOPLE I'VE PLAYED AGAINST");
		title.setTextColor(0xFFFFFFFF);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		previousPlayersView.addView(title, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The layout params exist only after addView, which is why the margins are set after
		// adding.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.setMargins(0, 10, 0, 10);

		// With no previous-players list the title still shows, with nothing under it.
		if (profile == null || profile.getPreviousPlayers() == null) {
			return;
		}

		LinearLayout lface = null;

		for (int i = 0; i < profile.getPreviousPlayers().size(); i++) {
			// start a new row every three players
			if (i % 3 == 0) {
				lface = new LinearLayout(this);
				previousPlayersView.addView(lface);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) lface.getLayoutParams();
				lp2.setMargins(0, 0, 0, 10);
			}
			UserProfile player = profile.getPreviousPlayers().get(i);
			LinearLayout fill = new LinearLayout(this);
			fill.setGravity(Gravity.CENTER_HORIZONTAL);
			fill.setOrientation(LinearLayout.VERTICAL);

			// The user's picture and an avatar frame image are stacked in a RelativeLayout; the
			// frame is added second so it draws on top, and the 2px margin keeps the picture
			// inside its border.
			RelativeLayout images = new RelativeLayout(this);
			ProfileImage userImage = new ProfileImage(this);
			userImage.setUserId(player.getUserId(), this);
			images.addView(userImage, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userImage.getLayoutParams();
			layoutParams.setMargins(2, 2, 2, 2);
			DrawableManager.fetchDrawableOnThread(player.getImageUrl(), userImage, false);

			ImageView imageView = new ImageView(this);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatarprofile_));
			images.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// 70 is in dp and is converted with the screen density, e.g. density 2.0 gives a 140
			// by 140 pixel cell.
			fill.addView(images, (int) (70 * getResources().getDisplayMetrics().density), (int) (70 * getResources().getDisplayMetrics().density));

			NinaTextView tv = new NinaTextView(this);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(player.getUsername().toUpperCase());
			tv.setTextColor(0xFFFFFFFF);
			fill.addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Each cell takes a third of the container's width as measured when the grid is built.
			lface.addView(fill, previousPlayersView.getWidth() / 3, LayoutParams.WRAP_CONTENT);
		}

	}

	private void loadHints() {
		// Same ownership check as setupPlayers: enhancer counts are loaded only for the signed-in
		// user's own profile.
		if (profile == null || profile.getUserId() == null || !profile.getUserId().equals(MyApplication.profile.getUserId())) {
			pointersView.setVisibility(View.GONE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The web call runs off the UI thread; only the view updates are posted back, and
				// a null result shows a toast instead.
				final Map<String, String> results = WebService.getInstance().getHelpers(ProfileActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (results == null) {
							UserInterfaceUtils.showToastMessage(ProfileActivity.this, "Could not load enhancer counts.");
						} else {
							// A key missing from the map sets that label to null text.
							revealCount.setText(results.get("helper_reveal_count"));
							hintCount.setText(results.get("helper_hint_count"));
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		pointersView = findViewById(R.id.ProfilePointersView);
		hintCount = (TextView) findViewById(R.id.ProfileHintCount);
		revealCount = (TextView) findViewById(R.id.ProfileRevealCount);

		Button shopButton = (Button) findViewById(R.id.ProfileShopButton);
		shopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ProfileActivity.this, ShopActivity.class));
			}
		});

		Button backButton = (Button) findViewById(R.id.BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		playButton = (Button) findViewById(R.id.ProfilePlayButton);
		// Stays hidden until completeLoadUser decides whether this profile can be challenged.
		playButton.setVisibility(View.INVISIBLE);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});

		previousPlayersView = (LinearLayout) findViewById(R.id.ProfilePreviousPlayers);
		playerName = (TextView) findViewById(R.id.ProfileName);
		gamesLabel = (TextView) findViewById(R.id.ProfileGamesLabel);
		wonLabel = (TextView) findViewById(R.id.ProfileWonLabel);
		lostLabel = (TextView) findViewById(R.id.ProfileLostLabel);
		drewLabel = (TextView) findViewById(R.id.ProfileDrewLabel);
		profileImage = (ImageView) findViewById(R.id.ProfileUserImage);

		adapter = new ProfileRowAdapter(this, R.layout.profile_row, new ArrayList<Game>());
	}

	private void play() {
		// Does nothing until a profile has loaded.
		if (profile != null) {
			progressDialog = UserInterfaceUtils.showProgressDialog(ProfileActivity.this, "Creating...", progressDialog);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Game newGame = WebService.getInstance().createGameWithPlayerId(ProfileActivity.this, profile.getUserId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog is dismissed before either outcome is handled.
							progressDialog.dismiss();
							if (newGame != null) {
								// The new game is stored locally before its summary opens, and
								// this screen finishes so Back skips it.
								LocalGameDataManager.sharedInstance(ProfileActivity.this).updateGame(ProfileActivity.this, newGame);
								Intent intent = new Intent(ProfileActivity.this, GameSummaryActivity.class);
								intent.putExtra("game", newGame);
								startActivity(intent);
								ProfileActivity.this.finish();
							} else {
								UserInterfaceUtils.showToastMessage(ProfileActivity.this, "Error, please check your connection");
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets the following onResume read the new "userId" extra.
		setIntent(intent);
	}

	/**
	 * The launching intent must carry a "userId" string extra; the profile is fetched again on
	 * every resume.
	 */
	public void onResume() {
		super.onResume();
		Bundle bundle = getIntent().getExtras();
		final String profileId = bundle.getString("userId");
		previousPlayersView.setVisibility(View.VISIBLE);
		// Shown or hidden at once from the id alone, before the fetch returns; loadHints applies
		// the same rule again once the profile has loaded.
		if (profileId.equals(MyApplication.profile.getUserId())) {
			pointersView.setVisibility(View.VISIBLE);
		} else {
			pointersView.setVisibility(View.GONE);
		}
		progressDialog = UserInterfaceUtils.showProgressDialog(this, "Loading profile...", progressDialog);
		new Thread(new Runnable() {
			public void run() {
				final UserProfile _profile = WebService.getInstance().getProfile(ProfileActivity.this, profileId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// completeLoadUser must run first because setupPlayers and loadHints read
						// the profile field it sets.
						progressDialog.hide();
						completeLoadUser(_profile);
						setupPlayers();
						loadHints();
					}
				});
			}
		}).start();
	}

	/**
	 * The progress dialog is only hidden once the profile loads, so it is dismissed here to
	 * release its window with the screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * On a null profile only a toast shows, and all labels and state from any earlier load stay as
	 * they were.
	 */
	protected void completeLoadUser(UserProfile _profile) {
		if (_profile == null) {
			UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
			return;
		}

		profile = _profile;
		playerName.setText(profile.getUsername().toUpperCase());
		// String concatenation turns the int counts into label text, e.g. 12 becomes "12".
		gamesLabel.setText("" + profile.getGamesCount());
		wonLabel.setText("" + profile.getWonCount());
		lostLabel.setText("" + profile.getLostCount());
		drewLabel.setText("" + profile.getDrawCount());
		DrawableManager.fetchDrawableOnThread(profile.getImageUrl(), profileImage, false);
		adapter.clear();
		if (profile.getGames() != null) {
			for (Game game : profile.getGames()) {
				adapter.add(game);
			}
		}
		adapter.notifyDataSetChanged();

		// Unregistered players can't be challenged; otherwise the button is shown only when the
		// profile id differs from the signed-in user's, and it stays unchanged for the user's own
		// profile.
		if (profile.isNotRegistered()) {
			playButton.setVisibility(View.GONE);
		} else if (!MyApplication.profile.getUserProfileId().equals(profile.getUserProfileId())) {
			playButton.setVisibility(View.VISIBLE);
		}
	}

}
