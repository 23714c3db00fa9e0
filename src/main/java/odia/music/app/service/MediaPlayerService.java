/*
 * Plays one audio source through a jc player, keeps a foreground media notification in step with
 * it, and reacts to audio focus changes, headphone unplugging and phone calls. onStartCommand
 * builds the notification channel, media session and player on first use, then routes notification
 * button intents through the session's transport controls to resumePlayback, pausePlayback or
 * dismissNotification. The service registers itself as the player's kd, ke and kf listener, and
 * its callbacks a(), b() and a(Exception) stop, start or report failure. Intended playback is
 * shared through isPlaying, which the call listener and focus handler read to decide whether to
 * resume.
 */
package odia.music.app.service;

import android.PlaybackStatus;
import android.PlaybackCallback;
import android.MediaNotification;
import android.SongInfoTimer;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.jc;
import android.kd;
import android.ke;
import android.kf;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Timer;

import odia.music.app.MainActivity;
import odia.music.app.R;

public class MediaPlayerService extends Service implements kd, ke, kf,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Shared id for the foreground notification: updateNotification and updateNotificationContent
     * post under it, and InitApp cancels it on terminate.
     */
    public static int notificationId = 101;
    /**
     * Reset from the media string resource in onCreate and on every start command; initPlayer
     * overwrites it with podcastUrl when isPodcast is set, until the next start command.
     */
    public String mediaSource;
    
    //Notification, Actions & Receivers
    private NotificationCompat.Builder notificationBuilder;
    private jc player;
    /**
     * These strings label the PendingIntents built by buildActionIntent and are matched
     * case-insensitively in handleMediaAction.
     */
    private String playAction = "ACTION_PLAY";
    private String pauseAction = "ACTION_PAUSE";
    private String previousAction = "ACTION_PREVIOUS";
    private String nextAction = "ACTION_NEXT";
    private String stopAction = "ACTION_STOP";
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    private AudioManager audioManager;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private MediaSessionManager sessionManager;
    /**
     * Serves both as the channel id created on Android O and later and as the builder's channel
     * argument on every version.
     */
    private String channelId = "media_playback_channel";
    /**
     * Created lazily in onStartCommand; the pre-Lollipop branches and cancelNotifications call it,
     * so they depend on a start command having run first.
     */
    private MediaNotification notificationHelper = null;
    private final IBinder binder = new LocalBinder();
    private PlaybackCallback playbackListener;
    
    //Player bar views and podcast state
    public ImageButton playButton;
	/**
	 * The button and spinner are assigned from outside the service; every use of them sits inside
	 * a try, so a null view only skips that UI update.
	 */
	public ProgressBar progressBar;
	/**
	 * When set, initPlayer plays podcastUrl instead of the resource, no position timer is started,
	 * and the notification reads "Podcast" with podcastSubtitle as its text.
	 */
	public boolean isPodcast = false;
	public String podcastSubtitle = "";
	public String podcastUrl = "";
    
  //State
    private boolean pausedByCall = false;
    /**
     * Intended playback, kept apart from the player's own state: set by start and resume, cleared
     * by pause, stop and dismiss, and left unchanged by focus loss.
     */
    private boolean isPlaying = false;
	/**
	 * Non-null only between startPositionTimer and stopPositionTimer; stop nulls it, so a second
	 * stop fails inside its try and is ignored.
	 */
	private Timer positionTimer;
    
    //Binder
    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance so a client bound in the same process can call the public
         * methods directly.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
    
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    /**
     * The noisy receiver and call listener registered here are removed again in onDestroy and in
     * the unbindService override.
     */
    public void onCreate() {
        super.onCreate();
        //Set media source
        mediaSource = getString(R.string.media);
        //Init
        initPhoneListener();
        registerNoisyReceiver();
    }
    
    /**
     * Audio focus is requested again on each start; a refusal calls stopSelf, but the method still
     * continues. Below Lollipop sessionManager is never set, so initPlayer runs again on every
     * qualifying start, while on Lollipop and later setup happens once and the intent is then
     * dispatched through handleMediaAction.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Set media source
    	mediaSource = getString(R.string.media);
    	//Focus
    	if (!requestFocus()) stopSelf();
    	//Catch
    	try{
    		//Notification
	    	if(notificationHelper == null) notificationHelper = new MediaNotification(this);
	        // Example: an intent with action "ACTION_PAUSE" or with no action passes; one with an
	        // action such as "other" is skipped, as is every intent while mediaSource is null.
	        if ((intent.getAction() == null || String.valueOf(intent.getAction()).contains("ACTION_")) && mediaSource != null) {
	        	//Init session manager
	            if (sessionManager == null) {
	                try {
	                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                	//Create notification channel
		                	channelId = createNotificationChannel();
		                	//Init session
		                	initMediaSession();
	                	}
	                	//Init player
	                	initPlayer();
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                    // A session that cannot be built ends the service instead of leaving a
	                    // player without a notification session.
	                    stopSelf();
	                }
	            }
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            	//Handle request
	            	handleMediaAction(intent);
	            }
	        }
    	} catch(Exception e){
    		// Any failure in setup, including a null intent, whose getAction throws, stops the
    		// service.
    		stopSelf();
    	}
    	//Catch action
    	try{
    		//Play
		    if(String.valueOf(intent.getAction()).contains("play")){
		    	if(isPlaying()){
		    		//Stop
		    		stopPlayback();
		    	} else {
		    		//Start
		    		initPlayer();
		    	}
		    	notificationHelper.updatePlayPause();
		    	//Close
		    } else if(String.valueOf(intent.getAction()).contains("close")){
		    	stopPlayback();
		    	//Dismiss
		    	cancelNotifications();
		    	//Stop self
		    	stopSelf();
		    }
    	} catch(Exception e){
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Any exception, including a null player before the first initPlayer, is reported as false.
     */
    public boolean isPlaying(){
    	try{
    		return player.c();
    	} catch(Exception e){
    		return false;
    	}
    }
    
    /**
     * Runs the same teardown as onDestroy before delegating to the superclass.
     */
    public void unbindService(ServiceConnection conn) {
    	//Stop player
        if (player != null) {
        	stopPlayback();
        	player.g();
        }
        //Release focus
        abandonFocus();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        //Remove notifications
        cancelNotifications();
        unregisterReceiver(noisyReceiver);
        //Unbind
        super.unbindService(conn);
    }
    
    /**
     * The steps run in a fixed order: stop the player, give up focus, stop listening for calls,
     * remove notifications, and unregister the receiver registered in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
    	//Stop player
        if (player != null) {
        	stopPlayback();
        	player.g();
        }
        //Release focus
        abandonFocus();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        //Remove notifications
        cancelNotifications();
        unregisterReceiver(noisyReceiver);
    }
    
    /**
     * Permanent and transient loss take the same path, pausing through player.e() without touching
     * isPlaying. Example: playing, then focus lost, then regained; isPlaying is still true and
     * player.c() is false, so resumePlayback runs.
     */
    public void onAudioFocusChange(int focusChange) {
        //Verify state of change
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            	try{
            		if (player == null) initPlayer();
		            else {
		            	if (!player.c() && isPlaying) resumePlayback();
		            }
		            // Full volume 1.0 undoes the 0.1 duck below; it runs whether the player was
		            // just built or already existed.
		            player.a(1.0f, 1.0f);
            	} catch(Exception e){
            	}
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            	try{
            		if (player.c()){
            			player.e();
            			if(playbackListener != null) playbackListener.onPlaybackStopped();
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            				updateNotification(PlaybackStatus.PAUSED);
            			} else {
            				notificationHelper.updatePlayPause();
            			}
            		}
            	} catch(Exception e){
            	}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            	try{
            		if (player.c()){
            			player.e();
            			if(playbackListener != null) playbackListener.onPlaybackStopped();
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            				updateNotification(PlaybackStatus.PAUSED);
	    	    		} else {
	    	    			notificationHelper.updatePlayPause();
	    	    		}
            		}
            	} catch(Exception e){
            	}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            	try{
            		// Ducking only lowers the volume to 0.1 on both channels and leaves playback
            		// state and notification alone.
            		if (player.c()) player.a(0.1f, 0.1f);
            	} catch(Exception e){
            	}
                break;
        }
    }

	/**
	 * Implemented listener callback: stops playback and then ends the service.
	 */
	@Override
	public void a() {
		stopPlayback();
        stopSelf();
	}

	@Override
	public void b() {
		// The only caller of startPlayback in this class, so playback start, the timer and the
		// PLAYING notification all go through this callback.
		startPlayback();
	}

	@Override
	public boolean a(Exception ex) {
		try{
			progressBar.setVisibility(View.GONE);
			playButton.setImageResource(R.drawable.bt_play);
    	} catch(Exception e){
    	}
		//Stop
		stopPlayback();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			updateNotification(PlaybackStatus.PAUSED);
		} else {
    		notificationHelper.updatePlayPause();
		}
		cancelNotifications();
		//Show message
		Toast.makeText(getBaseContext(), getString(R.string.erro_audio), Toast.LENGTH_SHORT).show();
		// Handled: otherwise the player reports completion too, whose stop posts the
		// notification again.
		return true;
	}

	/**
	 * Only one listener is held; a new call replaces it, and null turns callbacks off because
	 * every use checks for null first.
	 */
	public void setPlaybackListener(PlaybackCallback playbackListener) {
		this.playbackListener = playbackListener;
	}
    
    /**
     * Builds a fresh jc player on each call, registers this service for all three listener types,
     * and hands it the source. Exceptions while setting the stream type or source are printed and
     * otherwise ignored, which leaves the new player in place without a usable source.
     */
    public void initPlayer() {
    	try{
    		//Progress show
        	progressBar.setVisibility(View.VISIBLE);
    	} catch(Exception e){
    	}
    	//Create player, releasing the one it replaces
    	if (player != null) player.g();
    	player = new jc(getApplicationContext());
    	player.a((kd) this);
    	player.a((ke) this);
    	player.a((kf) this);
		//Initialize
    	player.b();
    	//Set source
    	if(isPodcast) mediaSource = podcastUrl;
    	// A mediaSource that cannot be parsed lands in the catch below, as does a failure from any
    	// of the three player calls.
    	try{
            //Set stream type
        	player.a(AudioManager.STREAM_MUSIC);
        	//Parse
        	Uri myUri = Uri.parse(mediaSource);
        	//Set source
        	player.a(myUri);
        	//Load
        	player.a();
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * The timer is always stopped first, so at most one runs; podcasts get none. The spinner is
     * shown and then hidden within this same call.
     */
    public void startPlayback() {
    	//Timer
		stopPositionTimer();
		if(!isPodcast) startPositionTimer();
    	try{
    		//Progress show
    		progressBar.setVisibility(View.VISIBLE);
    	} catch(Exception e){
    	}
    	//Start
		if(!player.c()) {
			// isPlaying and the loading callback change only when player.c() was false before d();
			// the notification and button update either way.
			player.d();
			isPlaying = true;
			if(playbackListener != null) playbackListener.onPlaybackLoading();
		}
		//Update notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			updateNotification(PlaybackStatus.PLAYING);
		} else {
			notificationHelper.updatePlayPause();
		}
		//UI
    	try{
    		//Progress view
        	progressBar.setVisibility(View.GONE);
			playButton.setImageResource(R.drawable.bt_pause);
    	} catch(Exception e){
    	}
    }
    
    /**
     * Does nothing when no player exists yet; otherwise the notification and button switch to the
     * playing state even when player.c() was already true.
     */
    public void resumePlayback() {
    	//Timer
		stopPositionTimer();
		if(!isPodcast) startPositionTimer();
    	try{
    		//Progress show
    		progressBar.setVisibility(View.VISIBLE);
    	} catch(Exception e){
    	}
    	//Resume
		if(player != null) {
			// Resuming rebuilds the player from the source instead of continuing, so a stream
			// restarts from its live point; it starts once prepared, through callback b().
			if(!player.c()){
				initPlayer();
				// Set right away, before the rebuilt player reports anything, so a focus change or
				// call arriving in between still sees playback as intended.
				isPlaying = true;
				if(playbackListener != null) playbackListener.onPlaybackResumed();
			}
	    	//Update
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				updateNotification(PlaybackStatus.PLAYING);
			} else {
				notificationHelper.updatePlayPause();
			}
			//UI
	    	try{
				playButton.setImageResource(R.drawable.bt_pause);
				//Progress done
	    		progressBar.setVisibility(View.GONE);
	    	} catch(Exception e){
	    	}
		}
    }
    
    /**
     * Everything after the null check shares one try, so an exception from the notification or a
     * null playButton also skips hiding the spinner.
     */
    public void stopPlayback() {
    	//Reset
    	try{
    		//Reset
        	stopPositionTimer();
    		//Verify state
        	if(player == null) {
        		
        	} else {
        		//Stop
        		if(player.c()){
        			// Stop uses player.f(), while pausePlayback, focus loss and calls use
        			// player.e().
        			player.f();
        			isPlaying = false;
        			if(playbackListener != null) playbackListener.onPlaybackStopped();
        		}
        		//Update
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        			updateNotification(PlaybackStatus.PAUSED);
        		} else {
        			notificationHelper.updatePlayPause();
        		}
        		//UI
                playButton.setImageResource(R.drawable.bt_play);
                //Progress done
                progressBar.setVisibility(View.GONE);
        	}
    	} catch(Exception e){
    	}
    }
    
    /**
     * Same shape as stopPlayback, but the UI update has its own try, and the timer stop and
     * notification update are not wrapped.
     */
    public void pausePlayback() {
    	//Reset
    	stopPositionTimer();
    	//Verify state
    	if(player == null) {
    		
    	} else {
    		//Pause
    		if(player.c()){
    			player.e();
    			isPlaying = false;
    			if(playbackListener != null) playbackListener.onPlaybackStopped();
    		}
	    	//Update
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		updateNotification(PlaybackStatus.PAUSED);
    		} else {
    			notificationHelper.updatePlayPause();
    		}
			//UI
			try{
				playButton.setImageResource(R.drawable.bt_play);
		    	//Progress done
	    		progressBar.setVisibility(View.GONE);
			} catch(Exception e){
			}
    	}
    }
    
    /**
     * With a listener attached, closing is handed entirely to onCloseRequested. Without one, the
     * service drops foreground status but keeps running, and the notification is then cancelled.
     */
    public void dismissNotification(){
    	isPlaying = false;
    	//Callback
    	if(playbackListener != null){
    		playbackListener.onCloseRequested();
    	} else {
    		stopForeground(false);
        	cancelNotifications();
    	}
    }
    
    //AudioFocus
    private boolean requestFocus() {
        // Also stores the AudioManager that abandonFocus uses, so abandonFocus relies on a start
        // command having run first.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
        		AudioManager.AUDIOFOCUS_GAIN);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }
    
    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }
    
    //Receiver
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        // Runs when audio output is about to become noisy, such as headphones being unplugged.
        // pausePlayback clears isPlaying, so a later focus gain or call end does not resume.
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		updateNotification(PlaybackStatus.PAUSED);
    		} else {
    			notificationHelper.updatePlayPause();
    		}
        }
    };
    
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }
    
    //Phone State
    private void initPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
        	public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Ringing and off-hook share one path. Example: playing, a call rings;
                    // playback pauses, isPlaying stays true and pausedByCall is set. Off-hook then
                    // repeats this with the same values.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (player != null) {
                        	// pausePlayback clears isPlaying; the call keeps it for its end.
                        	boolean wanted = isPlaying;
                        	pausePlayback();
                        	isPlaying = wanted;
                        	pausedByCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (player != null) {
                            // Example: at idle after that call, the flag clears and, since
                            // isPlaying is true and player.c() is false, resumePlayback rebuilds
                            // the player. If the user had paused before the call, isPlaying is
                            // false and nothing resumes.
                            if (pausedByCall) {
                                pausedByCall = false;
                                if(!player.c() && isPlaying){
                                	resumePlayback();
                                }
                            }
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    //Media Session Management
    private void initMediaSession() throws RemoteException {
        // sessionManager is the once-only guard and is set only on Lollipop and later, which
        // matches the only caller.
        if (sessionManager != null) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        //Crie e configure o MediaSession
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Transport play and pause map to resumePlayback and pausePlayback, and stop ends the
        // service; skip-to-next and skip-to-previous have no override here.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            public void onPlay() {
                super.onPlay();
                resumePlayback();
            }
            public void onPause() {
                super.onPause();
                pausePlayback();
            }
            public void onStop() {
                super.onStop();
                cancelNotifications();
                stopSelf();
            }
            // Seek requests are accepted but never reach the player.
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }
        });
    }
    
    //Notification
    private void updateNotification(PlaybackStatus playbackStatus) {
    	//Text
        int notificationAction = R.drawable.bt_pause;
        // Rebuilds the whole builder on each call and posts it through startForeground, which
        // keeps the service in the foreground. While playing, the button sends ACTION_PAUSE
        // (request code 1); while paused, it sends ACTION_PLAY (code 0).
        String play_subtitle = "";
        String play_title = getString(R.string.app_name);
        if(isPodcast) play_title = "Podcast";
        // Stays null for any status other than PLAYING or PAUSED, which gives the first action no
        // intent.
        PendingIntent play_pauseAction = null;
        //Set play or pause
        if (playbackStatus == PlaybackStatus.PLAYING) {
        	//Configure
            notificationAction = android.R.drawable.ic_media_pause;
            if(!isPodcast){
            	play_subtitle = getString(R.string.playing);
            } else {
            	play_subtitle = podcastSubtitle;
            }
            play_pauseAction = buildActionIntent(1);
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
        	//Configure
            notificationAction = android.R.drawable.ic_media_play;
            if(!isPodcast){
            	play_subtitle = getString(R.string.paused);
            } else {
            	play_subtitle = podcastSubtitle;
            }
            play_pauseAction = buildActionIntent(0);
        }
        //Close
        PendingIntent closeAction = buildActionIntent(4);
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Needs mediaSession, which is created only on Lollipop and later, so each caller checks
        // the SDK version first. The compact view shows actions 0 and 1, which are play/pause and
        // close.
        notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setShowWhen(false)
                            .setCategory("service")
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowActionsInCompactView(0, 1))
                            .setColor(getResources().getColor(R.color.colorPrimaryDark))
                            .setLargeIcon(iconBitmap)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentText(play_subtitle)
                            .setContentTitle(play_title)
                            .addAction(notificationAction, play_subtitle, play_pauseAction)
                            .addAction(android.R.drawable.ic_delete, "close", closeAction);
        // Tapping the notification body opens MainActivity.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        //Create notification
        Notification notification = notificationBuilder.build();
		//Start notification
        startForeground(notificationId, notification);
    }
    
    /**
     * Below O the current id is returned unchanged. Creating a channel whose id already exists is
     * accepted by the platform, so repeated calls do not fail.
     */
    private synchronized String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        if (null != notificationManager) notificationManager.createNotificationChannel(notificationChannel);
        else stopSelf();
        return channelId;
    }
    
    /**
     * On Lollipop and later this edits the builder left by the last updateNotification, so at
     * least one such call must come first; the next updateNotification discards these values.
     */
    public void updateNotificationContent(String subtitle, String title, Bitmap bitmap){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		notificationBuilder.setContentTitle(title);
    		notificationBuilder.setContentText(subtitle);
    		notificationBuilder.setLargeIcon(bitmap);
    		Notification notification = notificationBuilder.build();
			//Start notification
			startForeground(notificationId, notification);
		} else {
			notificationHelper.update(subtitle, title, bitmap);
		}
    }
    
    /**
     * Id 0 and the helper's own notification are cancelled too, covering both the builder path and
     * the pre-Lollipop helper path.
     */
    private void cancelNotifications(){
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        notificationManager.cancel(0);
        notificationHelper.cancel();
    }
    
    /**
     * The action number doubles as the request code. Example: 4 gives a service intent with
     * ACTION_STOP under request code 4; any number outside 0 to 4 returns null.
     */
    private PendingIntent buildActionIntent(int action) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        switch (action) {
            case 0:
            	intent.setAction(playAction);
            	return PendingIntent.getService(this, action, intent, 0);
            case 1:
            	intent.setAction(pauseAction);
            	return PendingIntent.getService(this, action, intent, 0);
            case 2:
            	intent.setAction(nextAction);
            	return PendingIntent.getService(this, action, intent, 0);
            case 3:
            	intent.setAction(previousAction);
            	return PendingIntent.getService(this, action, intent, 0);
            case 4:
            	intent.setAction(stopAction);
            	return PendingIntent.getService(this, action, intent, 0);
            default:
            	break;
        }
        return null;
    }
    
    //Media Actions
    private void handleMediaAction(Intent intent) {
    	// A null intent or a null action returns before any comparison.
    	if(intent == null) return;
    	if(intent.getAction() == null) return;
    	String actionString = intent.getAction();
    	// Stop is routed to dismissNotification rather than to the session's stop callback.
    	if (actionString.equalsIgnoreCase(playAction)) transportControls.play();
    	else if (actionString.equalsIgnoreCase(pauseAction)) transportControls.pause();
    	else if (actionString.equalsIgnoreCase(nextAction)) transportControls.skipToNext();
    	else if (actionString.equalsIgnoreCase(previousAction)) transportControls.skipToPrevious();
    	else if (actionString.equalsIgnoreCase(stopAction)) dismissNotification();
    }
    
    //Timer
  	private void startPositionTimer() {
  		// Resets the static main-screen texts, then runs SongInfoTimer after 1 second and every 15
  		// seconds after that. If either view is null, the exception also skips creating the timer.
  		try{
  			//Player text update
	  		MainActivity.subtitleView.setText(getString(R.string.playing));
	  		MainActivity.titleView.setText(getString(R.string.app_name));
			positionTimer = new Timer();
	  		positionTimer.scheduleAtFixedRate(new SongInfoTimer(this),1000, 15000);
  		} catch(Exception e){
  		}
  	}
  	
  	/**
  	 * With no timer running, the null dereference is caught and only the text reset runs; both
  	 * texts are reset on every pause and stop.
  	 */
  	private void stopPositionTimer() {
  		//Cancel timer
  		try{
			positionTimer.cancel();
			positionTimer.purge();
			positionTimer = null;
		} catch(Exception e){
		}
  		//Player text update
  		try{
  			MainActivity.subtitleView.setText(getString(R.string.paused));
	  		MainActivity.titleView.setText(getString(R.string.app_name));
  		} catch(Exception e){
  		}
  	}

}
