/*
 * Field data types; TextFieldMeta always takes TEXT and VectorFieldMeta VECTOR.
 */
package kd.ai.vdb.objects;

public enum DataType {
    STRING, TEXT, BOOL, BYTE, INT, INT64, FLOAT, DOUBLE, DATETIME, VECTOR
}
