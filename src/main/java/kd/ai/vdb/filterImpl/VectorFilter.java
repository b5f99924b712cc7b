/*
 * Holds a vector field name and a query vector; the ES and HW visitors turn it into a script score
 * over all documents using the field's declared similarity.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

public class VectorFilter extends Filter {
    private final String fieldName;
    private final double[] vector;

    public VectorFilter(String fieldName, double[] vector) {
        this.fieldName = fieldName;
        this.vector = vector;
    }

    public String getFieldName() {
        return fieldName;
    }

    public double[] getVector() {
        return vector;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
