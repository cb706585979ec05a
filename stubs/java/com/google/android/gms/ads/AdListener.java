// Stand-in for the outside Google mobile ads SDK: the ad listener class the app subclasses.
// onAdLoaded() is called when an ad has loaded; onAdFailedToLoad(int) when no ad could be loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public abstract void onAdLoaded();

    public void onAdFailedToLoad(int errorCode) {
    }
}
