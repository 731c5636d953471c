// Stand-in for the ERP platform's reflection/collection helper.
package com.meldaria.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectUtils {

    /** Builds the map key of an item. */
    public interface KeyBuilder {
        Object build(Object item);
    }

    private ReflectUtils() {
    }

    /** Maps each item by its key, in the collection's order; a later item with the same key replaces an earlier one. */
    public static Map buildMapFromCollection(Collection items, KeyBuilder keyBuilder) {
        Map result = new LinkedHashMap();
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                Object item = it.next();
                result.put(keyBuilder.build(item), item);
            }
        }
        return result;
    }
}
