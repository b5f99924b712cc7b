package kd.ai.vdb.objects;

public class FieldMeta {
    private final String name;
    private final DataType dataType;

    public FieldMeta(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public static TextFieldMeta text(String name, TokenizeType tokenizeType) {
        return new TextFieldMeta(name, tokenizeType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** Names starting with an underscore are the server's metadata fields, such as _id. */
    public boolean isSystemField() {
        return name.startsWith("_");
    }
}
