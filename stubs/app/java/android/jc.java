/*
 * Passes each call straight to one android.media.MediaPlayer; errors reach kf as an Exception
 * naming what and extra, and its return value becomes the player's handled flag.
 */
package android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Stand-in for the player library: the members that MediaPlayerService calls, handed on to
 * android.media.MediaPlayer.
 */
public class jc {
    private final Context context;
    private final MediaPlayer player = new MediaPlayer();

    public jc(Context context) {
        this.context = context;
    }

    public void a(final kd listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.a();
            }
        });
    }

    public void a(final ke listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.b();
            }
        });
    }

    public void a(final kf listener) {
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.a(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
    }

    public void b() {
        player.reset();
    }

    public void a(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void a(Uri uri) throws java.io.IOException {
        player.setDataSource(context, uri);
    }

    public void a() {
        player.prepareAsync();
    }

    public boolean c() {
        return player.isPlaying();
    }

    public void d() {
        player.start();
    }

    public void e() {
        player.pause();
    }

    public void f() {
        player.stop();
    }

    public void g() {
        player.release();
    }

    public void a(float left, float right) {
        player.setVolume(left, right);
    }
}
