package com.zenratix.health.sdk

import kotlinx.coroutines.CompletableDeferred

/**
 * Await health permissions granted from the permission launcher.
 */
internal suspend fun awaitGranted(deferred: CompletableDeferred<Set<String>>): Set<String> =
    deferred.await()
