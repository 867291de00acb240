package com.torrarex.wearables.connect

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** One HTTP client for the app's server clients, and a JSON reader that skips fields it doesn't know. */
internal val serverHttp = OkHttpClient()
internal val serverJson = Json { ignoreUnknownKeys = true }

/** The host as typed: https when it names no scheme, and no trailing slash before the paths. */
internal fun serverBase(host: String): String =
    host.trim().let { if ("://" in it) it else "https://$it" }.trimEnd('/')
