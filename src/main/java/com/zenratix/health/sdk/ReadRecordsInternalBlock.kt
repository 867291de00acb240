package com.zenratix.health.sdk

// Connects the manager before records are read.
internal suspend fun readRecordsInternalBlock(manager: HealthConnectManager): Boolean =
    manager.connect()
