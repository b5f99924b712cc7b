/*
 * Runs each test once per driver, es and hw. Before every test a fresh in-memory SearchServer
 * starts, the matching client connects and a books collection gets three documents. After every
 * test, each server that was started is stopped, including extra ones from connect.
 */
package kd.ai.vdb.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.VDBHost;
import kd.ai.vdb.drivers.common.VDBBOSESClient;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.drivers.hw.HWOS13Client;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import searchserver.SearchServer;

@RunWith(Parameterized.class)
public class DriverTest {
    @Parameterized.Parameters(name = "{0}")
    public static Object[] drivers() {
        return new Object[]{"es", "hw"};
    }

    @Parameterized.Parameter
    public String driver;

    private final List<SearchServer> servers = new ArrayList<>();
    private VDBBOSESClient client;

    @Before
    public void createBooks() throws IOException {
        // The es driver gets an 8.15.2 server and hw a 7.10.2 one, both with the analysis-ik
        // plugin; featuresFollowVersionAndPlugin expects that pairing to yield both features.
        client = connect("es".equals(driver) ? "8.15.2" : "7.10.2", "analysis-ik");
        client.createCollection(new CollectionMeta("books", new FieldMeta("tag", DataType.STRING), new FieldMeta("year", DataType.INT),
                FieldMeta.text("title", TokenizeType.MAX_WORD), new VectorFieldMeta("vec", DataType.DOUBLE, 2, VectorSimilarity.L2)));
        Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        docs.put("1", Map.of("tag", "a", "year", 1990, "title", "red apple", "vec", List.of(0.0, 0.0)));
        docs.put("2", Map.of("tag", "b", "year", 2000, "title", "green apple", "vec", List.of(1.0, 0.0)));
        docs.put("3", Map.of("tag", "a", "year", 2010, "title", "red rose", "vec", List.of(3.0, 0.0)));
        client.insert("books", docs);
    }

    private VDBBOSESClient connect(String version, String... plugins) throws IOException {
        SearchServer server = new SearchServer(version, "admin", "secret", plugins);
        servers.add(server);
        VDBBOSESClient connected = "es".equals(driver) ? new ES68Client() : new HWOS13Client();
        connected.connect(new VDBClientConfig("admin", "secret", new VDBHost("127.0.0.1", server.start(0), false)));
        return connected;
    }

    @After
    public void stop() {
        servers.forEach(SearchServer::stop);
    }

    private static List<String> ids(List<Map<String, Object>> hits) {
        return hits.stream().map(hit -> (String) hit.get("_id")).collect(Collectors.toList());
    }

    @Test
    public void featuresFollowVersionAndPlugin() throws IOException {
        assertEquals(Set.of(ServerFeatures.VECTOR_SEARCH, ServerFeatures.KEYWORD_SEARCH), client.getFeatures());
        // A server at 8.2.0 started with no plugin gives an empty feature set.
        assertEquals(Set.of(), connect("8.2.0").getFeatures());
    }

    @Test
    public void addedFieldAndMappingReadBack() {
        client.addFields("books", new FieldMeta("price", DataType.DOUBLE));
        CollectionMeta meta = client.getCollection("books");
        assertEquals(DataType.DOUBLE, meta.getField("price").getDataType());
        assertEquals(DataType.STRING, meta.getField("tag").getDataType());
        // The tokenize type written as MAX_WORD reads back unchanged from an es collection but as
        // NONE from an hw one.
        assertEquals("es".equals(driver) ? TokenizeType.MAX_WORD : TokenizeType.NONE, ((TextFieldMeta) meta.getField("title")).getTokenizeType());
        assertEquals(2, meta.getVectorField("vec").getDims());
        assertEquals(VectorSimilarity.L2, meta.getVectorField("vec").getSimilarity());
    }

    @Test
    public void nonDoubleVectorFieldRefused() {
        // A FLOAT vector element type is refused with VDBException, while the DOUBLE vector in
        // createBooks is accepted.
        assertThrows(VDBException.class, () -> client.createCollection(new CollectionMeta("f", new VectorFieldMeta("v", DataType.FLOAT, 2, VectorSimilarity.COSINE))));
    }

    @Test
    public void failedItemsReported() {
        String message = assertThrows(VDBException.class, () -> client.insert("books",
                Map.of("4", Map.of("vec", List.of(1.0)), "5", Map.of("color", "red"), "6", Map.of("tag", "c")))).getMessage();
        // Doc 4's vector has one value instead of two and doc 5 has a field the mapping lacks; the
        // message names each failure type with the failed id after it, and doc 6 is still stored
        // despite the other two failing.
        assertTrue(message, message.contains("mapper_parsing_exception:4:") && message.contains("strict_dynamic_mapping_exception:5:"));
        assertEquals(List.of("6"), ids(client.query("books", new EqualFilter("tag", "c"), 10)));
    }

    @Test
    public void vectorSearchNearestFirstWithinFilter() {
        // From [0.9, 0] the L2 distances are 0.9 to doc 1, 0.1 to doc 2 and 2.1 to doc 3, so the
        // nearest two come back as 2 then 1; the tag a filter drops doc 2 and doc 3 follows doc 1.
        assertEquals(List.of("2", "1"), ids(client.search("books", "vec", new double[]{0.9, 0}, 2, null)));
        assertEquals(List.of("1", "3"), ids(client.search("books", "vec", new double[]{0.9, 0}, 2, new EqualFilter("tag", "a"))));
    }

    @Test
    public void filterQuery() {
        // Doc 2 matches only the tag clause, boosted to 5, and doc 3 matches both title words; doc
        // 1 has red but not rose and is left out, so this text match needs every word.
        assertEquals(List.of("2", "3"), ids(client.query("books", new BoolFilter(BoolOperator.OR, new EqualFilter("tag", "b").setBoost(5),
                new TextMatchFilter("title", "rose red", false, TokenizeType.NONE)), 10)));
        // A lower bound of 2000 with false excludes doc 2's year 2000 and the null upper bound
        // keeps 2010, so only doc 3 passes both clauses.
        assertEquals(List.of("3"), ids(client.query("books", new BoolFilter(BoolOperator.AND, new InFilter("tag", "a", "b"),
                new RangeFilter("year", 2000, false, null, false)), 10)));
        // Ranked by distance from [3, 0]: doc 3 at 0, doc 2 at 2, doc 1 at 3.
        assertEquals(List.of("3", "2", "1"), ids(client.query("books", new VectorFilter("vec", new double[]{3, 0}), 10)));
        // A string value for the INT field year is refused.
        assertThrows(VDBException.class, () -> client.query("books", new EqualFilter("year", "1990"), 10));
    }

    @Test
    public void closeKeepsSharedClientOpen() {
        client.close();
        // After close the client still answers; each title holds apple or rose, so with true all
        // three documents match.
        assertEquals(3, client.query("books", new TextMatchFilter("title", "apple rose", true, TokenizeType.MAX_WORD), 10).size());
    }
}
