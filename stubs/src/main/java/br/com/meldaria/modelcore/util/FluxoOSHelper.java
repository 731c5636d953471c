// Stand-in for the ERP platform's service process flows (activities of TGFICP, transitions of TCSTFL).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service process flows: a process (product CODPROD, VARIACAO) has activities, each a service
 * (TGFICP.CODMATPRIMA) at a sequence, linked by transitions (TCSTFL, origin to destination).
 */
public class FluxoOSHelper {

	/**
	 * One transition to a destination activity.
	 */
	public static class Transicao {

		private final BigDecimal codServDest;
		private final BigDecimal codSeqDest;

		public Transicao(BigDecimal codServDest, BigDecimal codSeqDest) {
			this.codServDest = codServDest;
			this.codSeqDest = codSeqDest;
		}

		public BigDecimal getCodServDest() {
			return codServDest;
		}

		public BigDecimal getCodSeqDest() {
			return codSeqDest;
		}
	}

	/**
	 * One activity of a process, with the transitions leaving it.
	 */
	public static class Atividade {

		private final BigDecimal codProd;
		private final BigDecimal variacao;
		private final BigDecimal codServ;
		private final BigDecimal sequencia;
		private final Collection<Transicao> transicoes;

		public Atividade(BigDecimal codProd, BigDecimal variacao, BigDecimal codServ, BigDecimal sequencia, Collection<Transicao> transicoes) {
			this.codProd = codProd;
			this.variacao = variacao;
			this.codServ = codServ;
			this.sequencia = sequencia;
			this.transicoes = transicoes;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getVariacao() {
			return variacao;
		}

		public BigDecimal getCodServ() {
			return codServ;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public Collection<Transicao> getTransicoes() {
			return transicoes;
		}

		/** @return whether the next activity is chosen among the transitions (there is at least one). */
		public boolean isSelecionaProx() {
			return !transicoes.isEmpty();
		}
	}

	/**
	 * @return the starting activity of the service's process: an activity of the service that no
	 *         transition leads to (lowest sequence first), or null when the service starts no process.
	 */
	public static Atividade getPrimeiraAtividade(BigDecimal codServ) throws Exception {
		List<Map<String, Object>> rows = AcessoBanco.consulta("SELECT ICP.CODPROD, ICP.VARIACAO, ICP.CODMATPRIMA, ICP.SEQUENCIA FROM TGFICP ICP"
				+ " WHERE ICP.CODMATPRIMA = ? AND NOT EXISTS (SELECT 1 FROM TCSTFL TFL WHERE TFL.CODPROD = ICP.CODPROD AND TFL.VARIACAO = ICP.VARIACAO"
				+ " AND TFL.CODSERVDEST = ICP.CODMATPRIMA AND TFL.SEQUENCIADEST = ICP.SEQUENCIA) ORDER BY ICP.SEQUENCIA, ICP.CODPROD, ICP.VARIACAO", codServ);
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = rows.get(0);
		BigDecimal codProd = (BigDecimal) row.get("CODPROD");
		BigDecimal variacao = (BigDecimal) row.get("VARIACAO");
		BigDecimal sequencia = (BigDecimal) row.get("SEQUENCIA");
		List<Transicao> transicoes = new ArrayList<Transicao>();
		for (Map<String, Object> t : AcessoBanco.consulta("SELECT CODSERVDEST, SEQUENCIADEST FROM TCSTFL WHERE CODPROD = ? AND VARIACAO = ?"
				+ " AND CODSERVORIG = ? AND SEQUENCIAORIG = ? ORDER BY SEQUENCIADEST", codProd, variacao, codServ, sequencia)) {
			transicoes.add(new Transicao((BigDecimal) t.get("CODSERVDEST"), (BigDecimal) t.get("SEQUENCIADEST")));
		}
		return new Atividade(codProd, variacao, codServ, sequencia, transicoes);
	}

	/** @return whether the activity ends its process (no transition leaves it). */
	public static boolean atividadeFinalizaProcesso(Atividade atividade) {
		return atividade.getTransicoes().isEmpty();
	}
}
