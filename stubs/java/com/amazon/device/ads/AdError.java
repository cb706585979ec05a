// Stand-in for the outside Amazon mobile ads SDK: the error handed to AdListener.onAdFailedToLoad.
package com.amazon.device.ads;

public class AdError {
}
