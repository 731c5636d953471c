/*
 * Rejects a predecessor link between two stages of project nuFap when it would form a cycle.
 * Callers construct it with the child, the proposed parent and a JDBC wrapper, then call
 * detectar(). detectar() refuses a self link and walks TCSEPD predecessors depth-first from the
 * parent. Reaching the child anywhere on that walk means the link is circular.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DetectorRelacionamentoCircularEtapas {
	
	private BigDecimal codEtapaPai;
	private BigDecimal codEtapaFilha;
	private BigDecimal nuFap;

	private JdbcWrapper jdbc;

	public DetectorRelacionamentoCircularEtapas(BigDecimal nuFap, BigDecimal codEtapaFilha, BigDecimal codEtapaPai, JdbcWrapper jdbc) throws Exception {
		this.nuFap = nuFap;
		this.codEtapaFilha = codEtapaFilha;
		this.codEtapaPai = codEtapaPai;
		this.jdbc = jdbc;
	}
	
	public void detectar() throws Exception {
		// Comparing intValue ignores scale, so 5 and 5.0 count as the same stage.
		if(this.codEtapaFilha.intValue() == codEtapaPai.intValue()) {
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "SVC_E00355", new PersistenceException("Não é possível vincular uma etapa a ela mesma."));
		}
		
		this.detectar(codEtapaPai);
	}
	
	public void detectar(BigDecimal pai) throws Exception {
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NUMETAPAPRED FROM TCSEPD WHERE NUFAP = ? AND NUMETAPA = ?");
		ResultSet rs = null;
		try {
		pstm.setBigDecimal(1, this.nuFap);
		pstm.setBigDecimal(2, pai);
		
		rs = pstm.executeQuery();
		
		while(rs.next()) {
			BigDecimal codEtapa = rs.getBigDecimal(1);

			if(codEtapa.intValue() == this.codEtapaFilha.intValue()){
				StringBuffer msg = new StringBuffer();
				msg.append("Vínculo inválido!\nA etapa predecessora é ");
				// Example: linking child 3 to parent 5 when 5's predecessors include 3 reports
				// "dependente direta". When 5 depends on 7 and 7 on 3, the hit occurs while
				// visiting 7 and reports "indiretamente dependente".
				msg.append(pai.intValue() == this.codEtapaPai.intValue() ? "dependente direta" : "indiretamente dependente");
				msg.append(" desta etapa.");
				throw (PersistenceException)SKError.registry(TSLevel.ERROR, "SVC_E00356", new PersistenceException(msg.toString()));
			}

			// Each recursion level prepares and closes its own statement while the outer result
			// set stays open.
			this.detectar(codEtapa);
		}
		
		} finally {
			if(rs != null) {
				rs.close();
			}
			pstm.close();
		}
	}

}
