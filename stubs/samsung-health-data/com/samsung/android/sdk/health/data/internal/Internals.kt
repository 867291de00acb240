// Stand-in of Samsung's Health Data SDK (the real one can't be had here): the internals the shipped
// pieces (DataTypeRegistry, Payload, SingleCallbackStub/Proxy, ContinuationResumer) call.
package com.samsung.android.sdk.health.data.internal

import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.InvalidRequestException
import com.samsung.android.sdk.health.data.request.DataType
import kotlinx.coroutines.CancellableContinuation

/** A Payload's value in a parcel: what Parcel.writeValue takes (strings, numbers, lists, Serializables). */
object ParcelValues {
    @JvmStatic fun writeValue(parcel: Parcel, value: Any?) = parcel.writeValue(value)
    @JvmStatic fun readValue(parcel: Parcel): Any? = parcel.readValue(ParcelValues::class.java.classLoader)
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

/** A failed call's code and message, as the service sends it back. */
class ErrorStatus(val code: Int, val message: String?) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(message)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ErrorStatus> = object : Parcelable.Creator<ErrorStatus> {
            override fun createFromParcel(source: Parcel): ErrorStatus = ErrorStatus(source.readInt(), source.readString())
            override fun newArray(size: Int): Array<ErrorStatus?> = arrayOfNulls(size)
        }
    }
}

/**
 * Called instead of the resume when the waiting coroutine was cancelled first. A Unit resume holds
 * nothing to release, and the cancelled caller has already left, so there is nothing to undo.
 */
class CancelHandler(private val continuation: CancellableContinuation<*>) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}

/** A data point's values, by the fields its type can be read by. */
class PointValues(private val dataType: DataType) : FieldValueAccessor {
    override fun getFields(): Set<Field> = DataTypeRegistry.getReadFields(dataType).filterIsInstance<Field>().toSet()

    override fun getValue(field: Field, dataPoint: Any): Any? {
        if (field !in fields) throw InvalidRequestException(1002, "${dataType.name} has no field ${field.name}")
        return (dataPoint as HealthDataPoint).values[field.name]
    }

    override fun getValueAt(field: Field, dataPoint: Any, index: Int): Any? = (getValue(field, dataPoint) as List<*>)[index]
}
