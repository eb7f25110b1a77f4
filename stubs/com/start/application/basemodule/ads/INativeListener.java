// Stand-in for the maker's ad library, which no registry serves: the native ad listener.
package com.start.application.basemodule.ads;

import android.view.View;

import java.util.List;

public interface INativeListener {
    void onNativeNotReady();

    void onNativeAdsReady(List<?> list);

    void onNativeReady(View adView);
}
