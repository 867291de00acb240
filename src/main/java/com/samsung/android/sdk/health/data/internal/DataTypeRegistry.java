/*
 * Static lookup tables that map data types and their string names to readable fields and aggregate
 * operations, and throw SDK exceptions on unknown input. The static initializer builds the
 * per-type maps first, then flattens every operation set into a name index keyed by toString, so
 * getAggregateOperation can resolve names received as strings. The list getters check the type
 * against the name map, then return a new list each time, so callers cannot alter the shared sets.
 */
package com.samsung.android.sdk.health.data.internal;

import com.samsung.android.sdk.health.data.data.AggregateOperation;
import com.samsung.android.sdk.health.data.error.InvalidRequestException;
import com.samsung.android.sdk.health.data.error.PlatformInternalException;
import com.samsung.android.sdk.health.data.request.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class DataTypeRegistry {
    public static final HashMap aggregateOperationsByName;
    public static final DataTypeAggregateMap aggregateOperationsByType;
    public static final DataTypeNameMap dataTypesByName = new DataTypeNameMap();
    public static final DataTypeReaderMap readFieldsByType;

    public static List getReadFields(DataType dataType) {
        // A type missing from the name map is rejected as a bad request (1001), while a known type
        // with no entry below gives an empty list.
        if (!dataTypesByName.containsValue(dataType)) {
            throw new InvalidRequestException(1001, "Unknown data type");
        }
        if (!readFieldsByType.containsKey(dataType)) {
            return Collections.emptyList();
        }
        return new ArrayList(Objects.requireNonNull(readFieldsByType.get(dataType)));
    }

    static {
        readFieldsByType = new DataTypeReaderMap();
        aggregateOperationsByType = new DataTypeAggregateMap();
        aggregateOperationsByName = new HashMap();
        // If two operations share the same toString, the one met later in iteration replaces the
        // earlier one in the name index.
        for (Set<? extends AggregateOperation> operations : aggregateOperationsByType.values()) {
            for (AggregateOperation aggregateOperation : operations) {
                aggregateOperationsByName.put(aggregateOperation.toString(), aggregateOperation);
            }
        }
    }

    public static List getAggregateOperations(DataType dataType) {
        if (!dataTypesByName.containsValue(dataType)) {
            throw new InvalidRequestException(1001, "Unknown data type");
        }
        if (!aggregateOperationsByType.containsKey(dataType)) {
            return Collections.emptyList();
        }
        return new ArrayList(Objects.requireNonNull(aggregateOperationsByType.get(dataType)));
    }

    public static DataType getDataType(String name) {
        if (dataTypesByName.containsKey(name)) {
            return dataTypesByName.get(name);
        }
        // An unknown name counts as an internal error (9003), not a bad request, unlike the
        // DataType checks above.
        throw new PlatformInternalException(9003, "Type error");
    }

    public static AggregateOperation getAggregateOperation(String name) {
        if (aggregateOperationsByName.containsKey(name)) {
            return (AggregateOperation) aggregateOperationsByName.get(name);
        }
        throw new PlatformInternalException(9003, "Type error");
    }
}
