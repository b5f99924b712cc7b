/*
 * Holds one server's host, port and HTTP or HTTPS choice, and renders them as a base URL.
 */
package kd.ai.vdb;

public class VDBHost {
    private final String host;
    private final int port;
    private final boolean https;

    public VDBHost(String host, int port, boolean https) {
        this.host = host;
        this.port = port;
        this.https = https;
    }

    public boolean isHttps() {
        return https;
    }

    @Override
    public String toString() {
        // The port is always written out, even when it is the scheme's default.
        return (https ? "https://" : "http://") + host + ":" + port;
    }
}
