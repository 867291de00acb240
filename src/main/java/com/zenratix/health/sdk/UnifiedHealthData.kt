package com.zenratix.health.sdk

/** The records of one read, whatever the provider. */
internal class UnifiedHealthData
