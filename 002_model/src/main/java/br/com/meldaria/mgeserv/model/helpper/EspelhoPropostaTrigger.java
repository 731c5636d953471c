package br.com.meldaria.mgeserv.model.helpper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.TriggerAdapter;

/**
 * Database logic of the proposals (TCSPNP, trigger TRG_ESPELHO_TCSPNP of mgeserv-schema.sql): when a
 * proposal is created, the diagnostic of its OS (price simulation, products, summaries per nature,
 * surveys and their answers) is copied to the mirror tables under the proposal's SEQPROPOSTA, from
 * which GeracaoPropostaSP.restaurarProposta brings it back; when it is removed, its mirror goes too.
 */
public class EspelhoPropostaTrigger extends TriggerAdapter {

	private static final String PESQUISAS_DA_OS = "NUPESQ IN (SELECT NUPESQ FROM TCSPOS WHERE NUMOS = ?)";

	/** Mirror table, its columns besides NUMOS/SEQPROPOSTA, the table they come from and the rows of the OS. */
	private static final String[][] ESPELHOS = {
		{ "TCSSPNSEQ", "PERCDESC, VLRTOTAL", "TCSSPN", "NUMOS = ?" },
		{ "TCSPRNSEQ", "SEQUENCIA, CODPROD, CODVEND, QTDNEG, VLRUNIT, VLRTOT, CODNAT", "TCSPRN", "NUMOS = ?" },
		{ "TCSRPNSEQ", "SEQUENCIA, CODNAT, VALOR", "TCSRPN", "NUMOS = ?" },
		{ "TPQPESSEQ", "NUPESQ, CODQUEST, DTAPLICACAO, TIPOPESQ, OBSERVACAO", "TPQPES", PESQUISAS_DA_OS },
		{ "TCSPOSSEQ", "NUPESQ, CODFLD, NUMITEM, APLICAVEL", "TCSPOS", "NUMOS = ?" },
		{ "TPQRPESEQ", "NUPESQ, CODPERG, CODRESP, TEXTO, OBSERVACAO", "TPQRPE", PESQUISAS_DA_OS }
	};

	@Override
	public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
		for (String[] espelho : ESPELHOS) {
			if (oldRow != null) {
				executa(conn, "DELETE FROM " + espelho[0] + " WHERE NUMOS = ? AND SEQPROPOSTA = ?", oldRow);
			}
			if (newRow != null) {
				executa(conn, "INSERT INTO " + espelho[0] + " (NUMOS, SEQPROPOSTA, " + espelho[1] + ") SELECT ?, ?, " + espelho[1]
						+ " FROM " + espelho[2] + " WHERE " + espelho[3], newRow);
			}
		}
	}

	/** Runs the statement with the proposal's NUMOS and SEQPROPOSTA, and NUMOS again for the rows of the OS. */
	private static void executa(Connection conn, String sql, ResultSet proposta) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setBigDecimal(1, proposta.getBigDecimal("NUMOS"));
			ps.setBigDecimal(2, proposta.getBigDecimal("SEQPROPOSTA"));
			if (ps.getParameterMetaData().getParameterCount() > 2) {
				ps.setBigDecimal(3, proposta.getBigDecimal("NUMOS"));
			}
			ps.executeUpdate();
		}
	}
}
