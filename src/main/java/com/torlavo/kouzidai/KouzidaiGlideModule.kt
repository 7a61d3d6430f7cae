package com.torlavo.kouzidai

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide's annotation processor makes GlideApp from this module.
 */
@GlideModule
class KouzidaiGlideModule : AppGlideModule()
