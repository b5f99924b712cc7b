/*
 * Holds a bulk-operation response that Jackson fills from its took, errors and items JSON
 * properties, and turns the failed items into a text summary grouped by error type.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkResponseInfo {

    @JsonProperty("took")
    private long took;

    @JsonProperty("errors")
    private boolean errors;

    @JsonProperty("items")
    private ResponseInfo[] items;

    public BulkResponseInfo() {
    }

    public BulkResponseInfo(long took, boolean errors, ResponseInfo[] items) {
        this.took = took;
        this.errors = errors;
        this.items = items;
    }

    public long getTook() {
        return took;
    }

    public boolean isErrors() {
        return errors;
    }

    public ResponseInfo[] getItems() {
        return items;
    }

    /**
     * Only each item's index result is examined, and items with no index result or no error are
     * skipped. simple=true lists document ids only; otherwise it writes id:reason. For example,
     * two items failing with type T give one line "T:id1,id2" plus a line separator. Line order
     * follows HashMap iteration, so it is not stable.
     */
    public String getErrorInfo(boolean simple){
        Map<String, List<String>> errors = new HashMap<>();
        for(ResponseInfo item: items){
            if(item.getIndex()==null || item.getIndex().getError()==null){
                continue;
            }

            if(simple){
                errors.computeIfAbsent(item.getIndex().getError().getType(), (k)-> new ArrayList<>()).add(item.getIndex().getId());
            }else{
                errors.computeIfAbsent(item.getIndex().getError().getType(), (k)-> new ArrayList<>()).add(item.getIndex().getId() + ":"+ item.getIndex().getError().getReason());
            }
        }
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, List<String>> entry: errors.entrySet()){
            sb.append(entry.getKey()).append(":").append(String.join(",",entry.getValue())).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
