// Stand-in for the outside Amazon mobile ads SDK: properties of a loaded ad, handed to AdListener.onAdLoaded.
package com.amazon.device.ads;

public class AdProperties {
}
