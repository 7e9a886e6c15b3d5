package com.prilevio.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * By default, the app uses the same Registry instance as any
 * library modules for any Glide operations (loading images into ImageViews,
 * preloading, etc). If you'd like to add custom integrations and want
 * the option to use those integrations from a library module
 * or application without having to register components in each specific instance,
 * you can declare an AppGlideModule.
 */
@GlideModule
class PrileVioGlideModule : AppGlideModule()
