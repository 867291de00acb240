/*
 * Turns a DualTimeBuilder into a function that sets the ordering and returns the builder from
 * setOrdering.
 */
package com.samsung.android.sdk.health.data.request

internal class DualTimeOrderingSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (Ordering) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(ordering: Ordering): ReadDataRequest.DualTimeBuilder = receiver.setOrdering(ordering)
}
