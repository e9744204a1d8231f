package com.mivorio.dev781143.app1043837;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full 32-bit colour over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
