/*
 * Translates the library's filter tree into Elasticsearch query builders by visitor dispatch. Each
 * visit method first checks the filter's values against the field's declared type, using a
 * FilterTypeChecker built from the same CollectionMeta. It then builds the matching term, terms,
 * range, match or bool query and applies the filter's boost. BoolFilter recurses by calling accept
 * with this same visitor on every child, so nested filters become nested bool queries. Vector
 * filters are left to subclasses through createVectorQueryBuilder, which receives the shared
 * metadata.
 */
package kd.ai.vdb.drivers.common;

import java.util.ArrayList;
import java.util.List;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.TokenizeType;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;

/**
 * @Description BOS ElasticSearch查询条件转换
 **/
public abstract class BOSESFilterVisitor implements FilterVisitor<QueryBuilder> {
    private final CollectionMeta meta;
    private final FilterTypeChecker checker;

    public BOSESFilterVisitor(CollectionMeta meta){
        this.meta = meta;
        this.checker = new FilterTypeChecker(meta);
    }

    protected CollectionMeta getMeta(){
        return meta;
    }

    public QueryBuilder visit(EqualFilter filter){
        // The DataType array lists the field types allowed for equality; the value becomes an
        // exact term query, which matches the value as indexed without analysing it.
        checker.checkDataType(filter.getFieldName(), new Object[]{filter.getValue()}, new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INT,DataType.BYTE,DataType.INT64, DataType.FLOAT, DataType.BOOL, DataType.DATETIME, DataType.TEXT});

        TermQueryBuilder qb = new TermQueryBuilder(filter.getFieldName(), filter.getValue());
        setBoost(qb,filter);
        return qb;
    }

    @Override
    public QueryBuilder visit(RangeFilter filter) {
        // Only the bounds that are present are type-checked, so an open range such as from=10,
        // to=null checks just 10. Both bounds, nulls included, still go to BOSESRangeQueryBuilder,
        // which receives the field's meta rather than its name.
        List<Object> values = new ArrayList<>();
        if (filter.getFrom() != null){
            values.add(filter.getFrom());
        }
        if(filter.getTo()!=null){
            values.add(filter.getTo());
        }
        checker.checkDataType(filter.getFieldName(), values.toArray(),
                 new DataType[]{DataType.INT, DataType.BYTE, DataType.INT64, DataType.FLOAT, DataType.BOOL, DataType.DATETIME, DataType.DOUBLE});

        BOSESRangeQueryBuilder rangeQueryBuilder = new BOSESRangeQueryBuilder(meta.getField(filter.getFieldName()),filter.getFrom(),filter.isIncludeFrom(),filter.getTo(), filter.isIncludeTo());
        setBoost(rangeQueryBuilder,filter);
        return rangeQueryBuilder;
    }

    public QueryBuilder visit(InFilter filter){
        checker.checkDataType(filter.getFieldName(), filter.getValues(),
                 new DataType[]{DataType.DOUBLE, DataType.INT, DataType.BYTE, DataType.INT64, DataType.FLOAT, DataType.BOOL, DataType.DATETIME, DataType.DOUBLE, DataType.STRING,  DataType.TEXT});

        // A terms query matches a document whose field equals any one of the given values.
        TermsQueryBuilder qb = new TermsQueryBuilder(filter.getFieldName(), filter.getValues());
        setBoost(qb,filter);
        return qb;
    }

    public QueryBuilder visit(BoolFilter filter){
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        setBoost(boolQueryBuilder,filter);
        // AND puts every child in a must clause. Any other operator uses should clauses, and a
        // bool query with only should clauses needs at least one of them to match.
        if(filter.getOperator() == BoolOperator.AND){
            for(Filter f : filter.getFilters()){
                boolQueryBuilder.must(f.accept(this));
            }
        }else{
            for(Filter f : filter.getFilters()){
                boolQueryBuilder.should(f.accept(this));
            }
        }
        return boolQueryBuilder;
    }

    public QueryBuilder visit(TextMatchFilter filter){
        checker.checkDataType(filter.getFieldName(), new Object[]{filter.getText()}, new DataType[]{DataType.STRING, DataType.TEXT});

        QueryBuilder qb = createMatchQueryBuilder(filter);
        setBoost(qb,filter);
        return qb;
    }

    /**
     * matchAny chooses OR, where any analysed token matches, over AND, where all must match; for
     * example, "red apple" with matchAny false needs both tokens. The analyzer is overridden only
     * when a tokenize type is given; with NONE the field's mapped analyzer applies.
     */
    private MatchQueryBuilder createMatchQueryBuilder(TextMatchFilter filter){
        MatchQueryBuilder qb = new MatchQueryBuilder(filter.getFieldName(), filter.getText());
        if(filter.getMatchAny()){
            qb.operator(Operator.OR);
        }else{
            qb.operator(Operator.AND);
        }
        if(filter.getTokenizeType()!=TokenizeType.NONE) {
            qb.analyzer(getTokenizeType(filter.getTokenizeType()));
        }
        return qb;
    }

    private MatchPhraseQueryBuilder createMatchPhraseQueryBuilder(TextMatchFilter filter){
        MatchPhraseQueryBuilder qb = new MatchPhraseQueryBuilder(filter.getFieldName(), filter.getText());
        if(filter.getTokenizeType()!=TokenizeType.NONE) {
            qb.analyzer(getTokenizeType(filter.getTokenizeType()));
        }
        return qb;
    }

    /**
     * Protected so that subclasses can map tokenize types to other analyzer names; the default
     * takes the IK analyzer name from IKTokenizeType.
     */
    protected String getTokenizeType(TokenizeType tokenizeType){
        return IKTokenizeType.from(tokenizeType);
    }

    @Override
    public QueryBuilder visit(VectorFilter filter) {
        QueryBuilder qb = createVectorQueryBuilder(meta, filter);
        setBoost(qb,filter);
        return qb;
    }

    /**
     * A negative boost means unset and leaves the builder's own boost in place. Zero and positive
     * values are applied as given.
     */
    private void setBoost(QueryBuilder qb, Filter filter) {
        if(filter.getBoost()>=0.0f){
            qb.boost(filter.getBoost());
        }
    }

    protected abstract QueryBuilder createVectorQueryBuilder(CollectionMeta collection, VectorFilter filter);
}
