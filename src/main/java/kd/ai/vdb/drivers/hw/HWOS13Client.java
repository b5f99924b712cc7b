/*
 * Connects the shared Elasticsearch-style vector client to a cloud OpenSearch service, mapping
 * collection metadata to index settings and field mappings, reading mappings back into field
 * metadata, and writing vector searches as script_score JSON. Shard and replica defaults start at
 * 5 and 2 and are overwritten from config inside createClient; createFieldMapping reads them
 * later, so config values only take effect once createClient has run. Filters pass through
 * HWOSFilterVisitor both in search requests and in filter query builders. Feature detection
 * combines a server version prefix check with a lookup of the analysis-ik plugin.
 */
package kd.ai.vdb.drivers.hw;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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

import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;

public class HWOS13Client extends VDBBOSESClient {

    /**
     * Fallbacks for new indexes when the collection does not set its own counts; mutable because
     * createClient replaces them from config.
     */
    private int defaultShards;
    private int defaultReplicas;

    public HWOS13Client() {
        defaultShards = 5;
        defaultReplicas = 2;
    }

    @Override
    protected void checkVersion() {
    }

    @Override
    protected RestHighLevelClient createClient(VDBClientConfig config) {
        // The properties shardsnumber and replicasnumber override the defaults, with the current
        // values passed to getIntConfig as the fallback.
        defaultShards = getIntConfig(config.getProperty("shardsnumber"), defaultShards);
        defaultReplicas = getIntConfig(config.getProperty("replicasnumber"), defaultReplicas);

        SSLContext sc;
        try {
            // Passing null key and trust managers to init makes the JDK use its default key store
            // and trust store, with a fresh SecureRandom.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new VDBException("init hw opensearch client error:"+getExInfo(e), e);
        }
        // The stock hostname verifier is kept, so the certificate must still match the host name.
        SSLIOSessionStrategy sessionStrategy = new SSLIOSessionStrategy(sc, SSLIOSessionStrategy.getDefaultHostnameVerifier());
        RestClientBuilder builder = createRestClientBuilder(config, httpClientBuilder -> {
            httpClientBuilder.disableAuthCaching();
            // Only the first configured host decides whether the SSL strategy is set, so a list
            // mixing http and https hosts follows whatever the first one uses.
            if (config.getHosts()[0].isHttps()) {
                httpClientBuilder.setSSLStrategy(sessionStrategy);
            }
            httpClientBuilder.setDefaultCredentialsProvider(createCredentialsProvider(config.getUser(), config.getPassword()));
        });

        // The client comes from BOSESClientManager rather than being built here, and is pinged
        // before it is returned; a false ping or an IOException becomes a VDBException, so no
        // client that failed the ping reaches the caller.
        RestHighLevelClient client = BOSESClientManager.current().getOrCreate(config, builder);
        try {
            if (!client.ping(RequestOptions.DEFAULT)) {
                throw new VDBException("ping huawei opensearch failed");
            }
        } catch (IOException e) {
            throw new VDBException("connect huawei opensearch error:"+getExInfo(e), e);
        }
        return client;
    }

    @Override
    protected String buildSearchRequest(CollectionMeta collection, String destVectorFieldName, double[] destVector, int topk, Filter filter) {
        // With topk 10 and no filter this yields {"size":10,"query": {"script_score": {"query":
        // {"match_all": {}},"script":{"source":...,"params":...} }}}.
        String fmt = "{\"size\":%d,\"query\": {\"script_score\": {\"query\": %s,\"script\":%s }}}";
        VectorSimilarity similarity = collection.getVectorField(destVectorFieldName).getSimilarity();
        Script script = HWOSVectorQueryBuilder.buildScript(destVectorFieldName, destVector, similarity);
        Map<String, Object> jsonMap = new HashMap<>();
        // Script source and params go through Jackson so the query vector inside params is written
        // as a JSON array.
        jsonMap.put("source", script.getIdOrCode());
        jsonMap.put("params", script.getParams());
        ObjectMapper mapper = new ObjectMapper();
        try {
            String query;
            if (filter == null) {
                query = "{\"match_all\": {}}";
            } else {
                // The visitor returns a query builder whose toString output is its JSON form,
                // inserted unchanged into the template.
                query = filter.accept(new HWOSFilterVisitor(collection)).toString();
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

        // Collection shard counts above zero win; zero or negative falls back to the default.
        int shards = defaultShards;
        if (collection.getShards() > 0) {
            shards = collection.getShards();
        }
        int replicas = defaultReplicas;
        // Unlike shards, a replica count of zero is accepted, so only negative values use the
        // default; for example shards 0 and replicas 0 give 5 shards and 0 replicas when config
        // does not override.
        if (collection.getReplicas() >= 0) {
            replicas = collection.getReplicas();
        }

        builder.startObject();

        // index.vector is true only when the collection has a vector field.
        builder.startObject("settings")
                .field("index.vector", collection.hasVector())
                .field("index.number_of_shards", shards)
                .field("index.number_of_replicas", replicas)
                .endObject();
        builder.startObject("mappings");
        // The dynamic mapping mode comes from HWOS13Config rather than from the collection.
        builder.field("dynamic", HWOS13Config.current().getDynamicMode());
            builder.startObject("properties");
            appendFieldMetas(builder, collection.getFields());
            builder.endObject();
        builder.endObject().endObject();
        return builder;
    }

    private static void appendFieldMetas(XContentBuilder builder, FieldMeta[] fields) throws IOException {
        for (FieldMeta field : fields) {
            // This check runs before system fields are skipped, so a non-double vector field is
            // rejected even when it is a system field.
            if (field instanceof VectorFieldMeta && ((VectorFieldMeta) field).getVectorType() != DataType.DOUBLE) {
                throw new VDBException("vector field must be double type");
            }
            // system fields are not mapped
            if (field.isSystemField()) continue;
            builder.startObject(field.getName());
            {
                builder.field("type", HWOSDataType.from(field.getDataType()));
                if (field instanceof VectorFieldMeta) {
                    // Every vector field gets indexing on, its dimension, the stored metric name
                    // and the fixed GRAPH algorithm.
                    builder.field("indexing", true);
                    builder.field("dimension", ((VectorFieldMeta) field).getDims());
                    builder.field("metric", HWOSVectorSimilarity.toStoreSimilarity(((VectorFieldMeta) field).getSimilarity()));
                    builder.field("algorithm", "GRAPH");
                } else if (field instanceof TextFieldMeta) {
                    TokenizeType tokenizeType = ((TextFieldMeta)field).getTokenizeType();
                    // A NONE tokenizer leaves the text unindexed with no analyzer; any other type
                    // is indexed with the matching IK analyzer name.
                    if (tokenizeType == TokenizeType.NONE) {
                        builder.field("index", false);
                    } else {
                        builder.field("index", true);
                        builder.field("analyzer", IKTokenizeType.from(tokenizeType));
                    }
                }
            }
            builder.endObject();
        }
    }

    /**
     * Adding fields sends only a properties block, with no settings or dynamic mode, since the
     * index already exists.
     */
    @Override
    protected XContentBuilder createAddFieldsMapping(String collectionName, FieldMeta[] fields) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        builder.startObject("properties");
        appendFieldMetas(builder, fields);
        builder.endObject().endObject();
        return builder;
    }

    @Override
    protected QueryBuilder createFilterQueryBuilder(CollectionMeta collection, Filter filter) {
        return filter.accept(new HWOSFilterVisitor(collection));
    }

    @Override
    protected VectorFieldMeta buildVectorField(Map<String, Object> mapping, String field) {
        // The mapping must hold dimension as a String; the cast and parse turn, say, "768" into
        // 768.
        int dims = Integer.parseInt((String) mapping.get("dimension"));
        String similarity = (String) mapping.get("metric");
        VectorSimilarity vectorSimilarity = HWOSVectorSimilarity.fromStoreSimilarity(similarity);
        // The vector element type is read from dim_type, not from the type entry.
        String dimType = (String) mapping.get("dim_type");
        DataType vectorType = HWOSDataType.to(dimType);
        return new VectorFieldMeta(field, vectorType, dims, vectorSimilarity);
    }

    @Override
    protected TextFieldMeta buildTextField(Map<String, Object> mapping, String field) {
        // the tokenize type is not read from the mapping
        return FieldMeta.text(field, TokenizeType.NONE);
    }

    /**
     * Builds a new set on each call: VECTOR_SEARCH if the version check passes, KEYWORD_SEARCH if
     * the analysis-ik plugin is installed, possibly neither.
     */
    public Set<ServerFeatures> getFeatures() {
        Set<ServerFeatures> features = new HashSet<>();
        if (validVersion()) {
            features.add(ServerFeatures.VECTOR_SEARCH);
        }
        String ikPluginName = "analysis-ik";
        if (containsPlugin(ikPluginName)) {
            features.add(ServerFeatures.KEYWORD_SEARCH);
        }
        return features;
    }

    protected boolean validVersion() {
        String version = getVersion();
        // Valid only when the reported version string starts with "7.10"; getVersion must return
        // non-null here.
        boolean valid = version.startsWith("7.10");
        if (!valid) {
            log.warn("invalidate CSS opensearch version:"+version+" , only support 1.3.6");
        }
        return valid;
    }

    @Override
    protected DataType getDataType(String dataType) {
        return HWOSDataType.to(dataType);
    }

    /**
     * Always reports false to the base class for this driver.
     */
    @Override
    protected boolean canBeClose() {
        return false;
    }

    // 得到信任所有证书的自定义信任管理器数组
    private final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    } };
}
