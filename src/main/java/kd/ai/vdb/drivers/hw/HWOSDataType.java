/*
 * Pairs each DataType with the HW driver's mapping type name by constant name; of all entries,
 * only VECTOR differs from ESDataType, mapping to vector.
 */
package kd.ai.vdb.drivers.hw;

import kd.ai.vdb.objects.DataType;

public enum HWOSDataType {
    STRING("keyword"), TEXT("text"), BOOL("boolean"), BYTE("byte"), INT("integer"), INT64("long"), FLOAT("float"),
    DOUBLE("double"), DATETIME("date"), VECTOR("vector");

    private final String typeName;

    HWOSDataType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * A DataType constant with no same-named entry here makes valueOf throw
     * IllegalArgumentException.
     */
    public static String from(DataType dataType) {
        return valueOf(dataType.name()).typeName;
    }

    /**
     * An unknown type name returns null.
     */
    public static DataType to(String typeName) {
        for (HWOSDataType type : values()) {
            if (type.typeName.equals(typeName)) {
                return DataType.valueOf(type.name());
            }
        }
        return null;
    }
}
