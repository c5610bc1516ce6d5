/*
 * Stand-in for the salary platform library's data service, which no registry serves: queries run
 * over an in-memory store of rows per entity name, which the example runner and the tests fill.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 薪酬数据服务
 */
public class SWCDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Stores the rows of an entity, in place of any stored before.
     */
    public static void setRows(String entityName, List<DynamicObject> rows) {
        STORE.put(entityName, new ArrayList<>(rows));
    }

    /**
     * Empties the whole store.
     */
    public static void clear() {
        STORE.clear();
    }

    /**
     * The stored rows that pass every filter, each with the selected properties (comma-separated)
     * under their names.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : STORE.getOrDefault(entityName, new ArrayList<>())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                DynamicObject selected = new DynamicObject();
                for (String property : selectProperties.split(",")) {
                    selected.set(property.trim(), row.get(property.trim()));
                }
                result.add(selected);
            }
        }
        return result;
    }
}
