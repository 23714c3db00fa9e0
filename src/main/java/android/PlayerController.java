/*
 * Groups the player screen's actions around one context. It starts and stops network monitoring,
 * toggles playback on the shared media service held by InitApp, hands the screen's play button and
 * progress bar to that service, and launches view, call and messaging intents. Failures in the
 * playback and intent actions are caught and shown as toasts. startMonitoring and stopMonitoring
 * go in pairs on the same instance, because only the receiver stored here can be unregistered.
 */
package android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import odia.music.app.R;
import odia.music.app.application.InitApp;
import odia.music.app.receiver.NetworkReceiver;

/**
 * Controller principal do player - Gerencia todas as operações do player
 */
public class PlayerController {
    
    private Context context;
    private NetworkReceiver networkReceiver;
    
    public PlayerController(Context context) {
        this.context = context;
    }
    
    /**
     * Inicia o monitoramento de rede e informações da música
     */
    public void startMonitoring() {
        // The startup task is launched before registration and keeps running even if registration
        // then fails.
        new StartupTask(context).execute();
        networkReceiver = new NetworkReceiver();
        try {
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignored) {}
    }
    
    /**
     * Para o monitoramento de rede
     */
    public void stopMonitoring() {
        try {
            // Unregistering without a successful startMonitoring throws, because the receiver is
            // either null or was never registered; the catch keeps this silent.
            context.unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {}
    }
    
    /**
     * Toggle play/pause do media player
     */
    public void togglePlayPause(ImageButton playButton) {
        try {
            // The button icon changes only after the service call returns; if initPlayer or
            // stopPlayback throws, the icon stays as it was and the load message appears.
            if (!InitApp.mediaService.isPlaying()) {
                InitApp.mediaService.initPlayer();
                playButton.setImageResource(R.drawable.bt_pause);
            } else {
                InitApp.mediaService.stopPlayback();
                playButton.setImageResource(R.drawable.bt_play);
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.load), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Abre uma URL externa
     */
    public void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.erro_msg), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Vincula views do player com o serviço
     */
    public void bindPlayerViews(ImageButton playButton, ProgressBar progressBar) {
        try {
            // The service keeps these view references so it can update them itself; the icon is
            // then set to match the current playing state.
            InitApp.mediaService.progressBar = progressBar;
            InitApp.mediaService.playButton = playButton;
            if (InitApp.mediaService.isPlaying()) {
                InitApp.mediaService.playButton.setImageResource(R.drawable.bt_pause);
            } else {
                InitApp.mediaService.playButton.setImageResource(R.drawable.bt_play);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Faz uma chamada telefônica
     */
    public void callNumber(String phoneNumber) {
        try {
            // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it
            // startActivity throws a SecurityException, which shows the error toast.
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.erro_msg), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Abre WhatsApp para enviar mensagem
     */
    public void openWhatsApp(String phoneNumber) {
        try {
            // Either of the two package names counts as installed. If neither is present, the user
            // is told to download the app and sent to its store page through openUrl, which shows
            // its own error toast if that fails.
            if (isPackageInstalled("com.whatsapp") || isPackageInstalled("com.whatsapp.w4b")) {
                Uri uri = Uri.parse("whatsapp://send?phone=" + phoneNumber);
                Intent sendIntent = new Intent("android.intent.action.VIEW", uri);
                context.startActivity(sendIntent);
            } else {
                Toast.makeText(context, context.getString(R.string.download), Toast.LENGTH_SHORT).show();
                openUrl("market://details?id=com.whatsapp");
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.chat), Toast.LENGTH_SHORT).show();
        }
    }
    
    public boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
