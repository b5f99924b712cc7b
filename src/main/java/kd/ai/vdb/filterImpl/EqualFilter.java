/*
 * Holds a field name and a single value of any type; accept dispatches to visit(EqualFilter),
 * where a driver builds its query, e.g. tag = "novel" in Example.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

public class EqualFilter extends Filter {
    private final String fieldName;
    private final Object value;

    public EqualFilter(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
