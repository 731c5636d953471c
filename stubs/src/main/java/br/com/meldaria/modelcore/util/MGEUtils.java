// Stand-in for the ERP platform's general helpers: hierarchical code levels and contract lookups.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

import com.meldaria.util.BigDecimalUtil;

public class MGEUtils {

    private MGEUtils() {
    }

    /** The level mask kept in the text parameter (see {@link BuilderHierarqUtil#buildMascara}). */
    public static int[] getMascaraPorParametro(String parametro) throws Exception {
        int[] mask = BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter(parametro));
        if (mask.length == 0) {
            throw new IllegalStateException("O parâmetro " + parametro + " não foi configurado.");
        }
        return mask;
    }

    /**
     * The next code at the code's own level, the exclusive upper bound of the code and everything under it:
     * with the mask {1, 2, 4}, 1020000 gives 1030000. A zero code gives the first code past the whole range.
     */
    public static BigDecimal getProximoNivel(int[] mask, BigDecimal codigo) {
        String padded = BuilderHierarqUtil.pad(mask, codigo.toBigInteger().toString());
        int nivel = BuilderHierarqUtil.nivel(mask, padded);
        int lowDigits = 0;
        for (int i = nivel + 1; i < mask.length; i++) {
            lowDigits += mask[i];
        }
        if (nivel < 0) {
            lowDigits = padded.length();
        }
        return new BigDecimal(codigo.toBigInteger()).add(BigDecimal.TEN.pow(lowDigits));
    }

    /** The code of the parent level (the code's own level zeroed): with {1, 2, 4}, 1020003 gives 1020000. */
    public static BigDecimal getNivelAnterior(int[] mask, BigDecimal codigo) {
        String padded = BuilderHierarqUtil.pad(mask, codigo.toBigInteger().toString());
        int nivel = BuilderHierarqUtil.nivel(mask, padded);
        if (nivel <= 0) {
            return BigDecimal.ZERO;
        }
        int keep = 0;
        for (int i = 0; i < nivel; i++) {
            keep += mask[i];
        }
        StringBuffer sb = new StringBuffer(padded.substring(0, keep));
        while (sb.length() < padded.length()) {
            sb.append('0');
        }
        return new BigDecimal(sb.toString());
    }

    /** The contract (lowest NUMCONTRATO) of the project; null when the project has none. */
    public static BigDecimal getContratoPorProjeto(BigDecimal codProj) throws Exception {
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT NUMCONTRATO FROM TCSCON WHERE CODPROJ = ? ORDER BY NUMCONTRATO");
        try {
            ps.setBigDecimal(1, codProj);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getBigDecimal(1) : null;
        } finally {
            ps.close();
        }
    }

    /**
     * The contract's active services (TCSPSC.SITPROD = 'A') keyed by CODPROD, in GRUPIMPRESSAO order, each as
     * &lt;servico codProd descrProd codVol qtdServ vlrUnit total ordem observacao/&gt;: qtdServ is the planned
     * quantity, vlrUnit the price (TCSPRE) of the latest reference not after the date.
     */
    public static Map getServicosContrato(BigDecimal numContrato, Timestamp data) throws Exception {
        Timestamp ref = data == null ? new Timestamp(System.currentTimeMillis()) : data;
        Map result = new LinkedHashMap();
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT PSC.CODPROD, PRO.DESCRPROD, PRO.CODVOL, PSC.QTDEPREVISTA, PSC.GRUPIMPRESSAO,"
                + " (SELECT MAX(PRE.VALOR) FROM TCSPRE PRE WHERE PRE.NUMCONTRATO = PSC.NUMCONTRATO AND PRE.CODPROD = PSC.CODPROD"
                + " AND PRE.REFERENCIA = (SELECT MAX(P2.REFERENCIA) FROM TCSPRE P2 WHERE P2.NUMCONTRATO = PSC.NUMCONTRATO"
                + " AND P2.CODPROD = PSC.CODPROD AND P2.REFERENCIA <= ?)) AS VLRUNIT"
                + " FROM TCSPSC PSC INNER JOIN TGFPRO PRO ON (PRO.CODPROD = PSC.CODPROD)"
                + " WHERE PSC.NUMCONTRATO = ? AND PSC.SITPROD = 'A' ORDER BY PSC.GRUPIMPRESSAO, PSC.CODPROD");
        try {
            ps.setTimestamp(1, ref);
            ps.setBigDecimal(2, numContrato);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal codProd = rs.getBigDecimal("CODPROD");
                BigDecimal qtd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDEPREVISTA"));
                BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRUNIT"));
                String codVol = rs.getString("CODVOL");
                String descr = rs.getString("DESCRPROD");
                Element servico = new Element("servico");
                servico.setAttribute("codProd", codProd.toString());
                servico.setAttribute("descrProd", descr == null ? "" : descr);
                servico.setAttribute("codVol", codVol == null ? "" : codVol);
                servico.setAttribute("qtdServ", qtd.toString());
                servico.setAttribute("vlrUnit", vlrUnit.toString());
                servico.setAttribute("total", vlrUnit.multiply(qtd).toString());
                servico.setAttribute("ordem", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("GRUPIMPRESSAO")).toString());
                servico.setAttribute("observacao", "");
                result.put(codProd, servico);
            }
        } finally {
            ps.close();
        }
        return result;
    }
}
