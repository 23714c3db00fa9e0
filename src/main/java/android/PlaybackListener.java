/*
 * Callback contract for four playback events: play, pause, stop and completion.
 */
package android;

public interface PlaybackListener {
    void onPlay();
    void onPause();
    void onStop();
    void onComplete();
}
