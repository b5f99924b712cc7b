/*
 * Tokenizing modes given to text fields and to text-match filters.
 */
package kd.ai.vdb.objects;

public enum TokenizeType {
    NONE, MAX_WORD, SMART
}
