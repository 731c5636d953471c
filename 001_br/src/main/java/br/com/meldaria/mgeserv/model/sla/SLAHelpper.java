/*
 * Computes SLA deadlines for service orders (OS) and their items. combinaRegraSLA matches an item
 * against its contract's SLA rules and writes the matches as TCSRSI links through
 * incluirCombinacao, which files the default rule under item 0 and shares that row across the
 * whole OS. calcularDhPrevistaOS and atualizaDataLimiteTempoSlaOSeItem then read those links to
 * write each item's DHLIMITESLA, and setDataPrevistaCabOs rolls the result up into the OS's
 * DTPREVISTA and TEMPOSLA. Because those methods only read TCSRSI, the matching must run first.
 * getSuspensoesSLA and temRegraSLA are read-only queries that use a session the caller has already
 * opened.
 */
package br.com.meldaria.mgeserv.model.sla;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class SLAHelpper {

	/**
	 * Shared empty collection passed to incluirCombinacao to remove an item's links;
	 * incluirCombinacao only iterates it, and nothing may add to it because every caller shares
	 * it.
	 */
	private final static Collection LISTA_VAZIA = new ArrayList();
	
	/**
	 * Atualiza a data limite dentro do SLA para todos os itens da OS (não finalizados)
	 */
	public static void atualizaDataLimiteTempoSlaOSeItem(BigDecimal numOS) throws Exception {
		// Recomputes DHLIMITESLA for every item of the OS that has no HRFINAL yet. Throws
		// IllegalStateException when the contract has no NUSLA or the SLA has no default rule
		// (PADRAO 'S').
		JdbcWrapper jdbcWrapper = null;
		try {
			// Lists the TEMPOTOTAL of every rule linked to any item of the OS, largest first, so
			// the first row is the longest OS-wide time.
			StringBuffer bufTempGlobal = new StringBuffer();
			bufTempGlobal.append("SELECT RSL.TEMPOTOTAL, RSL.TIPOTEMPO");
			bufTempGlobal.append(" FROM TCSITE ITE");
			bufTempGlobal.append(" INNER JOIN TCSRSI RSI ON (ITE.NUMOS = RSI.NUMOS AND ITE.NUMITEM = RSI.NUMITEM)");
			bufTempGlobal.append(" INNER JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG)");
			bufTempGlobal.append(" WHERE");
			bufTempGlobal.append(" ITE.NUMOS = ? AND");
			bufTempGlobal.append(" RSL.TEMPOTOTAL IS NOT NULL");
			bufTempGlobal.append(" ORDER BY RSL.TEMPOTOTAL DESC");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			DynamicVO cabOsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] {numOS});
			BigDecimal nuSLA = (BigDecimal) cabOsVO.getProperty("Contrato.NUSLA");
			if (nuSLA == null) {
				throw new IllegalStateException("OS não possui SLA.");
			}
			Collection regraList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegraSLA", "this.NUSLA = ? and this.PADRAO = 'S'", new Object[]{nuSLA}));
			if (regraList.isEmpty()) {
				throw new IllegalStateException("SLA " + nuSLA + " não possui regra padrão.");
			}
			// When several rules are flagged as default, only the first one the finder returns is
			// used.
			DynamicVO regraSlaVO = (DynamicVO) regraList.iterator().next();
			PreparedStatement psTempoGlobal = jdbcWrapper.getPreparedStatementForSearch(bufTempGlobal.toString());
			psTempoGlobal.setBigDecimal(1, numOS);
			ResultSet rsTempoGlobal = psTempoGlobal.executeQuery();
			BigDecimal tempoSLARegra = null;
			// The largest linked TEMPOTOTAL takes the place of the default rule's own time.
			// Without one, the default rule's VALORTEMPO is used.
			if (rsTempoGlobal.next()) {
				tempoSLARegra = rsTempoGlobal.getBigDecimal(1);
				String tipoTempo = rsTempoGlobal.getString(2);
				if ("D".equals(tipoTempo)) {
					// Days are turned into the hour scale used elsewhere, hours times 100: a
					// TEMPOTOTAL of 2 days becomes 4800, which buscaMenorRegra passes to
					// TimeUtils.time2Minutes just like an hour value.
					tempoSLARegra = BigDecimalUtil.valueOf(tempoSLARegra.intValue()*24*100);
				}
			} else {
				tempoSLARegra = getTempoEmHoras(regraSlaVO);
			}
			Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? and this.HRFINAL is null", new Object[]{numOS}));
			Iterator iter = itens.iterator();
			while (iter.hasNext()) {
				PersistentLocalEntity subOSEntity = ((PersistentLocalEntity) iter.next());
				DynamicVO itemVO = (DynamicVO)subOSEntity.getValueObject();
				BigDecimal numItem = (BigDecimal) itemVO.getProperty("NUMITEM");
				// Returns only rules linked under this exact item number, so the OS-wide default
				// row stored under item 0 is not included here.
				Collection excessoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegraSLA", "EXISTS(SELECT 1 FROM TCSRSI RSI WHERE this.NUSLA = RSI.NUSLA AND this.NUMREG = RSI.NUMREG AND RSI.NUMOS = ? AND NUMITEM = ?)", new Object[]{numOS, numItem}));
				boolean possuiSLA = true;
				// An item with no linked rules falls back to the default rule. Otherwise the
				// default is added only when some linked rule has USAREGRAPADRAO 'S'.
				boolean usaRegra = excessoes.isEmpty();
				Iterator ite2 = excessoes.iterator();
				while (ite2.hasNext()) {
					DynamicVO excecaoSLA = (DynamicVO)ite2.next();
					// Any linked rule with a null or zero VALORTEMPO takes the item out of the SLA
					// entirely, whatever the other rules say, and its DHLIMITESLA is cleared.
					if (BigDecimalUtil.getValueOrZero((BigDecimal)excecaoSLA.getProperty("VALORTEMPO")).intValue() == 0) {
						possuiSLA = false;
						break;
					}
					if (!usaRegra && "S".equals(excecaoSLA.getProperty("USAREGRAPADRAO"))) {
						usaRegra = true;
					}
				}
				if (possuiSLA) {
					if (usaRegra) {
						// The default rule goes into the same collection so it competes in
						// buscaMenorRegra with the item's own rules.
						excessoes.add(regraSlaVO);
					}
					DynamicVO menorRegra = buscaMenorRegra(excessoes, tempoSLARegra);
					BigDecimal tempoEmHoras = null;
					// When the default rule wins, the OS-wide time worked out above is used
					// instead of the default rule's own VALORTEMPO.
					if ("S".equals(menorRegra.getProperty("PADRAO"))) {
						tempoEmHoras = tempoSLARegra;
					} else {
						tempoEmHoras = getTempoEmHoras(menorRegra);
					}
					// The start date and the working-hours calendar (CODCARGAHOR) both come from
					// the winning rule, so each item may use a different calendar.
					Timestamp dataBaseCalculo = SLAUtil.obterDataBaseCalculo(numOS, numItem, (BigDecimal) menorRegra.getProperty("NUSLA"), (BigDecimal) menorRegra.getProperty("NUMREG"), (String) menorRegra.getProperty("BASECALCTEMPO"), jdbcWrapper);
					Timestamp dhLimiteSubOS = SLAUtil.calculaDataHoraLimiteSLA(dataBaseCalculo, tempoEmHoras, numOS, jdbcWrapper, menorRegra.asBigDecimal("CODCARGAHOR"));
					itemVO.setProperty("DHLIMITESLA", dhLimiteSubOS);
					subOSEntity.setValueObject((EntityVO) itemVO);
				} else {
					itemVO.setProperty("DHLIMITESLA", null);
					subOSEntity.setValueObject((EntityVO) itemVO);
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Calcula a data/hora limite do SLA para o item da OS do parâmetro.
	 */
	public static void calcularDhPrevistaOS(BigDecimal numOS, BigDecimal numItem) throws Exception {
		// Writes DHLIMITESLA for a single item, using the earliest deadline among its linked
		// rules.
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			FinderWrapper finder = new FinderWrapper("RegraSLA", "EXISTS(SELECT 1 FROM TCSRSI RSI WHERE this.NUSLA = RSI.NUSLA AND this.NUMREG = RSI.NUMREG AND RSI.NUMOS = ? AND NUMITEM = ?)", new Object[]{numOS, numItem});
			Collection excessoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			// When the item has no rules of its own, the rules linked under item 0 are used
			// instead, which is where incluirCombinacao stores the default rule.
			if (excessoes.isEmpty()) {
				finder.setFinderArguments(new Object[]{numOS, BigDecimalUtil.ZERO_VALUE});
				excessoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			}
			// With no links at all the item is left unchanged. This also guarantees that
			// calcularRegraMenorTempo gets a non-empty collection.
			if (excessoes.isEmpty()) {
				return;
			}
			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});
			Timestamp menorDHLimiteRegras = calcularRegraMenorTempo(excessoes, itemVO, dwfEntityFacade);
			setDataHoraLimiteSLAItemOs(numOS, itemVO, menorDHLimiteRegras, dwfEntityFacade);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Insere linhas em TCSRSI caso o item/ordem de serviço combine com uma ou mais exceções de SLA do contrato.
	 * Se o item/OS não encaixar em nenhuma regra e o SLA tiver regra padrão, a regra padrão também será inserida em TCSRSI.
	 */
	public static void combinaRegraSLA(BigDecimal numOS, BigDecimal numItem) throws Exception {
		// Rebuilds the item's TCSRSI links from the contract's SLA. Nothing happens when the OS
		// has no contract, POSSUISLA is not 'S', or the contract has no NUSLA.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});
		DynamicVO ordemServicoVO = (DynamicVO) itemVO.getProperty("OrdemServico");
		
		DynamicVO contratoVO = (DynamicVO) ordemServicoVO.getProperty("Contrato");
		//Se a OS/Item não tem contrato, não é necessário calcular o SLA
		if (contratoVO != null) {
			BigDecimal nuSLA = (BigDecimal) contratoVO.getProperty("NUSLA");
			String possuiSla = (String) ordemServicoVO.getProperty("POSSUISLA");
			//Só calcula o SLA se a OS possui SLA e o contrato tem SLA.
			if ("S".equals(possuiSla) && nuSLA != null) {
				// A service that suspends or closes the SLA gets all of its links removed instead
				// of new ones.
				if (SuspensaoFechamentoSLA.servicoSuspendeOuFechaSLA((BigDecimal) itemVO.getProperty("CODSERV"))) {
					//Serviço que suspende ou fecha o SLA: remove as regras do item em TCSRSI, assim o item não entra no SLA
					incluirCombinacao(numOS, numItem, LISTA_VAZIA, dwfEntityFacade);
				} else {
					DynamicVO cabSLA = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoSLA", nuSLA);
					String tipoSLA = (String) cabSLA.getProperty("TIPOFILTRO");
					// Exception rules are the non-default ones (PADRAO 'N'), read in ORDEM order.
					// That order decides which rule wins under the 'P' filter.
					Collection excecoes = getRegrasSLA(nuSLA, "N", dwfEntityFacade);
					boolean regraPadraoAplicada = false;
					Collection combinacoes = new ArrayList();
					if (excecoes == null || excecoes.isEmpty()) {
						setRegraPadrao(nuSLA, combinacoes,(BigDecimal) contratoVO.getProperty("NUMCONTRATO"), dwfEntityFacade);
					} else {
						Iterator ite = excecoes.iterator();
						while (ite.hasNext()) {
							DynamicVO excecao = (DynamicVO) ite.next();
							if (!regraCombina(itemVO, excecao, dwfEntityFacade)) {
							    continue;
							}
							boolean usaRegraPadrao = "S".equals(excecao.getProperty("USAREGRAPADRAO"));
							combinacoes.add(excecao);
							// The default rule is added at most once, no matter how many matching
							// exceptions ask for it.
							if (usaRegraPadrao && !regraPadraoAplicada) {
							    setRegraPadrao(nuSLA, combinacoes, (BigDecimal) contratoVO.getProperty("NUMCONTRATO"), dwfEntityFacade);
							    regraPadraoAplicada = true;
							}
							//O tipo de filtro do SLA é Primeira, que faz com que ao encontrar uma regra já pare de iterar para identificar todas as regras que combinam.
							if ("P".equals(tipoSLA)) {
							    break;
							}
						}
						// No exception matched, so the item falls back to the default rule alone.
						// setRegraPadrao throws if the SLA has none.
						if (combinacoes.isEmpty()) {
							setRegraPadrao(nuSLA, combinacoes, (BigDecimal) contratoVO.getProperty("NUMCONTRATO"), dwfEntityFacade);
						}
					}
					incluirCombinacao(numOS, numItem, combinacoes, dwfEntityFacade);
				}
			}
		}
	}

	/**
	 * Returns the rule with the shortest time, measured in minutes. On a tie the rule seen first
	 * is kept. An empty collection returns null.
	 */
	private static DynamicVO buscaMenorRegra(Collection excessoesRegras, BigDecimal tempoSLARegraEmHoras) throws Exception {
		DynamicVO menorRegra = null;
		int tempoMinutosMenorRegra = 0;
		Iterator ite = excessoesRegras.iterator();
		while (ite.hasNext()) {
			DynamicVO regraExcecao = (DynamicVO)ite.next();
			int tempoEmMinutos = 0;
			if ("S".equals(regraExcecao.getProperty("PADRAO"))) {
				// Default rules are timed with the caller's OS-wide value, not with their own
				// VALORTEMPO.
				tempoEmMinutos = TimeUtils.time2Minutes(tempoSLARegraEmHoras).intValue();
			} else {
				if ("D".equals(regraExcecao.getProperty("TIPOTEMPO"))) {
					// Day values go straight to minutes: 3 days gives 3*24*60 = 4320.
					tempoEmMinutos = ((BigDecimal)regraExcecao.getProperty("VALORTEMPO")).intValue()*24*60;
				} else {
					tempoEmMinutos = TimeUtils.time2Minutes((BigDecimal)regraExcecao.getProperty("VALORTEMPO")).intValue();
				}
			}
			if (menorRegra == null || tempoEmMinutos < tempoMinutosMenorRegra) {
				tempoMinutosMenorRegra = tempoEmMinutos;
				menorRegra = regraExcecao;
			}
		}
		return menorRegra;
	}

	/**
	 * Works out a deadline for every rule and returns the earliest. The collection must not be
	 * empty, because the first element is read without a check.
	 */
	private static Timestamp calcularRegraMenorTempo(Collection combinacoes, DynamicVO itemOS, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		Timestamp menorTempo = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			DynamicVO regraMenorT = (DynamicVO) combinacoes.iterator().next();
			BigDecimal valorTempoMenorT = getTempoEmHoras(regraMenorT);
			BigDecimal numOS = (BigDecimal) itemOS.getProperty("NUMOS");
			BigDecimal numItem = (BigDecimal) itemOS.getProperty("NUMITEM");
			// The start date is worked out only from the first rule and is then reused for every
			// other rule, so only each rule's time and calendar differ.
			Timestamp dataBase = SLAUtil.obterDataBaseCalculo(numOS, numItem, (BigDecimal) regraMenorT.getProperty("NUSLA"), (BigDecimal) regraMenorT.getProperty("NUMREG"), (String) regraMenorT.getProperty("BASECALCTEMPO"), jdbcWrapper);
			menorTempo = SLAUtil.calculaDataHoraLimiteSLA(dataBase, valorTempoMenorT, numOS, jdbcWrapper, regraMenorT.asBigDecimal("CODCARGAHOR"));
			Object[] regras = combinacoes.toArray();
			for (int i = 1; i < regras.length; i++) {
				DynamicVO regra = (DynamicVO) regras[i];
				BigDecimal valorTempo = getTempoEmHoras(regra);
				Timestamp tempo = SLAUtil.calculaDataHoraLimiteSLA(dataBase, valorTempo, numOS, jdbcWrapper, regra.asBigDecimal("CODCARGAHOR"));
				if (tempo.before(menorTempo)) {
					menorTempo = tempo;
					regraMenorT = regra;
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return menorTempo;
	}

	/**
	 * Rules of one SLA with the given PADRAO flag ('S' or 'N'), sorted by ORDEM.
	 */
	private static Collection getRegrasSLA(BigDecimal nuSLA, String padrao, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finder = new FinderWrapper("RegraSLA", "this.NUSLA = ? AND this.PADRAO = ?", new Object[]{nuSLA, padrao});
	    finder.setOrderBy("this.ORDEM");
	    return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * VALORTEMPO converted to the hour scale: days become days*24*100 (a null day count counts as
	 * 0), and hour values are returned unchanged, null included.
	 */
	private static BigDecimal getTempoEmHoras(DynamicVO regraVO) {
	    BigDecimal result = (BigDecimal) regraVO.getProperty("VALORTEMPO");
	    if ("D".equals(regraVO.getProperty("TIPOTEMPO"))) {
			result = BigDecimalUtil.valueOf(BigDecimalUtil.getValueOrZero(result).intValue()*24*100);
		}
	    return result;
	}

	/**
	 * Replaces the item's TCSRSI links with the given rules and keeps the shared item-0 default
	 * row only while some item still needs it. CORSLA is cleared first.
	 */
	private static void incluirCombinacao(BigDecimal numOS, BigDecimal numItem, Collection combinacoes, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[]{numOS, numItem});
			DynamicVO itemVO = (DynamicVO)entity.getValueObject();
			itemVO.setProperty("CORSLA", null);
			entity.setValueObject((EntityVO) itemVO);
			// Read before the delete below, so the answer reflects whether the default row already
			// existed for this OS.
			PreparedStatement possuiRegraPadrao = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM TCSRSI WHERE NUMOS = ? AND NUMITEM = 0");
			possuiRegraPadrao.setBigDecimal(1, numOS);
			ResultSet rsetRegraPadrao = possuiRegraPadrao.executeQuery();
			boolean jaTemRegraPadrao = rsetRegraPadrao.next();
			// Removes only this item's own rows. The same statement is reused at the end with item
			// 0 to drop the default row.
			PreparedStatement delete = jdbcWrapper.getPreparedStatement("DELETE TCSRSI WHERE NUMOS = ? AND NUMITEM = ?");
			delete.setBigDecimal(1, numOS);
			delete.setBigDecimal(2, numItem);
			delete.execute();

			StringBuffer bufTempoGlobal = new StringBuffer("SELECT 1 ");
			bufTempoGlobal.append("FROM TCSITE ITE ");
			bufTempoGlobal.append("WHERE ");
			bufTempoGlobal.append("ITE.NUMOS = ? AND ");
			bufTempoGlobal.append("EXISTS( ");
			bufTempoGlobal.append("   SELECT 1 FROM TCSRSI RSI ");
			bufTempoGlobal.append("   INNER JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG) ");
			bufTempoGlobal.append("   WHERE ");
			bufTempoGlobal.append("   RSI.NUMOS = ITE.NUMOS AND ");
			bufTempoGlobal.append("   RSI.NUMITEM = ITE.NUMITEM AND ");
			bufTempoGlobal.append("   RSL.TEMPOTOTAL IS NOT NULL ");
			bufTempoGlobal.append(")");

			PreparedStatement psInsertRSI = jdbcWrapper.getPreparedStatement("INSERT INTO TCSRSI (NUSLA, NUMREG, NUMOS, NUMITEM) VALUES (?, ? ,? ,? )");
			Iterator ite = combinacoes.iterator();
			while (ite.hasNext()) {
				boolean podeInserir = true;
				DynamicVO regra = (DynamicVO) ite.next();
				BigDecimal numSLA = (BigDecimal) regra.getProperty("NUSLA");
				BigDecimal numReg = (BigDecimal) regra.getProperty("NUMREG");
				psInsertRSI.setBigDecimal(1, numSLA);
				psInsertRSI.setBigDecimal(2, numReg);
				psInsertRSI.setBigDecimal(3, numOS);
				// The default rule is always stored under item 0, one row per OS, and is skipped
				// when that row already exists, so the insert never duplicates it.
				if ("S".equals(regra.getProperty("PADRAO"))) {
					if (jaTemRegraPadrao) {
						podeInserir = false;
					} else {
						psInsertRSI.setBigDecimal(4, BigDecimalUtil.ZERO_VALUE);
					}
				} else {
					psInsertRSI.setBigDecimal(4, numItem);
				}
				if (podeInserir) {
					psInsertRSI.execute();
				}
			}
			// Looks for any item with no link at all, or with a link to a rule that uses the
			// default. When none is found, no item needs the item-0 default row, so it is deleted.
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT 1");
			buf.append(" FROM TCSITE ITE");
			buf.append(" LEFT JOIN TCSRSI RSI ON (RSI.NUMOS = ITE.NUMOS AND RSI.NUMITEM = ITE.NUMITEM)");
			buf.append(" LEFT JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG)");
			buf.append(" WHERE");
			buf.append(" ITE.NUMOS = ? AND");
			buf.append(" (RSI.NUSLA IS NULL OR RSL.USAREGRAPADRAO = 'S')");
			PreparedStatement psPodeExcluirRegraPadrao = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
			psPodeExcluirRegraPadrao.setBigDecimal(1, numOS);
			ResultSet rsetPodeExcluir = psPodeExcluirRegraPadrao.executeQuery();
			if (!rsetPodeExcluir.next()) {
				delete.setBigDecimal(1, numOS);
				delete.setBigDecimal(2, BigDecimalUtil.ZERO_VALUE);
				delete.execute();
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Compares the rule's filters with the item. Product group outranks product: when CODGRUPOPROD
	 * is set, CODPROD is ignored. Every filter that is set must be equal, and a rule with no
	 * filters set never matches. For example, a rule with CODSERV 5 and nothing else matches any
	 * item whose CODSERV is 5.
	 */
	private static boolean regraCombina(DynamicVO itemVO, DynamicVO regraVO, EntityFacade dwfEntityFacade) throws Exception {
		boolean combina = false;
		BigDecimal codGrupProd = (BigDecimal) regraVO.getProperty("CODGRUPOPROD");
		BigDecimal codProd = (BigDecimal) regraVO.getProperty("CODPROD");
		if (codGrupProd != null) {
			DynamicVO produtoVO = ((DynamicVO) itemVO.getProperty("Produto"));
			if (!codGrupProd.equals(produtoVO.getProperty("CODGRUPOPROD"))) {
				return false;
			} else {
				combina = true;
			}
		} else if (codProd != null) {
			if (!codProd.equals(itemVO.getProperty("CODPROD"))) {
				return false;
			} else {
				combina = true;
			}
		}
		BigDecimal codServ = (BigDecimal) regraVO.getProperty("CODSERV");
		if (codServ != null) {
			if (!codServ.equals(itemVO.getProperty("CODSERV"))) {
				return false;
			} else {
				combina = true;
			}
		}
		BigDecimal codOco = (BigDecimal) regraVO.getProperty("CODOCOROS");
		if (codOco != null) {
			if (!codOco.equals(itemVO.getProperty("CODOCOROS"))) {
				return false;
			} else {
				combina = true;
			}
		}
		BigDecimal prioridade = (BigDecimal) regraVO.getProperty("PRIORIDADE");
		if (prioridade != null) {
			if (!prioridade.equals(itemVO.getProperty("PRIORIDADE"))) {
				return false;
			} else {
				combina = true;
			}
		}
		return combina;
	}

	/**
	 * Loads the item entity again by its key and writes the deadline through setValueObject,
	 * because the itemVO it receives was loaded as a value object only.
	 */
	private static void setDataHoraLimiteSLAItemOs(BigDecimal numOS, DynamicVO itemVO, Timestamp menorDHLimiteRegras, EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity entityItem =dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[]{numOS, itemVO.getProperty("NUMITEM")});
		DynamicVO itemUpdt = (DynamicVO) entityItem.getValueObject();
		itemUpdt.setProperty("DHLIMITESLA", menorDHLimiteRegras);
		entityItem.setValueObject((EntityVO) itemUpdt);
	}

	/**
	 * Adds the first default rule by ORDEM. Throws, naming the contract, when the SLA has no
	 * default rule.
	 */
	private static void setRegraPadrao(BigDecimal nuSLA, Collection combinacoes, BigDecimal nuContrato, EntityFacade dwfEntityFacade) throws Exception {
		Collection regras = getRegrasSLA(nuSLA, "S", dwfEntityFacade);
		if (regras == null || regras.isEmpty()) {
			throw new IllegalStateException("Regra Padrão de SLA não definida para o contrato: " + nuContrato);
		}
		combinacoes.add(regras.iterator().next());
	}
	
	/**
	 * Same as the three-argument form, with finished items included.
	 */
	public static Collection getSuspensoesSLA(BigDecimal numOS, JdbcWrapper jdbcWrapper) throws Exception {
		return getSuspensoesSLA(numOS, jdbcWrapper, false);
	}
	
	/**
	 * Returns the OS's suspension periods as Suspensao intervals in DHENTRADA order, with overlaps
	 * trimmed. An item counts as a suspension when its service's product has a CODCOS with
	 * SUSPENDERSLA 'S'. The caller's session must already be open.
	 */
	public static Collection getSuspensoesSLA(BigDecimal numOS, JdbcWrapper jdbcWrapper, boolean somenteEmAberto) throws Exception {
		Collection result = new ArrayList();
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT");
		buf.append(" ITE.DHENTRADA,");
		buf.append(" ITE.TERMEXEC,");
		buf.append(" ITE.HRFINAL");
		buf.append(" FROM TCSITE ITE");
		buf.append(" WHERE");
		buf.append(" ITE.NUMOS = ? AND")	;
		buf.append(" EXISTS(");
		buf.append("   SELECT 1 FROM TGFPRO PRO");
		buf.append("   INNER JOIN TCSCOS COS ON (COS.CODCOS = PRO.CODCOS AND nullValue(COS.SUSPENDERSLA,'N') = 'S')");
		buf.append("   WHERE ");
		buf.append("   PRO.CODPROD = ITE.CODSERV");
		buf.append(" )");
		if (somenteEmAberto) {
			buf.append(" AND ITE.HRFINAL IS NULL ");
		}
		buf.append(" ORDER BY ITE.DHENTRADA");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			 ps = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
			 ps.setBigDecimal(1, numOS);
			 rs = ps.executeQuery();
			 Timestamp finalSuspensaoAnterior = null;
			 while (rs.next()) {
				 Timestamp termExec = rs.getTimestamp("TERMEXEC");
				 BigDecimal hrFinal = rs.getBigDecimal("HRFINAL");
				 // When TERMEXEC or HRFINAL is missing, the suspension is treated as still running
				 // and ends now. When TimeUtils.clearDate of TERMEXEC gives 0, HRFINAL converted
				 // to minutes is added to TERMEXEC.
				 if (termExec == null || hrFinal == null) {
					 termExec = new Timestamp(System.currentTimeMillis());
				 } else if (TimeUtils.clearDate(termExec.getTime()) == 0) {
					 termExec = new Timestamp(TimeUtils.add(termExec.getTime(), TimeUtils.time2Minutes(hrFinal).intValue(), Calendar.MINUTE));
				 }
				 Suspensao suspensao = new Suspensao(rs.getTimestamp("DHENTRADA"), termExec);
				 boolean adicionar = true;
				 // Merges overlaps against the end of the last kept interval. Take A 08:00-10:00:
				 // B 09:00-11:00 becomes 10:00-11:00, and C 09:30-09:45 lies wholly inside A and
				 // is dropped.
				 if (finalSuspensaoAnterior != null && finalSuspensaoAnterior.after(suspensao.dhEntrada)) {
					 if (finalSuspensaoAnterior.after(suspensao.termExec)) {
						 adicionar = false;
					 } else {
						 suspensao.dhEntrada = finalSuspensaoAnterior;	
					 }
				 }
				 if (adicionar) {
					 result.add(suspensao);
					 finalSuspensaoAnterior = suspensao.termExec;
				 }
			 }
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return result;
	}

	/**
	 * Sets DTPREVISTA and TEMPOSLA on the OS. It returns without changes when the contract has no
	 * SLA header.
	 */
	public static void setDataPrevistaCabOs(BigDecimal numOS) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			PersistentLocalEntity entityOS = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[]{numOS});
			DynamicVO voOS = (DynamicVO) entityOS.getValueObject();
			DynamicVO voSLA = (DynamicVO) voOS.getProperty("Contrato.CabecalhoSLA");
			if (voSLA == null) {
				return;
			}
			
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append(" SELECT RSL.TEMPOTOTAL, RSL.TIPOTEMPO, RSL.CODCARGAHOR");
			sqlBuf.append(" FROM TCSITE ITE");
			sqlBuf.append(" INNER JOIN TCSRSI RSI ON (ITE.NUMOS = RSI.NUMOS AND ITE.NUMITEM = RSI.NUMITEM)");
			sqlBuf.append(" INNER JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG)");
			sqlBuf.append(" WHERE");
			sqlBuf.append(" ITE.NUMOS = ? AND");
			sqlBuf.append(" RSL.TEMPOTOTAL IS NOT NULL");
			sqlBuf.append(" ORDER BY RSL.TEMPOTOTAL DESC");
			PreparedStatement psTempoGlobal = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());
			psTempoGlobal.setBigDecimal(1, numOS);
			ResultSet rset = psTempoGlobal.executeQuery();
			Timestamp novaDhLimiteOS = null;
			BigDecimal tempoSLA = null;
			String tipoTempo = null;
			// The longest TEMPOTOTAL linked to the OS is measured from DHCHAMADA, using that
			// rule's CODCARGAHOR calendar.
			if (rset.next()) {
				tempoSLA = rset.getBigDecimal(1);
				tipoTempo = rset.getString(2);
				if ("D".equals(tipoTempo)) {
					tempoSLA = BigDecimalUtil.valueOf(tempoSLA.intValue()*24*100);
				}
				novaDhLimiteOS = SLAUtil.calculaDataHoraLimiteSLA(voOS.asTimestamp("DHCHAMADA"), tempoSLA, numOS, jdbcWrapper, rset.getBigDecimal("CODCARGAHOR"));
			} else {
				// Without a TEMPOTOTAL, the latest item deadline becomes the OS deadline, and
				// TEMPOSLA is the SLA time elapsed from DHCHAMADA to it, converted from minutes
				// with TimeUtils.minutes2Time.
				PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT MAX(DHLIMITESLA) FROM TCSITE WHERE NUMOS = ? AND DHLIMITESLA IS NOT NULL");
				ps.setBigDecimal(1, numOS);
				rset = ps.executeQuery();
				novaDhLimiteOS = rset.next()? rset.getTimestamp(1) : null;
				if (novaDhLimiteOS != null) {
					tempoSLA = BigDecimal.valueOf(SLAUtil.calculaTempoDecorridoSLA(voOS.asTimestamp("DHCHAMADA"), novaDhLimiteOS, numOS, jdbcWrapper, null));
					tempoSLA = TimeUtils.minutes2Time(tempoSLA);
				} else {
					tempoSLA = BigDecimal.ZERO;
				}
			}
			// When no deadline can be found, TEMPOSLA is 0 and DTPREVISTA keeps its current value,
			// or becomes now when it is empty.
			if (novaDhLimiteOS == null) {
				if (voOS.asTimestamp("DTPREVISTA") == null) {
					novaDhLimiteOS = new Timestamp(System.currentTimeMillis());
				} else {
					novaDhLimiteOS = voOS.asTimestamp("DTPREVISTA");
				}
			}
			voOS.setProperty("DTPREVISTA", novaDhLimiteOS);
			voOS.setProperty("TEMPOSLA", tempoSLA);
			// Set in the session before the write, so the update goes through even when the OS is
			// already closed.
			JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", Boolean.TRUE);
			entityOS.setValueObject((EntityVO) voOS);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * True when any rule linked to the OS, under any item number including 0, has a VALORTEMPO
	 * above zero. The caller's session must already be open.
	 */
	public static boolean temRegraSLA(BigDecimal numOS, JdbcWrapper jdbcWrapper) throws Exception {
		PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM TCSRSI RSI INNER JOIN TCSRSL RSL ON(RSI.NUSLA = RSL.NUSLA AND RSI.NUMREG = RSL.NUMREG) WHERE RSI.NUMOS = ? AND RSL.VALORTEMPO > 0");
		ps.setBigDecimal(1, numOS);
		ResultSet rs = ps.executeQuery();
		boolean result = false;
		if (rs.next()) {
			result = rs.getString(1) != null;
		}
		return result;
	}
	
}
