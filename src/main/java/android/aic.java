package android;

/**
 * Listener of MediaPlayerService: c() stopped or paused, d() resumed, e() loading, f() close the
 * player screen.
 */
public interface aic {
    void c();

    void d();

    void e();

    void f();
}
