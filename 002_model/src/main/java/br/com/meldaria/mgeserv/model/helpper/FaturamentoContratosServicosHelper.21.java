package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the system parameters loaded by inicializaParametros and the steps that write invoice
 * items, TCSFAT links and financial provisions when billing contracts. The mensagens collection
 * must be set before the parameters are loaded, because warnings are added to it there.
 */
public class FaturamentoContratosServicosHelper {

	// parâmetros do sistema utilizados
	private BigDecimal paramCodTab;
	private BigDecimal paramServArredonda;

	private Collection<String> mensagens;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private List<BigDecimal> paramParceirosSemArredondamentoHoras;

	private List<BigDecimal> paramProjetosSemArredondamentoHoras;

	private String paramTipJuroTaxaBoleta;

	private boolean paramBilFaixa;

	private boolean paramBilPrevZero;

	private boolean paramBuscaIssRetidoContrato;

	private boolean paramCalculaIssPeloContrato;

	private boolean paramContProv;

	private boolean paramIgiMarqFinTop;

	private boolean paramContSoft;

	private boolean paramExibeParcelaFaturamento;

	private boolean paramFaturarQtdPorPreco;

	private boolean paramUsaQtdContratoNota;

	private boolean paramGerarImpostosNoFinanceiro;

	private boolean paramIMPSERVPED;

	private boolean paramMetodo;

	private boolean paramNovoReajuste;

	private boolean paramPrimFatParcial;

	private boolean paramServComplAtualizaQtdAtendida;

	private boolean paramTaxaNaNota;

	private boolean paramTransfVenc;
	private boolean paramfatContSeq;

	private double paramVlrMinCalIRF;

	private int paramCargaHoraria;

	private int paramQtdMesProvFatC;

	private int paramTopFaturamentoContratos;

	private int paramTpvFaturamentoContratos;

	private int paramPeriodoParcelasMax;

	private int paramMaxLoteFatCont;

	private double paramPercComissaoMax;

	private int paramTipFaturamentoContrato;

	private boolean paramGrupoFaturamentoContrato;

	private boolean paramFaturamentoProRata;

	private boolean paramRenegociacaoAutomatica;

	private boolean paramUtilizaAutorizacaoSubOS;

	private boolean paramCalcularImpostosViaProcedure;

	private boolean paramConsideraImpRetidoNota;

	private boolean paramSomaImpostosRetidosValorFinanceiro;

	private boolean paramUsaContratoGrupoComoBaseFaturamento;

	private boolean paramFaturarProRataSemGrupoIsolado;

	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;

		/**
		 * The argument order is nuNota, numOS, numItem, which is not the order the fields are
		 * declared in. Callers must pass the OS number before the item number.
		 */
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

	private static class PrecoPedido {
		private BigDecimal codProd;
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal vlrUnit;

		/**
		 * All values start at zero, so callers can read vlrUnit and codProd without a null check.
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

	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		/**
		 * A null key is rejected here, so equals and hashCode can dereference both fields without
		 * checks.
		 */
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
						new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			tempoGasto = BigDecimal.ZERO;
		}

		/**
		 * Identity is the execution date plus the user. tempoGasto is left out so it can
		 * accumulate while the object sits as a map key.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			TempoGastoDia t = (TempoGastoDia) o;
			return this.dataExec.equals(t.dataExec) && this.codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			return this.dataExec.hashCode() + this.codUsu.hashCode();
		}
	}

	/**
	 * Returns the sum of VLRTOT over every item written. When conformidade is true, grava is never
	 * cleared, so every item in itensNaoConformidadeClientes is billed.
	 */
	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, boolean conformidade,
			Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes, Collection<DynamicVO> itensNaoConformidadeClientes,
			Map<TempoGastoDia, TempoGastoDia> temposGastosDia, JdbcWrapper jdbcWrapper) throws Exception {
		boolean grava = true;
		BigDecimal valor = BigDecimal.ZERO;
		DynamicVO itemVO;
		for (Iterator<?> ite = itensNaoConformidadeClientes.iterator(); ite.hasNext();) {
			DynamicVO itemOSVO = (DynamicVO) ite.next();
			// sem conformidade, só grava os itens presentes na lista de serviços avulsos
			naoConformeBloco: {
				if (!conformidade) {
					// This is reset for every item, so a match on an earlier item does not carry
					// over.
					grava = false;
					for (Iterator<?> itNcc = servicosNaoConformidadeClientes.iterator(); itNcc.hasNext();) {
						DadosServicosAvulsosNCC dadosServicosAvulsosNCC = (DadosServicosAvulsosNCC) itNcc.next();
						if (dadosServicosAvulsosNCC.numOS.intValue() != itemOSVO.asInt("NUMOS")
								|| dadosServicosAvulsosNCC.numItem.intValue() != itemOSVO.asInt("NUMITEM"))
							continue;

						grava = true;

						break naoConformeBloco;
					}
				}
			}
			if (!grava)
				continue;

			PrecoPedido precoPedido = calculaPrecoPedido(itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("CODSERV"), jdbcWrapper);
			// hrDobrada is the part of TEMPGASTO that counts as overtime. Its value depends on the
			// times already recorded in temposGastosDia for the same user and day.
			BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"),
					itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"),
					itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
			BigDecimal codServ = null;
			// When the priced order line refers to a different product, that product is billed in
			// place of the OS service.
			if (precoPedido.codProd.longValue() != itemOSVO.asLong("CODSERV")) {
				codServ = precoPedido.codProd;
			} else {
				codServ = itemOSVO.asBigDecimalOrZero("CODSERV");
			}
			// This splits the time. For example, TEMPGASTO 120 with hrDobrada 30 gives a normal
			// item of 90 and an extra item of 30. If hrDobrada is 150, the whole 120 becomes
			// overtime and no normal item is written. The comparison uses intValue, so fractions
			// are dropped.
			if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO")) {
				// hora normal
				itemVO = gravaIteServicoAvulso(nuNota, codServ, itemOSVO.asBigDecimalOrZero("CODUSU"),
						itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), precoPedido.vlrUnit, false,
						itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
				// TGFVAR
				gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);

				valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
			} else {
				hrDobrada = itemOSVO.asBigDecimalOrZero("TEMPGASTO");
			}
			if (hrDobrada.intValue() > 0) {
				// hora extra
				itemVO = gravaIteServicoAvulso(nuNota, codServ, itemOSVO.asBigDecimalOrZero("CODUSU"), hrDobrada, precoPedido.vlrUnit, true,
						itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
				// TGFVAR
				gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);

				valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
			}
			// TCSFAT
			incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota,
					jdbcWrapper);
		}
		return valor;
	}

	private void incluiTCSFAT(BigDecimal numOs, BigDecimal numItem, BigDecimal nuFinProvisao, BigDecimal nuFinReal, BigDecimal nuNota,
			JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queInsTCSFat = new NativeSql(jdbcWrapper);
		queInsTCSFat.appendSql("INSERT INTO TCSFAT ");
		queInsTCSFat.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA) ");
		queInsTCSFat.appendSql("VALUES ");
		queInsTCSFat.appendSql("  (?, ?, ?, ?, ?) ");
		try {
			queInsTCSFat.addParameter(numOs);
			queInsTCSFat.addParameter(numItem);
			queInsTCSFat.addParameter(nuFinProvisao);
			queInsTCSFat.addParameter(nuFinReal);
			queInsTCSFat.addParameter(nuNota);
			queInsTCSFat.executeUpdate();
		} finally {
			NativeSql.releaseResources(queInsTCSFat);
		}
	}

	private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat, BigDecimal valorFat, Timestamp dtVctoContrato,
			BigDecimal codCriterio, BigDecimal codTipTit, BigDecimal qtdProv) throws Exception {
		incluirProvisoes(numContrato, numContratoFaturamento, tipoFat, valorFat, dtVctoContrato, codCriterio, codTipTit, qtdProv, true);
	}

	/**
	 * i is both the date offset and the parcel number sent to gravaFin. It grows by
	 * getMeses(tipoFat) until it reaches qtdProv. For example, a step of 4 with qtdProv 6 gives
	 * parcels 4 and 8, so the last one can go past qtdProv. A null qtdProv writes nothing.
	 */
	private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat, BigDecimal valorFat, Timestamp dtVctoContrato,
			BigDecimal codCriterio, BigDecimal codTipTit, BigDecimal qtdProv, boolean nextMonth) throws Exception {
		int soma = getMeses(tipoFat);
		int i = 0;
		int intQtdProv = BigDecimalUtil.getValueOrZero(qtdProv).intValue();
		while (i < intQtdProv) {
			i += soma;
			// calcula data de vencimento
			Timestamp proxMes = null;
			// With nextMonth the first due date is already one step after dtVctoContrato. Without
			// it, the first due date is dtVctoContrato itself. With a step of 3, the offsets are
			// 3, 6 in the first case and 0, 3 in the second.
			if (nextMonth) {
				proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i, 2));
			} else {
				proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i - soma, 2));
			}
			BigDecimal nuFin = gravaFin(numContrato, numContratoFaturamento, BigDecimal.ZERO, codTipTit, BigDecimal.valueOf(i), valorFat, "S", proxMes);

			// Cost apportionment runs for each provision as it is created, and only when a
			// criterion is given.
			if (codCriterio != null) {
				// Rateio de despesas
				CentralCabecalhoNota ccn = new CentralCabecalhoNota();
				ccn.ratear("F", nuFin, codCriterio);
			}
		}
	}

	private void inicializaIte(DynamicVO iteVO) throws Exception {
		inicializaIte(iteVO, false, false, false);
	}

	private void inicializaIte(DynamicVO iteVO, boolean isFatParcelasAdicionais, boolean isFatServicos) throws Exception {
		inicializaIte(iteVO, isFatParcelasAdicionais, isFatServicos, false);
	}

	/**
	 * Fills the fixed defaults of an invoice item: quantity 1, all taxes and discounts zero,
	 * status "A".
	 */
	private void inicializaIte(DynamicVO iteVO, boolean isFatParcelasAdicionais, boolean isFatServicos, boolean isFatAgrupado) throws Exception {
		iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
		iteVO.setProperty("USOPROD", "S");
		iteVO.setProperty("CODCFO", BigDecimal.ZERO);
		iteVO.setProperty("QTDNEG", BigDecimal.ONE);
		iteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		iteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		iteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		iteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		iteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		iteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		iteVO.setProperty("VLRDESC", BigDecimal.ZERO);
		iteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		iteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		iteVO.setProperty("RESERVA", "N");
		iteVO.setProperty("STATUSNOTA", "A");

		DynamicVO topVO = null;
		// Service billing skips the operation-type lookup entirely. It also leaves CODUSU, DTALTER
		// and CODCFPS untouched.
		if (isFatServicos) {
			iteVO.setProperty("PENDENTE", "N");
		} else {
			topVO = getTipoOperacao();
			iteVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
			iteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			// Additional parcels keep the CODCFPS they already carry.
			if (!isFatParcelasAdicionais) {
				iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));
			}
		}
	}

	private void inicializaParametros() throws Exception {
		paramBilPrevZero = (Boolean) MGECoreParameter.getParameter("serv.bil.prev.zero");
		// This must run before paramIMPSERVPED is computed below, because that value depends on
		// the adjusted flag. Any dialect other than 0 turns the option off and records a warning.
		if (paramBilPrevZero && dwfEntityFacade.getDSDescriptor().getDialect() != 0) {
			paramBilPrevZero = false;
			mensagens.add("O parâmetro BILPREVZERO não pode ser usado com este Banco de Dados e foi desconsiderado.");
		}
		paramBilFaixa = (Boolean) MGECoreParameter.getParameter("serv.preco.faixa");
		paramNovoReajuste = (Boolean) MGECoreParameter.getParameter("serv.permite.reajuste.contrato");
		// IMPSERVPED is only enabled when BILPREVZERO ended up off.
		paramIMPSERVPED = !paramBilPrevZero && (Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc");
		paramFaturarQtdPorPreco = (Boolean) MGECoreParameter.getParameter("serv.fat.qtd.prec");
		paramUsaQtdContratoNota = (Boolean) MGECoreParameter.getParameter("serv.usa.quantidade.contrato.nota");
		paramContSoft = (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");
		paramTopFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.top.faturamento.contratos"))
				.intValue();
		paramTpvFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tpv.faturamento.contratos"))
				.intValue();
		paramTaxaNaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		paramQtdMesProvFatC = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.qtde.meses.prov.fat.contrato")).intValue();
		paramContProv = (Boolean) MGECoreParameter.getParameter("serv.contar.provisoes");
		paramIgiMarqFinTop = (Boolean) MGECoreParameter.getParameter("serv.ignorar.fin.datop.fat.contrato");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramCargaHoraria = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.fat.carga.horaria.hora.dobrada")).intValue();
		paramCodTab = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tabela.preco.padrao"));
		paramServArredonda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.cod.servico.arredondamento"));
		paramProjetosSemArredondamentoHoras = ListBuilder
				.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.projs.sem.arred.horas")));
		paramParceirosSemArredondamentoHoras = ListBuilder
				.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.parcs.sem.arred.horas")));
		paramPrimFatParcial = (Boolean) MGECoreParameter.getParameter("serv.primeiro.faturamento.parcial");
		paramExibeParcelaFaturamento = (Boolean) MGECoreParameter.getParameter("serv.exibir.parcela.fat.contratos");
		paramCalculaIssPeloContrato = (Boolean) MGECoreParameter.getParameter("serv.iss.irf.contrato");
		paramVlrMinCalIRF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();
		paramBuscaIssRetidoContrato = (Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato");
		paramMetodo = (Boolean) MGECoreParameter.getParameter("os.cliente.metodo");
		paramServComplAtualizaQtdAtendida = (Boolean) MGECoreParameter.getParameter("os.serv.complementares.atualiza.qtd.atendida");
		paramfatContSeq = (Boolean) MGECoreParameter.getParameter("com.servico.contrato.fatconseq");
		paramGrupoFaturamentoContrato = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.grupo.faturamento.contrato");
		paramFaturamentoProRata = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.faturamento.contrato.prorata");
		paramRenegociacaoAutomatica = (Boolean) MGECoreParameter.getParameter("com.renegociacao.automatica.faturamento");
		paramUtilizaAutorizacaoSubOS = MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os");
		paramMaxLoteFatCont = MGECoreParameter.getParameterAsInt("serv.qtde.max.lote.fat.contrato");
		paramUsaContratoGrupoComoBaseFaturamento = MGECoreParameter.getParameterAsBoolean("mge.os.usa.contrato.grupo.como.base.para.faturamento");
		paramCalcularImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
		paramFaturarProRataSemGrupoIsolado = MGECoreParameter.getParameterAsBoolean("serv.faturar.contrato.pro.rata.sem.grupo.isolado");

		// Maps the boolean setting to the type code "1" when the fee is included and "2"
		// otherwise.
		boolean txBoleta = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso");
		if (txBoleta)
			paramTipJuroTaxaBoleta = "1";
		else
			paramTipJuroTaxaBoleta = "2";
		// A positive QTDMESPROVFATC wins over CONTPROV for this run. The user is told that
		// CONTPROV was turned off.
		if (paramQtdMesProvFatC > 0 && paramContProv) {
			mensagens.add(
					"Os Parâmetros QTDMESPROVFATC e CONTPROV são incompatíveis.\nZere o valor do parâmetro QTDMESPROVFATC ou desligue o parâmetro CONTPROV.\nPara esta execução estaremos desligando o parâmetro CONTPROV");
			paramContProv = false;
		}

		if (paramBilFaixa && dwfEntityFacade.getDSDescriptor().getDialect() != 0) {
			paramBilFaixa = false;
			mensagens.add("O parâmetro BILFAIXA não pode ser usado com este Banco de Dados e foi desconsiderado.");
		}

		// This runs after the dialect check and after IMPSERVPED and BILPREVZERO are final, so
		// BILFAIXA survives only when both of them are off.
		if (paramBilFaixa && (paramIMPSERVPED || paramBilPrevZero)) {
			paramBilFaixa = false;
			mensagens.add("O parâmetro BILFAIXA não pode ser usado com os parâmetros BILPREVZERO e IMPSERVPED e foi desconsiderado.");
		}
		paramPeriodoParcelasMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.periodo.max")).intValue();
		paramPercComissaoMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.perc.max")).doubleValue();
		paramConsideraImpRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
		paramTipFaturamentoContrato = MGECoreParameter.getParameterAsInt("serv.tipo.faturamento.contrato");
		paramSomaImpostosRetidosValorFinanceiro = MGECoreParameter.getParameterAsBoolean("serv.soma.impostos.retidos.financeiro.faturamento");
	}
}
