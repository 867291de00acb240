// Stand-in of Samsung's Health Data SDK (the real one can't be had here): the tables DataTypeRegistry
// indexes. The names are those the app asks for (CapabilityMatrix.samsungDataType).
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.data.AggregateOperation
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.request.DataType

// name to (readable fields, aggregate operations); a type without operations has no entry there.
private val TABLE = mapOf(
    "steps" to (listOf("count") to listOf("TOTAL")),
    "activeEnergy" to (listOf("calories") to listOf("TOTAL")),
    "HEART_RATE" to (listOf("heartRate") to listOf("MIN", "MAX")),
    "SLEEP" to (listOf("duration") to listOf("TOTAL")),
    "EXERCISE" to (listOf("duration", "calories") to listOf("TOTAL")),
    "BLOOD_OXYGEN" to (listOf("oxygenSaturation") to listOf("MIN", "MAX")),
    "BODY_COMPOSITION" to (listOf("weight", "bodyFat") to listOf("LAST")),
    "BLOOD_PRESSURE" to (listOf("systolic", "diastolic") to emptyList()),
    "BLOOD_GLUCOSE" to (listOf("glucose") to emptyList()),
)
private val TYPES = TABLE.keys.associateWith(::DataType)

class DataTypeNameMap : HashMap<String, DataType>(TYPES)

class DataTypeReaderMap : HashMap<DataType, Set<Field>>() {
    init { TABLE.forEach { (name, spec) -> put(TYPES.getValue(name), spec.first.mapTo(LinkedHashSet(), ::Field)) } }
}

// Each operation is named after its type too, so the registry's index by name keeps them apart.
class DataTypeAggregateMap : HashMap<DataType, Set<AggregateOperation>>() {
    init {
        TABLE.forEach { (name, spec) ->
            if (spec.second.isNotEmpty()) put(TYPES.getValue(name), spec.second.mapTo(LinkedHashSet()) { AggregateOperation("$name.$it") })
        }
    }
}
