// Stand-in for the outside Google mobile ads SDK: the (obfuscated) ad listener class the app subclasses.
// d() is called when an ad has loaded; onAdFailedToLoad(int) when no ad could be loaded.
package com.google.android.gms.ads;

public abstract class b_2 {
    public abstract void d();

    public void onAdFailedToLoad(int errorCode) {
    }
}
