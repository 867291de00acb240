/*
 * Turns a LocalDateBuilder into a function that sets an id filter and returns the builder from
 * setIdFilter.
 */
package com.samsung.android.sdk.health.data.request

internal class LocalDateIdFilterSetter(private val receiver: ReadDataRequest.LocalDateBuilder): (IdFilter) -> ReadDataRequest.LocalDateBuilder {

    override fun invoke(idFilter: IdFilter): ReadDataRequest.LocalDateBuilder = receiver.setIdFilter(idFilter)
}
