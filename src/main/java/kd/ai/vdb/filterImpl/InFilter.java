/*
 * Holds a field name and any number of values given as varargs: InFilter("tag", "a", "b") stores
 * {"a", "b"}, and no values store an empty array.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

public class InFilter extends Filter {
    private final String fieldName;
    private final Object[] values;

    public InFilter(String fieldName, Object... values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
