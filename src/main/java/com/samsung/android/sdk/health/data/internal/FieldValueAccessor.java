/*
 * Reads field values out of a data point, either whole or at a given index.
 */
package com.samsung.android.sdk.health.data.internal;

import com.samsung.android.sdk.health.data.data.Field;

import java.util.Set;

public interface FieldValueAccessor {
    Set getFields();

    Object getValue(Field field, Object dataPoint);

    Object getValueAt(Field field, Object dataPoint, int index);
}
