/*
 * Jackson model of one item of a bulk response: the document id under the index action and, if
 * that item failed, the error's type and reason.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseInfo {

    @JsonProperty("index")
    private IndexInfo index;

    public IndexInfo getIndex() {
        return index;
    }

    public static class IndexInfo {
        @JsonProperty("_id")
        private String id;

        /**
         * Stays null when the item's JSON has no error object.
         */
        @JsonProperty("error")
        private ErrorInfo error;

        public String getId() {
            return id;
        }

        public ErrorInfo getError() {
            return error;
        }
    }

    public static class ErrorInfo {
        @JsonProperty("type")
        private String type;

        @JsonProperty("reason")
        private String reason;

        public String getType() {
            return type;
        }

        public String getReason() {
            return reason;
        }
    }
}
