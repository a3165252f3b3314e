package com.velvevel.awing.campursarikoplo;

/**
 * Largest bitmap size that the hardware canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;

    public static int maxHeight;
}
