package kd.ai.vdb.drivers.hw;

import java.util.Map;

import kd.ai.vdb.objects.VectorSimilarity;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * Builds the painless script that scores a document by the vector functions of the Huawei CSS
 * painless extension; the score is never negative.
 */
public class HWOSVectorQueryBuilder {
    public static Script buildScript(String field, double[] vector, VectorSimilarity similarity) {
        String source;
        switch (similarity) {
            case DOT_PRODUCT:
                source = "innerproduct(params.vector, doc[params.field]) + 1.0";
                break;
            case L2:
                source = "1 / (1 + euclidean(params.vector, doc[params.field]))";
                break;
            default:
                source = "cosine(params.vector, doc[params.field]) + 1.0";
        }
        return new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, source, Map.of("vector", vector, "field", field));
    }
}
