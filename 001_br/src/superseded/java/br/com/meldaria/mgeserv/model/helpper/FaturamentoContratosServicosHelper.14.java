package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {

	/**
	 * 32 significant digits with HALF_UP are used for every division in this class.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);

	/**
	 * Times are written as HHMM: 700 is 07:00 and 2000 is 20:00.
	 */
	private static final BigDecimal BURNS_HORA_INICIO = BigDecimal.valueOf(700);

	private static final BigDecimal BURNS_HORA_FINAL = BigDecimal.valueOf(2_000);

	/**
	 * Hours in a full working day. Multiplied by 60, it is compared with minutes.
	 */
	private static final BigDecimal BURNS_HORAS_DIA = BigDecimal.valueOf(9);

	private Collection<String> mensagens;

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramBilFaixa;

	private boolean paramBilPrevZero;

	private boolean paramFaturarQtdPorPreco;

	private boolean paramUsaQtdContratoNota;

	private boolean paramIMPSERVPED;

	private boolean paramMetodo;

	private int paramCargaHoraria;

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

	/**
	 * Map key per execution date and user. tempoGasto holds that day's accumulated minutes and is
	 * left out of equals/hashCode, so a new instance finds the stored total.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null) {
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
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

	@SuppressWarnings("unchecked")
	private BigDecimal faturarParcelaFinanceiroIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<PersistentLocalEntity> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { servico.nuNota }));
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { servico.nuNota });

		BigDecimal vlrFin = getVlrNotaFaturamentoServico(servico);
		BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

		if (cabVO.asBoolean("IRFRETIDO")) {
			vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRIRF"));
		}
		if (cabVO.asBoolean("ISSRETIDO")) {
			vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRISS"));
		}

		/*
		 * Quando as retenções somadas alteram o valor da nota, proporcionaliza o
		 * valor do financeiro.
		 */
		if (vlrNota.doubleValue() != cabVO.asDouble("VLRNOTA")) {
			// Retained IRRF/ISS were added back, so vlrNota exceeds VLRNOTA and the index is below
			// 1. Dividing by it scales the installment up to the gross base. With VLRNOTA 900, ISS
			// 100 and vlrFin 450, the index is 0.9 and vlrFin becomes 500.
			BigDecimal indiceAcrescimo = cabVO.asBigDecimal("VLRNOTA").divide(vlrNota, mathCtx);
			vlrFin = vlrFin.divide(indiceAcrescimo, mathCtx);
		}

		BigDecimal totalItens = BigDecimal.ZERO;
		DynamicVO maiorItemVO = null;
		PersistentLocalEntity maiorItemEntity = null;

		Iterator<PersistentLocalEntity> iterator = itens.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity itemEntity = iterator.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			// Each item's QTDCONFERIDA is set so the quantity left to bill is qtdNeg * vlrFin /
			// vlrNota. With qtdNeg 10, none delivered, vlrFin 500 and vlrNota 1000, QTDCONFERIDA
			// is 5 and 5 units are billed.
			BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");

			// ajustar quantidade conferida para faturar o valor do recebimento
			// parcelado
			// O VALOR TOTAL A SER FATURADO (vlrFin) É DETERMINADO PELO VALOR DE CADA
			// PARCELA BAIXADA.
			itemVO.setProperty("QTDCONFERIDA", qtdNeg.subtract(qtdEntregue).subtract(vlrFin.divide(vlrNota, mathCtx).multiply(qtdNeg)));
			itemEntity.setValueObject((EntityVO) itemVO);

			// The item with the largest VLRTOT - VLRDESC receives any rounding correction. On
			// ties, the strict comparison keeps the first one found.
			if (maiorItemVO == null || (maiorItemVO.asDouble("VLRTOT") - maiorItemVO.asDouble("VLRDESC")) < (itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"))) {
				maiorItemVO = itemVO;
				maiorItemEntity = itemEntity;
			}

			// CALCULA O TOTAL DO FATURAMENTO PARA POSSÍVEIS AJUSTES
			BigDecimal vlrUnitLiq = itemVO.asBigDecimalOrZero("VLRUNIT");
			if (itemVO.asDouble("VLRDESC") > 0) {
				vlrUnitLiq = vlrUnitLiq.subtract(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
			}
			totalItens = totalItens.add(qtdNeg.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).multiply(vlrUnitLiq));
		}

		// SE EXISTE DIFERENÇA ENTRE O TOTAL FATURADO E O TOTAL DA PARCELA CORRIGE O ITEM
		// COM O MAIOR VALOR DE FATURAMENTO
		if (BigDecimalUtil.getRounded(totalItens, 10).compareTo(BigDecimalUtil.getRounded(vlrFin, 10)) != 0) {
			BigDecimal diferenca = vlrFin.subtract(totalItens);

			// This is the quantity this item will bill after the proportional adjustment above.
			BigDecimal oldQtd = maiorItemVO.asBigDecimal("QTDNEG").subtract(maiorItemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(maiorItemVO.asBigDecimalOrZero("QTDENTREGUE"));

			BigDecimal vlrUnitLiq = maiorItemVO.asBigDecimalOrZero("VLRUNIT");
			if (maiorItemVO.asDouble("VLRDESC") > 0) {
				vlrUnitLiq = vlrUnitLiq.subtract(maiorItemVO.asBigDecimalOrZero("VLRDESC").divide(maiorItemVO.asBigDecimal("QTDNEG"), mathCtx));
			}

			// This equals oldQtd + diferenca / vlrUnitLiq, so the whole residue goes to this
			// single item. With a net unit price of 20, oldQtd 5 and a difference of 0.4, newQtd
			// is 5.02 and QTDCONFERIDA drops by 0.02.
			BigDecimal newQtd = vlrUnitLiq.multiply(oldQtd).add(diferenca).divide(vlrUnitLiq, mathCtx);
			maiorItemVO.setProperty("QTDCONFERIDA", maiorItemVO.asBigDecimal("QTDCONFERIDA").add(oldQtd).subtract(newQtd));

			maiorItemEntity.setValueObject((EntityVO) maiorItemVO);

		}

		// CONFIRMA E FATURA A NOTA JÁ COM A QUANTIDADE AJUSTADA
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(true);
		centralFaturamento.getConfiguracaoFaturamento().setCodTipVendaNovo(cfg.getCodTipVenda());

		BigDecimal nuNota = BigDecimal.ZERO;
		// Only the first generated note is used. If none is generated, nuNota stays zero and the
		// follow-up steps are skipped.
		Set<?> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if ((setNunota != null) && (setNunota.size() > 0)) {
			nuNota = (BigDecimal) setNunota.iterator().next();
		}

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// GRAVA O ITEM DE SERVIÇO ÚNICO CASO ESTEJA DEFINIDO NO PARÂMETRO
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}

			baixaPedido(servico.nuNota, nuNota);
			updateQtdEntregueItensPendentes(nuNota);

			// GRAVA DADOS DE ISS E RETENÇÕES DE IRRF, INSS E IPI
			calcularImpostosMensais(nuNota);
		}

		return nuNota;
	}

	private BigDecimal faturarTotalIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Confirmation follows the configuration here.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(cfg.isConfirmaNota());

		BigDecimal nuNota = BigDecimal.ZERO;
		Set<?> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if ((setNunota != null) && (setNunota.size() > 0)) {
			nuNota = (BigDecimal) setNunota.iterator().next();
		}

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// GRAVA O ITEM DE SERVIÇO ÚNICO CASO ESTEJA DEFINIDO NO PARÂMETRO
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}

			// GRAVA DADOS DE ISS E RETENÇÕES DE IRRF, INSS E IPI
			calcularImpostosMensais(nuNota);
		}

		return nuNota;
	}

	/**
	 * Verifica se o tempo excedeu a carga horaria do prestador.
	 *
	 */
	private BigDecimal foraDoHorario(BigDecimal horaIni, BigDecimal horaFim, BigDecimal codProd, Timestamp data, BigDecimal numOs, BigDecimal tempoGasto, BigDecimal codUsu, Map<TempoGastoDia, TempoGastoDia> temposGastosDias) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		// Se o parâmetro 'Carga horária' estiver vazio, não validar.
		if (paramCargaHoraria == 0) {
			return result;
		}

		if (!TimeUtils.isValidTime(horaIni)) {
			mensagens.add("Hora inválida " + horaIni + ", OS: " + numOs + ", Usuário: " + codUsu);
			return result;
		}
		if (!TimeUtils.isValidTime(horaFim)) {
			mensagens.add("Hora inválida " + horaFim + ", OS: " + numOs + ", Usuário: " + codUsu);
			return result;
		}

		DynamicVO osVO = null;
		DynamicVO parcVO = null;

		try {
			osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOs });
			parcVO = osVO.asDymamicVO("Parceiro");
		} catch (FinderException e) {
			// Não achou cabeçalho de OS
			return result;
		}

		// The special schedule is chosen by an exact match on the partner's CONTACESSO text.
		final boolean BURNS = "CONTRATO BURNS".equals(parcVO.asString("CONTACESSO"));

		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });
		if ("S".equals(servicoVO.asString("HRDOBRADA"))) {

			// dia de feriado será sempre a carga horária integral
			if (FeriadoUtil.isFeriado(data, parcVO.asBigDecimal("CODCID"))) {
				result = diferencaHorasEmMinutos(horaFim, horaIni);
			}

			else if (!BURNS) {
				// Only the first shift, ordered by TURNO, for this schedule and weekday is
				// compared.
				FinderWrapper finder = new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { BigDecimal.valueOf(paramCargaHoraria), BigDecimal.valueOf(TimeUtils.dayOfWeek(data).intValue()) });

				finder.setOrderBy("this.TURNO");
				Collection<?> cargasHorarias = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				BigDecimal cHoraIni = BigDecimal.ZERO;
				BigDecimal cHoraFim = BigDecimal.ZERO;
				if (!cargasHorarias.isEmpty()) {
					DynamicVO chVO = (DynamicVO) cargasHorarias.iterator().next();
					cHoraIni = chVO.asBigDecimalOrZero("ENTRADA");
					cHoraFim = chVO.asBigDecimalOrZero("SAIDA");
				}

				BigDecimal calculo = BigDecimal.ZERO;

				// quando há registro da carga horária deve compará-la com o início e fim
				if ((cHoraIni.intValue() > 0) && (cHoraFim.intValue() > 0)) {
					calculo = verificaCargaHoraria(cHoraIni, cHoraFim, horaIni, horaFim);
				}
				// quando o campo início e fim na carga horária estiverem zerados serão
				// considerado 24h
				else if ((cHoraIni.intValue() == 0) && (cHoraFim.intValue() == 0)) {
					calculo = diferencaHorasEmMinutos(horaFim, horaIni);
				}

				// só será considerado horário estendido a partir de 15 minutos
				if (calculo.intValue() > 14) {
					result = calculo;
				}

			} else {

				// For this partner, holidays are checked without a city, and weekends count in
				// full.
				boolean folga = FeriadoUtil.isFeriado(data) || TimeUtils.dayOfWeek(data).intValue() == Calendar.SUNDAY || TimeUtils.dayOfWeek(data).intValue() == Calendar.SATURDAY;

				if (folga) {
					result = diferencaHorasEmMinutos(horaFim, horaIni);
				} else {
					/* BURNS */
					BigDecimal extra = BigDecimal.ZERO;

					TempoGastoDia tempo = new TempoGastoDia(data, codUsu);
					if (temposGastosDias.containsKey(tempo)) {
						// Minutes accumulated by this user on this day, minus 9 hours (540
						// minutes). With 600 minutes logged, extra is 60. A tempoGasto of 120 then
						// yields 120 * 0.10 = 12 minutes.
						extra = temposGastosDias.get(tempo).tempoGasto.subtract(BURNS_HORAS_DIA.multiply(BigDecimal.valueOf(60)));

						// só será considerado horário estendido a partir de 15 minutos
						extra = extra.intValue() > 14 ? extra : BigDecimal.ZERO;
						if (extra.intValue() > 0) {
							// The share of this entry's time that counts as extra is the day's
							// overflow ratio, rounded to 2 decimals.
							result = BigDecimalUtil.getValueOrZero(tempoGasto).multiply(BigDecimalUtil.getRounded(extra.divide(temposGastosDias.get(tempo).tempoGasto, mathCtx), 2)).round(mathCtx);
						}

					}

					// se não excedeu um dia inteiro de trabalho, deve contabilizar apenas entre
					// o horário de 07:00 e 20:00
					if (extra.intValue() == 0) {

						BigDecimal calculo = verificaCargaHoraria(BURNS_HORA_INICIO, BURNS_HORA_FINAL, horaIni, horaFim);

						// só será considerado horário estendido a partir de 15 minutos
						if (calculo.intValue() > 14) {
							result = calculo;
						} else {
							result = BigDecimal.ZERO;
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Returns the head-office partner when the operation type requires it. This gives zero if
	 * CODPARCMATRIZ is empty.
	 */
	private BigDecimal getCodParc(CentralFaturamento centralFaturamento, BigDecimal codParc, BigDecimal codTipOper) throws Exception {
		if (centralFaturamento.isTopPedidoParceiroMatriz(codTipOper)) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			return parcVO.asBigDecimalOrZero("CODPARCMATRIZ");
		}

		return codParc;
	}

	/**
	 * Picks the price table with CODTAB 0 whose latest DTVIGOR is not after dtPreco. Returns zero
	 * when there is none.
	 */
	private BigDecimal getNuTab(Timestamp dtPreco) throws Exception {
		BigDecimal nuTab = BigDecimal.ZERO;

		@SuppressWarnings("unchecked")
		Collection<DynamicVO> tabelasPreco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = " + "(SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 " + "WHERE T2.CODTAB = this.CODTAB " + "AND T2.DTVIGOR <= ?)", new Object[] { BigDecimal.ZERO, dtPreco }));

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}
		return nuTab;
	}

	/**
	 * Retorna o sql (NativeSql) de contratos a fazer
	 *
	 * @param jdbcWrapper
	 *            , Conexão.
	 * @return NativeSql
	 * @throws Exception
	 */
	private NativeSql getQueFatContratos(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
		NativeSql queFatContratos = new NativeSql(jdbcWrapper);
		queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatContratos.sql");

		Timestamp fimDiaAnterior = null;
		// Type 'L' contracts bill up to DTREFPROXFAT, which also feeds DATFIMMED. Other types bill
		// up to cfg.dtFim, with DATFIMMED set to the end of the day before cfg.dtIni.
		if ("L".equals(contratoVO.asString("TIPO"))) {
			fimDiaAnterior = new Timestamp(contratoVO.asTimestamp("DTREFPROXFAT").getTime());
			queFatContratos.setNamedParameter("DATFIM", fimDiaAnterior);
		}

		else {// contratos por qualquer outro tipo, faturar até cfg.dtFim
			fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);
		}

		if (paramBilFaixa) {
			// This must run before the NUMUSUARIOS rewrite below, while the text ", PRE.VALOR" is
			// still present to match.
			StringUtils.replaceString(", PRE.VALOR", ", Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)", queFatContratos.getSqlBuf(), true);
			queFatContratos.setNamedParameter("DATFIMMED", fimDiaAnterior);
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			// remove a validação sobre o preço maior que ZERO, assim aceitará na TGFITE os
			// registros com VLRUNIT zerados
			queFatContratos.removeSQLComment("LIMITANTE");
		}

		// When both flags are equal, the price is used unchanged.
		if ((!paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco)) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		} else if ((paramUsaQtdContratoNota) && (!paramFaturarQtdPorPreco)) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		}

		queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);

		return queFatContratos;
	}

	/**
	 * A zero product code is passed when no product is given.
	 */
	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		return getQueFatContratosProRata(contratoVO, BigDecimal.ZERO, jdbcWrapper);
	}

	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql query = new NativeSql(jdbcWrapper, FaturamentoProRataHelpper.class, "FaturamentoProRataHelpper_queProdutosContrato.sql");
		FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), contratoVO.asString("TIPO"), contratoVO.asString("TIPPAG"));
		query.setNamedParameter("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
		query.setNamedParameter("DTINI", intervalo.dtIni);
		query.setNamedParameter("DTFIM", intervalo.dtFim);
		query.setNamedParameter("CODPROD", codProd);
		return query;
	}

	/**
	 * Retorna o sql (NativeSql) de contratos novos ou com reajuste a fazer
	 *
	 * @param jdbcWrapper
	 *            , Conexão.
	 * @return NativeSql
	 * @throws Exception
	 */
	private NativeSql getQueNConfCli(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queNConfCli = new NativeSql(jdbcWrapper);
		queNConfCli.loadSql(FaturamentoContratosServicosHelper.class, "queNConfCli.sql");

		// A zero or null code means no filter. The value is appended as a literal.
		if (BigDecimalUtil.getValueOrZero(cfg.codParc).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODPARC = ").appendSql(cfg.codParc.toString());
		}

		if (BigDecimalUtil.getValueOrZero(cfg.codEmp).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODEMP = ").appendSql(cfg.codEmp.toString());
		}

		// The readjustment filter applies only when a date is set.
		if (cfg.dtReajuste != null) {
			queNConfCli.appendSql("   AND CON.DTBASEREAJ = :DATREAJ ");
			queNConfCli.setNamedParameter("DATREAJ", cfg.dtReajuste);
		}

		queNConfCli.setNamedParameter("DATINI", cfg.dtIni);
		queNConfCli.setNamedParameter("DATFIM", cfg.dtFim);

		return queNConfCli;
	}

	// Consulta de observações do método para os contratos agrupados; retorna null
	// quando o método não é usado ou os contratos não são agrupados.
	private NativeSql getQueObsMetodo(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		if (paramMetodo && cfg.agruparContratos) {
			NativeSql queObsMetodo = new NativeSql(jdbcWrapper);
			queObsMetodo.loadSql(FaturamentoContratosServicosHelper.class, "queObsMetodo.sql");

			// Builds, for example, " PSC.NUMCONTRATO IN (10,11) " to replace the marker comment in
			// the loaded SQL.
			StringBuffer filtroContratos = new StringBuffer();
			filtroContratos.append(" PSC.NUMCONTRATO IN (");
			Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
			while (ite.hasNext()){
				BigDecimal numContrato = ite.next();
				filtroContratos.append(numContrato);
				if (ite.hasNext()){
					filtroContratos.append(",");
				} else {
					filtroContratos.append(") ");
				}
			}

			StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queObsMetodo.getSqlBuf(), true);

			return queObsMetodo;
		}

		return null;
	}

}
