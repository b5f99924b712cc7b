package kd.ai.vdb.drivers.common;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.VDBClientConfig;

import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Keeps one client per hosts and user, and hands it out again to every driver that asks.
 */
public class BOSESClientManager {
    private static final BOSESClientManager INSTANCE = new BOSESClientManager();

    private final Map<String, RestHighLevelClient> clients = new ConcurrentHashMap<>();

    public static BOSESClientManager current() {
        return INSTANCE;
    }

    public RestHighLevelClient getOrCreate(VDBClientConfig config, RestClientBuilder builder) {
        String key = Arrays.toString(config.getHosts()) + config.getUser();
        return clients.computeIfAbsent(key, k -> new RestHighLevelClient(builder));
    }
}
