/*
 * Provider id strings, with both ids listed as the defaults.
 */
package com.torrarex.wearables.connect

object Providers {
    const val GOOGLE = "google"
    const val SAMSUNG = "samsung"
    val DEFAULTS = listOf(GOOGLE, SAMSUNG)
}
