/*
 * Wraps one arbitrary value so it can cross a Binder call. The parcel constructor and
 * writeToParcel both delegate to ParcelValues, so reading must mirror writing.
 */
package com.samsung.android.sdk.health.data.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class Payload implements Parcelable {
    public static final Parcelable.Creator<Payload> CREATOR = new PayloadCreator();
    public final Object value;

    @Override
    public final int describeContents() {
        return 0;
    }

    public Payload(Object value) {
        this.value = value;
    }

    public Payload(Parcel parcel) {
        this.value = ParcelValues.readValue(parcel);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        ParcelValues.writeValue(parcel, this.value);
    }
}
