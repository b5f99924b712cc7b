/*
 * Overrides only the vector case of the shared filter visitor, using ESVectorQueryBuilder's
 * scripts.
 */
package kd.ai.vdb.drivers.es;

import kd.ai.vdb.drivers.common.BOSESFilterVisitor;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionMeta;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;

public class ESFilterVisitor extends BOSESFilterVisitor {
    public ESFilterVisitor(CollectionMeta meta) {
        super(meta);
    }

    @Override
    protected QueryBuilder createVectorQueryBuilder(CollectionMeta collection, VectorFilter filter) {
        // match_all sends every document through the script score for the field's declared
        // similarity; getVectorField returns null when the field is missing or is not a vector.
        return new ScriptScoreQueryBuilder(QueryBuilders.matchAllQuery(), ESVectorQueryBuilder.buildScript(filter.getFieldName(),
                filter.getVector(), collection.getVectorField(filter.getFieldName()).getSimilarity()));
    }
}
