// Stand-in for the ERP platform's SQL text helper.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtils {

    /** Oracle's limit of items in one IN list. */
    private static final int MAX_IN_ITEMS = 1000;

    private SQLUtils() {
    }

    /**
     * Builds "(COLUMN IN (1,2,3))" from numeric values, split into OR'ed lists of at most 1000 items;
     * an empty collection gives "(1 = 0)", which matches nothing.
     */
    public static String buildINClauseByValues(String column, Collection<BigDecimal> values) {
        if (values == null || values.isEmpty()) {
            return "(1 = 0)";
        }
        StringBuffer sb = new StringBuffer("(");
        int count = 0;
        for (Iterator<BigDecimal> it = values.iterator(); it.hasNext();) {
            BigDecimal v = it.next();
            if (count % MAX_IN_ITEMS == 0) {
                if (count > 0) {
                    sb.append(") OR ");
                }
                sb.append(column).append(" IN (");
            } else {
                sb.append(",");
            }
            sb.append(v == null ? "NULL" : v.toPlainString());
            count++;
        }
        return sb.append("))").toString();
    }
}
