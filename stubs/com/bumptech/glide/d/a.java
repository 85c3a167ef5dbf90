// Stand-in for Glide's obfuscated module interface `d.a` (a Glide module that adjusts the
// GlideBuilder before Glide is built): written for this project; there is no Glide engine here, so
// a module's options are only recorded on the GlideBuilder stand-in.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    /** Applies this module's options to the builder. */
    void a(GlideBuilder builder);
}
