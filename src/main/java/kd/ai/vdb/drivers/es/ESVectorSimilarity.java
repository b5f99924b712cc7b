/*
 * Translates a VectorSimilarity to the similarity name stored in a dense_vector mapping and back,
 * matching constants by name, e.g. L2 with l2_norm.
 */
package kd.ai.vdb.drivers.es;

import kd.ai.vdb.objects.VectorSimilarity;

public enum ESVectorSimilarity {
    COSINE("cosine"), DOT_PRODUCT("dot_product"), L2("l2_norm");

    private final String storeName;

    ESVectorSimilarity(String storeName) {
        this.storeName = storeName;
    }

    public static String toStoreSimilarity(VectorSimilarity similarity) {
        return valueOf(similarity.name()).storeName;
    }

    /**
     * An unknown stored name returns null.
     */
    public static VectorSimilarity fromStoreSimilarity(String storeName) {
        for (ESVectorSimilarity similarity : values()) {
            if (similarity.storeName.equals(storeName)) {
                return VectorSimilarity.valueOf(similarity.name());
            }
        }
        return null;
    }
}
