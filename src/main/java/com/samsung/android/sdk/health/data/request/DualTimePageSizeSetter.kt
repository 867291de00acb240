/*
 * Turns a DualTimeBuilder into a function that sets the page size and returns the builder from
 * setPageSize.
 */
package com.samsung.android.sdk.health.data.request

internal class DualTimePageSizeSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (Int) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(pageSize: Int): ReadDataRequest.DualTimeBuilder = receiver.setPageSize(pageSize)
}
