// Stand-in for the ERP platform's user helper (the user's pending service-order items).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class UsuarioUtil {

    /** One service-order item (NUMOS, NUMITEM). */
    public static class ItemOS {

        private final BigDecimal numOS;

        private final BigDecimal numItem;

        public ItemOS(BigDecimal numOS, BigDecimal numItem) {
            this.numOS = numOS;
            this.numItem = numItem;
        }

        public BigDecimal getNumOS() {
            return numOS;
        }

        public BigDecimal getNumItem() {
            return numItem;
        }
    }

    private UsuarioUtil() {
    }

    /**
     * The items the user executes that are still open: no end of execution (TERMEXEC) in an order that is
     * pending (TCSOSE.SITUACAO = 'P'), by order and item number.
     */
    public static Collection<ItemOS> getItensOSPendentes(BigDecimal codUsu) throws Exception {
        Collection<ItemOS> result = new ArrayList<ItemOS>();
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT ITE.NUMOS, ITE.NUMITEM FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)"
                + " WHERE ITE.CODUSU = ? AND ITE.TERMEXEC IS NULL AND OSE.SITUACAO = 'P' ORDER BY ITE.NUMOS, ITE.NUMITEM");
        try {
            ps.setBigDecimal(1, codUsu);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new ItemOS(rs.getBigDecimal(1), rs.getBigDecimal(2)));
            }
        } finally {
            ps.close();
        }
        return result;
    }
}
