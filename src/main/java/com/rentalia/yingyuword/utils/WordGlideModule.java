package com.rentalia.yingyuword.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: through it Glide's annotation processor generates GlideRequest and
 * GlideOptions in this package, which GlideRequestManager builds on.
 */
@GlideModule
public final class WordGlideModule extends AppGlideModule {
}
