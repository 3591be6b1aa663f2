/* Stand-in for the WildTangent SDK's interstitial delegate. */
package com.wildtangent.wtads;

public interface InterstitialDelegate {
    void interstitialClosing(int reason);

    void interstitialDidHide();

    void interstitialReady();

    void interstitialAdNotAvailable();

    void interstitialWillDisplay();
}
