/*
 * Holds what a full-text match needs: the field, the query text, the matchAny flag and the
 * TokenizeType for the text; accept hands all of it to visit(TextMatchFilter). Example matches
 * title against "red" with matchAny true and TokenizeType.NONE.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;
import kd.ai.vdb.objects.TokenizeType;

public class TextMatchFilter extends Filter {
    private final String fieldName;
    private final String text;
    private final boolean matchAny;
    private final TokenizeType tokenizeType;

    public TextMatchFilter(String fieldName, String text, boolean matchAny, TokenizeType tokenizeType) {
        this.fieldName = fieldName;
        this.text = text;
        this.matchAny = matchAny;
        this.tokenizeType = tokenizeType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getText() {
        return text;
    }

    public boolean getMatchAny() {
        return matchAny;
    }

    public TokenizeType getTokenizeType() {
        return tokenizeType;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
