/*
 * Describes a collection: its name, its fields in the order given, and optional shard and replica
 * counts. Field lookups scan the fields array linearly.
 */
package kd.ai.vdb.objects;

public class CollectionMeta {
    private final String name;
    private final FieldMeta[] fields;
    /** Unset is 0 for shards and -1 for replicas; the driver's defaults apply then. */
    private int shards = 0;
    private int replicas = -1;

    public CollectionMeta(String name, FieldMeta... fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public FieldMeta[] getFields() {
        return fields;
    }

    /**
     * The first field with the name wins, so any later duplicate is never found; no match returns
     * null.
     */
    public FieldMeta getField(String fieldName) {
        for (FieldMeta field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns null both when the name is missing and when the field is not a vector.
     */
    public VectorFieldMeta getVectorField(String fieldName) {
        FieldMeta field = getField(fieldName);
        return field instanceof VectorFieldMeta ? (VectorFieldMeta) field : null;
    }

    /**
     * True as soon as one field is a VectorFieldMeta; a collection with no fields returns false.
     */
    public boolean hasVector() {
        for (FieldMeta field : fields) {
            if (field instanceof VectorFieldMeta) {
                return true;
            }
        }
        return false;
    }

    public int getShards() {
        return shards;
    }

    public void setShards(int shards) {
        this.shards = shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public void setReplicas(int replicas) {
        this.replicas = replicas;
    }
}
