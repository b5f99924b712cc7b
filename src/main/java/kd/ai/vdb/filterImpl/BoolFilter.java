/*
 * Joins child filters with one BoolOperator. Children can themselves be BoolFilters, so conditions
 * nest, and the varargs array is stored as given.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

public class BoolFilter extends Filter {
    private final BoolOperator operator;
    private final Filter[] filters;

    public BoolFilter(BoolOperator operator, Filter... filters) {
        this.operator = operator;
        this.filters = filters;
    }

    public BoolOperator getOperator() {
        return operator;
    }

    public Filter[] getFilters() {
        return filters;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
