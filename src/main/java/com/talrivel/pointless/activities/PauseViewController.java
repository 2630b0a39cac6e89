/*
 * Builds the pause overlay for game screens. showPause inflates the pause layout, adds it to the
 * view with id PauseScreenRootView and wires its six buttons, and resume removes it again. Help
 * opens the instructions and sound flips the stored sound setting. Restart and quit each ask for
 * confirmation before starting a new activity and finishing this one. Subclasses change the quit
 * wording and whether restart is shown through three overridable methods.
 */
package com.talrivel.pointless.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Game;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.util.List;

/**
 * Subclass layouts must contain a ViewGroup with id PauseScreenRootView before showPause or resume
 * run. Otherwise findViewById returns null and the addView or removeView call throws a
 * NullPointerException.
 */
public class PauseViewController extends BaseListActivity {

    /**
     * Refers only to the overlay from the latest showPause, and resume removes just that one view.
     */
    protected View pauseView;
    protected Button soundButton;


    public void showPause(){
        ViewGroup root = (ViewGroup)findViewById(R.id.PauseScreenRootView);

        LayoutInflater inflater = LayoutInflater.from(this);
        // A fresh overlay is inflated on each call, so calling showPause twice without resume in
        // between stacks two overlays.
        pauseView = inflater.inflate(R.layout.pause,null);

        Button helpButton = (Button)pauseView.findViewById(R.id.PauseHelpButton);
        soundButton = (Button)pauseView.findViewById(R.id.PauseSoundButton);
        Button resumeButton = (Button)pauseView.findViewById(R.id.PauseResumeButton);
        Button resumeButton2 = (Button)pauseView.findViewById(R.id.PauseResumeButton2);
        Button restartButton = (Button)pauseView.findViewById(R.id.PauseRestartButton);
        Button quitButton = (Button)pauseView.findViewById(R.id.PauseQuitButton);

        // INVISIBLE rather than GONE keeps the restart button's space in the layout when it is
        // hidden.
        restartButton.setVisibility(showRestart() ? View.VISIBLE : View.INVISIBLE);
        // The selected state mirrors the stored sound setting, and sound() keeps the two in step
        // by flipping both.
        soundButton.setSelected(UserInterfaceUtils.isSound(this));

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound();
            }
        });

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resume();
            }
        });
        // Both resume buttons in the layout run the same resume.
        resumeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resume();
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });

        root.addView(pauseView);
    }

    private void help(){
        Intent instructionsIntent = new Intent(this,InstructionsActivity.class);
        startActivity(instructionsIntent);
    }

    private void sound(){
        // Flips the stored setting and the button separately, relying on showPause having already
        // made them match.
        UserInterfaceUtils.setSound(this, !UserInterfaceUtils.isSound(this));
        soundButton.setSelected(!soundButton.isSelected());
    }

    private void resume(){
        // The overlay is hidden first and then detached from the root. The root is looked up again
        // here rather than kept from showPause.
        pauseView.setVisibility(View.INVISIBLE);
        ViewGroup root = (ViewGroup)findViewById(R.id.PauseScreenRootView);
        root.removeView(pauseView);
    }

    private void restart(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to quit and start a new game?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the last game in the shared single-player list is marked GAME_OVER
                        // and saved. With an empty list nothing is cancelled, but a new game is
                        // still created.
                        if(LocalGameDataManager.sharedInstance(PauseViewController.this).singlePlayerGames.size()>0){
                            List<Game> games = LocalGameDataManager.sharedInstance(PauseViewController.this).singlePlayerGames;
                            Game cancelledGame = games.get(games.size() - 1);
                            cancelledGame.setState(Game.GameState.GAME_OVER);
                            LocalGameDataManager.sharedInstance(PauseViewController.this).updateGame(PauseViewController.this,cancelledGame);

                        }

                        // The new game goes to the intro screen with showWelcome set, and finish
                        // removes this paused screen from the back stack.
                        Game newGame = LocalGameDataManager.sharedInstance(PauseViewController.this).createSinglePlayerGame(PauseViewController.this);
                        Intent singlePlayerIntroIntent = new Intent(PauseViewController.this, SinglePlayerIntroActivity.class);
                        singlePlayerIntroIntent.putExtra("game",newGame);
                        singlePlayerIntroIntent.putExtra("showWelcome",true);
                        startActivity(singlePlayerIntroIntent);
                        finish();
                    }
                });
        builder.create();

        builder.show();

    }

    private void quit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getQuitMessage())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setPositiveButton(getQuitButton(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PauseViewController.this.startActivity(new Intent(PauseViewController.this, HomeActivity.class));
                        // Finishing after starting HomeActivity takes the paused game screen off
                        // the back stack.
                        finish();
                    }
                });
        builder.create();

        builder.show();

    }

    /**
     * Override hooks: subclasses change the quit dialog text and its confirm label, and
     * showRestart decides whether restart is visible.
     */
    protected String getQuitMessage(){
        return "Are you sure you want to exit this game?";
    }

    protected String getQuitButton(){
        return "Exit";
    }

    protected boolean showRestart(){
        return true;
    }

}
