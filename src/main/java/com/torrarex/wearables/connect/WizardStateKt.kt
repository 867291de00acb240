@file:JvmName("WizardStateKt")

package com.torrarex.wearables.connect

/**
 * Picks the provider for reopening the wizard. A [storedProvider] found in
 * [Providers.DEFAULTS] is reused; anything null or unrecognized falls back to
 * "google".
 */
fun resolveReopenProvider(storedProvider: String?): String =
    storedProvider?.takeIf { Providers.DEFAULTS.contains(it) } ?: "google"
