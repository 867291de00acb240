package com.torrarex.wearables.connect

/** Whether the wearables server answers. */
class ServerProbe {
    suspend fun isReachable(host: String): Boolean = TODO("issue 3: server clients")
}
