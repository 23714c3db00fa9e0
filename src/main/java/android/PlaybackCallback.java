package android;

/**
 * Listener of MediaPlayerService, implemented by the player screen: playback stopped or paused,
 * resumed, loading, and a request to close the player screen.
 */
public interface PlaybackCallback {
    /**
     * Both a stop and a pause are reported through this one call.
     */
    void onPlaybackStopped();

    void onPlaybackResumed();

    void onPlaybackLoading();

    void onCloseRequested();
}
