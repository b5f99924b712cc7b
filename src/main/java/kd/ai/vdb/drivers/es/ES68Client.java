/*
 * Elasticsearch driver built on the shared BOS client base. It creates and pings the REST
 * high-level client, accepts server versions 8.15 to 8.19, and reports vector and keyword search
 * features from the version and the analysis-ik plugin. It turns CollectionMeta into index
 * settings and mappings, and reads stored mappings back into vector and text field metadata.
 * Searches are sent as a script_score query whose inner query comes from ESFilterVisitor and whose
 * scoring script comes from ESVectorQueryBuilder. createClient sets the default shard and replica
 * counts that createFieldMapping reads later, so createClient must run first.
 */
package kd.ai.vdb.drivers.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import kd.ai.vdb.Filter;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.drivers.common.BOSESClientManager;
import kd.ai.vdb.drivers.common.IKTokenizeType;
import kd.ai.vdb.drivers.common.VDBBOSESClient;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.util.StringUtils;

import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;

public class ES68Client extends VDBBOSESClient {
    /**
     * Read by canBeClose to decide whether this driver may close its client.
     */
    private boolean isSingleInstance = false;

    /**
     * Used by createFieldMapping when a collection leaves shards or replicas unset; createClient
     * overwrites both from configuration.
     */
    private int defaultShards = 5;
    private int defaultReplicas = 2;

    @Override
    protected RestHighLevelClient createClient(VDBClientConfig vdbClientConfig) {
        // When ai.es.region is set, both the client and its shards/replicas settings come from
        // ElasticSearchFactory for that region. Otherwise the client is built from the hosts, user
        // and password in the config, and the counts come from the config's own properties. Either
        // way 5 and 2 are passed to getIntConfig as fallbacks.
        String region = vdbClientConfig.getProperty("ai.es.region");
        int defaultShards = 5;
        int defaultReplicas = 2;
        this.isSingleInstance = true;
        RestHighLevelClient client;
        if (!StringUtils.isEmpty(region)) {
            client = ElasticSearchFactory.getEsClient(region);
            Map<String, String> bosConfig = ElasticSearchFactory.getServerConfig(region);
            this.defaultShards = getIntConfig(bosConfig.get("shardsnumber"),defaultShards);
            this.defaultReplicas = getIntConfig(bosConfig.get("replicasnumber"),defaultReplicas);
        } else {
            client = createHighLevelClient(vdbClientConfig);
            this.defaultShards = getIntConfig(vdbClientConfig.getProperty("shardsnumber"),defaultShards);
            this.defaultReplicas = getIntConfig(vdbClientConfig.getProperty("replicasnumber"),defaultReplicas);
        }
        // Checked after either branch, so shardsnumber=0 is rejected while replicasnumber=0 is
        // accepted.
        if (this.defaultShards < 1) {
            throw new IllegalArgumentException("shards can't less than 1");
        }
        if (this.defaultReplicas < 0) {
            throw new IllegalArgumentException("replicas must big than 0");
        }
        try {
            // A client is returned only if the server answers the ping. A false ping raises
            // VDBException, and an I/O error is wrapped in RuntimeException.
            if (!client.ping(RequestOptions.DEFAULT)) {
                throw new VDBException("ping server failed");
            }
            return client;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private RestHighLevelClient createHighLevelClient(VDBClientConfig config) {
        if (ArrayUtils.isEmpty(config.getHosts())) {
            throw new IllegalArgumentException("must have one host at least ");
        }

        // The callback sets credentials when a user is configured and otherwise disables auth
        // caching. It also sets the SSL context, which is null for plain HTTP.
        RestClientBuilder restClientBuilder = createRestClientBuilder(config,(httpAsyncClientBuilder -> {
            if(StringUtils.isEmpty(config.getUser())){
                httpAsyncClientBuilder.disableAuthCaching();
            }else {
                httpAsyncClientBuilder.setDefaultCredentialsProvider(createCredentialsProvider(config.getUser(), config.getPassword()));
            }

            httpAsyncClientBuilder.setSSLContext(createSslContext(config));
        }));
        // The built RestClientBuilder is handed to BOSESClientManager together with the config,
        // and the manager returns the client to use.
        return BOSESClientManager.current().getOrCreate(config, restClientBuilder);
    }

    private SSLContext createSslContext(VDBClientConfig config) {
        SSLContext sslContext;
        try {
            // Only the first host's scheme decides, and any exception while building the default
            // context yields null as well.
            if (config.getHosts()[0].isHttps()) {
                sslContext = SSLContexts.createDefault();
            } else {
                sslContext = null;
            }
        } catch (Exception e) {
            sslContext = null;
        }
        return sslContext;
    }

    @Override
    protected void checkVersion() {
        validVersion();
    }

    protected boolean validVersion(){
        String verNumber = getVersion();
        // Prefix match, so "8.15.2" passes while "8.2.0" and "7.17.0" fail. A failure only logs a
        // warning, so checkVersion never rejects a server.
        boolean valid = verNumber.startsWith("8.15") || verNumber.startsWith("8.16") || verNumber.startsWith("8.17") || verNumber.startsWith("8.18") || verNumber.startsWith("8.19");
        if(!valid){
            log.warn("invalidate ES version:" + verNumber + " , only support 8.15-19.x");
        }
        return valid;
    }

    public Set<ServerFeatures> getFeatures() {
        Set<ServerFeatures> features = new HashSet<>();
        // VECTOR_SEARCH needs a supported version; KEYWORD_SEARCH needs the analysis-ik plugin,
        // because indexed text fields use IK analyzer names.
        if(validVersion()){
            features.add(ServerFeatures.VECTOR_SEARCH);
        }
        String ikPluginName = "analysis-ik";
        if(containsPlugin(ikPluginName)){
            features.add(ServerFeatures.KEYWORD_SEARCH);
        }
        return features;
    }

    @Override
    protected String buildSearchRequest(CollectionMeta collection, String destVectorFieldName, double[] destVector, int topk, Filter filter) {
        // The placeholders take topk, the filter query JSON and the script JSON. For example,
        // topk=10 with no filter gives {"size":10,"query": {"script_score": {"query":
        // {"match_all": {}},"script":{...} }}}.
        String fmt="{\"size\":%d,\"query\": {\"script_score\": {\"query\": %s,\"script\":%s }}}";

        VectorSimilarity similarity = collection.getVectorField(destVectorFieldName).getSimilarity();
        Script script = ESVectorQueryBuilder.buildScript(destVectorFieldName, destVector, similarity);
        // The script is written by hand as source plus params through Jackson because it is
        // embedded into the string template, not sent as a builder.
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("source", script.getIdOrCode());
        jsonMap.put("params", script.getParams());
        ObjectMapper mapper = new ObjectMapper();
        try {
            String query;
            if (filter == null) {
                query = "{\"match_all\": {}}";
            } else {
                // The query builder's toString supplies its JSON form for the template.
                query = filter.accept(new ESFilterVisitor(collection)).toString();
            }
            String jsonScript = mapper.writeValueAsString(jsonMap);
            return String.format(fmt, topk, query, jsonScript);
        } catch (IOException e) {
            throw new VDBException("buildRequestJson error:"+getExInfo(e),e);
        }
    }

    @Override
    protected XContentBuilder createFieldMapping(CollectionMeta collection) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        // A collection's shards override the default only when positive, and its replicas only
        // when not negative, so replicas=0 is kept. For example, shards=0 and replicas=-1 both
        // fall back to the configured defaults.
        int shards = defaultShards;
        if(collection.getShards()>0){
            shards = collection.getShards();
        }
        int replicas = defaultReplicas;
        if(collection.getReplicas()>=0){
            replicas = collection.getReplicas();
        }

        builder.startObject();
        {
            builder.startObject("settings")
                    .field("number_of_shards", shards)
                    .field("number_of_replicas", replicas);
            // The index-wide default similarity, which scores text matches, comes from ES68Config,
            // as does the dynamic mapping mode below.
            builder.startObject("similarity")
                    .startObject("default")
                    .field("type", ES68Config.current().getDefaultScoreMethod())
                    .endObject()
                    .endObject();
            builder.endObject();
            builder.startObject("mappings");
            {
                builder.startObject("properties");
                appendFieldMetas(builder, collection.getFields());
                builder.endObject();

                builder.field("dynamic",ES68Config.current().getDynamicMode());
            }
            builder.endObject();
        }
        builder.endObject();
        return builder;
    }

    private static void appendFieldMetas(XContentBuilder builder, FieldMeta[] fields) throws IOException {
        // The vector type check runs before system fields are skipped, so even a system vector
        // field that is not DOUBLE is rejected.
        for(FieldMeta field: fields){
            if(field instanceof VectorFieldMeta){
                if(((VectorFieldMeta) field).getVectorType()!=DataType.DOUBLE){
                    throw new VDBException("ES vector field must be double type");
                }
            }

            if(field.isSystemField()){
                continue;
            }

            builder.startObject(field.getName());
            // Each type name comes from ESDataType. Vectors add dims and the stored similarity
            // name. Text with tokenize type NONE is mapped as not indexed; other text is indexed
            // with the IK analyzer name.
            builder.field("type", ESDataType.from(field.getDataType()));
            if(field instanceof VectorFieldMeta){
                builder.field("dims",((VectorFieldMeta) field).getDims());
                builder.field("similarity", ESVectorSimilarity.toStoreSimilarity(((VectorFieldMeta) field).getSimilarity()));
            }else if(field instanceof TextFieldMeta){
                TokenizeType tokenizeType = ((TextFieldMeta)field).getTokenizeType();
                if(tokenizeType==TokenizeType.NONE){
                    builder.field("index", false);
                }else{
                    builder.field("index", true);
                    builder.field("analyzer", IKTokenizeType.from(tokenizeType));
                }
            }
            builder.endObject();
        }
    }

    @Override
    protected XContentBuilder createAddFieldsMapping(String collectionName, FieldMeta[] fields) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        {
            builder.startObject("properties");
            appendFieldMetas(builder, fields);
            builder.endObject();
        }
        builder.endObject();
        return builder;
    }

    @Override
    protected boolean canBeClose() {
        return !isSingleInstance;
    }

    @Override
    protected QueryBuilder createFilterQueryBuilder(CollectionMeta meta, Filter filter) {
        // The same ESFilterVisitor is used for plain filter queries and for the inner query of
        // vector searches.
        return filter.accept(new ESFilterVisitor(meta));
    }

    @Override
    protected DataType getDataType(String dataType) {
        return ESDataType.to(dataType);
    }

    @Override
    protected VectorFieldMeta buildVectorField(Map<String, Object> mapping, String field) {
        // Reverses appendFieldMetas by reading dims and the stored similarity name back from the
        // field's mapping.
        int dims = (int)mapping.get("dims");
        String similarity = (String)mapping.get("similarity");
        VectorSimilarity vectorSimilarity = ESVectorSimilarity.fromStoreSimilarity(similarity);
        return new VectorFieldMeta(field, DataType.DOUBLE, dims, vectorSimilarity);
    }

    @Override
    protected TextFieldMeta buildTextField(Map<String, Object> mapping, String field) {
        // A missing index flag counts as true. An indexed field's analyzer name is mapped back
        // through IKTokenizeType; index=false gives NONE, mirroring how appendFieldMetas writes
        // it.
        boolean index = (boolean)mapping.getOrDefault("index",true);
        if(index){
            String analyzer = (String)mapping.get("analyzer");
            return FieldMeta.text(field, IKTokenizeType.to(analyzer));
        }
        return FieldMeta.text(field, TokenizeType.NONE);
    }
}
