// Stand-in for Google Mobile Ads (AdMob) and its ad service, which is out of reach here; nothing leaves the machine.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int width, int height) {
        widthDp = width;
        heightDp = height;
    }
}
