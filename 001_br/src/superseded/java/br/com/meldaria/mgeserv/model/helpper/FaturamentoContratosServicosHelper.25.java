package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class FaturamentoContratosServicosHelper {

	/**
	 * Settings for one billing run. dtIni/dtFim span the reference month and dtIniNeg/dtFimNeg
	 * span the billing month. Each pair is derived from dtRef or dtFat respectively.
	 */
	public final static class ConfiguracaoFaturamento {
		private BigDecimal codCtaBco;
		private BigDecimal codEmp;
		private BigDecimal codObsPadrao;
		private BigDecimal codParc;
		/**
		 * The three type codes default to zero, not null, so readers get a number even when no
		 * setter ran.
		 */
		private BigDecimal codTipOper = BigDecimal.ZERO;
		private BigDecimal codTipTit = BigDecimal.ZERO;
		private BigDecimal codTipVenda = BigDecimal.ZERO;
		private String serie;
		private Timestamp dtFat;
		private Timestamp dtFim;
		private Timestamp dtFimNeg;
		private Timestamp dtIni;
		private Timestamp dtIniNeg;
		private Timestamp dtReajuste;
		/**
		 * Defaults to one day past the end of the current month, so an unconfigured run refers to
		 * the following month. dtIni and dtFim are derived from this value on first read.
		 */
		private Timestamp dtRef = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(System.currentTimeMillis()), 1, Calendar.DAY_OF_MONTH));
		private boolean agruparContratos;
		private boolean calculaISSPeloContrato;
		private boolean chkOSExecPed;
		private boolean chkOSExecutada;
		private boolean chkOSFechada;
		private boolean chkParcelaFin;
		private boolean chkTotal;
		private boolean confirmaNota;
		private boolean considerarDtRefGerarProv;
		private boolean convenio;
		private boolean copiarObsItensContrato;
		private boolean gerarFinTipNeg;
		private boolean gerarRateioPorCriterioNota;
		private boolean gerarUnicaFatura;
		private boolean impostosMensais;
		private boolean proRata;
		private boolean taxaBoleta;
		private boolean usarSerieMaiuscula;
		private boolean usarTipNegContrato;

		public BigDecimal getCodCtaBco() {
			return codCtaBco;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodObsPadrao() {
			return codObsPadrao;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public BigDecimal getCodTipVenda() {
			return codTipVenda;
		}

		public Timestamp getDtFat() {
			return dtFat;
		}

		/**
		 * Derived once from dtRef's month and then cached. If dtRef is null this returns null
		 * instead of deriving.
		 */
		public Timestamp getDtFim() {
			if (dtFim == null && dtRef != null)
				dtFim = new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
			return dtFim;
		}

		/**
		 * Reads dtFat when dtFimNeg is unset, so dtFat must be set first. Its field starts as
		 * null.
		 */
		public Timestamp getDtFimNeg() {
			if (dtFimNeg == null)
				dtFimNeg = new Timestamp(TimeUtils.getMonthEnd(dtFat.getTime()));
			return dtFimNeg;
		}

		/**
		 * Cached like getDtFim. A later change to dtRef through setDtRef replaces it, but
		 * assigning the field any other way does not.
		 */
		public Timestamp getDtIni() {
			if (dtIni == null && dtRef != null)
				dtIni = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
			return dtIni;
		}

		/**
		 * Same precondition as getDtFimNeg: dtFat must be set unless dtIniNeg was given directly.
		 */
		public Timestamp getDtIniNeg() {
			if (dtIniNeg == null)
				dtIniNeg = new Timestamp(TimeUtils.getMonthStart(dtFat.getTime()));
			return dtIniNeg;
		}

		public Timestamp getDtReajuste() {
			return dtReajuste;
		}

		public Timestamp getDtRef() {
			return dtRef;
		}

		public String getSerie() {
			return serie;
		}

		public boolean isAgruparContratos() {
			return agruparContratos;
		}

		public boolean isCalculaISSPeloContrato() {
			return calculaISSPeloContrato;
		}

		public boolean isChkOSExecPed() {
			return chkOSExecPed;
		}

		public boolean isChkOSExecutada() {
			return chkOSExecutada;
		}

		public boolean isChkOSFechada() {
			return chkOSFechada;
		}

		public boolean isChkParcelaFin() {
			return chkParcelaFin;
		}

		public boolean isChkTotal() {
			return chkTotal;
		}

		public boolean isConfirmaNota() {
			return confirmaNota;
		}

		public boolean isConsiderarDtRefGerarProv() {
			return considerarDtRefGerarProv;
		}

		public boolean isConvenio() {
			return convenio;
		}

		public boolean isCopiarObsItensContrato() {
			return copiarObsItensContrato;
		}

		public boolean isGerarFinTipNeg() {
			return gerarFinTipNeg;
		}

		public boolean isGerarRateioPorCriterioNota() {
			return gerarRateioPorCriterioNota;
		}

		public boolean isGerarUnicaFatura() {
			return gerarUnicaFatura;
		}

		public boolean isImpostosMensais() {
			return impostosMensais;
		}

		public boolean isProRata() {
			return proRata;
		}

		public boolean isTaxaBoleta() {
			return taxaBoleta;
		}

		public boolean isUsarSerieMaiuscula() {
			return usarSerieMaiuscula;
		}

		public boolean isUsarTipNegContrato() {
			return usarTipNegContrato;
		}

		public void setAgruparContratos(boolean agruparContratos) {
			this.agruparContratos = agruparContratos;
		}

		public void setCalculaISSPeloContrato(boolean calculaISSPeloContrato) {
			this.calculaISSPeloContrato = calculaISSPeloContrato;
		}

		public void setChkOSExecPed(boolean chkOSExecPed) {
			this.chkOSExecPed = chkOSExecPed;
		}

		public void setChkOSExecutada(boolean chkOSExecutada) {
			this.chkOSExecutada = chkOSExecutada;
		}

		public void setChkOSFechada(boolean chkOSFechada) {
			this.chkOSFechada = chkOSFechada;
		}

		public void setChkParcelaFin(boolean chkParcelaFin) {
			this.chkParcelaFin = chkParcelaFin;
		}

		public void setChkTotal(boolean chkTotal) {
			this.chkTotal = chkTotal;
		}

		public void setCodCtaBco(BigDecimal codCtaBco) {
			this.codCtaBco = codCtaBco;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodObsPadrao(BigDecimal codObsPadrao) {
			this.codObsPadrao = codObsPadrao;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public void setCodTipTit(BigDecimal codTipTit) {
			this.codTipTit = codTipTit;
		}

		public void setCodTipVenda(BigDecimal codTipVenda) {
			this.codTipVenda = codTipVenda;
		}

		public void setConfirmaNota(boolean confirmaNota) {
			this.confirmaNota = confirmaNota;
		}

		public void setConsiderarDtRefGerarProv(boolean considerarDtRefGerarProv) {
			this.considerarDtRefGerarProv = considerarDtRefGerarProv;
		}

		public void setConvenio(boolean convenio) {
			this.convenio = convenio;
		}

		public void setCopiarObsItensContrato(boolean copiarObsItensContrato) {
			this.copiarObsItensContrato = copiarObsItensContrato;
		}

		/**
		 * Also overwrites dtIniNeg and dtFimNeg with the month of dtFat, so setDtIniNeg and
		 * setDtFimNeg take effect only if called after this. A null dtFat gives the month of
		 * TimeUtils.getZeroDate().
		 */
		public void setDtFat(Timestamp dtFat) {
			this.dtIniNeg = dtFat == null ? new Timestamp(TimeUtils.getMonthStart(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthStart(dtFat.getTime()));
			this.dtFimNeg = dtFat == null ? new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthEnd(dtFat.getTime()));
			this.dtFat = dtFat;
		}

		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public void setDtFimNeg(Timestamp dtFimNeg) {
			this.dtFimNeg = dtFimNeg;
		}

		public void setDtIni(Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public void setDtIniNeg(Timestamp dtIniNeg) {
			this.dtIniNeg = dtIniNeg;
		}

		public void setDtReajuste(Timestamp dtReajuste) {
			this.dtReajuste = dtReajuste;
		}

		/**
		 * Also overwrites dtIni and dtFim with the first and last moments of dtRef's month, so any
		 * custom range set earlier is lost. Call setDtIni or setDtFim after this one. A null dtRef
		 * gives the month of TimeUtils.getZeroDate().
		 */
		public void setDtRef(Timestamp dtRef) {
			this.dtIni = dtRef == null ? new Timestamp(TimeUtils.getMonthStart(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
			this.dtFim = dtRef == null ? new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
			this.dtRef = dtRef;
		}

		public void setGerarFinTipNeg(boolean gerarFinTipNeg) {
			this.gerarFinTipNeg = gerarFinTipNeg;
		}

		public void setGerarRateioPorCriterioNota(boolean gerarRateioPorCriterioNota) {
			this.gerarRateioPorCriterioNota = gerarRateioPorCriterioNota;
		}

		public void setGerarUnicaFatura(boolean gerarUnicaFatura) {
			this.gerarUnicaFatura = gerarUnicaFatura;
		}

		public void setImpostosMensais(boolean impostosMensais) {
			this.impostosMensais = impostosMensais;
		}

		public void setProRata(boolean proRata) {
			this.proRata = proRata;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setTaxaBoleta(boolean taxaBoleta) {
			this.taxaBoleta = taxaBoleta;
		}

		public void setUsarSerieMaiuscula(boolean usarSerieMaiuscula) {
			this.usarSerieMaiuscula = usarSerieMaiuscula;
		}

		public void setUsarTipNegContrato(boolean usarTipNegContrato) {
			this.usarTipNegContrato = usarTipNegContrato;
		}
	}

	/**
	 * Every counter and the total start at zero. This class exposes no setters, so the fields can
	 * only be changed from inside the enclosing class.
	 */
	public final static class DadosProRata {
		private double vlrTotal;
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;

		public DadosProRata() {
			this.contDesinstal = 0;
			this.vlrTotal = 0;
		}

		public int getContCompleto() {
			return contCompleto;
		}

		public int getContDesinstal() {
			return contDesinstal;
		}

		public int getContInstal() {
			return contInstal;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}
	}

	public static class DadosParcelaAdicional {
		private BigDecimal numContrato;
		private BigDecimal qtdGerarPrev;
		private BigDecimal sequencia;
		private BigDecimal valor;

		public DadosParcelaAdicional(BigDecimal numContrato, BigDecimal sequencia, BigDecimal valor, BigDecimal qtdGerarPrev) {
			this.numContrato = numContrato;
			this.sequencia = sequencia;
			this.valor = valor;
			this.qtdGerarPrev = qtdGerarPrev;

			// Checked after assignment, so a null key part always aborts construction. Later
			// setters are not checked.
			if (numContrato == null || sequencia == null)
				throw new IllegalStateException("Erro interno: a chave da parcela adicional não pode ter elementos nulos.");
		}

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public BigDecimal getQtdGerarPrev() {
			return qtdGerarPrev;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public BigDecimal getValor() {
			return valor;
		}

		@Override
		public int hashCode() {
			// The hash comes from the contract number and sequence only. valor and qtdGerarPrev
			// can change without moving the object in a hash table.
			return numContrato.hashCode() + sequencia.hashCode();
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public void setQtdGerarPrev(BigDecimal qtdGerarPrev) {
			this.qtdGerarPrev = qtdGerarPrev;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
	}

	public static class DadosServicosAvulsos {
		private BigDecimal nuFin;
		private BigDecimal nuNota;
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.nuFin = nuFin;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
	}

	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;

		public DadosServicosAvulsosNCC(BigDecimal nuNota, BigDecimal numOS, BigDecimal numItem) {
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.numItem = numItem;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
	}

	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;

		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
	}

	/**
	 * All amounts start at zero rather than null. valorCorrente has no setter and stays zero
	 * unless changed from inside the enclosing class.
	 */
	public static class ValoresContrato {
		private BigDecimal valor = BigDecimal.ZERO;
		private BigDecimal valorOriginal;
		private BigDecimal valorServicos = BigDecimal.ZERO;
		private BigDecimal valorCorrente;

		public ValoresContrato() {
			this.valorOriginal = BigDecimal.ZERO;
			this.valorCorrente = BigDecimal.ZERO;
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
		 * Every field starts at zero, so an empty price never holds a null.
		 */
		public PrecoPedido() {
			this.vlrUnit = BigDecimal.ZERO;
			this.nuNota = BigDecimal.ZERO;
			this.sequencia = BigDecimal.ZERO;
			this.codProd = BigDecimal.ZERO;
		}

		public PrecoPedido(BigDecimal vlrUnit, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) {
			this.vlrUnit = vlrUnit;
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codProd = codProd;
		}
	}

	private static class RateioAgrupamento {
		private BigDecimal CODCENCUS;
		private BigDecimal CODNAT;
		private BigDecimal CODPROJ;
		private BigDecimal PERCRATEIO;
		private BigDecimal VALOR;

		/**
		 * PERCRATEIO and VALOR start as null. Only the three codes form the grouping key.
		 */
		public RateioAgrupamento(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
			this.CODNAT = codNat;
			this.CODCENCUS = codCenCus;
			this.CODPROJ = codProj;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			else {
				RateioAgrupamento obj = (RateioAgrupamento) o;
				if (isCodNatEqual(obj) && isCodCenCusEqual(obj) && isCodProjEqual(obj))
					return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// A null code hashes like zero. A null and a zero then share a bucket but still differ
			// in equals.
			int zeroHash = BigDecimal.ZERO.hashCode();
			int codNatHash = CODNAT == null ? zeroHash : CODNAT.hashCode();
			int codCenCusHash = CODCENCUS == null ? zeroHash : CODCENCUS.hashCode();
			int codProjHash = CODPROJ == null ? zeroHash : CODPROJ.hashCode();
			return codNatHash + codCenCusHash + codProjHash;

		}

		private boolean isCodCenCusEqual(RateioAgrupamento o) {
			// compareTo ignores scale, so codes 1 and 1.00 count as equal. Two nulls are equal,
			// but null never equals a value.
			return (CODCENCUS == o.CODCENCUS) || (CODCENCUS != null && o.CODCENCUS != null && CODCENCUS.compareTo(o.CODCENCUS) == 0);
		}

		private boolean isCodNatEqual(RateioAgrupamento o) {
			return (CODNAT == o.CODNAT) || (CODNAT != null && o.CODNAT != null && CODNAT.compareTo(o.CODNAT) == 0);
		}

		private boolean isCodProjEqual(RateioAgrupamento o) {
			return (CODPROJ == o.CODPROJ) || (CODPROJ != null && o.CODPROJ != null && CODPROJ.compareTo(o.CODPROJ) == 0);
		}
	}

	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Both key parts are rejected when null, so equals and hashCode can dereference them
			// without checks.
			if (dataExec == null || codUsu == null)
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");

			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;

			TempoGastoDia t = (TempoGastoDia) o;
			// Timestamp.equals compares the exact instant, nanoseconds included, so two executions
			// on the same day share a key only if the caller passes identical timestamps.
			// BigDecimal.equals also compares scale, so 1 and 1.0 are different users.
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares, keeping equal keys in the same
			// hash bucket.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	private static class Item {
		private BigDecimal codProd;
		private BigDecimal cnae;
		private BigDecimal codLst;
		private String codTribMuniss;
		private DynamicVO itemVO;

		/**
		 * The setters are used here so the null replacements also apply to constructor arguments.
		 * itemVO is kept as given.
		 */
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
			// A null CNAE becomes -1, so getCnae never returns null.
			this.cnae = (cnae != null) ? cnae : BigDecimal.valueOf(-1);
		}

		public BigDecimal getCodLst() {
			return codLst;
		}

		public void setCodLst(BigDecimal codLst) {
			// A null code becomes -1, following the same rule as cnae.
			this.codLst = (codLst != null) ? codLst : BigDecimal.valueOf(-1);
		}

		public String getCodTribMuniss() {
			return codTribMuniss;
		}

		public void setCodTribMuniss(String codTribMuniss) {
			// A null becomes the empty string, so getCodTribMuniss never returns null.
			this.codTribMuniss = (codTribMuniss != null) ? codTribMuniss : "";
		}

		public DynamicVO getItemVO() {
			return itemVO;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
	}

	/**
	 * qtdFinPend starts at 0 but vlrFinPend starts as null until assigned.
	 */
	private static class FinanceiroInfo {
		BigDecimal vlrFinPend;
		int qtdFinPend;
	}

}
