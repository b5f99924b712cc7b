/*
 * Text field description whose data type is always TEXT, carrying how its text is tokenized;
 * FieldMeta.text builds one.
 */
package kd.ai.vdb.objects;

public class TextFieldMeta extends FieldMeta {
    private final TokenizeType tokenizeType;

    public TextFieldMeta(String name, TokenizeType tokenizeType) {
        super(name, DataType.TEXT);
        this.tokenizeType = tokenizeType;
    }

    public TokenizeType getTokenizeType() {
        return tokenizeType;
    }
}
