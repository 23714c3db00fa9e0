package android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash reporter's start-up: keeps the kits it is started with; reports nothing.
 */
public class aec {
    private static Crashlytics[] kits;

    public static void a(Context context, Crashlytics... started) {
        kits = started;
    }
}
