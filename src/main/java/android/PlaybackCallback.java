package android;

/**
 * Listener of MediaPlayerService, implemented by the player screen.
 */
public interface PlaybackCallback {
    void onPlaybackStopped();

    void onPlaybackResumed();

    void onPlaybackLoading();

    void onCloseRequested();
}
