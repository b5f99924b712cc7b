/*
 * Capabilities a client reports through getFeatures, as the tests check.
 */
package kd.ai.vdb.objects;

public enum ServerFeatures {
    VECTOR_SEARCH, KEYWORD_SEARCH
}
