/*
 * Vector field description: its own data type is always VECTOR, while vectorType names the
 * component type, dims the vector length and similarity the distance measure, all fixed at
 * construction.
 */
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {
    private final DataType vectorType;
    private final int dims;
    private final VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType vectorType, int dims, VectorSimilarity similarity) {
        super(name, DataType.VECTOR);
        this.vectorType = vectorType;
        this.dims = dims;
        this.similarity = similarity;
    }

    public DataType getVectorType() {
        return vectorType;
    }

    public int getDims() {
        return dims;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }
}
