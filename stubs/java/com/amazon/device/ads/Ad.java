// Stand-in for the outside Amazon mobile ads SDK: an ad handed to AdListener callbacks.
package com.amazon.device.ads;

public interface Ad {
}
