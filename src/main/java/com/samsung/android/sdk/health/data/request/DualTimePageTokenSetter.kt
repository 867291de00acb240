package com.samsung.android.sdk.health.data.request

/**
 * A null token is passed straight through to setPageToken.
 */
internal class DualTimePageTokenSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (String?) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(p1: String?): ReadDataRequest.DualTimeBuilder = receiver.setPageToken(p1)
}
