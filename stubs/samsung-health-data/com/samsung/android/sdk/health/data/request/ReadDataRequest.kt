// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data.request

open class DataType(val name: String)
class LocalTimeFilter
class LocalDateFilter
class ReadSourceFilter
class IdFilter
enum class Ordering { ASC, DESC }

class ReadDataRequest {
    class DualTimeBuilder {
        fun setLocalTimeFilter(filter: LocalTimeFilter): DualTimeBuilder = TODO("issue 6: Samsung stand-in")
        fun setOrdering(ordering: Ordering): DualTimeBuilder = TODO("issue 6: Samsung stand-in")
        fun setPageSize(size: Int): DualTimeBuilder = TODO("issue 6: Samsung stand-in")
        fun setPageToken(token: String?): DualTimeBuilder = TODO("issue 6: Samsung stand-in")
        fun setSourceFilter(filter: ReadSourceFilter): DualTimeBuilder = TODO("issue 6: Samsung stand-in")
    }

    class LocalDateBuilder {
        fun setIdFilter(filter: IdFilter): LocalDateBuilder = TODO("issue 6: Samsung stand-in")
        fun setLimit(limit: Int): LocalDateBuilder = TODO("issue 6: Samsung stand-in")
        fun setLocalDateFilter(filter: LocalDateFilter): LocalDateBuilder = TODO("issue 6: Samsung stand-in")
        fun setOrdering(ordering: Ordering): LocalDateBuilder = TODO("issue 6: Samsung stand-in")
    }
}
