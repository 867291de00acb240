/*
 * Receiving side of the single-result callback: a Binder subclass that decodes incoming
 * transactions and calls the abstract onResult or onError that a subclass implements. asInterface
 * lets callers use a binder without knowing whether it is local or remote.
 */
package com.samsung.android.sdk.health.data.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SingleCallbackStub extends Binder implements SingleCallback {
    public static final int DEFAULT_CODE = 0;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public SingleCallbackStub() {
        // Attaching registers this object under the descriptor, so queryLocalInterface in
        // asInterface returns it directly for callers in the same process.
        attachInterface(this, "com.samsung.android.sdk.health.data.internal.ISingleCallback");
    }

    public static SingleCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
        // A local match is used as is, with no parceling; any other binder is wrapped in a proxy
        // that marshals each call.
        return local instanceof SingleCallback ? (SingleCallback) local : new SingleCallbackProxy(binder);
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // INTERFACE_TRANSACTION is answered with the descriptor, so a client can confirm which
        // interface the binder implements.
        if (code != IBinder.INTERFACE_TRANSACTION) {
            switch (code) {
                case 1:
                    // enforceInterface throws if the token written by the proxy does not match,
                    // which stops a mismatched parcel before its fields are read.
                    parcel.enforceInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
                    long id = parcel.readLong();
                    Payload payload = parcel.readInt() != 0 ? Payload.CREATOR.createFromParcel(parcel) : null;
                    onResult(id, payload);
                    return true;
                case 2:
                    parcel.enforceInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
                    long errorId = parcel.readLong();
                    ErrorStatus errorStatus = parcel.readInt() != 0 ? ErrorStatus.CREATOR.createFromParcel(parcel) : null;
                    onError(errorId, errorStatus);
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
        reply.writeString("com.samsung.android.sdk.health.data.internal.ISingleCallback");
        return true;
    }
}
