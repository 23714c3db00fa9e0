/*
 * Runs the main player screen: it builds the side menu, wires the play, like, dislike, settings
 * and share controls, then starts and binds MediaPlayerService. Once the bind completes, the
 * service is stored in the static InitApp.mediaService and this activity becomes its
 * PlaybackCallback, so the service drives the play button icon and the progress bar through
 * onPlaybackStopped, onPlaybackResumed and onPlaybackLoading. Votes are remembered in the private
 * "music" preferences, so a repeat vote can be refused. Leaving with back either sends the task to
 * the background while audio plays or tears the service down through releaseService.
 */
package odia.music.app;

import android.SideMenuActivity;
import android.AdBanner;
import android.ConsentDialog;
import android.LikeSender;
import android.PlayerController;
import android.PlaybackCallback;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import odia.music.app.application.InitApp;
import odia.music.app.service.MediaPlayerService;

/**
 * Main player screen. It implements PlaybackCallback so the bound MediaPlayerService can call it
 * back to update the play button, progress bar and lifetime.
 */
public class MainActivity extends SideMenuActivity
        implements PlaybackCallback {

    /**
     * Static view references are reassigned on every initViews call, so they point at the views of
     * the most recently created MainActivity and can be read without an instance.
     */
    public static TextView titleView;
    public static TextView subtitleView;
    public static ImageView albumView;
    public static ImageView likeView;
    public static ImageView dislikeView;
    public static String lastTitle = "";
    public static String lastSubtitle = "";

    /**
     * playButton and progressBar are handed to PlayerController both when the service connects and
     * on every onResume.
     */
    private ImageButton playButton;
    private ProgressBar progressBar;
    private AdBanner adBanner;
    /**
     * Opened on the private "music" file, which holds the vote flags "like" and "deslike" and,
     * under "musica", the title plus subtitle of the song last voted on.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * onServiceConnected runs on the main thread some time after bindService returns, so until
     * then InitApp.mediaService may not yet hold this bind's service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is a MediaPlayerService.LocalBinder; storing the service
            // in the static InitApp.mediaService is what lets the playback callbacks and
            // onBackPressed reach it.
            InitApp.mediaService = ((MediaPlayerService.LocalBinder) binder).getService();
            // Registering this activity as the listener routes the service's PlaybackCallback
            // events to the methods at the end of this class.
            InitApp.mediaService.setPlaybackListener(MainActivity.this);
            // The views are bound again here because onResume may run before the connection
            // exists.
            playerController.bindPlayerViews(playButton, progressBar);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // No cleanup needed
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adBanner = new AdBanner(findViewById(R.id.adView));
        preferences = this.getSharedPreferences("music", Activity.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // playerController is assigned before setUpSideMenu() and initViews(), and it must be,
        // since both of them and the click handlers go through it.
        playerController = new PlayerController(this);
        // startMonitoring is paired with stopMonitoring in releaseService.
        playerController.startMonitoring();
        setUpSideMenu();
        initViews();
        try {
            // The service is started before it is bound, so it keeps running after unbind until
            // stopService or stopSelf; the "media" extra carries the R.string.media value to it.
            // Any failure here is ignored, and InitApp.mediaService is left as it was.
            Intent i = new Intent(this, MediaPlayerService.class);
            i.putExtra("media", getString(R.string.media));
            startService(i);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        // Rebinds the player views each time the screen returns to the foreground.
        playerController.bindPlayerViews(playButton, progressBar);
        super.onResume();
    }

    private void initViews() {
        progressBar = findViewById(R.id.ProgressBar);
        playButton = findViewById(R.id.btPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerController.togglePlayPause(playButton);
            }
        });

        albumView = findViewById(R.id.album);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.sub);
        // Typeface.createFromAsset throws if the font file is missing from the assets, which would
        // end onCreate.
        Typeface tfBold = Typeface.createFromAsset(getAssets(),
                "prnova_bold.otf");
        titleView.setTypeface(tfBold);
        Typeface tfSemi = Typeface.createFromAsset(getAssets(),
                "prnova_semibold.otf");
        subtitleView.setTypeface(tfSemi);
        // A TextView has to be selected for a marquee ellipsize to scroll.
        titleView.setSelected(true);
        subtitleView.setSelected(true);

        likeView = findViewById(R.id.like);
        // The filled like icon is restored when the stored "like" value contains "1"; the default
        // "0" leaves the layout's icon.
        if (preferences.getString("like", "0").contains("1")) {
            likeView.setImageResource(R.drawable.likefull);
        }
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A title equal to the app name, compared without case, is taken to mean nothing
                // has loaded yet, and the vote is refused with a toast.
                if (!titleView.getText().toString()
                        .equalsIgnoreCase(getString(R.string.app_name))) {
                    // A vote is refused if "musica" already contains the current title plus
                    // subtitle, or if either "like" or "deslike" no longer contains "0". Example:
                    // title "Song" and subtitle "Band" give the key "SongBand"; after one like,
                    // "like" is "1", so later presses on either button land in this branch.
                    if (preferences
                            .getString("musica", "")
                            .contains(
                                    titleView.getText().toString()
                                            + subtitleView.getText().toString())
                            || !preferences.getString("like", "0")
                            .contains("0")
                            || !preferences.getString("deslike", "0")
                            .contains("0")) {
                        Toast.makeText(getBaseContext(),
                                "Você já votou nessa música!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // LikeSender gets the subtitle, then the title, then "1","0" for a like;
                        // the dislike handler sends "0","1" in the same positions.
                        new LikeSender(MainActivity.this)
                                .execute(subtitleView.getText().toString(),
                                        titleView.getText().toString(), "1", "0");
                        likeView.setImageResource(R.drawable.likefull);

                        // The flag and the title-plus-subtitle key are written together so the
                        // check above refuses the next vote.
                        preferencesEditor.putString("like", "1");
                        preferencesEditor.putString("musica", titleView
                                .getText().toString()
                                + subtitleView.getText().toString());
                        preferencesEditor.commit();
                        preferencesEditor.apply();
                    }
                } else {
                    Toast.makeText(getBaseContext(),
                            "Inicie o player ou aguarde o carregamento!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dislikeView = findViewById(R.id.deslike);
        dislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!titleView.getText().toString()
                        .equalsIgnoreCase(getString(R.string.app_name))) {
                    // Same refusal rules as the like handler.
                    if (preferences
                            .getString("musica", "")
                            .contains(
                                    titleView.getText().toString()
                                            + subtitleView.getText().toString())
                            || !preferences.getString("like", "0")
                            .contains("0")
                            || !preferences.getString("deslike", "0")
                            .contains("0")) {
                        Toast.makeText(getBaseContext(),
                                "Você já votou nessa música!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        new LikeSender(MainActivity.this)
                                .execute(subtitleView.getText().toString(),
                                        titleView.getText().toString(), "0", "1");
                        // Only the dislike icon changes; the like icon is left as it is.
                        dislikeView.setImageResource(R.drawable.deslikefull);
                        preferencesEditor.putString("deslike", "1");
                        preferencesEditor.putString("musica", titleView
                                .getText().toString()
                                + subtitleView.getText().toString());
                        preferencesEditor.commit();
                        preferencesEditor.apply();
                    }
                } else {
                    Toast.makeText(getBaseContext(),
                            "Inicie o player ou aguarde o carregamento!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView settings = findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences accept = getSharedPreferences("accept",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = accept.edit();
                // Setting "active" to false in the "accept" preferences is done before
                // ConsentDialog is created, so it sees the reset state.
                editor.putBoolean("active", false);
                editor.commit();

                new ConsentDialog(MainActivity.this);

            }
        });

        ImageView share = findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The share text pairs the app name with a store link built from
                    // getPackageName(), so it follows the installed package id; any failure to
                    // open the chooser is ignored.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TITLE, "Baixe o APP da " + getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT,
                            " "
                                    + "Fique ligado nas novidades da "
                                    + getString(R.string.app_name)
                                    + "\n\n"
                                    + "Baixe nosso aplicativo: "
                                    + "https://play.google.com/store/apps/details?id="
                                    + getPackageName());
                    startActivity(Intent.createChooser(intent, "Compartilhar"));
                } catch (Exception ignored) {
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        adBanner.destroy();
        // releaseService also runs from onBackPressed when nothing is playing, so it can be
        // reached twice for the same activity.
        releaseService();
        super.onDestroy();
    }

    private void releaseService() {
        try {
            // All steps share one try, so a failure in one skips the rest; clearing the listener
            // stops the stopped service from calling back into this activity.
            playerController.stopMonitoring();
            if (InitApp.mediaService != null) {
                InitApp.mediaService.stopSelf();
                InitApp.mediaService.setPlaybackListener(null);
            }
            // unbindService throws IllegalArgumentException when the connection is no longer
            // registered, as on a second call, and the catch swallows it.
            unbindService(serviceConnection);
            stopService(new Intent(this, MediaPlayerService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // When closeSideMenu() returns true, the back press is taken as consumed. Otherwise, if
        // something is playing, the task goes to the background so audio keeps going. If nothing
        // is playing, the service is released and the activity closes.
        if (!closeSideMenu()) {
            // A null InitApp.mediaService, after a failed start or before the bind completes,
            // counts as not playing.
            if (InitApp.mediaService == null || !InitApp.mediaService.isPlaying()) {
                releaseService();
                super.onBackPressed();
            } else {
                // moveTaskToBack(true) keeps the activity and its binding alive, so the callbacks
                // keep updating these views while audio plays.
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onPlaybackStopped() {
        try {
            // The views are reached through fields on the service; a null service or an unset view
            // throws NullPointerException, which the catch turns into a no-op.
            InitApp.mediaService.playButton
                    .setImageResource(R.drawable.bt_play);
            InitApp.mediaService.progressBar.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlaybackResumed() {
        try {
            // Same null handling as onPlaybackStopped; the pause icon marks active playback.
            InitApp.mediaService.playButton
                    .setImageResource(R.drawable.bt_pause);
            InitApp.mediaService.progressBar.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlaybackLoading() {
        try {
            // Only shows the spinner; stopped and resumed events hide it again.
            InitApp.mediaService.progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCloseRequested() {
        // Ends this activity only; onDestroy then releases the ad banner and the service.
        finish();
    }
}
