/*
 * Wraps Glide so that each load shows a drawable while the image comes in and the same drawable if
 * the load fails, with these options built in one place. The Fragment and Context overloads differ
 * only in the lifecycle Glide ties the request to. The portrait loads fix the drawable to the
 * default portrait.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentalia.yingyuword.R;

/**
 * Glide loads of network images; the placeholder also shows when the load fails.
 */
public class ImageLoader {

    private static RequestOptions placeholder(@DrawableRes int placeholderRes) {
        // Built anew on each call, so adding fitCenter for one load leaves the other loads
        // unchanged.
        return new RequestOptions().placeholder(placeholderRes).error(placeholderRes);
    }

    public static void loadImageWithPlaceholder(Fragment fragment, String url, ImageView imageView,
                                                @DrawableRes int placeholderRes) {
        // Tied to the fragment, Glide pauses the request when the fragment stops and clears it
        // when the fragment is destroyed.
        Glide.with(fragment).load(url).apply(placeholder(placeholderRes)).into(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, String url, ImageView imageView,
                                                @DrawableRes int placeholderRes) {
        // With an Activity context the request follows that activity; with the application context
        // it lasts as long as the app.
        Glide.with(context).load(url).apply(placeholder(placeholderRes)).into(imageView);
    }

    public static void loadPortrait(Context context, String url, ImageView imageView) {
        // A null url shows the error drawable, which here is the same default portrait.
        loadImageWithPlaceholder(context, url, imageView, R.drawable.mine_header_portrait3);
    }

    /**
     * The whole picture is scaled into the view, for the round portrait of the profile screen.
     */
    public static void loadPortraitFit(Context context, String url, ImageView imageView) {
        // fitCenter is added to the usual options, so the placeholder and the failure drawable
        // match loadPortrait.
        Glide.with(context).load(url)
                .apply(placeholder(R.drawable.mine_header_portrait3).fitCenter())
                .into(imageView);
    }
}
