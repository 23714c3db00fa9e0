package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's start-up: keeps the app id; no ad server is reached.
 */
public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationId) {
        // Only the id is kept; the Mobile Ads library starts its SDK here.
        appId = applicationId;
    }
}
