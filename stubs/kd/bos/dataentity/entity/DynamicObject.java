/*
 * Stand-in for the host platform's data object, which no registry serves: a property bag whose
 * dotted names walk through nested objects.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据对象：按属性名存取值，带点的属性名逐级读取嵌套对象
 */
public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Reads a property; "org.id" reads "id" of the object held in "org". Null when any step is
     * missing or not an object.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object parent = values.get(name.substring(0, dot));
        return parent instanceof DynamicObject ? ((DynamicObject) parent).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value as a long, 0 when it is empty.
     */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /**
     * The entry rows held under the name, an empty collection when there are none.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }
}
