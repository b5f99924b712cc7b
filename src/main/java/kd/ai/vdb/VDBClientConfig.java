/*
 * Connection settings for a driver: optional user and password, one or more hosts as a varargs
 * array, and string properties that drivers look up by key.
 */
package kd.ai.vdb;

import java.util.Properties;

public class VDBClientConfig {
    private final String user;
    private final String password;
    private final VDBHost[] hosts;
    private final Properties properties = new Properties();

    public VDBClientConfig(String user, String password, VDBHost... hosts) {
        this.user = user;
        this.password = password;
        this.hosts = hosts;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public VDBHost[] getHosts() {
        return hosts;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns this so calls chain, e.g. config.setProperty(a, x).setProperty(b, y).
     */
    public VDBClientConfig setProperty(String key, String value) {
        properties.setProperty(key, value);
        return this;
    }
}
