package odia.music.app.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's part of media sessions, which Robolectric leaves out: a controller's play, pause
 * and stop reach the app's session callback on its handler, as the media session service does.
 */
@Implements(className = "android.media.session.MediaController$TransportControls")
public class ShadowTransportRouting {

    @Implementation
    protected void play() {
        // Posted rather than called, so the callback runs when the looper is pumped. The session
        // must have set its callback before any controller call.
        ShadowSessionRouting.handler.post(() -> ShadowSessionRouting.callback.onPlay());
    }

    @Implementation
    protected void pause() {
        ShadowSessionRouting.handler.post(() -> ShadowSessionRouting.callback.onPause());
    }

    @Implementation
    protected void stop() {
        ShadowSessionRouting.handler.post(() -> ShadowSessionRouting.callback.onStop());
    }
}
