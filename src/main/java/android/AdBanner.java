package android;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Ad banner of a screen: loads an ad request into the given AdView and destroys it with the screen.
 */
public class AdBanner {
    private AdView adView;

    /**
     * The view must be an AdView; the ad is requested as soon as the banner is built.
     */
    public AdBanner(View view) {
        adView = (AdView) view;
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Call this when the owning screen is destroyed.
     */
    public void destroy() {
        adView.destroy();
    }
}
