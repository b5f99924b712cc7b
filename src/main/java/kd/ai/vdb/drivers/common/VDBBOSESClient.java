/*
 * Base of the drivers: each public method is one job, which runs the driver's hooks and talks to
 * the server through the low-level REST client.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.ai.vdb.Filter;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.bos.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * connect must run before any other job, because every request goes through the client field and
 * that field is null until connect sets it. This class owns the HTTP calls and the response
 * parsing, while subclasses supply the protocol details through the abstract hooks at the end.
 */
public abstract class VDBBOSESClient {
    /**
     * Unknown JSON properties are ignored, so response models map only the fields they declare;
     * MAP_TYPE lets convertValue produce a Map<String, Object>.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {};

    protected final Log log = LogFactory.getLog(getClass());

    private RestHighLevelClient client;

    /**
     * The client is assigned before checkVersion runs, so a check that calls getVersion or
     * containsPlugin already has a connection.
     */
    public void connect(VDBClientConfig config) {
        client = createClient(config);
        checkVersion();
    }

    public abstract Set<ServerFeatures> getFeatures();

    public void createCollection(CollectionMeta collection) {
        // A PUT on the collection name creates the index with the mapping from createFieldMapping.
        call("create collection", () -> send("PUT", "/" + collection.getName(), Strings.toString(createFieldMapping(collection))));
    }

    public void addFields(String collectionName, FieldMeta... fields) {
        // A PUT on /name/_mapping adds the given fields to the existing index's mapping.
        call("add fields", () -> send("PUT", "/" + collectionName + "/_mapping", Strings.toString(createAddFieldsMapping(collectionName, fields))));
    }

    public CollectionMeta getCollection(String collectionName) {
        return call("get collection", () -> {
            // path never returns null. If the response lacks this collection's properties, the
            // loop sees no fields and a CollectionMeta with none comes back.
            JsonNode properties = send("GET", "/" + collectionName + "/_mapping", null).path(collectionName).path("mappings").path("properties");
            List<FieldMeta> fields = new ArrayList<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = properties.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> property = it.next();
                Map<String, Object> mapping = MAPPER.convertValue(property.getValue(), MAP_TYPE);
                DataType dataType = getDataType((String) mapping.get("type"));
                // Vector and text fields need their extra mapping settings, which the hooks read;
                // any other type keeps only its name and type.
                if (dataType == DataType.VECTOR) {
                    fields.add(buildVectorField(mapping, property.getKey()));
                } else if (dataType == DataType.TEXT) {
                    fields.add(buildTextField(mapping, property.getKey()));
                } else {
                    fields.add(new FieldMeta(property.getKey(), dataType));
                }
            }
            return new CollectionMeta(collectionName, fields.toArray(new FieldMeta[0]));
        });
    }

    public void insert(String collectionName, Map<String, Map<String, Object>> docsById) {
        BulkResponseInfo info = call("insert", () -> {
            StringBuilder body = new StringBuilder();
            // The bulk body is newline-delimited JSON: for each document, an action line naming
            // the index and id, then the document's source, each ending in a newline.
            for (Map.Entry<String, Map<String, Object>> doc : docsById.entrySet()) {
                body.append(MAPPER.writeValueAsString(Map.of("index", Map.of("_index", collectionName, "_id", doc.getKey())))).append('\n');
                body.append(MAPPER.writeValueAsString(doc.getValue())).append('\n');
            }
            // refresh=true makes the documents searchable as soon as the call returns.
            return MAPPER.treeToValue(send("POST", "/_bulk?refresh=true", body.toString()), BulkResponseInfo.class);
        });
        // A bulk call can succeed as a whole while single items fail, so the errors flag is
        // checked after it.
        if (info.isErrors()) {
            throw new VDBException("insert error:" + info.getErrorInfo(false));
        }
    }

    public List<Map<String, Object>> search(String collectionName, String vectorField, double[] vector, int topk, Filter filter) {
        // The mapping is fetched first, one extra GET per search, so the hook builds the body from
        // current field metadata.
        return searchHits(collectionName, buildSearchRequest(getCollection(collectionName), vectorField, vector, topk, filter));
    }

    public List<Map<String, Object>> query(String collectionName, Filter filter, int size) {
        QueryBuilder query = createFilterQueryBuilder(getCollection(collectionName), filter);
        // A QueryBuilder's toString is its JSON, so size 10 gives {"size":10,"query":{...}}.
        return searchHits(collectionName, "{\"size\":" + size + ",\"query\":" + query + "}");
    }

    private List<Map<String, Object>> searchHits(String collectionName, String body) {
        return call("search", () -> {
            List<Map<String, Object>> hits = new ArrayList<>();
            // A response without hits.hits yields an empty list.
            for (JsonNode hit : send("POST", "/" + collectionName + "/_search", body).path("hits").path("hits")) {
                Map<String, Object> doc = MAPPER.convertValue(hit.path("_source"), MAP_TYPE);
                // _id and _score are put into each source map and overwrite any source fields of
                // the same names; a missing or null score reads as 0.0.
                doc.put("_id", hit.path("_id").asText());
                doc.put("_score", hit.path("_score").asDouble());
                hits.add(doc);
            }
            return hits;
        });
    }

    public void close() {
        // When canBeClose is false, the client stays open for others that use it.
        if (canBeClose()) {
            call("close", () -> {
                client.close();
                return null;
            });
        }
    }

    protected String getVersion() {
        // Reads version.number from the root endpoint; a missing value gives an empty string.
        return call("get version", () -> send("GET", "/", null).path("version").path("number").asText());
    }

    protected boolean containsPlugin(String pluginName) {
        return call("get plugins", () -> {
            // The JSON cat output has one object per plugin row, and the first row whose component
            // equals pluginName returns true.
            for (JsonNode plugin : send("GET", "/_cat/plugins?format=json", null)) {
                if (pluginName.equals(plugin.path("component").asText())) {
                    return true;
                }
            }
            return false;
        });
    }

    private JsonNode send(String method, String endpoint, String body) throws IOException {
        Request request = new Request(method, endpoint);
        if (body != null) {
            request.setJsonEntity(body);
        }
        // A non-2xx status makes performRequest throw a ResponseException, which is an
        // IOException, so call wraps it. A successful response body is parsed as a JSON tree.
        return MAPPER.readTree(client.getLowLevelClient().performRequest(request).getEntity().getContent());
    }

    /**
     * Works like a Supplier that may throw IOException, which call then wraps.
     */
    private interface ServerCall<T> {
        T run() throws IOException;
    }

    /** Runs a call to the server; a server or I/O error becomes a VDBException. */
    private <T> T call(String job, ServerCall<T> call) {
        // The message is the job name followed by getExInfo, e.g. "search
        // error:java.io.IOException:...", with the IOException kept as cause. Jackson parse errors
        // are IOExceptions too and are wrapped the same way, while unchecked exceptions pass
        // through unwrapped.
        try {
            return call.run();
        } catch (IOException e) {
            throw new VDBException(job + " error:" + getExInfo(e), e);
        }
    }

    protected RestClientBuilder createRestClientBuilder(VDBClientConfig config, Consumer<HttpAsyncClientBuilder> callback) {
        // Each VDBHost's URL string is parsed into an HttpHost, keeping scheme, host and port.
        HttpHost[] hosts = Arrays.stream(config.getHosts()).map(host -> HttpHost.create(host.toString())).toArray(HttpHost[]::new);
        // The callback lets the subclass configure the async HTTP client, for example with
        // credentials; the same builder is returned, as the config callback requires.
        return RestClient.builder(hosts).setHttpClientConfigCallback(builder -> {
            callback.accept(builder);
            return builder;
        });
    }

    protected CredentialsProvider createCredentialsProvider(String user, String password) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY applies this one user and password to every host.
        provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        return provider;
    }

    protected int getIntConfig(String value, int defaultValue) {
        // A value StringUtils.isEmpty treats as empty gives the default; otherwise the trimmed
        // text is parsed, so " 30 " gives 30 and a non-number throws NumberFormatException.
        return StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    protected String getExInfo(Throwable e) {
        // Class name and message joined by a colon, the text inside every VDBException that call
        // throws.
        return e.getClass().getName() + ":" + e.getMessage();
    }

    protected abstract RestHighLevelClient createClient(VDBClientConfig config);

    protected abstract void checkVersion();

    protected abstract XContentBuilder createFieldMapping(CollectionMeta collection) throws IOException;

    protected abstract XContentBuilder createAddFieldsMapping(String collectionName, FieldMeta[] fields) throws IOException;

    /**
     * Maps a server mapping type name to a DataType for each property that getCollection reads.
     */
    protected abstract DataType getDataType(String dataType);

    protected abstract VectorFieldMeta buildVectorField(Map<String, Object> mapping, String field);

    protected abstract TextFieldMeta buildTextField(Map<String, Object> mapping, String field);

    /**
     * Returns the whole JSON search body that searchHits posts.
     */
    protected abstract String buildSearchRequest(CollectionMeta collection, String destVectorFieldName, double[] destVector, int topk, Filter filter);

    protected abstract QueryBuilder createFilterQueryBuilder(CollectionMeta collection, Filter filter);

    protected abstract boolean canBeClose();
}
