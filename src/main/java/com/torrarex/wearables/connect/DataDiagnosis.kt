package com.torrarex.wearables.connect

/** Likely cause when a Health Connect sync finds no new data. */
enum class DataDiagnosis { SERVER_ERROR, PERMISSIONS_PARTIAL, ALREADY_SYNCED, NO_DATA_ON_PHONE }
