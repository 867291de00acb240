package com.torrarex.wearables.connect

/**
 * Read-only Health Connect permission probe: answers which of the requested types are missing
 * permissions right now. An empty list means every requested permission is granted; null means
 * the live list is unknown.
 */
interface PermissionProbe { suspend fun liveMissingTypes(requestable: List<String>): List<String>? }
