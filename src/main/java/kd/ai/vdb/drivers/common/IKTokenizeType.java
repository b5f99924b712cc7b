/*
 * Converts between TokenizeType and the analyzer names kept in a text field's mapping.
 */
package kd.ai.vdb.drivers.common;

import kd.ai.vdb.objects.TokenizeType;

/**
 * Maps tokenize types to the analyzer names of the analysis-ik plugin and back.
 */
public class IKTokenizeType {
    /**
     * NONE, or any type without a case, yields null, meaning no analyzer name.
     */
    public static String from(TokenizeType tokenizeType) {
        switch (tokenizeType) {
            case MAX_WORD:
                return "ik_max_word";
            case SMART:
                return "ik_smart";
            default:
                return null;
        }
    }

    /**
     * Any other name, null included, reads back as NONE.
     */
    public static TokenizeType to(String analyzer) {
        if ("ik_max_word".equals(analyzer)) {
            return TokenizeType.MAX_WORD;
        }
        if ("ik_smart".equals(analyzer)) {
            return TokenizeType.SMART;
        }
        return TokenizeType.NONE;
    }
}
