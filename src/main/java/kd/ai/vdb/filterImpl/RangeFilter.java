/*
 * Holds a field name, two bounds, and a flag per bound saying whether it is inclusive; e.g. from
 * 1990 inclusive to 2000 exclusive describes 1990 <= year < 2000. The bounds are Objects, so
 * numbers, dates or other values reach the visitor unchanged.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

public class RangeFilter extends Filter {
    private final String fieldName;
    private final Object from;
    private final boolean includeFrom;
    private final Object to;
    private final boolean includeTo;

    public RangeFilter(String fieldName, Object from, boolean includeFrom, Object to, boolean includeTo) {
        this.fieldName = fieldName;
        this.from = from;
        this.includeFrom = includeFrom;
        this.to = to;
        this.includeTo = includeTo;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFrom() {
        return from;
    }

    public boolean isIncludeFrom() {
        return includeFrom;
    }

    public Object getTo() {
        return to;
    }

    public boolean isIncludeTo() {
        return includeTo;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
