package org.solvonex.recognizer;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;

/**
 * Banner ads for the free version: the ad view (adViewId inside layoutId) is shown and loaded for
 * unlicensed users and removed (GONE) for licensed ones. Views are looked up on each call, as the
 * activity may set its content after creating this object.
 */
public class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();

    private final Activity activity;
    private final AdListener listener;
    private final int layoutId;
    private final int adViewId;

    private final AdListener adViewListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            listener.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "ad failed to load: " + errorCode);
            adFailedToLoad();
        }
    };

    public AdManager(Activity activity, AdListener listener, int layoutId, int adViewId) {
        this.activity = activity;
        this.listener = listener;
        this.layoutId = layoutId;
        this.adViewId = adViewId;
    }

    private AdView findAdView() {
        View layout = activity.findViewById(layoutId);
        View view = layout != null ? layout.findViewById(adViewId) : activity.findViewById(adViewId);
        return view instanceof AdView ? (AdView) view : null;
    }

    private boolean isLicensed() {
        return RecognizerApplication.getInstance().getLicenseManager().isLicensed(activity);
    }

    public void refreshAds() {
        showAd();
        AdView adView = findAdView();
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setAdListener(adViewListener);
            adView.loadAd();
        }
    }

    public void pause() {
        AdView adView = findAdView();
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        AdView adView = findAdView();
        if (adView != null) {
            adView.resume();
        }
        refreshAds();
    }

    public void destroy() {
        AdView adView = findAdView();
        if (adView != null) {
            adView.destroy();
        }
    }

    public void adLoaded() {
        showAd();
    }

    /**
     * The view keeps its place; the next refresh asks for an ad again.
     */
    public void adFailedToLoad() {
        Log.d(TAG, "no ad loaded; the ad view keeps its place until the next refresh");
    }

    public void showAd() {
        AdView adView = findAdView();
        if (adView == null) {
            return;
        }
        if (isLicensed()) {
            hideAd();
            return;
        }
        adView.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        AdView adView = findAdView();
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
