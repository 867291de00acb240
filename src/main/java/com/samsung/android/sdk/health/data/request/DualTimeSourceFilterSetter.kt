/*
 * Turns a DualTimeBuilder into a function that sets a source filter and returns the builder from
 * setSourceFilter.
 */
package com.samsung.android.sdk.health.data.request

internal class DualTimeSourceFilterSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (ReadSourceFilter) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(sourceFilter: ReadSourceFilter): ReadDataRequest.DualTimeBuilder = receiver.setSourceFilter(sourceFilter)
}
