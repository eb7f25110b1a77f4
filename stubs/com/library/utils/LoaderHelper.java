// Stand-in for the maker's splash library, which no registry serves: the splash bitmap covers the
// container for the given time, then goes and the listener is told.
package com.library.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.start.application.basemodule.utils.LoaderBase;

public class LoaderHelper {
    private final ViewGroup container;
    private final ImageView splash;
    private final long duration;
    private final LoaderBase.IPublicLoaderListener listener;

    public LoaderHelper(Activity activity, ViewGroup container, Bitmap bitmap, long duration,
                        LoaderBase.ProgressType type, LoaderBase.IPublicLoaderListener listener) {
        this.container = container;
        this.duration = duration;
        this.listener = listener;
        splash = new ImageView(activity);
        splash.setImageBitmap(bitmap);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setClickable(true);
    }

    public void showLoader() {
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            container.removeView(splash);
            listener.onLoaderFinished();
        }, duration);
    }
}
