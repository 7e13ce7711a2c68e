package com.mivorio.dev137436.app217465;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(final f_2 builder)
    {
        // Decoding prefers ARGB_8888, four bytes per pixel, over smaller pixel formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
