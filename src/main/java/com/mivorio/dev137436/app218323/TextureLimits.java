/*
 * Static holder with no instances; callers read both fields directly and must handle the zero
 * default.
 */
package com.mivorio.dev137436.app218323;

/**
 * Largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on its
 * first accelerated draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureLimits() {
    }
}
