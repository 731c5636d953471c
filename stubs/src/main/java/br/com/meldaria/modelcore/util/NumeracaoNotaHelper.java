// Stand-in for the ERP platform's note numbering (TGFNUM: last number per company and series).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Numbering of notes: the last number used (TGFNUM.ULTCOD) of table TGFCAB per company (and series,
 * when the numbering table keeps series).
 * Operation types with manual numbering (TIPONUMERACAO "M") need no sequence.
 */
public class NumeracaoNotaHelper {

	/**
	 * What a note's number depends on.
	 */
	public static class ParamNota {

		private final BigDecimal nuNota;
		private final BigDecimal codEmp;
		private final BigDecimal codModNF;
		private final BigDecimal codModDoc;
		private final BigDecimal codParc;
		private final Timestamp dtNeg;
		private final String baseNumeracao;
		private final String tipoNumeracao;
		private final BigDecimal codTipOper;
		private final String validaData;
		private final String serie;
		private BigDecimal numNota;

		public ParamNota(BigDecimal nuNota, BigDecimal codEmp, BigDecimal codModNF, BigDecimal codModDoc, BigDecimal codParc, Timestamp dtNeg,
				String baseNumeracao, String tipoNumeracao, BigDecimal codTipOper, String validaData, String serie) {
			this.nuNota = nuNota;
			this.codEmp = codEmp;
			this.codModNF = codModNF;
			this.codModDoc = codModDoc;
			this.codParc = codParc;
			this.dtNeg = dtNeg;
			this.baseNumeracao = baseNumeracao;
			this.tipoNumeracao = tipoNumeracao;
			this.codTipOper = codTipOper;
			this.validaData = validaData;
			this.serie = serie;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public String getTipoNumeracao() {
			return tipoNumeracao;
		}

		public String getSerie() {
			return serie;
		}
	}

	/**
	 * Finds the numbering sequence of the note (company and series), checking it exists; when
	 * reservar is true the next number is taken (ULTCOD + 1) and kept in paramNota.
	 *
	 * @throws Exception when the operation type numbers automatically and no sequence is set up.
	 */
	public BigDecimal buscaTGFNUM(ParamNota paramNota, BigDecimal codUsu, JdbcWrapper jdbc, boolean reservar) throws Exception {
		if ("M".equals(paramNota.getTipoNumeracao())) {
			return null;
		}
		String serie = paramNota.getSerie() == null ? "" : paramNota.getSerie().trim();
		String naoConfigurada = "Numeração de notas não configurada (empresa " + paramNota.getCodEmp() + ", série '" + serie + "').";
		if (!AcessoBanco.existeTabela("TGFNUM")) {
			throw new Exception(naoConfigurada);
		}
		boolean porSerie = AcessoBanco.tiposColunas("TGFNUM").containsKey("SERIE");
		String filtro = " WHERE ARQUIVO = 'TGFCAB' AND CODEMP = ?" + (porSerie ? " AND COALESCE(SERIE, ' ') = ?" : "");
		Object[] params = porSerie ? new Object[] { paramNota.getCodEmp(), serie.length() == 0 ? " " : serie } : new Object[] { paramNota.getCodEmp() };
		Object ultCod = AcessoBanco.valor("SELECT ULTCOD FROM TGFNUM" + filtro, params);
		if (ultCod == null) {
			throw new Exception(naoConfigurada);
		}
		BigDecimal proximo = new BigDecimal(ultCod.toString()).add(BigDecimal.ONE);
		if (reservar) {
			Object[] upd = new Object[params.length + 1];
			upd[0] = proximo;
			System.arraycopy(params, 0, upd, 1, params.length);
			AcessoBanco.executa("UPDATE TGFNUM SET ULTCOD = ?" + filtro, upd);
			paramNota.numNota = proximo;
		}
		return proximo;
	}
}
