package com.zenratix.health.sdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Gives null unless batch_id is a JSON string. A number, null, missing key or malformed body all
 * give null.
 */
internal fun parseBatchIdFromBody(responseBody: String): String? {
    return try {
        val json = Json.parseToJsonElement(responseBody).jsonObject
        (json["batch_id"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    } catch (e: Exception) {
        null
    }
}
