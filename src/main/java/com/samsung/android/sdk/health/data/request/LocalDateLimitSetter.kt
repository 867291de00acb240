/*
 * Turns a LocalDateBuilder into a function that sets the limit and returns the builder from
 * setLimit.
 */
package com.samsung.android.sdk.health.data.request

internal class LocalDateLimitSetter(private val receiver: ReadDataRequest.LocalDateBuilder): (Int) -> ReadDataRequest.LocalDateBuilder {

    override fun invoke(limit: Int): ReadDataRequest.LocalDateBuilder = receiver.setLimit(limit)
}
