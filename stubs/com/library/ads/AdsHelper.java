// Stand-in for the maker's ad library, which no registry serves. There is no ad network here:
// no banner loads, no interstitial shows, and a native ad request hands back the placeholder view.
package com.library.ads;

import android.view.View;
import android.view.ViewGroup;

import com.start.application.basemodule.ads.IAdsListener;
import com.start.application.basemodule.ads.INativeListener;

public class AdsHelper {
    public static final Companion Companion = new Companion();
    private static final AdsHelper instance = new AdsHelper();

    public static final class Companion {
        public AdsHelper getInstance() {
            return instance;
        }
    }

    /** Leaves the banner view as it is. */
    public void loadBanner(ViewGroup bannerView, IAdsListener listener) {
    }

    /** Shows nothing: false tells the caller that no ad showed. */
    public boolean showAd(String placement, IAdsListener listener) {
        return false;
    }

    /** Hands the given view back as the ready native ad. */
    public void requestNativeAd(INativeListener listener, View adView) {
        listener.onNativeReady(adView);
    }
}
