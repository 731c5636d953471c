package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper for billing service contracts. cfg supplies dates such as dtRef, and database work goes
 * through the DWF entity facade.
 */
public class FaturamentoContratosServicosHelper {
	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Returns the net open balance of a contract's TCSPFP entries. It opens and closes its own
	 * session from the DWF facade.
	 */
	private BigDecimal getPendenciasNota(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		BigDecimal pendencias = null;
		ResultSet rset = null;
		NativeSql sql = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(VLRPENDENCIA)");
			sql.appendSql(" FROM (");
			sql.appendSql(" \tSELECT ");
			// Each entry contributes its unsettled part, negated when PENDENCIA is 'C'. E.g. VALOR
			// 100 with VLRACERTADO 30 and 'C' gives -70; with another entry of 50 still open, the
			// sum is -20. Fully settled entries are filtered out below.
			sql.appendSql(" \t\tCASE WHEN PENDENCIA = 'C' THEN -1 * (VALOR - VLRACERTADO)");
			sql.appendSql(" \t\tELSE (VALOR - VLRACERTADO)");
			sql.appendSql(" \t\tEND AS VLRPENDENCIA");
			sql.appendSql("\t\tFROM TCSPFP");
			sql.appendSql("\t\tWHERE");
			sql.appendSql("\t\tNUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("\t\tAND (VALOR - VLRACERTADO) > 0");
			sql.appendSql(" )");
			// Dialect 1 requires an alias on a derived table, while Oracle rejects AS before a
			// table alias, so the alias is appended only there.
			if (jdbcWrapper.getDialect() == 1) {
				sql.appendSql(" AS PENDENCIA");
			}

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			if (rset.next()) {
				pendencias = rset.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		// SUM over no rows yields NULL, so a contract without open entries returns zero instead of
		// null.
		return BigDecimalUtil.getValueOrZero(pendencias);
	}

	/**
	 * Records which grouped contracts fed each note, matching the note's items to TMP_AGCON rows
	 * by product. The temp table must already exist and be filled on jdbc, and each record is
	 * dated with cfg's dtRef.
	 */
	private void registrarRastreabilidadeAgrupamento(List<BigDecimal> notas, JdbcWrapper jdbc) throws Exception {
		boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUMCONTRATO FROM ");
			// TMP_AGCON is an Oracle global temporary table whose rows belong to the session and
			// are deleted on commit. The '#' name is a temp table bound to the connection. Either
			// way, this query sees rows only if it runs on the connection that filled the table,
			// and on Oracle before any commit.
			sql.appendSql(isOracle ? "TMP_AGCON" : "#TMP_AGCON");
			sql.appendSql(" TMP");
			sql.appendSql(" WHERE EXISTS (");
			sql.appendSql(" SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND TMP.CODPROD = ITE.CODPROD)");
			// The statement is prepared once and re-executed per note with only NUNOTA changing.
			sql.setReuseStatements(true);
			Set<String> registrados = new HashSet<>();

			for (BigDecimal nuNota : notas) {
				sql.setNamedParameter("NUNOTA", nuNota);
				ResultSet rset = null;

				try {
					rset = sql.executeQuery();

					while(rset.next()) {
						BigDecimal numContrato = rset.getBigDecimal(1);
						String key = String.format("%s_%s", numContrato, nuNota);
						// One contract can have several TMP_AGCON rows whose products all occur in
						// the same note, so the query can return it more than once. The
						// "contract_note" key (e.g. "12_345") keeps one traceability record per
						// pair across all notes.
						if (!registrados.contains(key)) {
							DynamicVO rastreabilidadeVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("RastreabilidadeContratoAgrupa");
							rastreabilidadeVO.setProperty("NUNOTA", nuNota);
							rastreabilidadeVO.setProperty("NUMCONTRATO", numContrato);
							rastreabilidadeVO.setProperty("DTREFERENCIA", this.cfg.getDtRef());
							this.dwfEntityFacade.createEntity("RastreabilidadeContratoAgrupa", (EntityVO)rastreabilidadeVO);
							registrados.add(key);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Creates TMP_AGCON on jdbc's connection. For dialects other than 0 the '#' table lives only
	 * as long as that connection, and creating it twice fails, so each call must be matched by
	 * removerTabelaTemporariaAgrupamentoContratos.
	 */
	private void criarTabelaTemporariaAgrupamentoContratos(JdbcWrapper jdbc) throws Exception {
		boolean criarTabela = true;
		int dialeto = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
		// On Oracle (dialect 0) the global temporary table persists, so it is only created when missing
		if (dialeto == 0) {
			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
			ResultSet rs = null;

			try {
				// The lookup is limited to the connected user's schema and uses the upper-case
				// form under which Oracle stores unquoted names.
				rs = dbMetadata.getTables(null, dbMetadata.getUserName(), "TMP_AGCON", null);
				criarTabela = !rs.next();
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		}

		if (criarTabela) {
			StringBuffer createSqlBuff = new StringBuffer();
			if (dialeto == 0) {
				createSqlBuff.append("CREATE GLOBAL TEMPORARY TABLE TMP_AGCON (");
				// Both branches must keep the same columns, since the same queries run against
				// either table.
				createSqlBuff.append(" NUMCONTRATO NUMBER(10),");
				createSqlBuff.append(" CODPROD NUMBER(10),");
				createSqlBuff.append(" NUMUSUARIOS FLOAT,");
				createSqlBuff.append(" VALOR FLOAT,");
				createSqlBuff.append(" LIMITANTE VARCHAR2(1),");
				createSqlBuff.append(" QTDEPREVISTA FLOAT,");
				createSqlBuff.append(" OBSERVACAO VARCHAR2(255)");
				// ON COMMIT DELETE ROWS empties the table at every commit, so the definition can
				// stay across runs while rows never carry over between transactions.
				createSqlBuff.append(" ) ON COMMIT DELETE ROWS");
			} else {
				createSqlBuff.append("CREATE TABLE #TMP_AGCON (");
				createSqlBuff.append(" NUMCONTRATO INT,");
				createSqlBuff.append(" CODPROD INT,");
				createSqlBuff.append(" NUMUSUARIOS FLOAT,");
				createSqlBuff.append(" VALOR FLOAT,");
				createSqlBuff.append(" LIMITANTE VARCHAR(1),");
				createSqlBuff.append(" QTDEPREVISTA FLOAT,");
				createSqlBuff.append(" OBSERVACAO VARCHAR(255)");
				createSqlBuff.append(" )");
			}

			Statement stmt = null;

			try {
				stmt = jdbc.getConnection().createStatement();
				stmt.executeUpdate(createSqlBuff.toString());
			} finally {
				if (stmt != null) {
					stmt.close();
				}

			}

		}
	}

	/**
	 * Only the dialect 1 '#' table is dropped; the Oracle table is kept and its rows are cleared
	 * on commit.
	 */
	private void removerTabelaTemporariaAgrupamentoContratos(JdbcWrapper jdbc) throws Exception {
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			Statement stmt = null;

			try {
				stmt = jdbc.getConnection().createStatement();
				stmt.executeUpdate("DROP TABLE #TMP_AGCON");
			} finally {
				if (stmt != null) {
					stmt.close();
				}

			}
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
			return this.numItem;
		}

		public BigDecimal getNumOS() {
			return this.numOS;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
	}

	public static class DadosParcelaAdicional {
		private BigDecimal numContrato;
		private BigDecimal sequencia;
		private BigDecimal valor;
		private BigDecimal qtdGerarPrev;

		public DadosParcelaAdicional(BigDecimal numContrato, BigDecimal sequencia, BigDecimal valor, BigDecimal qtdGerarPrev) {
			this.numContrato = numContrato;
			this.sequencia = sequencia;
			this.valor = valor;
			this.qtdGerarPrev = qtdGerarPrev;
			// numContrato and sequencia form the key that hashCode uses, so a null in either is
			// rejected here.
			if (numContrato == null || sequencia == null) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "SVC_E00340", new IllegalStateException("Erro interno: a chave da parcela adicional n\u00e3o pode ter elementos nulos."));
			}
		}

		public BigDecimal getNumContrato() {
			return this.numContrato;
		}

		public BigDecimal getQtdGerarPrev() {
			return this.qtdGerarPrev;
		}

		public BigDecimal getSequencia() {
			return this.sequencia;
		}

		public BigDecimal getValor() {
			return this.valor;
		}

		/**
		 * The sum of both key hashes. BigDecimal hashing depends on scale, so keys of 1 and 1.00
		 * hash differently.
		 */
		@Override
		public int hashCode() {
			return this.numContrato.hashCode() + this.sequencia.hashCode();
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

	public static final class DadosProRata {
		private int contCompleto = 0;
		private int contDesinstal = 0;
		private int contInstal = 0;
		private double vlrTotal = 0.0D;

		public DadosProRata() {
		}

		public int getContCompleto() {
			return this.contCompleto;
		}

		public int getContDesinstal() {
			return this.contDesinstal;
		}

		public int getContInstal() {
			return this.contInstal;
		}

		public double getVlrTotal() {
			return this.vlrTotal;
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
			return this.nuFin;
		}

		public BigDecimal getNuNota() {
			return this.nuNota;
		}

		public BigDecimal getNumOS() {
			return this.numOS;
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
			return this.nuNota;
		}

		public BigDecimal getNumItem() {
			return this.numItem;
		}

		public BigDecimal getNumOS() {
			return this.numOS;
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

	/**
	 * Settings for one billing run. The period dtIni/dtFim follows dtRef's month and the
	 * negotiation period dtIniNeg/dtFimNeg follows dtFat's month unless set directly. codTipOper,
	 * codTipTit and codTipVenda start at zero, while the other codes start at null.
	 */
	public static final class ConfiguracaoFaturamento {
		private BigDecimal codCtaBco;
		private BigDecimal codEmp;
		private BigDecimal codObsPadrao;
		private BigDecimal codParc;
		private BigDecimal codTipOper;
		private BigDecimal codTipTit;
		private BigDecimal codTipVenda;
		private String serie;
		private Timestamp dtFat;
		private Timestamp dtFim;
		private Timestamp dtFimNeg;
		private Timestamp dtIni;
		private Timestamp dtIniNeg;
		private Timestamp dtReajuste;
		private Timestamp dtRef;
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
		private boolean topTemVaOuVtNoContrato;
		private Timestamp dtMesReferenciaVtInsumos;
		private Timestamp dtMesReferenciaVa;

		public ConfiguracaoFaturamento() {
			this.codTipOper = BigDecimal.ZERO;
			this.codTipTit = BigDecimal.ZERO;
			this.codTipVenda = BigDecimal.ZERO;
			// dtRef defaults to a date derived from the end of the current month. dtIni and dtFim
			// stay unset here and are derived from dtRef on first read.
			this.dtRef = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(System.currentTimeMillis()), 1, 5));
		}

		public BigDecimal getCodCtaBco() {
			return this.codCtaBco;
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public BigDecimal getCodObsPadrao() {
			return this.codObsPadrao;
		}

		public BigDecimal getCodParc() {
			return this.codParc;
		}

		public BigDecimal getCodTipOper() {
			return this.codTipOper;
		}

		public BigDecimal getCodTipTit() {
			return this.codTipTit;
		}

		public BigDecimal getCodTipVenda() {
			return this.codTipVenda;
		}

		public Timestamp getDtFat() {
			return this.dtFat;
		}

		public Timestamp getDtFim() {
			// Lazily derived from the end of dtRef's month; stays null while dtRef is null.
			if (this.dtFim == null && this.dtRef != null) {
				this.dtFim = new Timestamp(TimeUtils.getMonthEnd(this.dtRef.getTime()));
			}

			return this.dtFim;
		}

		public Timestamp getDtFimNeg() {
			// Derived from dtFat's month when not yet set, so dtFat must be non-null at that
			// point.
			if (this.dtFimNeg == null) {
				this.dtFimNeg = new Timestamp(TimeUtils.getMonthEnd(this.dtFat.getTime()));
			}

			return this.dtFimNeg;
		}

		public Timestamp getDtIni() {
			if (this.dtIni == null && this.dtRef != null) {
				this.dtIni = new Timestamp(TimeUtils.getMonthStart(this.dtRef.getTime()));
			}

			return this.dtIni;
		}

		public Timestamp getDtIniNeg() {
			if (this.dtIniNeg == null) {
				this.dtIniNeg = new Timestamp(TimeUtils.getMonthStart(this.dtFat.getTime()));
			}

			return this.dtIniNeg;
		}

		public Timestamp getDtReajuste() {
			return this.dtReajuste;
		}

		public Timestamp getDtRef() {
			return this.dtRef;
		}

		public String getSerie() {
			return this.serie;
		}

		public boolean isAgruparContratos() {
			return this.agruparContratos;
		}

		public boolean isCalculaISSPeloContrato() {
			return this.calculaISSPeloContrato;
		}

		public boolean isChkOSExecPed() {
			return this.chkOSExecPed;
		}

		public boolean isChkOSExecutada() {
			return this.chkOSExecutada;
		}

		public boolean isChkOSFechada() {
			return this.chkOSFechada;
		}

		public boolean isChkParcelaFin() {
			return this.chkParcelaFin;
		}

		public boolean isChkTotal() {
			return this.chkTotal;
		}

		public boolean isConfirmaNota() {
			return this.confirmaNota;
		}

		public boolean isConsiderarDtRefGerarProv() {
			return this.considerarDtRefGerarProv;
		}

		public boolean isConvenio() {
			return this.convenio;
		}

		public boolean isCopiarObsItensContrato() {
			return this.copiarObsItensContrato;
		}

		public boolean isGerarFinTipNeg() {
			return this.gerarFinTipNeg;
		}

		public boolean isGerarRateioPorCriterioNota() {
			return this.gerarRateioPorCriterioNota;
		}

		public boolean isGerarUnicaFatura() {
			return this.gerarUnicaFatura;
		}

		public boolean isImpostosMensais() {
			return this.impostosMensais;
		}

		public boolean isProRata() {
			return this.proRata;
		}

		public boolean isTaxaBoleta() {
			return this.taxaBoleta;
		}

		public boolean isUsarSerieMaiuscula() {
			return this.usarSerieMaiuscula;
		}

		public boolean isUsarTipNegContrato() {
			return this.usarTipNegContrato;
		}

		public boolean isTopTemVaOuVtNoContrato() {
			return this.topTemVaOuVtNoContrato;
		}

		public Timestamp getDtMesReferenciaVtInsumos() {
			return this.dtMesReferenciaVtInsumos;
		}

		public Timestamp getDtMesReferenciaVa() {
			return this.dtMesReferenciaVa;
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

		public void setDtFat(Timestamp dtFat) {
			// Overwrites any dtIniNeg/dtFimNeg set earlier, so explicit negotiation dates must be
			// set after dtFat. A null dtFat uses the month of TimeUtils' zero date rather than
			// leaving them null.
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

		public void setDtRef(Timestamp dtRef) {
			// dtIni and dtFim are overwritten here, so setDtIni/setDtFim must come after setDtRef
			// to take effect. A null dtRef sets them to the zero date's month, and the getters
			// keep those values since they are no longer null.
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

		public void setTopTemVaOuVtNoContrato(boolean topTemVaOuVtNoContrato) {
			this.topTemVaOuVtNoContrato = topTemVaOuVtNoContrato;
		}

		public void setDtMesReferenciaVtInsumos(Timestamp dtMesReferenciaVtInsumos) {
			this.dtMesReferenciaVtInsumos = dtMesReferenciaVtInsumos;
		}

		public void setDtMesReferenciaVa(Timestamp dtMesReferenciaVa) {
			this.dtMesReferenciaVa = dtMesReferenciaVa;
		}
	}
}
