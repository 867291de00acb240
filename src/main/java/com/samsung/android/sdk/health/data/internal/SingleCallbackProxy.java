package com.samsung.android.sdk.health.data.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Caller-side proxy for ISingleCallback. Each call is marshalled into a one-way transaction on the
 * remote binder, so it never waits for a reply.
 */
public final class SingleCallbackProxy implements SingleCallback {
    public final IBinder remote;

    public SingleCallbackProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // com.samsung.android.sdk.health.data.internal.SingleCallback
    public final void onResult(long id, Payload payload) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.samsung.android.sdk.health.data.internal.ISingleCallback");
            parcelObtain.writeLong(id);
            // The 1/0 int tells the stub whether a value follows. The order of id, flag and value
            // must match the reads in SingleCallbackStub.onTransact.
            if (payload != null) {
                parcelObtain.writeInt(1);
                ParcelValues.writeValue(parcelObtain, payload.value);
            } else {
                parcelObtain.writeInt(0);
            }
            // Code 1 is dispatched to onResult by the stub. Flag 1 is IBinder.FLAG_ONEWAY, which
            // is why the reply parcel is null.
            if (!this.remote.transact(1, parcelObtain, null, 1)) {
                // One-way call: an unhandled transaction is ignored.
                int ignored = SingleCallbackStub.DEFAULT_CODE;
            }
        } finally {
            // Recycled in finally so the pooled parcel is returned even when transact throws.
            parcelObtain.recycle();
        }
    }

    @Override // com.samsung.android.sdk.health.data.internal.SingleCallback
    public final void onError(long id, ErrorStatus errorStatus) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.samsung.android.sdk.health.data.internal.ISingleCallback");
            parcelObtain.writeLong(id);
            if (errorStatus != null) {
                parcelObtain.writeInt(1);
                errorStatus.writeToParcel(parcelObtain, 0);
            } else {
                parcelObtain.writeInt(0);
            }
            // Code 2 is dispatched to onError by the stub. The ErrorStatus bytes follow the
            // presence flag.
            if (!this.remote.transact(2, parcelObtain, null, 1)) {
                // One-way call: an unhandled transaction is ignored.
                int ignored = SingleCallbackStub.DEFAULT_CODE;
            }
        } finally {
            parcelObtain.recycle();
        }
    }
}
