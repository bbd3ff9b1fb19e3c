// Stand-in for the ad service's interstitial ad (not rebuilt here): the app only holds a field of
// this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
