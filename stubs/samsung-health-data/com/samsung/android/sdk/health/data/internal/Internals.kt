// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data.internal

import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.samsung.android.sdk.health.data.data.AggregateOperation
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.request.DataType
import kotlinx.coroutines.CancellableContinuation

class DataTypeNameMap : HashMap<String, DataType>()
class DataTypeReaderMap : HashMap<DataType, Set<Field>>()
class DataTypeAggregateMap : HashMap<DataType, Set<AggregateOperation>>()

object ParcelValues {
    @JvmStatic fun writeValue(parcel: Parcel, value: Any?): Unit = TODO("issue 6: Samsung stand-in")
    @JvmStatic fun readValue(parcel: Parcel): Any? = TODO("issue 6: Samsung stand-in")
}

class PayloadCreator : Parcelable.Creator<Payload> {
    override fun createFromParcel(source: Parcel): Payload = Payload(source)
    override fun newArray(size: Int): Array<Payload?> = arrayOfNulls(size)
}

interface SingleCallback : IInterface {
    @Throws(RemoteException::class)
    fun onResult(id: Long, payload: Payload?)

    @Throws(RemoteException::class)
    fun onError(id: Long, errorStatus: ErrorStatus?)
}

class ErrorStatus(val code: Int, val message: String?) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int): Unit = TODO("issue 6: Samsung stand-in")

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ErrorStatus> = object : Parcelable.Creator<ErrorStatus> {
            override fun createFromParcel(source: Parcel): ErrorStatus = TODO("issue 6: Samsung stand-in")
            override fun newArray(size: Int): Array<ErrorStatus?> = arrayOfNulls(size)
        }
    }
}

class CancelHandler(private val continuation: CancellableContinuation<*>) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable): Unit = TODO("issue 6: Samsung stand-in")
}
