/*
 * Reads driver settings from system properties on each call, defaulting the score method to BM25
 * and the dynamic mapping mode to strict.
 */
package kd.ai.vdb.drivers.es;

public class ES68Config {
    private static final ES68Config CURRENT = new ES68Config();

    public static ES68Config current() {
        return CURRENT;
    }

    public String getDefaultScoreMethod() {
        return System.getProperty("ai.es.defaultScoreMethod", "BM25");
    }

    public String getDynamicMode() {
        return System.getProperty("ai.es.dynamic", "strict");
    }
}
