/*
 * Distance measures a vector field can declare; the tests use L2 and COSINE.
 */
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE, DOT_PRODUCT, L2
}
