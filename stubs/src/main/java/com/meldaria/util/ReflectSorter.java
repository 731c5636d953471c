// Stand-in for the ERP platform's reflective sorter: orders objects by a field or getter of their class.
package com.meldaria.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;

public class ReflectSorter extends ListSorter {

    /**
     * @param type the class of the items
     * @param property field name, or property read through its getter
     * @param order 1 ascending, -1 descending
     */
    public ReflectSorter(Class type, String property, int order) {
        super(buildComparator(type, property, order));
    }

    private static Comparator buildComparator(Class type, final String property, final int order) {
        final Method getter = findGetter(type, property);
        final Field field = getter == null ? findField(type, property) : null;
        if (getter == null && field == null) {
            throw new IllegalArgumentException("Propriedade '" + property + "' não encontrada em " + type.getName());
        }
        return new Comparator() {
            public int compare(Object a, Object b) {
                int r = compareValues(read(a), read(b));
                return order < 0 ? -r : r;
            }

            private Object read(Object obj) {
                if (obj == null) {
                    return null;
                }
                try {
                    return getter != null ? getter.invoke(obj) : field.get(obj);
                } catch (Exception e) {
                    throw new IllegalStateException("Erro lendo '" + property + "': " + e.getMessage(), e);
                }
            }
        };
    }

    private static Method findGetter(Class type, String property) {
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = type.getMethod(prefix + suffix);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // try next
            }
        }
        return null;
    }

    private static Field findField(Class type, String property) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(property);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try superclass
            }
        }
        return null;
    }
}
