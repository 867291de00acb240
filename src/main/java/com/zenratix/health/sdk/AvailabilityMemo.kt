package com.zenratix.health.sdk

/** Caches the result of the first [value] computation until [invalidate] is called. */
internal class AvailabilityMemo {
    @Volatile private var cached: Boolean? = null

    fun get(): Boolean? = cached

    fun value(compute: () -> Boolean): Boolean {
        // No locking: concurrent first callers may each run compute; the last write stays cached.
        cached?.let { return it }
        val result = compute()
        cached = result
        return result
    }

    fun invalidate() {
        cached = null
    }
}
