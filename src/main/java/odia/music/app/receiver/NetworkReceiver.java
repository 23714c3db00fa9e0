/*
 * Reacts to a connectivity broadcast by querying the active network and, when none is connected,
 * telling the service published in InitApp.mediaService to stop playback.
 */
package odia.music.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import odia.music.app.application.InitApp;

/**
 * Stops playback when a connectivity change leaves no connected network.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null info means no active network at all; both that and a disconnected network stop
        // playback, while no published service makes the broadcast do nothing.
        if ((info == null || !info.isConnected()) && InitApp.mediaService != null) {
            InitApp.mediaService.stopPlayback();
        }
    }
}
