/*
 * Picks a painless expression for the similarity and passes the query vector as
 * params.query_vector, with the field name written into the source string.
 */
package kd.ai.vdb.drivers.es;

import java.util.Collections;

import kd.ai.vdb.objects.VectorSimilarity;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * Builds the painless script that scores a document by the Elasticsearch 8 vector functions; the
 * score is never negative.
 */
public class ESVectorQueryBuilder {
    public static Script buildScript(String field, double[] vector, VectorSimilarity similarity) {
        String source;
        switch (similarity) {
            case DOT_PRODUCT:
                source = "dotProduct(params.query_vector, '" + field + "') + 1.0";
                break;
            case L2:
                // A distance d becomes 1/(1+d), e.g. d = 3 gives 0.25, so closer vectors score
                // higher.
                source = "1 / (1 + l2norm(params.query_vector, '" + field + "'))";
                break;
            // COSINE and any other similarity land here; adding 1.0 moves cosine's range of -1 to
            // 1 into 0 to 2.
            default:
                source = "cosineSimilarity(params.query_vector, '" + field + "') + 1.0";
        }
        return new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, source, Collections.singletonMap("query_vector", vector));
    }
}
