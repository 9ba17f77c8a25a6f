/*
 * Glide module that changes one global decode option and registers no extra components.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder)
    {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel, trading more memory for
        // better image quality than the lower-depth formats.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide)
    {
    }
}
