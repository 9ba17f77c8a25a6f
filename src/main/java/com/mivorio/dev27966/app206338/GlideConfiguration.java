package com.mivorio.dev27966.app206338;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void a(final GlideBuilder builder)
    {
        // Assigns the PREFER_ARGB_8888 decode format on the builder; nothing else is changed here.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
