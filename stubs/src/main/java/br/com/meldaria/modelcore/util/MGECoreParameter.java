// Stand-in for the ERP platform's parameter reader over the parameter table TSIPAR (typed values).
package br.com.meldaria.modelcore.util;

import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads parameters from TSIPAR (key CHAVE, CODUSU; CODUSU 0 is the global value). The column that holds
 * the value depends on TIPO:
 * <ul>
 * <li>I - INTEIRO, answered as BigDecimal</li>
 * <li>F - NUMDEC, answered as BigDecimal</li>
 * <li>L - LOGICO ('S'/'N'), answered as Boolean</li>
 * <li>D - DATA, answered as Timestamp</li>
 * <li>T (and any other) - TEXTO, answered as String</li>
 * </ul>
 * A parameter that does not exist answers null.
 */
public class MGECoreParameter {

    static final String SELECT = "SELECT TIPO, INTEIRO, NUMDEC, LOGICO, DATA, TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?";

    private MGECoreParameter() {
    }

    static Connection connection() throws SQLException {
        return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
    }

    /** The global value of the parameter, typed by its TIPO; null when it does not exist. */
    public static Object getParameter(String chave) throws Exception {
        return getParameter(chave, 0);
    }

    /** The user's own value of the parameter, or the global one when the user has none. */
    public static Object getParameter(String chave, int codUsu) throws Exception {
        Connection conn = connection();
        if (codUsu != 0) {
            Object[] found = read(conn, chave, codUsu);
            if (found != null) {
                return found[0];
            }
        }
        Object[] found = read(conn, chave, 0);
        return found == null ? null : found[0];
    }

    /** True only for a logical parameter set to 'S' (or a text/number parameter holding S, true or 1). */
    public static boolean getParameterAsBoolean(String chave) throws Exception {
        return WrapperUtils.getBooleanOrFalse(getParameter(chave));
    }

    /** The parameter as an int; zero when it does not exist or is empty. */
    public static int getParameterAsInt(String chave) throws Exception {
        Object value = getParameter(chave);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return 0;
        }
        try {
            return new BigDecimal(s).intValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parâmetro '" + chave + "' não é numérico: " + s);
        }
    }

    /** {typed value, TIPO} of the row, or null when there is no row. */
    static Object[] read(Connection conn, String chave, int codUsu) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(SELECT);
        try {
            ps.setString(1, chave);
            ps.setInt(2, codUsu);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String tipo = rs.getString("TIPO");
            Object value;
            if ("I".equals(tipo)) {
                value = rs.getBigDecimal("INTEIRO");
            } else if ("F".equals(tipo)) {
                value = rs.getBigDecimal("NUMDEC");
            } else if ("L".equals(tipo)) {
                value = Boolean.valueOf("S".equals(rs.getString("LOGICO")));
            } else if ("D".equals(tipo)) {
                value = rs.getTimestamp("DATA");
            } else {
                value = rs.getString("TEXTO");
            }
            return new Object[] { value, tipo };
        } finally {
            ps.close();
        }
    }
}
