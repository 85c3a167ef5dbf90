// Stand-in for Glide's DecodeFormat: written for this project; the two bitmap decode preferences
// (32-bit ARGB_8888 and 16-bit RGB_565).
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
