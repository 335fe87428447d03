/*
 * Declares the app's Glide module, marked with @GlideModule, and overrides no Glide configuration.
 */
package cl.solrotec.isci.transportinspector.utils

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
