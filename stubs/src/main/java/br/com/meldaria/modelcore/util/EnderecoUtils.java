// Stand-in for the ERP platform's address lookups (neighbourhood, street and city codes by description).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import br.com.meldaria.jape.EntityFacade;

/**
 * Descriptions match stored names case-insensitively from their start (a leading part of a name finds it);
 * the first match in code order wins, and no match gives null.
 */
public class EnderecoUtils {

    private static final Set<String> LOGRADOUROS = new HashSet<String>(Arrays.asList("AEROPORTO", "ALAMEDA", "APARTAMENTO",
            "AVENIDA", "BECO", "BLOCO", "CAMINHO", "ESCADINHA", "ESTAÇÃO", "ESTACAO", "ESTRADA", "FAZENDA", "FORTALEZA",
            "GALERIA", "LADEIRA", "LARGO", "PRAÇA", "PRACA", "PARQUE", "PRAIA", "QUADRA", "QUILÔMETRO", "QUILOMETRO", "QUINTA",
            "RODOVIA", "RUA", "SUPER QUADRA", "TRAVESSA", "VIADUTO", "VILA", "AER", "AL", "AP", "AV", "BC", "BL", "CAM",
            "ESCD", "EST", "ETR", "FAZ", "FORT", "GL", "LD", "LGO", "PÇA", "PCA", "PRQ", "PR", "QD", "KM", "QTA", "ROD", "R",
            "SQD", "TRV", "VD", "VL"));

    private static final String PONTUACAO = "?!:;.,";

    private EnderecoUtils() {
    }

    /** True when the text (trailing punctuation ignored) is a street type or its abbreviation. */
    public static boolean isLogradouroToken(String token) {
        if (token == null) {
            return false;
        }
        String t = token.trim().toUpperCase();
        while (t.length() > 0 && PONTUACAO.indexOf(t.charAt(t.length() - 1)) >= 0) {
            t = t.substring(0, t.length() - 1);
        }
        return LOGRADOUROS.contains(t);
    }

    public static BigDecimal findCodigoBairroByDescription(String descricao, EntityFacade facade) throws Exception {
        return find(facade, "SELECT CODBAI FROM TSIBAI WHERE UPPER(NOMEBAI) LIKE ? ORDER BY CODBAI", descricao, null);
    }

    public static BigDecimal findCodigoCidadeByDescriptionAndUF(String descricao, BigDecimal codUF, EntityFacade facade) throws Exception {
        return find(facade, "SELECT CODCID FROM TSICID WHERE UPPER(NOMECID) LIKE ? AND UF = ? ORDER BY CODCID", descricao, codUF);
    }

    /**
     * The street code by "type name" (e.g. "Av. Paulista"): a leading street type is skipped and the rest
     * matched against the name; when that finds nothing, the whole text is matched.
     */
    public static BigDecimal findCodigoEnderecoByDescription(String descricao, EntityFacade facade) throws Exception {
        if (descricao == null || descricao.trim().length() == 0) {
            return null;
        }
        String texto = descricao.trim();
        String sql = "SELECT CODEND FROM TSIEND WHERE UPPER(NOMEEND) LIKE ? ORDER BY CODEND";
        int sp = texto.indexOf(' ');
        if (sp > 0 && isLogradouroToken(texto.substring(0, sp))) {
            BigDecimal cod = find(facade, sql, texto.substring(sp + 1), null);
            if (cod != null) {
                return cod;
            }
        }
        return find(facade, sql, texto, null);
    }

    /** As {@link #findCodigoBairroByDescription(String, EntityFacade)}: the stand-in has no postal-code data, so the CEP does not narrow the search. */
    public static BigDecimal findCodigoBairroByDescription(String descricao, EntityFacade facade, String cep) throws Exception {
        return findCodigoBairroByDescription(descricao, facade);
    }

    /** As {@link #findCodigoCidadeByDescriptionAndUF(String, BigDecimal, EntityFacade)}; the CEP does not narrow the search. */
    public static BigDecimal findCodigoCidadeByDescriptionAndUF(String descricao, BigDecimal codUF, EntityFacade facade, String cep) throws Exception {
        return findCodigoCidadeByDescriptionAndUF(descricao, codUF, facade);
    }

    /** As {@link #findCodigoEnderecoByDescription(String, EntityFacade)}; the CEP does not narrow the search. */
    public static BigDecimal findCodigoEnderecoByDescription(String descricao, EntityFacade facade, String cep) throws Exception {
        return findCodigoEnderecoByDescription(descricao, facade);
    }

    private static BigDecimal find(EntityFacade facade, String sql, String descricao, BigDecimal extra) throws Exception {
        if (descricao == null || descricao.trim().length() == 0) {
            return null;
        }
        String pattern = descricao.trim().toUpperCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        Connection conn = facade.getJdbcWrapper().getConnection();
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, pattern);
            if (sql.indexOf('?') != sql.lastIndexOf('?')) {
                ps.setBigDecimal(2, extra);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getBigDecimal(1) : null;
        } finally {
            ps.close();
        }
    }
}
