/*
 * Stand-in for the mobile ads SDK (com.google.android.gms:play-services-ads), which no registry
 * here serves and which is not rebuilt: it loads no ads from any server.
 */
package com.google.android.gms.ads;

/**
 * Offers no getWidth or getHeight, unlike the SDK.
 */
public class AdSize {
    /** The banner size, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
