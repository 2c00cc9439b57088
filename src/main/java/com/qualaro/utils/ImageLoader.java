/*
 * Gives every caller the same Picasso instance, created lazily from the application context so
 * that no activity is held. with is a plain alias of getPicasso.
 */
package com.qualaro.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Loads images through one shared Picasso, built on the application context at first use.
 */
public class ImageLoader {
    private static Picasso picasso;

    public static Picasso with(Context context) {
        return getPicasso(context);
    }

    public static synchronized Picasso getPicasso(Context context) {
        // The method is synchronized, so concurrent first calls cannot build two instances.
        if (picasso == null)
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        return picasso;
    }
}
