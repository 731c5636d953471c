// Stand-in for the ERP platform's parameter utilities: TSIPAR reads/updates and typed filter parameters from XML.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import com.meldaria.util.TimeUtils;

public class ParameterUtils {

    private ParameterUtils() {
    }

    /** The global value of the parameter, typed by its TIPO (see {@link MGECoreParameter}); null when missing. */
    public static Object getParameter(String chave) throws Exception {
        return MGECoreParameter.getParameter(chave);
    }

    /**
     * Stores the global values (CODUSU 0) of the parameters, key to value as text, converting each text to
     * the parameter's TIPO; an empty or null text clears the value. A parameter that does not exist yet is
     * created as text (TIPO 'T') in the given module.
     */
    public static void updateGlobalParameterValues(Map values, String modulo) throws Exception {
        Connection conn = MGECoreParameter.connection();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String chave = (String) entry.getKey();
            String text = entry.getValue() == null ? null : entry.getValue().toString().trim();
            if (text != null && text.length() == 0) {
                text = null;
            }
            Object[] current = MGECoreParameter.read(conn, chave, 0);
            if (current == null) {
                PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO, LOGICO, TEXTO) VALUES (?, 0, ?, ?, 'T', 'N', ?)");
                try {
                    ps.setString(1, chave);
                    ps.setString(2, chave);
                    ps.setString(3, modulo);
                    ps.setString(4, text);
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
                continue;
            }
            String tipo = (String) current[1];
            String column;
            Object value;
            int sqlType;
            if ("I".equals(tipo) || "F".equals(tipo)) {
                column = "I".equals(tipo) ? "INTEIRO" : "NUMDEC";
                sqlType = Types.NUMERIC;
                try {
                    value = text == null ? null : new BigDecimal(text.replace(',', '.'));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Valor numérico inválido para o parâmetro '" + chave + "': " + text);
                }
            } else if ("L".equals(tipo)) {
                column = "LOGICO";
                sqlType = Types.VARCHAR;
                value = text != null && ("S".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text) || "1".equals(text)) ? "S" : "N";
            } else if ("D".equals(tipo)) {
                column = "DATA";
                sqlType = Types.TIMESTAMP;
                value = TimeUtils.buildTimestamp(text);
            } else {
                column = "TEXTO";
                sqlType = Types.VARCHAR;
                value = text;
            }
            PreparedStatement ps = conn.prepareStatement("UPDATE TSIPAR SET " + column + " = ? WHERE CHAVE = ? AND CODUSU = 0");
            try {
                if (value == null) {
                    ps.setNull(1, sqlType);
                } else {
                    ps.setObject(1, value);
                }
                ps.setString(2, chave);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * The typed values of the filter parameters, in document order: each child element of
     * &lt;parameters&gt; holds one value as text, typed by its "type" attribute - I or F numeric (BigDecimal),
     * D date (Timestamp), anything else text. An empty text is null; a missing element gives an empty list.
     */
    public static Collection<Object> processParameters(Element parameters) {
        List<Object> result = new ArrayList<Object>();
        if (parameters == null) {
            return result;
        }
        for (Iterator it = parameters.getChildren().iterator(); it.hasNext();) {
            Element p = (Element) it.next();
            String type = p.getAttributeValue("type");
            String text = p.getText();
            if (text == null || text.trim().length() == 0) {
                result.add(null);
            } else if ("I".equalsIgnoreCase(type) || "F".equalsIgnoreCase(type)) {
                result.add(new BigDecimal(text.trim()));
            } else if ("D".equalsIgnoreCase(type)) {
                Timestamp ts = TimeUtils.buildTimestamp(text);
                result.add(ts);
            } else {
                result.add(text);
            }
        }
        return result;
    }
}
