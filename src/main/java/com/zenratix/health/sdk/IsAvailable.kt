/*
 * Exposes computeAvailability as a no-argument Boolean function bound to this manager.
 */
package com.zenratix.health.sdk

internal fun SamsungHealthManager.availabilityCheck(): () -> Boolean = this::computeAvailability
