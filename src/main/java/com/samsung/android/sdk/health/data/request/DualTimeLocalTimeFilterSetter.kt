/*
 * Turns a DualTimeBuilder into a function that sets a local time filter and returns the builder
 * that setLocalTimeFilter gives back.
 */
package com.samsung.android.sdk.health.data.request

internal class DualTimeLocalTimeFilterSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (LocalTimeFilter) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(filter: LocalTimeFilter): ReadDataRequest.DualTimeBuilder = receiver.setLocalTimeFilter(filter)
}
