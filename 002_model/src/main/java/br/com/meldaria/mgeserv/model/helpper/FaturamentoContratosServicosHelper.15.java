package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The cfg and param flags decide which filters and rewrites go into each built query, so they must
 * be set before any method runs.
 */
public class FaturamentoContratosServicosHelper {
	/*
	 * Variáveis e constantes
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ConfiguracaoFaturamento cfg;

	private boolean paramBilFaixa;

	private boolean paramBilPrevZero;

	private boolean paramFaturarQtdPorPreco;
	
	private boolean paramUsaQtdContratoNota;

	private boolean paramIMPSERVPED;

	private boolean paramMetodo;

	private boolean paramUtilizaAutorizacaoSubOS;

	/*
	 * Classes auxiliares
	 */

	/**
	 * Guarda o número da nota, o número da OS e o número financeiro de serviços avulsos
	 */
	public static class DadosServicosAvulsos {
		@SuppressWarnings("hiding")
		private BigDecimal nuFin;
		@SuppressWarnings("hiding")
		private BigDecimal nuNota;
		@SuppressWarnings("hiding")
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.nuFin = nuFin;
		}

		@SuppressWarnings("hiding")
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

	/**
	 * Guarda o número da nota, o número da OS e o número do item de serviços
	 * avulsos de não conformidade
	 */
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

	/**
	 * Guarda o número da OS e o número do item para verificar quais OS o
	 * cliente solicitou para não faturar.
	 */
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

	private NativeSql getQueNConfCli(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queNConfCli = new NativeSql(jdbcWrapper);
		queNConfCli.loadSql(FaturamentoContratosServicosHelper.class, "queNConfCli.sql");

		// A null or zero partner means no partner filter. The value goes into the SQL as a
		// literal, not as a parameter.
		if (BigDecimalUtil.getValueOrZero(cfg.codParc).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODPARC = ").appendSql(cfg.codParc.toString());
		}
		if (BigDecimalUtil.getValueOrZero(cfg.codEmp).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODEMP = ").appendSql(cfg.codEmp.toString());
		}
		// The readjustment date is an optional filter. DATINI and DATFIM are always bound.
		if (cfg.dtReajuste != null) {
			queNConfCli.appendSql("   AND CON.DTBASEREAJ = :DATREAJ ");
			queNConfCli.setNamedParameter("DATREAJ", cfg.dtReajuste);
		}
		queNConfCli.setNamedParameter("DATINI", cfg.dtIni);
		queNConfCli.setNamedParameter("DATFIM", cfg.dtFim);
		return queNConfCli;
	}

	private NativeSql getQueObsMetodo(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Returns null unless both paramMetodo and agruparContratos are set, so callers must check
		// the result for null.
		if (paramMetodo && cfg.agruparContratos) {
			NativeSql queObsMetodo = new NativeSql(jdbcWrapper);
			queObsMetodo.loadSql(FaturamentoContratosServicosHelper.class, "queObsMetodo.sql");

			StringBuffer filtroContratos = new StringBuffer();
			filtroContratos.append(" PSC.NUMCONTRATO IN (");
			Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
			while (ite.hasNext()) {
				BigDecimal numContrato = ite.next();
				filtroContratos.append(numContrato);
				if (ite.hasNext()) {
					filtroContratos.append(",");
				} else {
					filtroContratos.append(") ");
				}
			}

			StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queObsMetodo.getSqlBuf(),
					true);
			return queObsMetodo;
		}
		return null;
	}

	private NativeSql getQueSomaFatCon(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Dialeto 0 = Oracle
		boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;

		// Preenche tabela temporária
		NativeSql sqlSomaFatConTemp = new NativeSql(jdbcWrapper);
		sqlSomaFatConTemp.appendSql("INSERT INTO ");
		// Dialect 0 uses the plain table name and every other dialect gets the "#" prefix. The
		// same rename is applied to queSomaFatCon below so that both statements use one table.
		sqlSomaFatConTemp.appendSql(isOracle ? "TMP_AGCON" : "#TMP_AGCON");
		sqlSomaFatConTemp.appendSql("(NUMCONTRATO, CODPROD, NUMUSUARIOS, VALOR, LIMITANTE, QTDEPREVISTA, OBSERVACAO) (");
		sqlSomaFatConTemp
				.appendSql(NativeSql.loadSQLFromResource(FaturamentoContratosServicosHelper.class, "queSomaFatConTemp.sql"));
		sqlSomaFatConTemp.appendSql(")");
		StringBuffer filtroContratos = new StringBuffer();
		// Same shape as in getQueObsMetodo, but on PRE.NUMCONTRATO and inside the insert.
		filtroContratos.append(" PRE.NUMCONTRATO IN (");
		Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
		while (ite.hasNext()) {
			BigDecimal numContrato = ite.next();
			filtroContratos.append(numContrato);
			if (ite.hasNext()) {
				filtroContratos.append(",");
			} else {
				filtroContratos.append(") ");
			}
		}

		StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), sqlSomaFatConTemp.getSqlBuf(), true);
		sqlSomaFatConTemp.setNamedParameter("DATFIM", this.cfg.dtFim);
		// The insert runs here, before the summing query is even built. The returned query only
		// reads rows already loaded through this same jdbcWrapper.
		sqlSomaFatConTemp.executeUpdate();

		// Chama consulta para soma de contratos
		NativeSql queSomaFatCon = new NativeSql(jdbcWrapper);
		queSomaFatCon.loadSql(FaturamentoContratosServicosHelper.class, "queSomaFatCon.sql");
		if (!isOracle) {
			StringUtils.replaceString("TMP_AGCON", "#TMP_AGCON", queSomaFatCon.getSqlBuf(), true);
		}

		// Bilhetagem por faixa
		Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(this.cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
		if (paramBilFaixa) {
			// This must stay ahead of the TMP.VALOR rewrites below. Those rewrites replace every
			// TMP.VALOR, including the argument inside Snk_Bilhetagem_Por_Faixa, and if they ran
			// first the ", SUM(TMP.VALOR" pattern would no longer match.
			StringUtils.replaceString(", SUM(TMP.VALOR",
					", SUM(Snk_Bilhetagem_Por_Faixa(TMP.NUMCONTRATO, TMP.CODPROD, TMP.VALOR, :DATFIMMED)",
					queSomaFatCon.getSqlBuf(), true);
			queSomaFatCon.setNamedParameter("DATFIMMED", fimDiaAnterior);
		}
		// Bilhetagem ou itens de contrato com valor previsto em zero
		else if (paramIMPSERVPED || paramBilPrevZero) {
			queSomaFatCon.removeSQLComment("LIMITANTE");
		}
		// Multiplica o valor do contrato pela quantidade de usuários vinculados ao
		// contrato
		if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
			StringUtils.replaceString("TMP.VALOR", "(TMP.VALOR * TMP.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}
		// Faz a divisão do valor do contrato pela quantidade de usuários vinculados ao
		// contrato
		else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
			StringUtils.replaceString("TMP.VALOR", "(TMP.VALOR / TMP.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}

		// Agrupa pela observação do item de contrato
		if (cfg.copiarObsItensContrato) {
			StringUtils.replaceString("/*AGRUPOBS*/", ", TMP.OBSERVACAO ", queSomaFatCon.getSqlBuf(), true);
		}

		queSomaFatCon.setNamedParameter("DATFIM", this.cfg.dtFim);
		return queSomaFatCon;
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs,
			Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		return getServicosAvulsosConformidade(numOSs, naoFaturar, this.cfg.dtIni, this.cfg.dtFim);
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs,
			Collection<DadosNaoFaturar> naoFaturar, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// An empty OS list returns an empty, modifiable list without running any query.
		if (numOSs.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}

		StringBuffer queTCSITE = new StringBuffer();
		queTCSITE.append("this.NUMOS inCollection[0] "); // Numero das OS do contrato
		// Items billed with ORIGEM 'C' are still eligible. Any other origin, or a null one,
		// excludes the item.
		queTCSITE.append(
				"AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT " // Se o item não foi faturado por outra origem
						+ "                WHERE FAT.NUMOS = this.NUMOS "
						+ "                AND FAT.NUMITEM = this.NUMITEM "
						+ "                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");

		// Considera apenas os itens marcados como não cobrados
		if (!cfg.chkOSExecPed)
			queTCSITE.append("AND this.COBRAR = 'N' ");

		// Verifica se a OS já foi executada e não é retrabalho.
		queTCSITE.append("AND this.RETRABALHO = 'N' ");
		queTCSITE.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITE.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITE.append("AND this.TEMPGASTO > 0 ");
		queTCSITE.append("AND this.INICEXEC >= ? ");
		queTCSITE.append("AND this.INICEXEC <= ? ");

		// The parameter order must match the "?" marks: numOSs for inCollection[0], then dtIni,
		// then dtFim, then one NUMOS/NUMITEM pair per naoFaturar entry. The TCSAFO clause adds no
		// marks, so it does not shift them.
		Collection<Object> params = new ArrayList<Object>();
		params.add(numOSs);
		params.add(dtIni);
		params.add(dtFim);

		if (paramUtilizaAutorizacaoSubOS)
			queTCSITE.append(" AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = this.NUMOS "
					+ "AND AFO.NUMITEM = this.NUMITEM AND AFO.AUTORIZADO = 'S') ");

		// Cria um filtro para não incluir as OS onde os clientes não solicitaram o
		// vinculo ao contrato.
		if ((naoFaturar != null) && (!naoFaturar.isEmpty())) {
			queTCSITE.append(" AND NOT (");
			for (Iterator iterator = naoFaturar.iterator(); iterator.hasNext();) {
				DadosNaoFaturar dadosNaoFaturar = (DadosNaoFaturar) iterator.next();

				queTCSITE.append("(this.NUMOS = ? AND this.NUMITEM = ?)");
				if (iterator.hasNext()) {
					queTCSITE.append(" OR ");
				}

				params.add(dadosNaoFaturar.getNumOS());
				params.add(dadosNaoFaturar.getNumItem());
			}
			queTCSITE.append(") ");
		}

		Collection<DynamicVO> itens = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITE.toString(), params.toArray()));
		return itens;
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicos)
			throws Exception {
		// An empty input returns an empty list without running any query.
		if (servicos.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}

		// Only the note number is used, and the set keeps each note once. The items are then found
		// through the OS linked to those notes.
		Collection<BigDecimal> notasServicosNCC = new HashSet<BigDecimal>();
		for (DadosServicosAvulsosNCC dadosServicosAvulsosNCC : servicos) {
			notasServicosNCC.add(dadosServicosAvulsosNCC.nuNota);
		}

		// Busca os itens das OS vinculadas às notas informadas
		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUNOTA inCollection[0] ");
		// Apenas itens que devem ser cobrados
		queTCSITENCC.append("AND this.COBRAR = 'S' ");

		// Verifica se a OS já foi executada e não é retrabalho.
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITENCC.append("AND this.TEMPGASTO > 0 ");
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		// Exclui os itens já faturados por outra origem
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT "
				+ "                WHERE FAT.NUMOS = this.NUMOS "
				+ "                AND FAT.NUMITEM = this.NUMITEM "
				+ "                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");

		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico",
				queTCSITENCC.toString(), new Object[] { notasServicosNCC, this.cfg.dtIni, this.cfg.dtFim }));

		return itens;
	}

	private DynamicVO getTipoOperacao(BigDecimal codTop, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTopDes = new NativeSql(jdbcWrapper);
		queTopDes.loadSql(getClass(), "queTopDes.sql");
		queTopDes.setNamedParameter("CODTIPOPER", codTop);

		ResultSet rset = null;
		DynamicVO topVO = null;
		try {
			rset = queTopDes.executeQuery();
			// Only the first row is read, and it yields the destination operation type
			// (CODTIPOPERDESTINO), not codTop itself. No row raises registered error SVC_E00327.
			if (rset.next()) {
				topVO = ComercialUtils.getTipoOperacao(rset.getBigDecimal("CODTIPOPERDESTINO"));
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00327",
						new Exception("Erro interno: tipo de operação não encontrado: " + codTop));
			}
		} finally {
			// These run in the finally block, so resources are released on the error path too.
			NativeSql.releaseResources(queTopDes);
			JdbcUtils.closeResultSet(rset);
		}

		return topVO;
	}

	private BigDecimal getVlrNotaFaturamentoServico(DadosServicosAvulsos servico) throws Exception {
		// A positive nuFin takes the value from the financial entry (VLRDESDOB). A null or zero
		// nuFin falls back to the note total (VLRNOTA).
		if (BigDecimalUtil.getValueOrZero(servico.nuFin).intValue() > 0) {
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
					new Object[] { servico.nuFin });
			return finVO.asBigDecimalOrZero("VLRDESDOB");
		} else {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { servico.nuNota });
			return cabVO.asBigDecimalOrZero("VLRNOTA");
		}
	}

	/*
	 * Internas
	 */
	private DynamicVO getDefaultCabInstance() throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", cfg.dtFat);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", cfg.dtFat);
		// HRMOV and DTALTER come from the same instant, so the two agree.
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");
		cabVO.setProperty("IRFRETIDO", "S");
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("APROVADO", "S");
		cabVO.setProperty("STATUSNOTA", "A");
		cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
		cabVO.setProperty("DTVAL", this.cfg.dtRef);
		// DTREF is the first day of dtRef's month. For example, a dtRef in mid-month becomes day 1
		// of that month.
		cabVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(this.cfg.dtRef, TimeUtils.TipoPeriodo.MES));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(this.cfg.codObsPadrao));

		// DTREF2 and DTREF3 are set only when the contract's operation type has VA or VT, and each
		// one only when its reference month is present.
		if (this.cfg.isTopTemVaOuVtNoContrato()) {
			if (this.cfg.dtMesReferenciaVtInsumos != null) {
				cabVO.setProperty("DTREF2", TimeUtils.getInicioPeriodo(this.cfg.dtMesReferenciaVtInsumos, TimeUtils.TipoPeriodo.MES));
			}

			if (this.cfg.dtMesReferenciaVa != null) {
				cabVO.setProperty("DTREF3", TimeUtils.getInicioPeriodo(this.cfg.dtMesReferenciaVa, TimeUtils.TipoPeriodo.MES));
			}
		}
		return cabVO;
	}

	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor,
			JdbcWrapper jdbcWrapper) throws Exception {
		// Delegates with zero as the fourth argument.
		return gravaCab(numContrato, numContratoFaturamento, valor, BigDecimal.ZERO, jdbcWrapper);
	}
}
