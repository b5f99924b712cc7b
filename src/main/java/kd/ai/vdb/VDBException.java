/*
 * Unchecked exception the drivers throw for failed server calls and rejected filters.
 */
package kd.ai.vdb;

public class VDBException extends RuntimeException {
    public VDBException(String message) {
        super(message);
    }

    public VDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
