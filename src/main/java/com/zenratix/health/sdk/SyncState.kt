package com.zenratix.health.sdk

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Sync state kept across runs and restarts in SYNC_STATE_DIR/SYNC_STATE_FILE. */
@Serializable
internal data class SyncState(
    /** Records sent in the last (or current) run. */
    val sentCount: Long = 0,
    /** Types done in the last (or current) run. */
    val completedTypes: Int = 0,
    /** A full run since the anchors were last dropped has finished. */
    val initialExportDone: Boolean = false,
    val isSyncing: Boolean = false,
    /** The run that is in progress or was interrupted; null once a run has finished. */
    val session: SyncSession? = null,
    /** Batch ids of the last finished run. */
    val lastBatchIds: List<String> = emptyList(),
)

/** One run's plan and how far it got, so that an interrupted run can resume where it stopped. */
@Serializable
internal data class SyncSession(
    val provider: String,
    val types: List<String>,
    /** Index in [types] of the next type to sync. */
    val nextType: Int = 0,
    val batchIds: List<String> = emptyList(),
)

/** The state file, read once and rewritten on every change; [update] is atomic among threads. */
internal class SyncStateStore(context: Context) {
    private val file = File(File(context.filesDir, StorageKeys.SYNC_STATE_DIR), StorageKeys.SYNC_STATE_FILE)
    private val json = Json { ignoreUnknownKeys = true }
    private var cached: SyncState? = null

    @Synchronized
    fun get(): SyncState = cached ?: load().also { cached = it }

    @Synchronized
    fun update(change: (SyncState) -> SyncState): SyncState {
        val next = change(get())
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(SyncState.serializer(), next))
        cached = next
        return next
    }

    @Synchronized
    fun clear() {
        file.delete()
        cached = SyncState()
    }

    // No run survives its process, so a stored isSyncing is stale.
    private fun load(): SyncState = try {
        if (file.exists()) json.decodeFromString(SyncState.serializer(), file.readText()).copy(isSyncing = false)
        else SyncState()
    } catch (e: Exception) {
        SyncState()
    }
}
