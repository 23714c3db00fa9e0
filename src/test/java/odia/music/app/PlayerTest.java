/*
 * Runs the app through Host and checks playback from outside: each test launches the player, waits
 * until the service reports isPlaying, then drives one system input (the play button, notification
 * actions, audio focus, call state, the noisy broadcast, connectivity, memory callbacks) and
 * asserts on the play button's image, the foreground notification's text and the posted
 * notification. Host.pump delivers the service intents that were started and runs the main looper,
 * so most steps pump before asserting, and waitFor is used where the outcome may need several
 * pumps.
 */
package odia.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import odia.music.app.application.InitApp;
import odia.music.app.host.Host;
import odia.music.app.receiver.NetworkReceiver;
import odia.music.app.service.MediaPlayerService;

/** Launch and the playback jobs. */
public class PlayerTest extends HostedTest {

    /**
     * Reads EXTRA_TEXT from the last notification the service passed to startForeground; it throws
     * if the service never went to the foreground.
     */
    private String notificationText() {
        Notification shown = shadowOf(host.service.get()).getLastForegroundNotification();
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void launchShowsThePlayerAndPlaysTheStream() throws Exception {
        host.launch();
        // launch leaves the created service in InitApp.mediaService, and the helpers below read
        // playback state from there.
        assertSame(host.service.get(), InitApp.mediaService);
        assertTrue(host.waitFor(() -> InitApp.mediaService.isPlaying()));
        assertEquals(R.drawable.bt_pause, imageOf(host.screen().findViewById(R.id.btPlay)));
        assertEquals(host.app.getString(R.string.playing), notificationText());
        // Checks that the title view was given a typeface other than the default.
        assertNotEquals(Typeface.DEFAULT, MainActivity.titleView.getTypeface());
        // getRegisteredReceivers lists only receivers registered at run time, so this proves the
        // network receiver was registered by code.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof NetworkReceiver));
    }

    private boolean playing() {
        return InitApp.mediaService.isPlaying();
    }

    private void launchPlaying() throws Exception {
        host.launch();
        assertTrue(host.waitFor(this::playing));
    }

    /**
     * Actions are taken by position from the last foreground notification; the tests treat index 0
     * as the play/pause toggle and index 1 as close.
     */
    private Notification.Action action(int index) {
        return shadowOf(host.service.get()).getLastForegroundNotification().actions[index];
    }

    /**
     * Looks up the notification posted with id 101; it is null once that notification is
     * cancelled.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /**
     * Reaches the MediaPlayer by reflection through two fields both named player: the service's
     * own, then the same-named field of the object it holds. Renaming either field breaks this
     * helper at run time with NoSuchFieldException.
     */
    private MediaPlayer mediaPlayer() throws Exception {
        Field player = host.service.get().getClass().getDeclaredField("player");
        player.setAccessible(true);
        Object jc = player.get(host.service.get());
        Field inner = jc.getClass().getDeclaredField("player");
        inner.setAccessible(true);
        return (MediaPlayer) inner.get(jc);
    }

    /**
     * Calls the listener of the latest focus request directly, so a request must already have been
     * made, then pumps so whatever the service posts takes effect before the caller asserts.
     */
    private void focus(int change) {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.pump();
    }

    @Test
    public void thePlayButtonStopsAndPlaysTheStream() throws Exception {
        launchPlaying();
        ImageView play = host.screen().findViewById(R.id.btPlay);
        play.performClick();
        host.pump();
        assertFalse(playing());
        assertEquals(R.drawable.bt_play, imageOf(play));
        assertEquals(host.app.getString(R.string.paused), notificationText());
        play.performClick();
        // Checked right after the click and before any pump, so the progress bar must turn visible
        // synchronously while the stream loads, and hidden again once playing.
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.ProgressBar).getVisibility());
        assertTrue(host.waitFor(this::playing));
        assertEquals(R.drawable.bt_pause, imageOf(play));
        assertEquals(View.GONE, host.screen().findViewById(R.id.ProgressBar).getVisibility());
        assertEquals(host.app.getString(R.string.playing), notificationText());
        // The playing notification carries exactly two actions: the toggle and close.
        assertEquals(2, shadowOf(host.service.get()).getLastForegroundNotification().actions.length);
    }

    @Test
    public void aStreamErrorStopsWithAToast() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The default host registered a working stream, so it is closed and replaced by one whose
        // media info schedules an error 500 ms into playback.
        host.close();
        host = new Host(failing);
        launchPlaying();
        // Advancing the main looper by one second of fake time passes the 500 ms offset, so the
        // player's error fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.pump();
        assertFalse(playing());
        assertEquals(host.app.getString(R.string.erro_audio), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bt_play, imageOf(host.screen().findViewById(R.id.btPlay)));
        // After the error the notification must be gone, not merely shown as paused.
        assertNull(posted());
    }

    @Test
    public void theNotificationPausesPlaysAndCloses() throws Exception {
        launchPlaying();
        // Sending the PendingIntent records a started service intent; the pump then delivers it
        // through startCommand.
        action(0).actionIntent.send();
        host.pump();
        assertFalse(playing());
        assertEquals(host.app.getString(R.string.paused), notificationText());
        action(0).actionIntent.send();
        assertTrue(host.waitFor(this::playing));
        // Close must finish the screen, which the pump then destroys, stop playback and cancel the
        // notification.
        action(1).actionIntent.send();
        host.pump();
        assertTrue(host.screen().isDestroyed());
        assertFalse(playing());
        assertNull(posted());
    }

    @Test
    public void focusLossPausesAndRegainResumes() throws Exception {
        launchPlaying();
        // A player built from here on fails the test when called in a state it refuses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.waitFor(this::playing));
        // Ducking drops the left volume to 0.1 while playback continues; the next gain restores
        // 1.0.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        assertTrue(playing());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatItPaused() throws Exception {
        launchPlaying();
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Setting the call state notifies the phone-state listener the service registered; the
        // pump runs what it posts.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.pump();
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.waitFor(this::playing));
        // Here the user stops playback first, so the ringing and idle that follow must leave it
        // stopped: a call's end resumes only a pause the call caused.
        host.screen().findViewById(R.id.btPlay).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.pump();
        assertFalse(playing());
    }

    @Test
    public void unpluggedHeadphonesPause() throws Exception {
        launchPlaying();
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertFalse(playing());
        assertEquals(host.app.getString(R.string.paused), notificationText());
    }

    @Test
    public void backWhilePlayingKeepsPlaying() throws Exception {
        launchPlaying();
        // Back while playing must not finish the screen, so the stream goes on.
        host.screen().onBackPressed();
        host.pump();
        assertFalse(host.screen().isFinishing());
        assertTrue(playing());
    }

    @Test
    public void backWhileStoppedReleasesTheServiceAndCloses() throws Exception {
        launchPlaying();
        host.screen().findViewById(R.id.btPlay).performClick();
        // With playback stopped, back must finish the screen and the service must stop itself, so
        // the pump destroys the screen and the notification is cancelled.
        host.screen().onBackPressed();
        host.pump();
        assertTrue(host.screen().isDestroyed());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertNull(posted());
    }

    @Test
    public void backBeforeTheServiceIsBoundCloses() {
        // With the service unbindable no connection is ever made, so the screen is built here
        // without Host.launch; back must still finish it.
        shadowOf(host.app).declareComponentUnbindable(
                new ComponentName(host.app, MediaPlayerService.class));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void losingTheNetworkStopsPlayback() throws Exception {
        launchPlaying();
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkReceiver stop playback on the broadcast sent next.
        shadowOf(network).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        assertFalse(playing());
        assertEquals(R.drawable.bt_play, imageOf(host.screen().findViewById(R.id.btPlay)));
    }

    @Test
    public void lowMemoryTrimsTheImageCacheAndDeletesTheCacheDirectory() throws Exception {
        File cached = new File(host.app.getCacheDir(), "image");
        // A file in the cache directory that the trim below must delete.
        assertTrue(cached.createNewFile());
        BitmapPool pool = Glide.get(host.app).getBitmapPool();
        Bitmap kept = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        pool.put(kept);
        // After onTrimMemory(5) the file is gone yet the pooled bitmap is still returned, so that
        // level clears the directory but not the pool; onLowMemory then empties the pool, so the
        // next get yields a different bitmap.
        host.app.onTrimMemory(5);
        assertFalse(cached.exists());
        assertSame(kept, pool.get(8, 8, Bitmap.Config.ARGB_8888));
        pool.put(kept);
        host.app.onLowMemory();
        assertNotSame(kept, pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void terminatingCancelsThePlaybackNotification() throws Exception {
        launchPlaying();
        assertEquals(host.app.getString(R.string.playing),
                posted().extras.getString(Notification.EXTRA_TEXT));
        // onTerminate alone must cancel the notification posted while playing.
        host.app.onTerminate();
        assertNull(posted());
    }
}
