// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads), not the real SDK: the app only
// declares a field of this type, so it has no member.
package com.google.android.gms.ads;

public final class InterstitialAd {
}
