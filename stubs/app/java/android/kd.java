package android;

/**
 * Stand-in for the player library's completion listener: a() when the stream ends.
 */
public interface kd {
    void a();
}
