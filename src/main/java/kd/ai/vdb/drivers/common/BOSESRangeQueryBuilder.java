package kd.ai.vdb.drivers.common;

import java.util.Date;

import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;

import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * A range query on the field's name; a DATETIME field's Date bounds are sent as epoch milliseconds.
 */
public class BOSESRangeQueryBuilder extends RangeQueryBuilder {
    public BOSESRangeQueryBuilder(FieldMeta field, Object from, boolean includeFrom, Object to, boolean includeTo) {
        super(field.getName());
        from(toValue(field, from), includeFrom);
        to(toValue(field, to), includeTo);
    }

    private static Object toValue(FieldMeta field, Object value) {
        if (field.getDataType() == DataType.DATETIME && value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
