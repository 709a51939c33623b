// Stand-in for Amazon's mobile ads, which no registry here serves; nothing leaves the machine.
package com.amazon.device.ads;

public class DefaultAdListener {
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    public void onAdFailedToLoad(Ad ad, AdError adError) {
    }
}
