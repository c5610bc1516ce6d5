/*
 * Stand-in for the host platform's query filter, which no registry serves: conditions joined by
 * and, which the data stand-in tests against each stored row.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询条件：属性、比较符（=、!=、in）和值
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * Whether the row passes this condition and every one joined to it.
     */
    public boolean test(DynamicObject row) {
        Object rowValue = key(row.get(property));
        boolean passed;
        switch (cp) {
            case "=":
                passed = Objects.equals(rowValue, key(value));
                break;
            case "!=":
                passed = !Objects.equals(rowValue, key(value));
                break;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                passed = values.stream().anyMatch(single -> Objects.equals(rowValue, key(single)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported compare op: " + cp);
        }
        return passed && nests.stream().allMatch(nest -> nest.test(row));
    }

    /**
     * A nested object compares by its id, and 1, 1L and "1" compare as the same value.
     */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).get("id"));
        }
        return value == null ? null : String.valueOf(value);
    }
}
