package com.dorverex.android.picturepuzzle

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * This annotation makes Glide generate the GlideApp entry point used in PictureActivity.
 */
@GlideModule
class PicturePuzzleAppModule : AppGlideModule() {
    // empty module that lets Glide generate GlideApp
}
