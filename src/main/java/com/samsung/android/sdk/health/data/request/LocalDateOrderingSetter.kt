/*
 * Turns a LocalDateBuilder into a function that sets the ordering and returns the builder from
 * setOrdering.
 */
package com.samsung.android.sdk.health.data.request

internal class LocalDateOrderingSetter(private val receiver: ReadDataRequest.LocalDateBuilder): (Ordering) -> ReadDataRequest.LocalDateBuilder {

    override fun invoke(ordering: Ordering): ReadDataRequest.LocalDateBuilder = receiver.setOrdering(ordering)
}
