// Stand-in for Google Mobile Ads (AdMob) and its ad service, which is out of reach here; nothing leaves the machine.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
