/*
 * Configures Glide, as a GlideModule, to prefer decoding bitmaps in ARGB_8888, and registers no
 * custom components.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 keeps alpha and full colour depth, at four bytes per pixel.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
