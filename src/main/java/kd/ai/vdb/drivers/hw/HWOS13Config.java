/*
 * Reads the dynamic mapping mode from the ai.hwos.dynamic system property on each call, strict
 * when unset.
 */
package kd.ai.vdb.drivers.hw;

public class HWOS13Config {
    private static final HWOS13Config CURRENT = new HWOS13Config();

    public static HWOS13Config current() {
        return CURRENT;
    }

    public String getDynamicMode() {
        return System.getProperty("ai.hwos.dynamic", "strict");
    }
}
