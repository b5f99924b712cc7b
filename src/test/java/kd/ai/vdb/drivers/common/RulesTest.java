/*
 * Tests client parts one at a time: the filter type checker, the ES filter visitor's bool queries,
 * the bulk-response error summary, and how the ES and HW clients connect, fail to connect or take
 * settings from a region.
 */
package kd.ai.vdb.drivers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBException;
import kd.ai.vdb.VDBHost;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.drivers.es.ESFilterVisitor;
import kd.ai.vdb.drivers.hw.HWOS13Client;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.junit.Test;
import searchserver.SearchServer;

public class RulesTest {
    /**
     * Shared schema: n is INT and s is STRING, so x is a field the checker does not know.
     */
    private final CollectionMeta meta = new CollectionMeta("c", new FieldMeta("n", DataType.INT), new FieldMeta("s", DataType.STRING));

    @Test
    public void checkerRefusesUnknownFieldDisallowedTypeAndWrongValue() {
        FilterTypeChecker checker = new FilterTypeChecker(meta);
        DataType[] allowed = {DataType.INT};
        // Refused in turn: an unknown field, a field whose type is not in the allowed list, and a
        // value array holding a String for an INT field; Integer and Long values together pass.
        assertThrows(VDBException.class, () -> checker.checkDataType("x", new Object[]{1}, allowed));
        assertThrows(VDBException.class, () -> checker.checkDataType("s", new Object[]{"1"}, allowed));
        assertThrows(VDBException.class, () -> checker.checkDataType("n", new Object[]{1, "2"}, allowed));
        checker.checkDataType("n", new Object[]{1, 2L}, allowed);
    }

    @Test
    public void boolOperatorChoosesClausesAndOnlySetBoostApplies() {
        ESFilterVisitor visitor = new ESFilterVisitor(meta);
        BoolQueryBuilder and = (BoolQueryBuilder) new BoolFilter(BoolOperator.AND, new EqualFilter("n", 1), new EqualFilter("s", "x")).accept(visitor);
        assertEquals(2, and.must().size());
        assertEquals(0, and.should().size());
        // A boost of 0 set on the clause is kept on its should entry rather than taken as unset,
        // while the bool query itself keeps the default 1.
        BoolQueryBuilder or = (BoolQueryBuilder) new BoolFilter(BoolOperator.OR, new EqualFilter("n", 1).setBoost(0)).accept(visitor);
        assertEquals(1, or.should().size());
        assertEquals(0f, or.should().get(0).boost(), 0f);
        assertEquals(1f, or.boost(), 0f);
    }

    @Test
    public void errorInfoGroupsFailedItemsByType() throws IOException {
        String bulk = "{\"took\":1,\"errors\":true,\"items\":[{\"index\":{\"_id\":\"1\",\"status\":201}},"
                + "{\"index\":{\"_id\":\"2\",\"error\":{\"type\":\"t\",\"reason\":\"r2\"}}},{\"index\":{\"_id\":\"3\",\"error\":{\"type\":\"t\",\"reason\":\"r3\"}}}]}";
        // Unknown properties such as took and status are ignored when reading the bulk response.
        BulkResponseInfo info = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(bulk, BulkResponseInfo.class);
        // Only items with an error count: ids 2 and 3 share type t and are joined after it, and
        // false adds each reason after its id.
        assertEquals("t:2,3" + System.lineSeparator(), info.getErrorInfo(true));
        assertEquals("t:2:r2,3:r3" + System.lineSeparator(), info.getErrorInfo(false));
    }

    @Test
    public void esConnectRefusesNoHostAndFailedPing() {
        // A config with no host fails with IllegalArgumentException, and port 1 with no server
        // behind it makes the connect fail with a RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> new ES68Client().connect(new VDBClientConfig(null, null)));
        assertThrows(RuntimeException.class, () -> new ES68Client().connect(new VDBClientConfig(null, null, new VDBHost("127.0.0.1", 1, false))));
    }

    @Test
    public void hwConnectRefusesUntrustedCertificate() throws Exception {
        char[] secret = "secret".toCharArray();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server presents a self-signed certificate from the test resources and the host is
        // given with true, unlike the plain-HTTP hosts elsewhere; the HW client must refuse it.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom().loadKeyMaterial(getClass().getResource("/self-signed.p12"), secret, secret).build()));
        server.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        server.start();
        assertThrows(VDBException.class, () -> new HWOS13Client().connect(new VDBClientConfig("admin", "secret", new VDBHost("127.0.0.1", server.getAddress().getPort(), true))));
        server.stop(0);
    }

    @Test
    public void esRegionClientAndShardsComeFromFactory() throws IOException {
        SearchServer server = new SearchServer("8.17.0", null, null);
        // ElasticSearchFactory reads the region's hosts and shard count from system properties; a
        // shard count of 0 makes connect throw, 1 lets it through.
        System.setProperty("r1.hosts", "http://127.0.0.1:" + server.start(0));
        System.setProperty("r1.shardsnumber", "0");
        VDBClientConfig config = new VDBClientConfig(null, null).setProperty("ai.es.region", "r1");
        assertThrows(IllegalArgumentException.class, () -> new ES68Client().connect(config));
        System.setProperty("r1.shardsnumber", "1");
        ES68Client client = new ES68Client();
        client.connect(config);
        // An 8.17.0 server without plugins reports vector search only.
        assertEquals(Set.of(ServerFeatures.VECTOR_SEARCH), client.getFeatures());
        server.stop();
    }
}
