package com.samsung.android.sdk.health.data.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of ISingleCallback. Subclasses implement onResult and onError, which onTransact
 * invokes for calls arriving through the binder.
 */
public abstract class SingleCallbackStub extends Binder implements SingleCallback {
    public static final int DEFAULT_CODE = 0;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Registering this object under the descriptor lets queryLocalInterface return it, so
     * same-process callers get it directly without parcels.
     */
    public SingleCallbackStub() {
        attachInterface(this, "com.samsung.android.sdk.health.data.internal.ISingleCallback");
    }

    /**
     * A null binder gives null. A local stub is returned as is, and any other binder is wrapped in
     * a SingleCallbackProxy.
     */
    public static SingleCallback asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
        return (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof SingleCallback)) ? new SingleCallbackProxy(iBinder) : (SingleCallback) iInterfaceQueryLocalInterface;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        Payload payloadCreateFromParcel;
        ErrorStatus errorStatusCreateFromParcel;
        // 1598968902 is the interface descriptor query transaction.
        if (code != 1598968902) {
            switch (code) {
                case 1:
                    // This rejects parcels without the matching interface token. Reads must follow
                    // the proxy's write order: id, presence flag, then value.
                    parcel.enforceInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
                    long id = parcel.readLong();
                    if (parcel.readInt() != 0) {
                        payloadCreateFromParcel = Payload.CREATOR.createFromParcel(parcel);
                    } else {
                        payloadCreateFromParcel = null;
                    }
                    onResult(id, payloadCreateFromParcel);
                    return true;
                case 2:
                    parcel.enforceInterface("com.samsung.android.sdk.health.data.internal.ISingleCallback");
                    long errorId = parcel.readLong();
                    if (parcel.readInt() != 0) {
                        errorStatusCreateFromParcel = ErrorStatus.CREATOR.createFromParcel(parcel);
                    } else {
                        errorStatusCreateFromParcel = null;
                    }
                    onError(errorId, errorStatusCreateFromParcel);
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
        // The descriptor query is answered with the interface name; this path writes to reply, so
        // it needs a non-null reply parcel.
        reply.writeString("com.samsung.android.sdk.health.data.internal.ISingleCallback");
        return true;
    }
}
