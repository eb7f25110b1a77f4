// Stand-in for the maker's ad library, which no registry serves: the interstitial listener.
package com.start.application.basemodule.ads;

public interface IAdsListener {
    void interstitialLoaded(String provider);

    void interstitialError(String provider);

    void interstitialClosed(String provider);
}
