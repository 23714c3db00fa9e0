package android;

/**
 * Stand-in for the player library's prepared listener: b() when the stream is ready to play.
 */
public interface ke {
    void b();
}
