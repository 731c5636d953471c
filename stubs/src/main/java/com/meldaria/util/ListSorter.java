// Stand-in for the ERP platform's list sorter (in-place sort by a comparator).
package com.meldaria.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter {

    private final Comparator comparator;

    public ListSorter(Comparator comparator) {
        this.comparator = comparator;
    }

    /** Sorts the list in place (stable). */
    public void sort(List list) {
        if (list != null) {
            Collections.sort(list, comparator);
        }
    }

    /**
     * Compares two values in natural order with nulls last; numbers by value, other values by their text
     * when they are not mutually comparable.
     */
    public static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
