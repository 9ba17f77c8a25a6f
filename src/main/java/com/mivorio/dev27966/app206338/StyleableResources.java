package com.mivorio.dev27966.app206338;

/**
 * The styleable arrays that custom views read, as aapt links them into R.
 */
public final class StyleableResources
{
    public static final class Styleable
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
