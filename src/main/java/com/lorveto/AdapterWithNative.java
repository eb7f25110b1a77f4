/*
 * Lets a RecyclerView adapter mix native ad rows into its data. Any entry that is a NativeAdItem
 * is drawn here, and every other entry is drawn by the subclass through onCreateItemViewHolder and
 * onBindItemViewHolder. getItemViewType picks the row kind from the entry itself, so a subclass
 * places ads by inserting markers into data. The positions a subclass receives count those markers
 * too. An ad row's view is built once per holder and filled when the ad library reports a ready
 * ad; binding does nothing for it.
 */
package com.lorveto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.library.ads.AdsHelper;
import com.start.application.basemodule.ads.INativeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose data may hold NativeAdItem rows. Those rows show a native ad; every other
 * row is the subclass's.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Marks the place of a native ad in the list data. */
    public static class NativeAdItem {
    }

    /**
     * The value reported for marker rows; every other entry reports 0, so subclasses get one
     * holder kind.
     */
    static final int TYPE_NATIVE = 1;

    protected final Context context;
    /**
     * The adapter keeps the caller's list itself, so entries are read by the same positions the
     * adapter reports, and any change to the list needs a matching notify call.
     */
    protected final ArrayList<Object> data;

    AdapterWithNative(Context context, ArrayList<Object> data) {
        this.context = context;
        this.data = data;
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        return data.get(position) instanceof NativeAdItem ? TYPE_NATIVE : 0;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_NATIVE) {
            return onCreateItemViewHolder(parent);
        }
        // A bare container with match-parent width and wrap-content height; it has no children,
        // and so no height of its own, until an ad is ready.
        final FrameLayout holder = new FrameLayout(context);
        holder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflated without attaching, as the template handed to the ad library; the listener below
        // adds whichever view the library gives back.
        View adView = LayoutInflater.from(context).inflate(R.layout.native_ad_small, holder, false);
        AdsHelper.Companion.getInstance().requestNativeAd(new INativeListener() {
            @Override
            public void onNativeNotReady() {
            }

            @Override
            public void onNativeAdsReady(List<?> list) {
            }

            @Override
            public void onNativeReady(View adView) {
                // Clears any earlier child before adding, so a second ready callback replaces the
                // ad rather than stacking views.
                holder.removeAllViews();
                holder.addView(adView);
            }
        }, adView);
        return new RecyclerView.ViewHolder(holder) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows are not rebound: their ad was requested once when the holder was made, so a
        // recycled ad holder keeps the ad it already shows.
        if (getItemViewType(position) != TYPE_NATIVE) {
            onBindItemViewHolder(holder, position);
        }
    }
}
