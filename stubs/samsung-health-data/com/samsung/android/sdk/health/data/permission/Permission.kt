// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType
import java.io.Serializable

enum class AccessType { READ }

data class Permission(val dataType: DataType, val accessType: AccessType) : Serializable {
    companion object {
        @JvmStatic
        fun of(dataType: DataType, accessType: AccessType): Permission = Permission(dataType, accessType)
    }
}
