package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Classe de vinculo de etapas / dependencia circular.
 */
public class DetectorRelacionamentoCircularEtapas {
	
	private BigDecimal codEtapaPai;
	private BigDecimal codEtapaFilha;
	private BigDecimal nuFap;
	private JdbcWrapper jdbc;
	
	/**
	 * Contrutor da classe de vinculo de etapas / dependencia circular.
	 * @param nuFap
	 * @param codEtapaFilha
	 * @param codEtapaPai
	 * @param jdbc
	 */
	public DetectorRelacionamentoCircularEtapas(BigDecimal nuFap, BigDecimal codEtapaFilha, BigDecimal codEtapaPai, JdbcWrapper jdbc) throws Exception {
		this.nuFap = nuFap;
		this.codEtapaFilha = codEtapaFilha;
		this.codEtapaPai = codEtapaPai;	
		this.jdbc = jdbc;
	}
	
	/**
	 * Realiza a deteccao do relacionamento circular a partir da etapa pai informada no construtor.
	 * @throws Exception
	 */
	public void detectar() throws Exception {
		
		// Compared by intValue, so fractional parts are ignored. A self-link is rejected before
		// any walk.
		if (codEtapaFilha.intValue() == codEtapaPai.intValue()) {
			throw new PersistenceException("Não é possível vincular uma etapa a ela mesma.");
		}
		
		detectar(codEtapaPai);
	}
	
	/**
	 * Realiza a deteccao do relacionamento circular a partir da uma etapa especificada.
	 * @param pai
	 * @throws Exception
	 */
	public void detectar(BigDecimal pai) throws Exception {
		
		    // Walks the predecessors of pai in TCSEPD depth-first within the project. Reaching the
		    // new child means the link would close a cycle.
		    PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NUMETAPAPRED FROM TCSEPD WHERE NUFAP = ? AND NUMETAPA = ?");
		    ResultSet rs = null;
		    try {
			
			pstm.setBigDecimal(1, nuFap);
			pstm.setBigDecimal(2, pai);
	
			rs = pstm.executeQuery();
			while (rs.next()) {
				BigDecimal codEtapa = rs.getBigDecimal(1);
				if (codEtapa.intValue() == codEtapaFilha.intValue()) {
					StringBuffer msg = new StringBuffer();
					msg.append("Vínculo inválido!\nA etapa predecessora é ");
					// Direct when the child is an immediate predecessor of the starting step,
					// indirect when it is found deeper in the chain.
					msg.append((pai.intValue() == codEtapaPai.intValue() ? "dependente direta" : "indiretamente dependente"));
					msg.append(" desta etapa.");
					throw new PersistenceException(msg.toString());
				} else {
					detectar(codEtapa);
				}
			}
			} finally {
				if (rs != null) {
					rs.close();
				}
				pstm.close();
			}
	}
}
