/*
 * Client side of a single-result Binder callback. Each method packs its arguments into a pooled
 * Parcel and sends a one-way transaction to the remote binder, so the caller does not wait for the
 * receiver to handle it. The layout is the interface token, the request id, then a 0/1 presence
 * flag followed by the value when it is non-null. SingleCallbackStub.onTransact reads fields in
 * the same order.
 */
package com.samsung.android.sdk.health.data.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SingleCallbackProxy implements SingleCallback {
    public final IBinder remote;

    public SingleCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onResult(long id, Payload payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.sdk.health.data.internal.ISingleCallback");
            data.writeLong(id);
            // A null payload is sent as flag 0, so the stub rebuilds it as null instead of reading
            // a value.
            if (payload != null) {
                data.writeInt(1);
                ParcelValues.writeValue(data, payload.value);
            } else {
                data.writeInt(0);
            }
            // Code 1 is dispatched to onResult by the stub. A one-way call has no reply parcel, and
            // an unhandled transaction is ignored.
            this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override
    public final void onError(long id, ErrorStatus errorStatus) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.sdk.health.data.internal.ISingleCallback");
            data.writeLong(id);
            if (errorStatus != null) {
                data.writeInt(1);
                errorStatus.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // Code 2 is the one the receiving stub routes to onError.
            this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
