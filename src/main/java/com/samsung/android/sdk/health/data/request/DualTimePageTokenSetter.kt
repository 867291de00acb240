/*
 * Turns a DualTimeBuilder into a function that sets a page token, which may be null, and returns
 * the builder from setPageToken.
 */
package com.samsung.android.sdk.health.data.request

internal class DualTimePageTokenSetter(private val receiver: ReadDataRequest.DualTimeBuilder): (String?) -> ReadDataRequest.DualTimeBuilder {

    override fun invoke(pageToken: String?): ReadDataRequest.DualTimeBuilder = receiver.setPageToken(pageToken)
}
