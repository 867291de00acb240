package com.zenratix.health.sdk

/**
 * Centralized constants for SharedPreferences and file storage keys.
 */
internal object StorageKeys {
    /** SharedPreferences file name for sync preferences. */
    const val SYNC_PREFS_NAME = "com.zenratix.healthsdk.sync"
    /** Key for anchors within sync prefs. */
    const val KEY_ANCHORS = "anchors"

    /** Directory name for the sync state file. */
    const val SYNC_STATE_DIR = "health_sync_state"
    /** File name for sync state JSON. */
    const val SYNC_STATE_FILE = "state.json"
}
