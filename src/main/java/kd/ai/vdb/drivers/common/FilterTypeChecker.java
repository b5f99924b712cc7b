/*
 * Validates a filter before any query is built, throwing VDBException at the first problem it
 * finds.
 */
package kd.ai.vdb.drivers.common;

import java.util.Arrays;
import java.util.Date;

import kd.ai.vdb.VDBException;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;

/**
 * Checks a filter's field and values against the collection's metadata.
 */
public class FilterTypeChecker {
    private final CollectionMeta meta;

    public FilterTypeChecker(CollectionMeta meta) {
        this.meta = meta;
    }

    /**
     * Checks run in this order: the field must exist, its type must be in allowed, then each value
     * must fit that type. An empty values array passes once both field checks succeed.
     */
    public void checkDataType(String fieldName, Object[] values, DataType[] allowed) {
        FieldMeta field = meta.getField(fieldName);
        if (field == null) {
            throw new VDBException("field not exists:" + fieldName);
        }
        if (!Arrays.asList(allowed).contains(field.getDataType())) {
            throw new VDBException("field " + fieldName + " of type " + field.getDataType() + " not supported by this filter");
        }
        for (Object value : values) {
            if (!fits(field.getDataType(), value)) {
                throw new VDBException("value " + value + " not match the type " + field.getDataType() + " of field " + fieldName);
            }
        }
    }

    /**
     * Integer types accept only whole-number boxes, so 3 fits INT but 3.0 does not, while FLOAT
     * and DOUBLE accept any Number, 3 included. DATETIME takes a Date or a Long of epoch
     * milliseconds. A null value fits no type, and VECTOR or any other type falls to default and
     * fails.
     */
    private static boolean fits(DataType dataType, Object value) {
        switch (dataType) {
            case STRING:
            case TEXT:
                return value instanceof String;
            case BOOL:
                return value instanceof Boolean;
            case BYTE:
            case INT:
            case INT64:
                return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long;
            case FLOAT:
            case DOUBLE:
                return value instanceof Number;
            case DATETIME:
                return value instanceof Date || value instanceof Long;
            default:
                return false;
        }
    }
}
