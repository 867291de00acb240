/*
 * Turns a LocalDateBuilder into a function that sets a local date filter and returns the builder
 * that setLocalDateFilter gives back.
 */
package com.samsung.android.sdk.health.data.request

internal class LocalDateLocalDateFilterSetter(
    private val receiver: ReadDataRequest.LocalDateBuilder
) : (LocalDateFilter) -> ReadDataRequest.LocalDateBuilder {

    override fun invoke(filter: LocalDateFilter): ReadDataRequest.LocalDateBuilder =
        receiver.setLocalDateFilter(filter)
}
