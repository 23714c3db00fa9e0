package android;

/**
 * Stand-in for the player library's error listener: a(Exception) returns whether it was handled.
 */
public interface kf {
    boolean a(Exception e);
}
