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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {

	/**
	 * Every division passes this context, so non-terminating quotients round to 32 digits instead
	 * of throwing ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);

	// horário padrão do contrato de acesso especial
	private static final BigDecimal BURNS_HORA_INICIO = BigDecimal.valueOf(700); // 07h00
	private static final BigDecimal BURNS_HORA_FINAL = BigDecimal.valueOf(2000); // 20h00
	/**
	 * Daily allowance of 9 hours, compared in minutes (540) against the day's accumulated time.
	 */
	private static final BigDecimal BURNS_HORAS_DIA = BigDecimal.valueOf(9); // 9h

	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramBilFaixa;
	private boolean paramBilPrevZero;
	private boolean paramFaturarQtdPorPreco;
	private boolean paramUsaQtdContratoNota;
	private boolean paramIMPSERVPED;
	private int paramCargaHoraria;

	public static class DadosServicosAvulsos {

		private BigDecimal nuNota;
		private BigDecimal numOS;
		private BigDecimal nuFin;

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
	 * Key for one user's total time on one day. equals and hashCode ignore tempoGasto, so a fresh
	 * instance with the same date and user finds the accumulated entry. The constructor rejects
	 * null keys so equals and hashCode never meet null fields.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
						new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			}
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else {
				TempoGastoDia t = (TempoGastoDia) o;
				return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
			}
		}

		@Override
		public int hashCode() {
			// The sum of both hashes stays consistent with equals, which compares exactly these
			// two fields.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	/**
	 * Método destinado a faturar OS individualmente.
	 * @param servico
	 * @param centralFaturamento
	 * @return nuNota
	 * @throws Exception
	 */
	private BigDecimal faturarOSFechadaIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento,
			Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		// The note stays unconfirmed because later steps remove zero-quantity items and
		// recalculate its values.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		// Only the first note of the set is used. If none is generated, nuNota stays zero and all
		// post-processing is skipped.
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// atualizar a quantidade entregue dos itens gerados pelo faturamento
		atualizaItensPedidoEmp(Arrays.asList(servico.nuNota));

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {

			// Remove os itens com quantidade zerada
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", new Object[] { nuNota }));
			// Zero-quantity items are removed before recalculating, so the totals reflect only
			// what remains.
			updateQtdEntregueItensPendentes(nuNota);

			calculaValoresNota(nuNota, false, jdbcWrapper);

			// listar as OSs que foram utilizadas na nota gerada
			Collection<?> oses = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("OrdemServico", "this.NUNOTA = ?", new Object[] { servico.nuNota }));
			Collection<BigDecimal> numOSs = new HashSet<>(); // como vamos acessar somente uma única vez verificar se contem, usar HashSet mesmo.
			// preencher o vetor de OS da nota
			for (Iterator<?> iterator = oses.iterator(); iterator.hasNext();) {
				DynamicVO osVO = (DynamicVO) iterator.next();
				numOSs.add(osVO.asBigDecimal("NUMOS"));
			}

			// Todos os serviços de uma vez pois a nota foi gerada para várias OS.
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(
				numOSs,
				naoFaturar,
				TimeUtils.toTimestamp("01/01/2000"),
				TimeUtils.toTimestamp("31/12/2100")
			);

			// The conformities cover every OS of the order. The 2000–2100 window makes the date
			// filter cover every execution.
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);

			gravaObservacao(nuNota, jdbcWrapper);
		}

		return nuNota;
	}
	
	/**
	 * Método responsável por faturar uma parcela financeira isoladamente
	 * @param servico
	 * @param centralFaturamento
	 * @return nuNota
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused" })
	private BigDecimal faturarParcelaFinanceiroIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Obter os itens do pedido de origem para a nota que vai ser gerada.
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { servico.nuNota }));

		// Obter o cabeçalho do pedido de origem para a nota que vai ser gerada.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { servico.nuNota });
		
			// Se o valor do financeiro é menor que o valor total da nota preciso reduzir o valor conferido
			BigDecimal vlrFin = getVlrNotaFaturamentoServico(servico);  
			BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
			if (cabVO.asBoolean("IRFRETIDO")) {
				// Se o IR está retido eu adiciono ao vlr total da nota.
				vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRIRF")); 
			}
			if (cabVO.asBoolean("ISSRETIDO")) {
				// Se o ISS está retido eu adiciono ao vlr total da nota.
				vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRISS")); 
			}
			
			// Se existe alteração do valor da nota em relação ao valor do pedido, precisa ajustar o total dos itens.
			if (vlrNota.doubleValue() != cabVO.asDouble("VLRNOTA")) {
				// Neste caso ajusto os valores conferidos do item para aderir os valores dos produtos com o valor do financeiro
				BigDecimal indiceAcrescimo = cabVO.asBigDecimal("VLRNOTA").divide(vlrNota , mathCtx);
				vlrFin = vlrFin.divide(indiceAcrescimo, mathCtx);
			}
			BigDecimal totalItens = BigDecimal.ZERO;
			
			DynamicVO maiorItemVO = null;
			PersistentLocalEntity maiorItemEntity = null;
			
			for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
				// Obtenho a entidade do item do pedido.
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next(); 
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				// Apenas vou completar a quantidade conferida do item.
				BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
				// QTDCONFERIDA holds the part of each item left out of this billing: qtdNeg -
				// qtdEntregue - (vlrFin / vlrNota) * qtdNeg. With qtdNeg 10, nothing delivered,
				// vlrFin 500 and vlrNota 1000, it is 5, so 5 units are billed. vlrNota must be
				// nonzero or the division throws.
				itemVO.setProperty("QTDCONFERIDA", qtdNeg.subtract(qtdEntregue).subtract(  vlrFin.divide(vlrNota, mathCtx).multiply(qtdNeg)   ) );
				// Após a alteração preciso setar o valueObject na entidade.
				itemEntity.setValueObject((EntityVO) itemVO);
				
				// Largest item by net value VLRTOT - VLRDESC. On a tie, the first item found is
				// kept.
				if (null == maiorItemVO || (maiorItemVO.asDouble("VLRTOT") - maiorItemVO.asDouble("VLRDESC")) < (itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"))) {
					maiorItemVO = itemVO;
					maiorItemEntity = itemEntity;
				}
				
				BigDecimal vlrUnitLiq = itemVO.asBigDecimalOrZero("VLRUNIT");
				
				if (itemVO.asDouble("VLRDESC") > 0) {
					// Net unit price subtracts the per-unit discount VLRDESC / QTDNEG. An item
					// with a discount and QTDNEG zero makes this division throw.
					vlrUnitLiq = vlrUnitLiq.subtract(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
				}
				// Adds only the quantity still billable (negotiated minus conferred minus
				// delivered) times the net unit price.
				totalItens = totalItens.add(qtdNeg.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).multiply(vlrUnitLiq));
			}
			
			
			// Both totals are compared at 10 decimals. Any residual from the proportional split is
			// absorbed by a single item.
			if (BigDecimalUtil.getRounded(totalItens, 10).compareTo(BigDecimalUtil.getRounded(vlrFin, 10)) != 0) {
				// Neste caso não foi possivel obter o valor do financeiro, então preciso ajustar uma das quantidades, vou verificar qual é o maior item e critico somente um ajuste para esses caso de erro.  
				BigDecimal diferenca =  vlrFin.subtract(totalItens);
				
				
				BigDecimal oldQtd = maiorItemVO.asBigDecimal("QTDNEG").subtract(maiorItemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(maiorItemVO.asBigDecimalOrZero("QTDENTREGUE"));
				BigDecimal vlrUnitLiq = maiorItemVO.asBigDecimalOrZero("VLRUNIT");
				if (maiorItemVO.asDouble("VLRDESC") > 0.0) {
					vlrUnitLiq = vlrUnitLiq.subtract(maiorItemVO.asBigDecimalOrZero("VLRDESC").divide(maiorItemVO.asBigDecimal("QTDNEG"), mathCtx));
				}
				
				// Moves the leftover difference onto the largest item: newQtd = oldQtd + diferenca
				// / vlrUnitLiq. With unit price 20, oldQtd 5 and diferenca 10, newQtd is 5.5, so
				// QTDCONFERIDA drops by 0.5 and one more half unit gets billed.
				BigDecimal newQtd = vlrUnitLiq.multiply(oldQtd).add(diferenca).divide(vlrUnitLiq, mathCtx);  
				maiorItemVO.setProperty("QTDCONFERIDA", maiorItemVO.asBigDecimal("QTDCONFERIDA").add(oldQtd).subtract(newQtd));

				maiorItemEntity.setValueObject((EntityVO) maiorItemVO);
			}
	
		// Gerar a nota do pedido de origem.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(true);
		centralFaturamento.getConfiguracaoFaturamento().setCodTipVendaNovo(cfg.getCodTipVenda());

		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// Se tiver serviço único, isto é, o cliente não quer que destaque itens e nem cobra por isso vou criar um item único com o valor total da nota. 
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}
			
			baixaPedido(servico, nuNota);
			
			// atualizar a quantidade entregue dos itens gerados pelo faturamento
			updateQtdEntregueItensPendentes(nuNota);
			
			calcularImpostosMensais(nuNota);
		}
		return nuNota;
		
	}
	
	

	private BigDecimal faturarTotalIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Confirmation follows the configuration here, unlike the per-OS path, which always leaves
		// the note unconfirmed.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(cfg.isConfirmaNota());
		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// Se tiver serviço único, isto é, o cliente não quer que destaque itens e nem cobra por isso vou criar um item único com o valor total da nota. 
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}
			calcularImpostosMensais(nuNota);
		}
		return nuNota;
	}

	/**
	 * Método que verifica o tempo de execução da OS.
	 * @param horaIni
	 * @param horaFim
	 * @param codProd
	 * @param data
	 * @param numOs
	 * @param tempoGasto esta variável é utilizada somente no contrato de acesso especial para calcular o tempo extra de um dia.
	 * @param temposGastosDias esta variável é utilizada somente no contrato de acesso especial para calcular o tempo extra de um dia.
	 * Cada linha representa um tempo de execução de uma OS
	 * @return
	 * @throws Exception
	 */
	private BigDecimal foraDoHorario(BigDecimal horaIni, BigDecimal horaFim, BigDecimal codProd, Timestamp data, BigDecimal numOs, BigDecimal tempoGasto, BigDecimal codUsu, Map<TempoGastoDia, TempoGastoDia> temposGastosDias) throws Exception {
		// Result is in minutes of double time. It is zero when there is no workload parameter, a
		// time is invalid, or the OS is not found.
		BigDecimal result = BigDecimal.ZERO;

		// Se não tiver parâmetro para preencher carga horária não tem como saber quanto tempo fora do horário.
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

		DynamicVO parcVO = null;
		DynamicVO osVO = null;
		try {
			osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOs });
			parcVO = osVO.asDymamicVO("Parceiro"); // Cliente
		} catch (FinderException e) {
			// Não encontrou a OS, não faz nada
			return result;
		}
		
		boolean BURNS = "CONTRATO BURNS".equals(parcVO.asString("CONTACESSO"));

		// A FinderException here is not caught, unlike the OS lookup above, and reaches the
		// caller.
		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });

		if ("S".equals(servicoVO.asString("HRDOBRADA"))) {

			// This holiday check uses the client's city. The BURNS branch checks holidays without
			// a city.
			boolean feriado = FeriadoUtil.isFeriado(data, parcVO.asBigDecimal("CODCID"));
			if (feriado) {
				result = diferencaHorasEmMinutos(horaFim, horaIni);
			} else if (!BURNS) { // É feriado ? Se não é feriado tem que somar sabado, domingo ? se for feriado, sabado ou domingo o tempo entra como hora dobrada.
				// buscar horários da carga horária nesse dia da semana
				FinderWrapper finder = new FinderWrapper("CargaHoraria",
						"this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { BigDecimal.valueOf(paramCargaHoraria),
								BigDecimal.valueOf(TimeUtils.dayOfWeek(data).intValue()) });
				// Only the first shift in TURNO order is used.
				finder.setOrderBy("this.TURNO"); // ordem dos turnos...
				Collection<?> cargasHorarias = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				BigDecimal cHoraIni = BigDecimal.ZERO;
				BigDecimal cHoraFim = BigDecimal.ZERO;
				if (!cargasHorarias.isEmpty()) {
					// Usa o primeiro encontrado se houver mais de um
					DynamicVO chVO = (DynamicVO) cargasHorarias.iterator().next();
					cHoraIni = chVO.asBigDecimalOrZero("ENTRADA");
					cHoraFim = chVO.asBigDecimalOrZero("SAIDA");
				}
				BigDecimal calculo = BigDecimal.ZERO;

				// Both ends positive compares the OS with the shift. Both zero means the schedule
				// has no shift, so the whole span counts. If exactly one is zero, calculo stays
				// zero.
				if (cHoraIni.intValue() > 0 && cHoraFim.intValue() > 0) {
					calculo = verificaCargaHoraria(cHoraIni, cHoraFim, horaIni, horaFim);
				} else if (cHoraIni.intValue() == 0 && cHoraFim.intValue() == 0) { // Se conseguiu de 0 a 0 é porque encontrou a carga horária mas ela não tem turno, se
																			// somente 1 é 0 é por que não existem dados.
					calculo = diferencaHorasEmMinutos(horaFim, horaIni);
				}

				// Fourteen minutes of tolerance: 14 or less counts as zero, and 15 counts in full.
				if (calculo.intValue() > 14) {
					result = calculo;
				}
			} else {
				// Verificar se é feriado, sabado ou domingo
				boolean folga = FeriadoUtil.isFeriado(data) || TimeUtils.dayOfWeek(data).intValue() == 1
						|| TimeUtils.dayOfWeek(data).intValue() == 7;

				if (folga) { // Se é folga  as horas trabalhadas são dobradas
					result = diferencaHorasEmMinutos(horaFim, horaIni);
				} else {
					BigDecimal extra = BigDecimal.ZERO;
					// Verificar se extrapolou o dia
					TempoGastoDia tempo = new TempoGastoDia(data, codUsu);
					if (temposGastosDias.containsKey(tempo)) {
						// Excess is the user's accumulated time for the day minus 540 minutes (9 h
						// * 60). The map must already hold that day's total. Example: a 600-minute
						// day gives 60 extra; an OS that took 120 minutes gets 120 * round(60/600,
						// 2) = 12 minutes of double time.
						extra = temposGastosDias.get(tempo).tempoGasto
								.subtract(BURNS_HORAS_DIA.multiply(BigDecimal.valueOf(60)));

						extra = extra.intValue() > 14 ? extra : BigDecimal.ZERO; // 14 minutos de tolerancia
						if (extra.intValue() > 0)
							// O valor a gasto com HDOBRADA é proporcional ao tempo de extrapolação com relação ao tempo gasto em todas as OSs do dia.
							result = BigDecimalUtil.getValueOrZero(tempoGasto)
									.multiply(BigDecimalUtil
											.getRounded((extra.divide(temposGastosDias.get(tempo).tempoGasto, mathCtx)), 2))
									.round(mathCtx);
					}

					// Runs when the day has no entry or its excess is within tolerance. The OS is
					// then checked against the 07:00–20:00 window instead.
					if (extra.intValue() == 0) {
						BigDecimal calculo = verificaCargaHoraria(BURNS_HORA_INICIO, BURNS_HORA_FINAL, horaIni, horaFim);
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

	private BigDecimal getCodParc(CentralFaturamento centralFaturamento, BigDecimal codParc, BigDecimal codTipOper) throws Exception {
		// Obter o codigo de parc a ser utilizando de acordo com a TOP.
		if (centralFaturamento.isTopPedidoParceiroMatriz(codTipOper)) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			// Partner headquarters. Zero when CODPARCMATRIZ is empty.
			return parcVO.asBigDecimalOrZero("CODPARCMATRIZ");
		} else {
			return codParc;
		}
	}

	/**
	 * Método que retorna a tabela de preços relativa ao dia da medição
	 * @param dtPreco
	 * @return número da tabela de preços, ou zero se não houver
	 * @throws Exception
	 */
	private BigDecimal getNuTab(Timestamp dtPreco) throws Exception {
		BigDecimal nuTab = BigDecimal.ZERO;

		// Obtenho a tabela de preços
		Collection<?> tabelasPreco = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = "
						+ "(SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
						new Object[] { BigDecimal.ZERO, dtPreco }));

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}
		return nuTab;
	}

	/**
	 * Query que busca os contratos a serem faturadas
	 * @param contratoVO
	 * @return
	 * @throws Exception
	 */
	private NativeSql getQueFatContratos(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

		NativeSql queFatContratos = new NativeSql(jdbcWrapper);
		queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatContratos.sql");

		Timestamp fimDiaAnterior = null;

		// Se o contrato é leitura, converte a data final da medição em uma variável
		if ("L".equals(contratoVO.asString("TIPO"))) {
			// For reading contracts, DTREFPROXFAT is both DATFIM and the billing-range end.
			// Otherwise DATFIM is cfg.dtFim and the range end is the day before cfg.dtIni, at end
			// of day.
			fimDiaAnterior = new Timestamp(contratoVO.asTimestamp("DTREFPROXFAT").getTime());
			queFatContratos.setNamedParameter("DATFIM", fimDiaAnterior);
		} else {
			// Quando o faturamento é por assinatura também é passado um dia anterior. Tem que ver do porque.
			fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);
		}

		if (paramBilFaixa) {
			// The replacement runs before DATFIMMED is set, because that parameter exists only in
			// the replaced text.
			StringUtils.replaceString(", PRE.VALOR",
					", Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)",
					queFatContratos.getSqlBuf(), true);
			queFatContratos.setNamedParameter("DATFIMMED", fimDiaAnterior);
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			// The LIMITANTE block is enabled only when tiered billing is off.
			queFatContratos.removeSQLComment("LIMITANTE");
		}

		// When both flags are equal, PRE.VALOR stays unchanged. After the tiered replacement, the
		// PRE.VALOR inside the function call also matches here.
		if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		} else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		}

		queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);

		return queFatContratos;
	}
	
	/**
	 * Método que busca os produtos para serem faturados
	 * @param contratoVO
	 * @return
	 * @throws Exception
	 */
	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		return getQueFatContratosProRata(contratoVO, BigDecimal.ZERO, jdbcWrapper);
	}

	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql query = new NativeSql(jdbcWrapper, FaturamentoProRataHelpper.class,
				"FaturamentoProRataHelpper_queProdutosContrato.sql");

		// The billing interval comes from the reference date and the contract's TIPO and TIPPAG.
		FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(),
				contratoVO.asString("TIPO"), contratoVO.asString("TIPPAG"));

		query.setNamedParameter("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
		query.setNamedParameter("DTINI", intervalo.dtIni);
		query.setNamedParameter("DTFIM", intervalo.dtFim);
		query.setNamedParameter("CODPROD", codProd);

		return query;
	}
}
