package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class FaturamentoContratosServicosHelper {

	/**
	 * Every amount starts at zero rather than null. Nothing in this class assigns valorCorrente
	 * after construction, so it always reads zero.
	 */
	public static class ValoresContrato {
		private BigDecimal valor = BigDecimal.ZERO;
		private BigDecimal valorOriginal;
		private BigDecimal valorServicos = BigDecimal.ZERO;
		private BigDecimal valorCorrente;

		public ValoresContrato() {
			valorOriginal = BigDecimal.ZERO;
			valorCorrente = BigDecimal.ZERO;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public BigDecimal getValorOriginal() {
			return valorOriginal;
		}

		public BigDecimal getValorServicos() {
			return valorServicos;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public void setValorOriginal(BigDecimal valorOriginal) {
			this.valorOriginal = valorOriginal;
		}

		public void setValorServicos(BigDecimal valorServicos) {
			this.valorServicos = valorServicos;
		}

		public BigDecimal getValorCorrente() {
			return valorCorrente;
		}
	}

	private static class PrecoPedido {
		private BigDecimal codProd;
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal vlrUnit;

		/**
		 * The no-argument form sets every field to zero, so no field is null.
		 */
		public PrecoPedido() {
			vlrUnit = BigDecimal.ZERO;
			nuNota = BigDecimal.ZERO;
			sequencia = BigDecimal.ZERO;
			codProd = BigDecimal.ZERO;
		}

		public PrecoPedido(BigDecimal vlrUnit, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) {
			this.vlrUnit = vlrUnit;
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codProd = codProd;
		}
	}

	/**
	 * Key for grouping by nature, cost center and project. PERCRATEIO and VALOR are not part of
	 * the key.
	 */
	private static class RateioAgrupamento {
		private BigDecimal CODCENCUS;
		private BigDecimal CODNAT;
		private BigDecimal CODPROJ;
		private BigDecimal PERCRATEIO;
		@SuppressWarnings("unused")
		private BigDecimal VALOR;

		public RateioAgrupamento(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
			CODNAT = codNat;
			CODCENCUS = codCenCus;
			CODPROJ = codProj;
		}

		/**
		 * Fields are compared by numeric value through compareTo, so 1.0 matches 1.00. A null
		 * field only matches another null field.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			RateioAgrupamento obj = (RateioAgrupamento) o;
			if (isCodNatEqual(obj) && isCodCenCusEqual(obj) && isCodProjEqual(obj)) {
				return true;
			}
			return false;
		}

		/**
		 * Null fields hash the same as zero. Summing the three hashes makes the result independent
		 * of field order.
		 */
		@Override
		public int hashCode() {
			int zeroHash = BigDecimal.ZERO.hashCode();
			int codNatHash = CODNAT == null ? zeroHash : CODNAT.hashCode();
			int codCenCusHash = CODCENCUS == null ? zeroHash : CODCENCUS.hashCode();
			int codProjHash = CODPROJ == null ? zeroHash : CODPROJ.hashCode();
			return codNatHash + codCenCusHash + codProjHash;
		}

		private boolean isCodCenCusEqual(RateioAgrupamento o) {
			return CODCENCUS == o.CODCENCUS // Para os BigDecimal nulos.
					|| CODCENCUS != null && o.CODCENCUS != null && CODCENCUS.compareTo(o.CODCENCUS) == 0;
		}

		private boolean isCodNatEqual(RateioAgrupamento o) {
			return CODNAT == o.CODNAT || CODNAT != null && o.CODNAT != null && CODNAT.compareTo(o.CODNAT) == 0;
		}

		private boolean isCodProjEqual(RateioAgrupamento o) {
			return CODPROJ == o.CODPROJ || CODPROJ != null && o.CODPROJ != null && CODPROJ.compareTo(o.CODPROJ) == 0;
		}
	}

	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		/**
		 * Both keys are required because equals and hashCode dereference them without null checks.
		 * The error is registered under its SVC code before it is thrown.
		 */
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
						new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			}
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			TempoGastoDia t = (TempoGastoDia) o;
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	/**
	 * Through the constructor, a null cnae or codLst becomes -1 and a null codTribMuniss becomes
	 * "". These getters never return null, but codProd keeps whatever is passed.
	 */
	private static class Item {
		private BigDecimal codProd;
		private BigDecimal cnae;
		private BigDecimal codLst;
		private String codTribMuniss;
		private DynamicVO itemVO;

		public Item(BigDecimal codProd, BigDecimal cnae, BigDecimal codLst, String codTribMuniss, DynamicVO itemVO) {
			setCodProd(codProd);
			setCnae(cnae);
			setCodLst(codLst);
			setCodTribMuniss(codTribMuniss);
			this.itemVO = itemVO;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCnae() {
			return cnae;
		}

		public void setCnae(BigDecimal cnae) {
			this.cnae = cnae != null ? cnae : BigDecimal.valueOf(-1);
		}

		public BigDecimal getCodLst() {
			return codLst;
		}

		public void setCodLst(BigDecimal codLst) {
			this.codLst = codLst != null ? codLst : BigDecimal.valueOf(-1);
		}

		public String getCodTribMuniss() {
			return codTribMuniss;
		}

		public void setCodTribMuniss(String codTribMuniss) {
			this.codTribMuniss = codTribMuniss != null ? codTribMuniss : "";
		}

		public DynamicVO getItemVO() {
			return itemVO;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
	}

	/**
	 * vlrFinPend stays null and qtdFinPend stays 0 until they are assigned.
	 */
	private static class FinanceiroInfo{
		BigDecimal vlrFinPend;
		int qtdFinPend;
	}
}
