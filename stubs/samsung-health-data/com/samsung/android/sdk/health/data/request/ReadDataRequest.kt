// Stand-in of Samsung's Health Data SDK (the real one can't be had here): data types, read requests
// and their builders, filters and ordering, and a read's answer.
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.internal.DataTypeRegistry
import java.io.Serializable
import java.time.LocalDate

class DataType(val name: String) : Serializable {
    // A type that travelled through a parcel comes back as the registry's own instance.
    private fun readResolve(): Any = DataTypeRegistry.getDataType(name)
}

/** Points that end after [startMs] and start before [endMs] (epoch milliseconds). */
class LocalTimeFilter(val startMs: Long, val endMs: Long)

/** Points whose start falls on a local date from [start] to [end], both included. */
class LocalDateFilter(val start: LocalDate, val end: LocalDate)

/** Points written by one of [appIds]. */
class ReadSourceFilter(val appIds: Set<String>)

/** Points with one of [uids]. */
class IdFilter(val uids: Set<String>)

/** By start time, then end time. */
enum class Ordering { ASC, DESC }

/**
 * A read of one data type: by time with pages (DualTime), or by local date with a limit
 * (LocalDate), whichever way the type is kept.
 */
data class ReadDataRequest(
    val dataType: DataType,
    val byLocalDate: Boolean,
    val timeFilter: LocalTimeFilter? = null,
    val dateFilter: LocalDateFilter? = null,
    val sourceFilter: ReadSourceFilter? = null,
    val idFilter: IdFilter? = null,
    val ordering: Ordering = Ordering.ASC,
    val pageSize: Int = Int.MAX_VALUE,
    val pageToken: String? = null,
    val limit: Int = Int.MAX_VALUE,
) {
    class DualTimeBuilder(dataType: DataType) {
        private var request = ReadDataRequest(dataType, byLocalDate = false)
        fun setLocalTimeFilter(filter: LocalTimeFilter) = apply { request = request.copy(timeFilter = filter) }
        fun setOrdering(ordering: Ordering) = apply { request = request.copy(ordering = ordering) }
        fun setPageSize(size: Int) = apply { request = request.copy(pageSize = size) }
        fun setPageToken(token: String?) = apply { request = request.copy(pageToken = token) }
        fun setSourceFilter(filter: ReadSourceFilter) = apply { request = request.copy(sourceFilter = filter) }
        fun build(): ReadDataRequest = request
    }

    class LocalDateBuilder(dataType: DataType) {
        private var request = ReadDataRequest(dataType, byLocalDate = true)
        fun setIdFilter(filter: IdFilter) = apply { request = request.copy(idFilter = filter) }
        fun setLimit(limit: Int) = apply { request = request.copy(limit = limit) }
        fun setLocalDateFilter(filter: LocalDateFilter) = apply { request = request.copy(dateFilter = filter) }
        fun setOrdering(ordering: Ordering) = apply { request = request.copy(ordering = ordering) }
        fun build(): ReadDataRequest = request
    }
}

/** One page of points; [pageToken] asks for the next one, null on the last. */
class ReadDataResponse(val dataList: List<HealthDataPoint>, val pageToken: String?) : Serializable
