/*
 * A repeating timer task that keeps one SongInfoLoader going while the shared media service plays.
 * On each tick it starts a fresh loader once the previous one has finished, cancels the current
 * loader when playback has stopped, and otherwise executes the current loader. Cancelling the
 * timer task also cancels the loader.
 */
package android;

import android.content.Context;
import android.os.AsyncTask;

import java.util.TimerTask;

import odia.music.app.application.InitApp;

public class SongInfoTimer extends TimerTask {
    private Context context;
    private SongInfoLoader loader;

    public SongInfoTimer(Context ctx) {
        context = ctx;
        loader = new SongInfoLoader(context);
    }

    @Override
    public boolean cancel() {
        try {
            loader.cancel(true);
        } catch (Exception ignored) {}
        return super.cancel();
    }

    @Override
    public void run() {
        try {
            if (loader.getStatus() == AsyncTask.Status.FINISHED
                    && InitApp.mediaService.isPlaying()) {
                // An AsyncTask can run only once, so a finished loader is replaced rather than run
                // again.
                loader = new SongInfoLoader(context);
                loader.execute();
            } else if (!InitApp.mediaService.isPlaying()) {
                loader.cancel(true);
            } else {
                loader.execute();
            }
        } catch (Exception ignored) {}
    }
}
