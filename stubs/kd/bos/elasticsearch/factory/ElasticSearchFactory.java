/*
 * Stand-in for the platform's per-region Elasticsearch settings. A region's settings are the
 * system properties {region}.hosts (comma-separated, e.g. http://127.0.0.1:9200),
 * {region}.shardsnumber and {region}.replicasnumber.
 */
package kd.bos.elasticsearch.factory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchFactory {
    public static RestHighLevelClient getEsClient(String region) {
        HttpHost[] hosts = Arrays.stream(System.getProperty(region + ".hosts").split(",")).map(HttpHost::create).toArray(HttpHost[]::new);
        return new RestHighLevelClient(RestClient.builder(hosts));
    }

    public static Map<String, String> getServerConfig(String region) {
        Map<String, String> config = new HashMap<>();
        config.put("shardsnumber", System.getProperty(region + ".shardsnumber"));
        config.put("replicasnumber", System.getProperty(region + ".replicasnumber"));
        return config;
    }
}
