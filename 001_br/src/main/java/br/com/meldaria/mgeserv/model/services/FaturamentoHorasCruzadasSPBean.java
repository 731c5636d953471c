/*
 * Bills the time spent on service-order items as one sales note per responsible partner, driven by
 * an XML request that lists the items and the note preferences. faturarItensOS saves the posted
 * configuration, then agruparPorParceiro loads each item and splits its minutes into extra and
 * normal parts with getTempoExtra and verificaCargaHoraria, merging parts that share a partner,
 * negotiation and kind into InfoFaturamento entries. Each partner's entries become a note header,
 * priced lines and FaturamentoHorasCruzadas rows linking every line back to its OS items. Any
 * failure marks the container transaction for rollback through the stored SessionContext, so
 * configuration, notes and links are undone together.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session Bean para o faturamento de horas cruzadas dos itens de OS.
 */
public class FaturamentoHorasCruzadasSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and used only by throwMGEModelExceptionRollingBack; inside
	 * faturarItensOS the ServiceContext parameter shadows this name.
	 */
	private SessionContext ctx = null;

	/**
	 * valores retonados
	 * <notas>
	 *     <nota>
	 *         <nuNota>
	 *     </nota>
	 * </notas>
	 */
	public void faturarItensOS(ServiceContext ctx) throws MGEModelException {
		// Opened before any entity access and closed in the finally block, even when billing
		// fails.
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;

		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element servicos = XMLUtils.getRequiredChild(params, "servicos");

			Element config = XMLUtils.getRequiredChild(params, "config");

			Element preferencias = XMLUtils.getRequiredChild(config, "preferencias");
			BigDecimal codEmp = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(preferencias, "codEmp"));
			BigDecimal codCenCus = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(preferencias, "codCenCus"));
			BigDecimal codProjeto = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(preferencias, "codProjeto"));
			BigDecimal codTop = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(preferencias, "codTop"));
			String codSerie = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(preferencias, "codSerie"));
			BigDecimal codTipoNegociacao = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(preferencias, "codTipoNegociacao"));

			// Salva as configurações.
			salvarConfiguracoes(config, dwfEntityFacade);
			// Each child of servicos must carry NUMOS and NUMITEM; the shared map is filled in
			// place, so item order decides the order of entries within a partner.
			List<Element> itens = (List<Element>) servicos.getChildren();

			Map<BigDecimal, List<InfoFaturamento>> fatPorParceiro = new HashMap<BigDecimal, List<InfoFaturamento>>();

			for (Element item : itens) {
				agruparPorParceiro(item, dwfEntityFacade, fatPorParceiro);
			}

			// Pega as notas criadas.
			Element notas = new Element("notas");

			// Itera as codParceiros atendidas.
			Set<BigDecimal> codsParc = fatPorParceiro.keySet();
			if (codsParc != null) {
				// The operation type must exist, otherwise next() throws and the whole billing is
				// rolled back; its TIPMOV is copied onto every header.
				DynamicVO topVO = (DynamicVO) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTop)).iterator().next();
				CACHelper cacHelper = new CACHelper();
				BigDecimal nuNotaFatura = null;

				// Both parameters are checked only after grouping; a zero value aborts before any
				// note is created.
				BigDecimal codServ = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("mge.os.servico.horas.cruzadas"));
				BigDecimal codNat = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("mge.os.natureza.horas.cruzadas"));

				if (codServ.equals(BigDecimal.ZERO)) {
					throw new MGEModelException(I18nServerSideBundle.getString("nec.param.serv", FaturamentoHorasCruzadasSPBean.class));
				}
				if (codNat.equals(BigDecimal.ZERO)) {
					throw new MGEModelException(I18nServerSideBundle.getString("nec.param.nat", FaturamentoHorasCruzadasSPBean.class));
				}

				for (BigDecimal codParc : codsParc) {
					List<InfoFaturamento> infos = fatPorParceiro.get(codParc);
					if (infos.isEmpty()) continue;

					// Each partner with at least one entry gets its own header, so ten partners
					// produce ten notes listed in the response.
					DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
					newCabVO.setProperty("DTNEG", new Timestamp(System.currentTimeMillis()));
					newCabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
					newCabVO.setProperty("CODPARC", codParc);
					newCabVO.setProperty("OBSERVACAO", "");
					newCabVO.setProperty("CODEMP", codEmp);
					newCabVO.setProperty("CODTIPOPER", codTop);
					newCabVO.setProperty("CODTIPVENDA", codTipoNegociacao);
					newCabVO.setProperty("CODNAT", codNat);
					newCabVO.setProperty("CODPROJ", codProjeto);
					newCabVO.setProperty("SERIENOTA", codSerie);
					newCabVO.setProperty("CODCENCUS", codCenCus);
					newCabVO.setProperty("DHTIPOPER", null);
					newCabVO.setProperty("DHTIPVENDA", null);
					PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newCabVO, null, null);
					cacHelper.incluirAlterarCabecalho(ctx, cabState);

					// NUNOTA is read from the same VO once incluirAlterarCabecalho has run, and is
					// then stamped on every entry of this partner.
					nuNotaFatura = newCabVO.asBigDecimal("NUNOTA");

					DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codServ });

					// A partner without a ComplementoParc row, or any lookup error, gives zero
					// here, which makes getMultHoraExtra fall back to the negotiation value or 1.
					BigDecimal multParc;
					try {
						DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { codParc });
						multParc = complementoParcVO.asBigDecimalOrZero("MULTHORAEXTRA");
					} catch (Exception e) {
						multParc = BigDecimal.ZERO;
					}

					Element itensElem = new Element("itens");

					// Line numbers restart at 1 for every note and advance once per
					// InfoFaturamento, not per OS item.
					int sequencia = 1;
					for (InfoFaturamento infoFaturamento : infos) {
						DynamicVO negociacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("NegociacaoHorasCruzadas", new Object[] { infoFaturamento.nuNegociacao });

						BigDecimal multHoraExtra = getMultHoraExtra(multParc, negociacaoVO.asBigDecimalOrZero("MULTHORAEXTRA"));
						// Only extra entries are multiplied: VLRHORA 100 with multiplier 1.5 gives
						// 150.0, while a normal entry keeps 100.
						BigDecimal vlrHora = infoFaturamento.ehExtra ? negociacaoVO.asBigDecimal("VLRHORA").multiply(multHoraExtra) : negociacaoVO.asBigDecimal("VLRHORA");
						BigDecimal qtdNegHora = converterMinutosEmHoras(infoFaturamento.tempGasto);

						infoFaturamento.nuNota = nuNotaFatura;
						infoFaturamento.sequencia = sequencia++;

						itensElem.addContent(criarItemFaturamento(servicoVO, infoFaturamento, vlrHora, qtdNegHora));
						// The link rows are written with this entry's note and sequence before
						// incluirAlterarItem receives the lines.
						gravarRelacionamentoFaturamento(infoFaturamento, dwfEntityFacade);
					}

					cacHelper.incluirAlterarItem(nuNotaFatura, ServiceContext.getCurrent(), itensElem, true);

					Element itemElem = new Element("nota");
					XMLUtils.addAttributeElement(itemElem, "nuNota", nuNotaFatura);
					notas.addContent(itemElem);
				}
			}

			ctx.getBodyElement().addContent(notas);
		} catch (Exception e) {
			// Any exception, including the parameter checks above, is routed here so the
			// transaction is marked rollback-only before being rethrown.
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Chooses the overtime multiplier by precedence: negotiation, then partner, then 1. intValue
	 * truncates, so 0.8 counts as below 1 while 1.5 counts as set; e.g. multNeg 0 and multParc 2
	 * give 2, both 0 give 1, multNeg 1.5 gives 1.5.
	 */
	private BigDecimal getMultHoraExtra(BigDecimal multParc, BigDecimal multNeg) {
		BigDecimal multHoraExtra;
		if (multNeg.intValue() < 1) {
			if (multParc.intValue() < 1) {
				multHoraExtra = BigDecimal.ONE;
			} else {
				multHoraExtra = multParc;
			}
		} else {
			multHoraExtra = multNeg;
		}
		return multHoraExtra;
	}

	/**
	 * Builds one item element for incluirAlterarItem; NUNOTA is left empty because the note number
	 * is passed to that call separately, and the product, unit and usage come from the service
	 * record.
	 */
	private Element criarItemFaturamento(DynamicVO servicoVO, InfoFaturamento infoFaturamento, BigDecimal vlrHora, BigDecimal qtdNegHora) {
		Element itemElem = new Element("item");

		String observacao;
		if (infoFaturamento.ehExtra) {
			observacao = I18nServerSideBundle.getString("obs.negociacao.hr.extra", FaturamentoHorasCruzadasSPBean.class, new Object[] { infoFaturamento.nuNegociacao });
		} else {
			observacao = I18nServerSideBundle.getString("obs.negociacao.hr.normal", FaturamentoHorasCruzadasSPBean.class, new Object[] { infoFaturamento.nuNegociacao });
		}

		itemElem.addContent(new Element("NUNOTA").setText(null));
		itemElem.addContent(new Element("SEQUENCIA").setText(String.valueOf(infoFaturamento.sequencia)));
		itemElem.addContent(new Element("CODPROD").setText(String.valueOf(servicoVO.asBigDecimal("CODPROD"))));
		itemElem.addContent(new Element("CODVOL").setText(servicoVO.asString("CODVOL")));
		itemElem.addContent(new Element("USOPROD").setText(servicoVO.asString("USOPROD")));
		itemElem.addContent(new Element("CONTROLE").setText(" "));
		itemElem.addContent(new Element("CODLOCALORIG").setText("0"));
		itemElem.addContent(new Element("QTDNEG").setText(String.valueOf(qtdNegHora)));
		itemElem.addContent(new Element("VLRUNIT").setText(String.valueOf(vlrHora)));
		itemElem.addContent(new Element("OBSERVACAO").setText(observacao));

		return itemElem;
	}

	/**
	 * Adds one OS item to the map keyed by the responsible partner of the order's result centre
	 * (zero when absent). Its spent minutes are split into an extra part, capped at the total, and
	 * the remaining normal part; e.g. 120 spent with 30 extra gives 30 extra and 90 normal. Parts
	 * of zero or less are dropped, and each kept part is merged into an existing entry with the
	 * same negotiation and kind or becomes a new one.
	 */
	private void agruparPorParceiro(Element item, EntityFacade dwfEntityFacade, Map<BigDecimal, List<InfoFaturamento>> fatPorParceiro) throws Exception {
		BigDecimal numOS = XMLUtils.getRequiredContentChildAsBigDecimal(item, "NUMOS");
		BigDecimal numItem = XMLUtils.getRequiredContentChildAsBigDecimal(item, "NUMITEM");

		DynamicVO itemOSVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { numOS, numItem });

		DynamicVO ordemServicoVO = itemOSVO.asDymamicVO("OrdemServico");
		BigDecimal tempGasto = itemOSVO.asBigDecimal("TEMPGASTO");
		BigDecimal nuNegociacao = itemOSVO.asBigDecimalOrZero("NUNEGOCIACAO");

		BigDecimal codParcResp = ordemServicoVO.asBigDecimalOrZero("CentroResultado.CODPARCRESP");
		List<InfoFaturamento> infosFaturamento = null;

		if (fatPorParceiro.containsKey(codParcResp)) {
			boolean ehNovaNormal = true;
			boolean ehNovaExtra = true;
			infosFaturamento = fatPorParceiro.get(codParcResp);

			BigDecimal tempoExtra = getTempoExtra(itemOSVO, dwfEntityFacade);
			BigDecimal tempNormal = tempGasto;

			// Capping keeps tempNormal non-negative: 40 extra on a 30-minute item becomes 30 extra
			// and 0 normal.
			if (tempoExtra.intValue() > tempGasto.intValue()) {
				tempoExtra = tempGasto;
			}

			tempNormal = tempGasto.subtract(tempoExtra);

			// Each kind can match at most one entry; the loop stops early once both kinds have
			// been merged.
			for (InfoFaturamento info : infosFaturamento) {
				// Verifica se o parceiro já tem horas normais e extra para a negociação.
				if (tempoExtra.intValue() > 0 && info.nuNegociacao.equals(nuNegociacao) && info.ehExtra) {
					info.tempGasto = info.tempGasto.add(tempoExtra);
					info.itensOS.add(new ItemOS(numItem, numOS));
					ehNovaExtra = false;
					if (!ehNovaNormal) break;
				} else if (tempNormal.intValue() > 0 && info.nuNegociacao.equals(nuNegociacao) && !info.ehExtra) {
					info.tempGasto = info.tempGasto.add(tempNormal);
					info.itensOS.add(new ItemOS(numItem, numOS));
					ehNovaNormal = false;
					if (!ehNovaExtra) break;
				}
			}

			// Reached with both flags false only when both parts were merged; otherwise a missing
			// kind with a positive time is appended below.
			if (!ehNovaNormal && !ehNovaExtra) {
				return;
			}
			if (tempoExtra.intValue() > 0 && ehNovaExtra) {
				infosFaturamento.add(new InfoFaturamento(tempoExtra, nuNegociacao, new ItemOS(numItem, numOS), true));
			}
			if (tempNormal.intValue() > 0 && ehNovaNormal) {
				infosFaturamento.add(new InfoFaturamento(tempNormal, nuNegociacao, new ItemOS(numItem, numOS), false));
			}
		} else {
			infosFaturamento = new ArrayList<InfoFaturamento>();
			BigDecimal tempNormal = tempGasto;

			BigDecimal tempExtra = getTempoExtra(itemOSVO, dwfEntityFacade);
			if (tempExtra.intValue() > tempGasto.intValue()) {
				tempExtra = tempGasto;
			}

			if (tempExtra.intValue() > 0) {
				tempNormal = tempGasto.subtract(tempExtra);
				infosFaturamento.add(new InfoFaturamento(tempExtra, nuNegociacao, new ItemOS(numItem, numOS), true));
			}
			if (tempNormal.intValue() > 0) {
				infosFaturamento.add(new InfoFaturamento(tempNormal, nuNegociacao, new ItemOS(numItem, numOS), false));
			}
			fatPorParceiro.put(codParcResp, infosFaturamento);
		}
	}

	/**
	 * Writes one FaturamentoHorasCruzadas row per OS item merged into the entry, all sharing the
	 * entry's note number and line sequence, so a line built from three items yields three rows.
	 */
	private void gravarRelacionamentoFaturamento(InfoFaturamento infoFaturamento, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuNota = infoFaturamento.nuNota;
		BigDecimal sequencia = BigDecimal.valueOf(infoFaturamento.sequencia);

		for (ItemOS itemOS : infoFaturamento.itensOS) {
			DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FaturamentoHorasCruzadas");
			faturamentoVO.setProperty("NUNOTA", nuNota);
			faturamentoVO.setProperty("NUMOS", itemOS.numOS);
			faturamentoVO.setProperty("NUMITEM", itemOS.numItem);
			faturamentoVO.setProperty("SEQUENCIA", sequencia);
			dwfEntityFacade.createEntity("FaturamentoHorasCruzadas", (EntityVO) faturamentoVO);
		}

	}

	/**
	 * Accumulates one billable line: minutes of one kind (extra or normal) under one negotiation
	 * for one partner; nuNota and sequencia stay unset until faturarItensOS assigns them.
	 */
	private static class InfoFaturamento {
		/**
		 * Minutes, summed across merged items and converted to hours only when priced.
		 */
		private BigDecimal tempGasto;
		private BigDecimal nuNegociacao;
		/*
		 * Lista de ItemOS que fazem parte desse faturamento.
		 */
		private List<ItemOS> itensOS;

		private BigDecimal nuNota;
		private boolean ehExtra;
		private int sequencia = 0;

		public InfoFaturamento(BigDecimal tempGasto, BigDecimal nuNegociacao, ItemOS itemOS, boolean ehExtra) {
			this.tempGasto = tempGasto;
			this.nuNegociacao = nuNegociacao;
			this.itensOS = new ArrayList<ItemOS>();
			this.itensOS.add(itemOS);
			this.ehExtra = ehExtra;
		}
	}

	private static class ItemOS {
		private BigDecimal numItem;
		private BigDecimal numOS;

		public ItemOS(BigDecimal numItem, BigDecimal numOS) {
			this.numItem = numItem;
			this.numOS = numOS;
		}
	}

	/**
	 * Callback methods
	 */

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Keeps the container context so failures can mark the transaction rollback-only.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;

	}

	// Métodos utils
	private BigDecimal getTempoExtra(DynamicVO itemOS, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal tempoExtra = BigDecimal.ZERO;
		Timestamp dataLancamento = itemOS.asTimestamp("INICEXEC");
		BigDecimal horaIni = itemOS.asBigDecimalOrZero("HRINICIAL");
		BigDecimal horaFim = itemOS.asBigDecimalOrZero("HRFINAL");
		BigDecimal numOS = itemOS.asBigDecimal("NUMOS");
		BigDecimal codExec = itemOS.asBigDecimal("CODUSU");

		int paramCargaHoraria = MGECoreParameter.getParameterAsInt("serv.fat.carga.horaria.hora.dobrada");
		int codServ = MGECoreParameter.getParameterAsInt("mge.os.servico.horas.cruzadas");
		if (paramCargaHoraria == 0) {
			return tempoExtra;
		}

		if (!TimeUtils.isValidTime(horaIni)) {
			throw I18nServerSideBundle.buildIllegalArgumentException("hora.invalida", FaturamentoHorasCruzadasSPBean.class, new Object[] { horaIni, numOS, codExec });
		}
		if (!TimeUtils.isValidTime(horaFim)) {
			throw I18nServerSideBundle.buildIllegalArgumentException("hora.invalida", FaturamentoHorasCruzadasSPBean.class, new Object[] { horaFim, numOS, codExec });
		}

		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codServ });

		if ("S".equals(servicoVO.asString("HRDOBRADA"))) {
			// On a holiday the whole start-to-end span counts as extra, with no minimum.
			if (FeriadoUtil.isFeriado(dataLancamento)) {
				tempoExtra = diferencaHorasEmMinutos(horaFim, horaIni);
			} else {
				// Only the first workload row for the weekday, ordered by TURNO, is compared;
				// later shifts are ignored.
				FinderWrapper finder = new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { BigDecimal.valueOf(paramCargaHoraria), BigDecimal.valueOf(TimeUtils.dayOfWeek(dataLancamento).intValue())});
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
				// With both limits set the worked span is compared to the shift; with no row both
				// stay zero and the whole span counts; with only one limit set the result stays
				// zero.
				if (cHoraIni.intValue() > 0 && cHoraFim.intValue() > 0) {
					calculo = verificaCargaHoraria(cHoraIni, cHoraFim, horaIni, horaFim);
				} else if (cHoraIni.intValue() == 0 && cHoraFim.intValue() == 0) {
					calculo = diferencaHorasEmMinutos(horaFim, horaIni);
				}

				// Anything up to 14 minutes is discarded, so 14 gives 0 and 15 is kept.
				if (calculo.intValue() > 14) { // mais de 14 minutos
					tempoExtra = calculo;
				}
			}
		}
		return tempoExtra;
	}

	// Verifica se as horas trabalhadas batem com a carga horária da área.
	private BigDecimal verificaCargaHoraria(BigDecimal cargaHorIni, BigDecimal cargaHorFim, BigDecimal horaIni, BigDecimal horaFim) throws Exception {
		BigDecimal calculo = BigDecimal.ZERO;
		boolean iniHor = false, fimHor = false, iniAnt = false, fimAnt = false, iniApos = false, fimApos = false;

		iniHor = horaIni.intValue() >= cargaHorIni.intValue() && horaIni.intValue() <= cargaHorFim.intValue();
		fimHor = horaFim.intValue() >= cargaHorIni.intValue() && horaFim.intValue() <= cargaHorFim.intValue();

		if (iniHor && fimHor) {
			// nenhuma hora extra.
		} else {
			iniAnt = horaIni.intValue() < cargaHorIni.intValue();
			iniApos = horaIni.intValue() > cargaHorFim.intValue();
			fimAnt = horaFim.intValue() < cargaHorIni.intValue();
			fimApos = horaFim.intValue() > cargaHorFim.intValue();

			if (iniAnt && fimHor) {
				// hora extra antes do turno.
				calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni);
			} else if (iniAnt && fimAnt || iniApos && fimApos) {
				// Todas horas extras.
				calculo = diferencaHorasEmMinutos(horaFim, horaIni);
			} else if (iniAnt && fimApos) {
				// Hora extra antes e depois do turno.
				calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni).add(diferencaHorasEmMinutos(horaFim, cargaHorFim));
			} else if (iniHor && fimApos) {
				// Hora extra depois do turno.
				calculo = diferencaHorasEmMinutos(horaFim, cargaHorFim);
			}
		}
		return calculo;
	}

	/**
	 * Takes HHMM values with the later time first; null becomes zero, and each value is written as
	 * a four-character string so the HHmm pattern reads hours and minutes before TimeUtils
	 * measures the gap.
	 */
	private BigDecimal diferencaHorasEmMinutos(BigDecimal horaFim, BigDecimal horaIni) throws Exception {
		horaFim = BigDecimalUtil.getValueOrZero(horaFim);
		horaIni = BigDecimalUtil.getValueOrZero(horaIni);
		String fimStr = StringUtils.stringZero(horaFim, 4);
		String iniStr = StringUtils.stringZero(horaIni, 4);
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(new Timestamp(sdf.parse(fimStr).getTime()), new Timestamp(sdf.parse(iniStr).getTime())));
	}

	/**
	 * Turns minutes into hours with two decimals, half up: 90 gives 1.50 and 100 gives 1.67.
	 * equals is scale-sensitive, so 0.0 skips the shortcut but the division still gives 0.00.
	 */
	private BigDecimal converterMinutosEmHoras(BigDecimal minutos) {
		BigDecimal horas;

		if (minutos == null || minutos.equals(BigDecimal.ZERO)) {
			horas = BigDecimal.ZERO;
		} else {
			horas = minutos.divide(new BigDecimal(60), 2, BigDecimal.ROUND_HALF_UP); // Arredonda a 2 decimais.
		}

		return horas;
	}

	/**
	 * Stores the request's config element as the ConfiguracaoRecurso keyed by chave, tipo and
	 * usuario, updating an existing row or creating one when the lookup throws FinderException.
	 * The three key attributes are removed before serialising, so the stored text holds only the
	 * remaining content.
	 */
	public void salvarConfiguracoes(Element configXML, EntityFacade entityFacade) throws Exception {
		String chave = XMLUtils.getAttributeAsString(configXML, "chave");
		configXML.removeAttribute("chave");

		String tipo = XMLUtils.getAttributeAsString(configXML, "tipo");
		configXML.removeAttribute("tipo");

		BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(configXML, "usuario");
		configXML.removeAttribute("usuario");

		PersistentLocalEntity config = null;
		DynamicVO configVO = null;

		String stringConfig = XMLUtils.elementToString(configXML);
		char[] configDoc = new char[stringConfig.length()];
		stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

		try {
			config = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { chave, tipo, codUsu });
			configVO = (DynamicVO) config.getValueObject();
			configVO.setProperty("CONFIG", configDoc);
			config.setValueObject((EntityVO) configVO);

		} catch (FinderException e) {
			configVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configVO.setProperty("CHAVE", chave);
			configVO.setProperty("TIPO", tipo);
			configVO.setProperty("CODUSU", codUsu);
			configVO.setProperty("CONFIG", configDoc);
			entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
		}
	}

	/**
	 * Must run before the rethrow so the container discards everything written during the call.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
