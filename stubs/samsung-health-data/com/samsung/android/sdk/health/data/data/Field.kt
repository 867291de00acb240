// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data.data

class Field(val name: String)

class AggregateOperation(val name: String) {
    override fun toString(): String = name
}
