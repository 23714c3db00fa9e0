package odia.music.app.host;

import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The system's part of media sessions, which Robolectric leaves out: it keeps the callback of the
 * app's session, so that a controller's transport controls reach it (ShadowTransportRouting).
 */
@Implements(MediaSession.class)
public class ShadowSessionRouting extends ShadowMediaSession {
    /**
     * Static, so only the session that last set a callback receives transport calls.
     */
    static MediaSession.Callback callback;
    static Handler handler;

    @Implementation
    protected void setCallback(MediaSession.Callback sessionCallback, Handler sessionHandler) {
        callback = sessionCallback;
        // With a null handler the main looper is used, so Host.pump() delivers the calls.
        handler = sessionHandler != null ? sessionHandler : new Handler(Looper.getMainLooper());
    }
}
