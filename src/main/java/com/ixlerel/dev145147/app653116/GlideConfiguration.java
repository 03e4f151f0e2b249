package com.ixlerel.dev145147.app653116;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 asks Glide to decode images with 32 bits per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
