// Stand-in for the ERP platform's JDBC helper (quiet closing of result sets).
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcUtils {

    private JdbcUtils() {
    }

    /** Closes the result set, if any, ignoring errors on close. */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // nothing left to do with it
            }
        }
    }
}
