package com.samsung.android.sdk.health.data.request

/**
 * Function-value form of DualTimeBuilder.setOrdering, for callers that expect a lambda.
 */
internal class DualTimeOrderingSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (Ordering) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(p1: Ordering): ReadDataRequest.DualTimeBuilder = receiver.setOrdering(p1)
}
