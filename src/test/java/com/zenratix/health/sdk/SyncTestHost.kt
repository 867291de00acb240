package com.zenratix.health.sdk

import android.app.Application
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part in the sync tests: a fresh WorkManager per test, data on the phone, waiting for runs. */
object SyncTestHost {
    const val T0 = 1_765_000_000_000L
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** WorkManager's static instance outlives a test: each test gets its own, on its own executors as on a phone. */
    fun freshWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
    )

    /** Runs the periodic sync work once, as WorkManager would after its interval. */
    fun runPeriodicWork() {
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncDefaults.WORK_NAME_PERIODIC).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
    }

    fun steps(vararg minutes: Long) = minutes.map {
        StepsRecord(at(it), null, at(it + 1), null, 100 + it, meta())
    }

    fun weight(vararg minutes: Long) = minutes.map { WeightRecord(at(it), null, Mass.kilograms(70.0 + it), meta()) }

    /** Another app on the phone writes these into Health Connect. */
    fun write(records: List<Record>) = runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records) }

    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The main looper's clock moves on too, so that delays posted to it come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun at(minute: Long) = Instant.ofEpochMilli(T0 + minute * 60_000)
    private fun meta() = Metadata.manualEntry(Device(manufacturer = "Acme", model = "Band 2", type = Device.TYPE_WATCH))
}
