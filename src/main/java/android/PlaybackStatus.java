package android;

/**
 * Playback state shown by the media notification.
 */
public enum PlaybackStatus {
    /**
     * The notification has no stopped state; it shows only these two.
     */
    PLAYING,
    PAUSED
}
