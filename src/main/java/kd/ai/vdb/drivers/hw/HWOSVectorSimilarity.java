/*
 * Translates a VectorSimilarity to the similarity name stored in an HW vector mapping and back,
 * matching constants by name, e.g. DOT_PRODUCT with inner_product.
 */
package kd.ai.vdb.drivers.hw;

import kd.ai.vdb.objects.VectorSimilarity;

public enum HWOSVectorSimilarity {
    COSINE("cosine"), DOT_PRODUCT("inner_product"), L2("euclidean");

    private final String storeName;

    HWOSVectorSimilarity(String storeName) {
        this.storeName = storeName;
    }

    public static String toStoreSimilarity(VectorSimilarity similarity) {
        return valueOf(similarity.name()).storeName;
    }

    /**
     * An unknown stored name returns null.
     */
    public static VectorSimilarity fromStoreSimilarity(String storeName) {
        for (HWOSVectorSimilarity similarity : values()) {
            if (similarity.storeName.equals(storeName)) {
                return VectorSimilarity.valueOf(similarity.name());
            }
        }
        return null;
    }
}
