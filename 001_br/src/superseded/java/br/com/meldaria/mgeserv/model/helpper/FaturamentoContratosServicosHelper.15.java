package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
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

public class FaturamentoContratosServicosHelper {
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramBilFaixa;
	private boolean paramBilPrevZero;
	private boolean paramFaturarQtdPorPreco;
	private boolean paramUsaQtdContratoNota;
	private boolean paramIMPSERVPED;
	private boolean paramUtilizaAutorizacaoSubOS;

	/**
	 * Holds a note, an OS and a financial number. getVlrNotaFaturamentoServico uses the financial
	 * record when nuFin is positive and the note otherwise.
	 */
	public static class DadosServicosAvulsos {
		private BigDecimal nuFin;
		private BigDecimal nuNota;
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS  = numOS;
			this.nuFin  = nuFin;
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
			this.numOS  = numOS;
			this.numItem  = numItem;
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
	 * Holds an OS/item pair that getServicosAvulsosConformidade leaves out of its result.
	 */
	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;

		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
			this.numOS  = numOS;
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

	/* ****************** SQLs ****************** */
	
	private NativeSql getQueSomaFatCon(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queSomaFatCon = new NativeSql(jdbcWrapper);
		queSomaFatCon.loadSql(FaturamentoContratosServicosHelper.class, "queSomaFatCon.sql");
		// End of the day before the period start. With dtIni on the 10th this is the last instant
		// of the 9th, and it is bound only when the faixa rewrite below adds :DATFIMMED.
		Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(this.cfg.dtIni.getTime(),-1,Calendar.DAY_OF_MONTH)));
		if(this.paramBilFaixa) {
			// Verifica marcação útima bilhetagem por faixa
			StringUtils.replaceString(", SUM(PRE.VALOR",", SUM(Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)", queSomaFatCon.getSqlBuf(), true);
			queSomaFatCon.setNamedParameter("DATFIMMED", fimDiaAnterior);
		}else if(this.paramIMPSERVPED || this.paramBilPrevZero){
			queSomaFatCon.removeSQLComment("LIMITANTE");
		}
		// Only one of the two flags set changes the value. Both set or both unset leave PRE.VALOR
		// as it is.
		if(!this.paramUsaQtdContratoNota && this.paramFaturarQtdPorPreco) {
			// Multiplica quantidade de usuário pelo valor do item
			StringUtils.replaceString("PRE.VALOR","(PRE.VALOR * PSC.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}else if(this.paramUsaQtdContratoNota && !this.paramFaturarQtdPorPreco) {
			// Divide valor do item pela quantidade de usuário
			StringUtils.replaceString("PRE.VALOR","(PRE.VALOR / PSC.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}
		// Contract numbers go into the SQL as literals, not as bound parameters. The collection
		// must not be empty, because the closing parenthesis is written only after the last
		// element.
		StringBuffer filtroContratos = new StringBuffer();
		filtroContratos.append(" PRE.NUMCONTRATO IN (");
		Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
		while(ite.hasNext()) {
			BigDecimal numContrato = ite.next();
			filtroContratos.append(numContrato);
			if(ite.hasNext()) {
				filtroContratos.append(",");
			}else {
				filtroContratos.append(") ");
			}
		}
		StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queSomaFatCon.getSqlBuf(), true);
		if(this.cfg.copiarObsItensContrato) {
			StringUtils.replaceString("/*AGRUPOBS*/", ", PSC.OBSERVACAO ", queSomaFatCon.getSqlBuf(), true);
		}
		// DATFIM is bound in every case. DATFIMMED is bound only under paramBilFaixa.
		queSomaFatCon.setNamedParameter("DATFIM", this.cfg.dtFim);
		return queSomaFatCon;
	}

	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs, Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		return getServicosAvulsosConformidade(numOSs, naoFaturar, this.cfg.dtIni, this.cfg.dtFim);
	}

	@SuppressWarnings("deprecation")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs, Collection<DadosNaoFaturar> naoFaturar, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// An empty OS list returns an empty list without running the query.
		if(numOSs.isEmpty()){
			return new ArrayList<DynamicVO>();
		}
		Collection<DynamicVO> itens;
		StringBuffer queTCSITE = new StringBuffer();
		queTCSITE.append("this.NUMOS inCollection[0] ");
		queTCSITE.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");// Verificar se este serviço já não foi faturado
		queTCSITE.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITE.append("                AND FAT.NUMITEM = this.NUMITEM ");
		// Items already in TCSFAT are excluded, unless that record has ORIGEM 'C'.
		queTCSITE.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// Without chkOSExecPed only items with COBRAR = 'N' are taken. With it, COBRAR is not
		// filtered.
		if(!this.cfg.chkOSExecPed) {
			queTCSITE.append("AND this.COBRAR = 'N' ");
		}
		queTCSITE.append("AND this.RETRABALHO = 'N' ");
		queTCSITE.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITE.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITE.append("AND this.TEMPGASTO > 0 ");
		queTCSITE.append("AND this.INICEXEC >= ? ");
		queTCSITE.append("AND this.INICEXEC <= ? ");

		// The order must match the placeholders: the collection for inCollection[0], then the two
		// INICEXEC bounds, then one NUMOS/NUMITEM pair per excluded item.
		Collection<Object> params = new ArrayList<Object>();
		params.add(numOSs);
		params.add(dtIni);
		params.add(dtFim);

		// This clause has no placeholders, so appending it here keeps params aligned with the ?
		// marks.
		if(paramUtilizaAutorizacaoSubOS) {
			queTCSITE.append(" AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = this.NUMOS AND AFO.NUMITEM = this.NUMITEM AND AFO.AUTORIZADO = 'S') ");
		}

		// A null or empty naoFaturar adds no exclusion clause.
		if(naoFaturar != null && !naoFaturar.isEmpty()) {
			queTCSITE.append(" AND NOT (");
			Iterator iterator = naoFaturar.iterator();
			while (iterator.hasNext()) { // exclui os itens informados em naoFaturar
				DadosNaoFaturar dadosNaoFaturar = (DadosNaoFaturar) iterator.next();
				// Each pair is appended in the same iteration that adds its two parameters, so the
				// text and the values stay in step.
				queTCSITE.append("(this.NUMOS = ? AND this.NUMITEM = ?)");
				if(iterator.hasNext()){
					queTCSITE.append(" OR ");
					}
				params.add(dadosNaoFaturar.getNumOS());
				params.add(dadosNaoFaturar.getNumItem());
			}
			queTCSITE.append(") ");
		}
		itens = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITE.toString(), params.toArray()));
		return itens;
	}

	/**
	 * Busca os itens de OS cobráveis das notas informadas, ainda não faturados, no período configurado.
	 */
	@SuppressWarnings("deprecation")
	private Collection<DynamicVO> getServicosAvulsosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicos) throws Exception {
		if(servicos.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}
		Collection<DynamicVO> itens;
		// Only nuNota is used. The set drops repeated notes, and the numOS and numItem in the
		// input do not narrow the result.
		Collection<BigDecimal> notasServicosNCC = new HashSet<BigDecimal>();
		for (FaturamentoContratosServicosHelper.DadosServicosAvulsosNCC dadosServicosAvulsosNCC : servicos) {
			notasServicosNCC.add(dadosServicosAvulsosNCC.nuNota);
		}
		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUNOTA inCollection[0] ");
		queTCSITENCC.append("AND this.COBRAR = 'S' ");
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITENCC.append("AND this.TEMPGASTO > 0 ");
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");// Verificar se este serviço já não foi faturado
		queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
		queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// The parameters follow the same order as in the text: the note set, then dtIni, then
		// dtFim.
		itens = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[]{notasServicosNCC, this.cfg.dtIni,this.cfg.dtFim}));
		return itens;
	}


	/* ****************** Valor Object ****************** */

	private DynamicVO getTipoOperacao(BigDecimal codTop, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTopDes = new NativeSql(jdbcWrapper);
		// The SQL file is loaded relative to the runtime class, while getQueSomaFatCon loads it
		// from this class.
		queTopDes.loadSql(this.getClass(),"queTopDes.sql");
		queTopDes.setNamedParameter("CODTIPOPER", codTop);
		ResultSet rset = queTopDes.executeQuery();
		// Only the first row is read. The VO returned is for CODTIPOPERDESTINO, not for codTop
		// itself.
		if(rset.next()) {
			return ComercialUtils.getTipoOperacao(rset.getBigDecimal("CODTIPOPERDESTINO"));
		}
		// If codTop has no row, this throws instead of returning null.
		throw new Exception("Erro interno: tipo de operação não encontrado: "+codTop);
	}
	
	private BigDecimal getVlrNotaFaturamentoServico(DadosServicosAvulsos servico) throws Exception {
		// A null nuFin counts as zero. intValue truncates, so for example 0.5 becomes 0 and falls
		// through to the note value.
		if(BigDecimalUtil.getValueOrZero(servico.nuFin).intValue() > 0) {
			// Financeiro avulso
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{servico.nuFin});
			return finVO.asBigDecimalOrZero("VLRDESDOB");
		}else {
			// Nota de serviço avulsa
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
			return cabVO.asBigDecimalOrZero("VLRNOTA");
		}
	}
	
	/**
	 * This builds a header with zeroed values, defaults and the configured dates. now is read
	 * once, so DTALTER and HRMOV describe the same instant.
	 */
	private DynamicVO getDefaultCabInstance() throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		Timestamp now;
		now = new Timestamp(System.currentTimeMillis());
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", this.cfg.serie);
		cabVO.setProperty("DTNEG", this.cfg.dtFat);
		cabVO.setProperty("DTFATUR", this.cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", this.cfg.dtFat);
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
		// A null codObsPadrao is stored as zero.
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(this.cfg.codObsPadrao));
		return cabVO;
	}

	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
		// This overload passes zero as the fourth value.
		return gravaCab(numContrato, numContratoFaturamento, valor, BigDecimal.ZERO, jdbcWrapper);
	}

}
