package com.crashlytics.android;

/**
 * Stand-in for the crash reporter's kit. Crash reports are not sent anywhere.
 */
public class Crashlytics {
}
