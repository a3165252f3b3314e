package com.velvevel.awing.campursarikoplo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide builder setup. ARGB_8888 keeps full colour and alpha at four bytes per decoded pixel.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
