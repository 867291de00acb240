// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data.error

class InvalidRequestException(val errorCode: Int, message: String) : RuntimeException(message)

class PlatformInternalException(val errorCode: Int?, message: String) : RuntimeException(message)
