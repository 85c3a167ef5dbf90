// Stand-in for Glide's GlideBuilder: written for this project; holds the options a Glide module
// sets. Field g is the bitmap decode format (obfuscated name as the code uses it).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

    /** Decode format for bitmaps; the memory-saving format unless a module changes it. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
