// Stand-in of Samsung's Health Data SDK (the real one can't be had here): fields, aggregate
// operations and data points.
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.internal.PointValues
import com.samsung.android.sdk.health.data.request.DataType
import java.io.Serializable

data class Field(val name: String)

class AggregateOperation(val name: String) {
    override fun toString(): String = name
}

/** One stored sample or session: its span (epoch ms), values by field name and where it came from. */
class HealthDataPoint(
    val uid: String,
    val dataType: DataType,
    val startTime: Long,
    val endTime: Long,
    val values: Map<String, Any>,
    val appId: String?,
    val deviceId: String?,
) : Serializable {
    /** Only a field the type can be read by (DataTypeRegistry's reader table). */
    fun getValue(field: Field): Any? = PointValues(dataType).getValue(field, this)
}
