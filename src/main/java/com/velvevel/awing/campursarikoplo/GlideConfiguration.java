/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps, and registers no
 * components of its own.
 */
package com.velvevel.awing.campursarikoplo;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its stock loaders and decoders.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
