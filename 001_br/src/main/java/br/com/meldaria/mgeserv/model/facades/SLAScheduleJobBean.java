package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.sla.SLAUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean whose onSchedule reads SLA rule and exception rows into an in-memory queue. It then
 * processes each entry in its own transaction: it stores elapsed and remaining SLA time, sets the
 * SLA colour and sends the alerts that are due to users. The private helpers only run inside that
 * per-entry transaction and share its JdbcWrapper.
 */
public abstract class SLAScheduleJobBean implements SessionBean {
	
	private SessionContext ctx;
	/**
	 * Set in onSchedule's outer finally, so it records the end of the last run even when that run
	 * failed. It starts at 0, so the first call is never throttled.
	 */
	private long lastExecution;
	
	/**
	 * Runs in two phases. First, one JDBC session loads every rule and exception row and is
	 * closed. Then each queued item is reprocessed in a separate transaction with its own session.
	 * A failure while loading aborts the whole run. A failure on one item is only printed, and the
	 * loop moves on to the next item.
	 */
	public void onSchedule() throws Exception {		
		// The parameter value is cast and unboxed, so it must be a Boolean. When it is false the
		// run does nothing, and lastExecution is not touched.
		if (!((Boolean) MGECoreParameter.getParameter("os.usa.notificacoes.sla"))) {
			return;
		}
		// Throttle measured from the end of the previous run. If that run ended at 10:00:00, a
		// call at 10:00:45 returns at once and a call at 10:01:00 proceeds.
		if (System.currentTimeMillis() - lastExecution < 60000) {
			return;
		}		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		Collection<ItemFilaSLA> filaSLA = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			try {
				hnd = JapeSession.open();
				// This outer session does not reuse its JDBC connection. Each item later opens an
				// inner session that does reuse one.
				hnd.setReuseJDBCConnection(false);
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
				// Holidays are loaded once for the whole run. They are released in the catch below
				// if loading fails, or in the processing finally otherwise. Either way they are
				// released exactly once.
				FeriadoUtil.inicializaFeriados();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql slaRegra = new NativeSql(jdbcWrapper);
				// The query is read from a resource next to this class. Columns are then read by
				// name, so the resource must return NUMOS, NUMITEM, NUSLA, NUMREG, BASECALCTEMPO,
				// TIPOTEMPO, VALORTEMPO and CODCARGAHOR.
				slaRegra.loadSql(this.getClass(), "queSLARegra.sql");
				ResultSet rsSlaPadrao = slaRegra.executeQuery();
				filaSLA = new ArrayList<SLAScheduleJobBean.ItemFilaSLA>();
				while (rsSlaPadrao.next()) {
					ItemFilaSLA regraSla = new ItemFilaSLA();
					regraSla.numOS = rsSlaPadrao.getBigDecimal("NUMOS");
					regraSla.numItem = rsSlaPadrao.getBigDecimal("NUMITEM");
					regraSla.nuSla = rsSlaPadrao.getBigDecimal("NUSLA");
					regraSla.numReg = rsSlaPadrao.getBigDecimal("NUMREG");
					regraSla.baseCalcTempo = rsSlaPadrao.getString("BASECALCTEMPO");
					regraSla.tipoTempo = rsSlaPadrao.getString("TIPOTEMPO");
					// VALORTEMPO is normalised here, so every later use of valorTempo sees
					// day-based rules already converted.
					regraSla.valorTempo = getTempoEmHoras(regraSla.tipoTempo, rsSlaPadrao.getBigDecimal("VALORTEMPO"));
					regraSla.codCargaHor = rsSlaPadrao.getBigDecimal("CODCARGAHOR");
					filaSLA.add(regraSla);
				}
				
				// Exception rows go into the same queue after the rule rows and are processed
				// exactly like them, in that order.
				NativeSql slaExcecao = new NativeSql(jdbcWrapper);
				slaExcecao.loadSql(this.getClass(), "queSLAExcecao.sql");
				ResultSet rsSlaExcecao = slaExcecao.executeQuery();
				while (rsSlaExcecao.next()) {
					ItemFilaSLA itemSLA = new ItemFilaSLA();
					itemSLA.numOS = rsSlaExcecao.getBigDecimal("NUMOS");
					itemSLA.numItem = rsSlaExcecao.getBigDecimal("NUMITEM");
					itemSLA.nuSla = rsSlaExcecao.getBigDecimal("NUSLA");
					itemSLA.numReg = rsSlaExcecao.getBigDecimal("NUMREG");
					itemSLA.baseCalcTempo = rsSlaExcecao.getString("BASECALCTEMPO");
					itemSLA.tipoTempo = rsSlaExcecao.getString("TIPOTEMPO");
					itemSLA.valorTempo = getTempoEmHoras(itemSLA.tipoTempo, rsSlaExcecao.getBigDecimal("VALORTEMPO"));
					itemSLA.codCargaHor = rsSlaExcecao.getBigDecimal("CODCARGAHOR");
					filaSLA.add(itemSLA);
				}
			} catch (Exception e) {
				FeriadoUtil.releaseResources();
				throw e;
			} finally {
				// The loading session is closed before any item is processed. Queue entries keep
				// only copied values, so nothing depends on these ResultSets afterwards.
				JdbcWrapper.closeSession(jdbcWrapper);
			}
			
			try {
				// Validations are switched off for the writes done while processing. The finally
				// below switches them back on even if an item or the loop fails.
				JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);
				for (final ItemFilaSLA itemFila : filaSLA) {
					try {
						// Each queue item gets its own transaction. An exception thrown inside,
						// such as an unknown recipient type, only affects that item.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								// These locals shadow the outer hnd and jdbcWrapper. Every helper
								// called below uses this inner wrapper.
								JapeSession.SessionHandle hnd = null;
								JdbcWrapper jdbcWrapper = null;
								try {
									hnd = JapeSession.open();
									hnd.setReuseJDBCConnection(true);
									hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
									jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
									jdbcWrapper.openSession();
									/*
									 * Antes de processar a regra atual,
									 * verificar se a mesma ainda existe
									 */
									if (regraAindaExiste(itemFila.numOS, itemFila.numItem, itemFila.nuSla, itemFila.numReg, jdbcWrapper)) {
										Timestamp agora = new Timestamp(System.currentTimeMillis());
										// The base date depends on baseCalcTempo. It is used both
										// for the elapsed time and for every alert trigger time of
										// this item.
										Timestamp dtBaseCalculo = SLAUtil.obterDataBaseCalculo(itemFila.numOS, itemFila.numItem, itemFila.nuSla, itemFila.numReg, itemFila.baseCalcTempo, jdbcWrapper);
										// Elapsed whole minutes between the base date and now,
										// counted on the rule's schedule when codCargaHor is set.
										int minutosDecorridos = SLAUtil.calculaTempoDecorridoSLA(dtBaseCalculo, agora, itemFila.numOS, jdbcWrapper, itemFila.codCargaHor);

										Collection<PersistentLocalEntity> subOSs = null;
										// An item number of 0 means the rule covers the whole
										// order. The rule then applies to every open sub-OS that
										// getSubOSsAbertasRegra selects, and that set may be
										// empty. Otherwise only the named item is loaded.
										if (itemFila.numItem.intValue() == 0) {
											subOSs = getSubOSsAbertasRegra(itemFila.numOS);
										} else {
											PersistentLocalEntity subOS = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] { itemFila.numOS, itemFila.numItem});
											subOSs = new ArrayList<PersistentLocalEntity>();
											subOSs.add(subOS);
										}
										
										for (PersistentLocalEntity subOS : subOSs) {
											DynamicVO subOSVO = (DynamicVO) subOS.getValueObject();
											BigDecimal numOS = subOSVO.asBigDecimal("NUMOS");
											// The rule length and the elapsed minutes are combined
											// in minutes and then converted back with
											// minutes2Time. For example, an SLA of 120 minutes
											// with 150 minutes elapsed gives a remaining value
											// built from -30. A negative remainder means the limit
											// has passed.
											BigDecimal tempoSLAMinutos = TimeUtils.time2Minutes(itemFila.valorTempo);
											BigDecimal slaDecorrido = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(minutosDecorridos));
											BigDecimal slaRestante = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoSLAMinutos.intValue() - minutosDecorridos));
											// HORASUTEIS is "S" exactly when a schedule is set for
											// the rule, matching how the elapsed time was counted.
											String somenteHorasUteis = (itemFila.codCargaHor != null) ? "S" : "N";
											
											try {
												// The TempoSLA row is keyed by the sub-OS's own
												// NUMOS and NUMITEM. An existing row is updated in
												// place, and a FinderException falls through to
												// creating a new row with the same four values.
												PersistentLocalEntity tempoSLA = dwfEntityFacade.findEntityByPrimaryKey("TempoSLA", new Object[] {numOS, subOSVO.getProperty("NUMITEM")});
												DynamicVO tempoSLAVO = (DynamicVO) tempoSLA.getValueObject();
												tempoSLAVO.setProperty("TEMPOSLA", tempoSLAMinutos);
												tempoSLAVO.setProperty("SLADECORRIDO", slaDecorrido);
												tempoSLAVO.setProperty("SLARESTANTE", slaRestante);
												tempoSLAVO.setProperty("HORASUTEIS", somenteHorasUteis);
												tempoSLA.setValueObject((EntityVO) tempoSLAVO);
											} catch (FinderException e) {
												DynamicVO tempoSLAVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TempoSLA");
												tempoSLAVO.setProperty("NUMOS", numOS);
												tempoSLAVO.setProperty("NUMITEM", subOSVO.asBigDecimal("NUMITEM"));
												tempoSLAVO.setProperty("TEMPOSLA", tempoSLAMinutos);
												tempoSLAVO.setProperty("SLADECORRIDO", slaDecorrido);
												tempoSLAVO.setProperty("SLARESTANTE", slaRestante);
												tempoSLAVO.setProperty("HORASUTEIS", somenteHorasUteis);
												dwfEntityFacade.createEntity("TempoSLA", (EntityVO) tempoSLAVO);
											}
										}
										
										// The colour is updated before user alerts are sent. Both
										// steps compare trigger times against the same base date
										// computed above.
										processaAlertasCoresSLA(itemFila, subOSs, dtBaseCalculo, jdbcWrapper);
										processaAlertasUsuariosSLA(itemFila, subOSs, dtBaseCalculo, jdbcWrapper);
									}
								} finally {
									// The inner JDBC session and handle are closed whether or not
									// the item succeeded.
									JdbcWrapper.closeSession(jdbcWrapper);
									JapeSession.close(hnd);
								}
							}
						});
					} catch (Exception e) {
						// The exception is printed rather than rethrown, so one bad item does not
						// stop the rest of the queue.
						e.printStackTrace();
					}
					// Pause of 100 ms between items, taken even after a failed item.
					Thread.sleep(100);
				}
			} finally {
				FeriadoUtil.releaseResources();
				// Restores the flag that was switched off before the loop.
				JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.TRUE);
			}
		} catch (Exception e) {
			// Load failures and anything else escaping the run are rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// Updated on every exit path after the parameter check, including failures, so a
			// failing run is also throttled for 60 s.
			this.lastExecution = System.currentTimeMillis();
		}
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Records the time an alert was posted for one notification and sub-OS in TCSSNI. It updates
	 * the existing row, or inserts one if there is none. getAlertasSLAPendentes reads this time
	 * back to decide whether a notification is still pending or when a recurring one is due again.
	 */
	private void alertaUsuarioEnviado(ItemFilaSLA itemFilaSLA, AlertaUsuarioSLA alertaUsuario, DynamicVO subOSVO, JdbcWrapper jdbcWrapper) throws Exception {
		PreparedStatement pstm = null;
		try {
			StringBuffer queryAlerta = new StringBuffer();
			BigDecimal numSLA = itemFilaSLA.nuSla;
			BigDecimal numReg = itemFilaSLA.numReg;
			BigDecimal seqNotifica = alertaUsuario.seqNotificacao;
			BigDecimal numOS = (BigDecimal) subOSVO.getProperty("NUMOS");
			BigDecimal numItem = (BigDecimal) subOSVO.getProperty("NUMITEM");
			
			/*
			 * Verifia se jah existe algum historico e faz
			 * update da ultima postagem
			 */
			pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM TCSSNI WHERE NUSLA = ? AND NUMREG = ? AND SEQNOTIFICA = ? AND NUMOS = ? AND NUMITEM = ?");
			pstm.setBigDecimal(1, numSLA);
			pstm.setBigDecimal(2, numReg);
			pstm.setBigDecimal(3, seqNotifica);
			pstm.setBigDecimal(4, numOS);
			pstm.setBigDecimal(5, numItem);
			ResultSet rsExiste = pstm.executeQuery();
			// The search statement is closed before pstm is reused for the write.
			boolean existe = rsExiste.next();
			rsExiste.close();
			pstm.close();
			if (existe) {
				queryAlerta.append(" UPDATE TCSSNI");
				queryAlerta.append(" 	SET DHULTPOSTAGEM = ?");
				queryAlerta.append(" WHERE ");
				queryAlerta.append(" 	NUSLA = ? AND");
				queryAlerta.append(" 	NUMREG = ? AND");
				queryAlerta.append(" 	SEQNOTIFICA = ? AND");
				queryAlerta.append(" 	NUMOS = ? AND");
				queryAlerta.append(" 	NUMITEM = ?");
				pstm = jdbcWrapper.getPreparedStatement(queryAlerta.toString());
				pstm.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				pstm.setBigDecimal(2, numSLA);
				pstm.setBigDecimal(3, numReg);
				pstm.setBigDecimal(4, seqNotifica);
				pstm.setBigDecimal(5, numOS);
				pstm.setBigDecimal(6, numItem);
			} else {
				queryAlerta.append(" INSERT INTO TCSSNI");
				queryAlerta.append(" 	(NUSLA, NUMREG, SEQNOTIFICA, NUMOS, NUMITEM, DHULTPOSTAGEM)");
				queryAlerta.append(" VALUES ");
				queryAlerta.append(" 	(? ,? ,? ,? ,? ,? )");
				pstm = jdbcWrapper.getPreparedStatement(queryAlerta.toString());
				pstm.setBigDecimal(1, numSLA);
				pstm.setBigDecimal(2, numReg);
				pstm.setBigDecimal(3, seqNotifica);
				pstm.setBigDecimal(4, numOS);
				pstm.setBigDecimal(5, numItem);
				pstm.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			}
			if (pstm != null) {
				pstm.executeUpdate();
			}
		} finally {
			if (pstm != null) {
				pstm.close();
			}
		}
		
	}
	
	/**
	 * Builds the message as "OS number/item pendente para executor-name", followed by a phrase
	 * chosen by tipoTempo and decoResta. It reads the Executante reference, which must be present.
	 * For "P" it overwrites alertaUsuario.valorTempo with the rounded value, so the object carries
	 * the rounded number afterwards.
	 */
	private String buildTextoAlerta(AlertaUsuarioSLA alertaUsuario, DynamicVO subOSVO) {
		BigDecimal numOS = (BigDecimal) subOSVO.getProperty("NUMOS");
		BigDecimal numItem = (BigDecimal) subOSVO.getProperty("NUMITEM");
		DynamicVO executanteVO = (DynamicVO) subOSVO.getProperty("Executante");
		String nomeUsuario = (String) executanteVO.getProperty("NOMEUSU");
		StringBuffer textoAlerta = new StringBuffer();
		textoAlerta.append("OS ").append(numOS).append("/").append(numItem);
		textoAlerta.append(" pendente para ").append(nomeUsuario);
		if ("P".equals(alertaUsuario.tipoTempo)) {
			// CASO SEJA PERCENTUAL, FORMATO O NUMERO PARA APENAS 2 DECIMAIS
			alertaUsuario.valorTempo = BigDecimalUtil.getRounded(alertaUsuario.valorTempo, 2);
			if ("R".equals(alertaUsuario.decoResta)) {
				// intValue truncates, so a value between -1 and 0, such as -0.5, is not below 0
				// and takes the "faltando" branch.
				if (alertaUsuario.valorTempo.intValue() < 0) {
					textoAlerta.append(" com o tempo limite do SLA ultrapassado em ");
					textoAlerta.append(alertaUsuario.valorTempo.abs()).append("%");
				} else {
					textoAlerta.append(" faltando ").append(alertaUsuario.valorTempo);
					textoAlerta.append("% para o tempo limite do SLA.");
				}
			} else {
				if (alertaUsuario.valorTempo.intValue() < 0) {
					textoAlerta.append(" com o tempo de SLA ultrapassado em ");
					textoAlerta.append(alertaUsuario.valorTempo.abs()).append("%");
				} else {
					textoAlerta.append(" com ").append(alertaUsuario.valorTempo).append("% do tempo de SLA ");
					// Type "C" gets the unaccented word and every other type gets the accented
					// one.
					textoAlerta.append("C".equals(alertaUsuario.tipoAlerta) ? "ja" : "já");
					textoAlerta.append(" decorrido.");
				}
			}
		} else { // Por horario
			if ("R".equals(alertaUsuario.decoResta)) {
				if (alertaUsuario.valorTempo.intValue() < 0) {
					textoAlerta.append(" com o tempo limite do SLA ultrapassado em ");
					// Negative time values are shown as their absolute value after "ultrapassado
					// em".
					textoAlerta.append(TimeUtils.getDisplayableTime(alertaUsuario.valorTempo.abs()));
				} else {
					textoAlerta.append(" faltando ").append(TimeUtils.getDisplayableTime(alertaUsuario.valorTempo));
					textoAlerta.append(" para o tempo limite do SLA.");
				}
			} else {
				if (alertaUsuario.valorTempo.intValue() < 0) {
					textoAlerta.append(" com o tempo de SLA ultrapassado em ");
					textoAlerta.append(TimeUtils.getDisplayableTime(alertaUsuario.valorTempo.abs()));
				} else {
					textoAlerta.append(" com ").append(TimeUtils.getDisplayableTime(alertaUsuario.valorTempo));
					textoAlerta.append(" do tempo de SLA ");
					textoAlerta.append("C".equals(alertaUsuario.tipoAlerta) ? "ja" : "já");
					textoAlerta.append(" decorrido.");
				}
			}
		}
		return textoAlerta.toString();
	}

	/**
	 * Does nothing when arqSom is null or empty. Otherwise the delete before the insert leaves at
	 * most one sound row per OS and item, so the newest sound replaces any earlier one.
	 */
	private void enviarAlertaSonoroUsuario(AlertaUsuarioSLA alertaUsuario, DynamicVO subOSVO, JdbcWrapper jdbcWrapper) throws Exception {
		String arqSonoro = StringUtils.getEmptyAsNull(alertaUsuario.arqSom);
		if (arqSonoro != null) {
			BigDecimal numOS = (BigDecimal) subOSVO.getProperty("NUMOS");
			BigDecimal numItem = (BigDecimal) subOSVO.getProperty("NUMITEM");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement("DELETE TCSSNS WHERE NUMOS = ? AND NUMITEM = ?");
			pstm.setBigDecimal(1, numOS);
			pstm.setBigDecimal(2, numItem);
			pstm.executeUpdate();
			pstm.close();
			pstm = jdbcWrapper.getPreparedStatement("INSERT INTO TCSSNS (NUMOS, NUMITEM, ARQSOM) VALUES (? ,? ,? )");
			pstm.setBigDecimal(1, numOS);
			pstm.setBigDecimal(2, numItem);
			pstm.setString(3, arqSonoro);
			pstm.executeUpdate();
			pstm.close();
		}
	}
	
	/**
	 * The text is built once and shared by all recipients. One pending message with at most 3 send
	 * attempts is queued per recipient, with the alert type as the send type. Recipients whose
	 * contact code could not be found are skipped here; they were already logged when collected.
	 */
	private void enviarAlertaTextoUsuario(ItemFilaSLA itemFilaSLA, AlertaUsuarioSLA alertaUsuario, DynamicVO subOSVO, JdbcWrapper jdbcWrapper) throws Exception {
		String textoAlerta = buildTextoAlerta(alertaUsuario, subOSVO);
		Collection<DestinatarioAlerta> destinatariosAlerta = getDestinatariosAlertaSLA(itemFilaSLA, alertaUsuario, subOSVO, jdbcWrapper);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for (DestinatarioAlerta destinatarioAlerta : destinatariosAlerta) {
			if (destinatarioAlerta.codDestinatario != null) {
				MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
				filaVO.setCODCON(destinatarioAlerta.codDestinatario);
				filaVO.setCODMSG(null);
				filaVO.setSTATUS("Pendente");
				filaVO.setTIPOENVIO(alertaUsuario.tipoAlerta);
				filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
				filaVO.setMENSAGEM(textoAlerta.toCharArray());

				dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
			}
		}
	}
	
	/**
	 * Loads every colour step of the rule (NUSLA, NUMREG). Their dataHoraDisparo stays null until
	 * processaAlertasCoresSLA computes it.
	 */
	private List<AlertaCorSLA> getAlertasCoresSLA(ItemFilaSLA itemFilaSLA, JdbcWrapper jdbcWrapper) throws Exception {
		StringBuffer queryCores = new StringBuffer();
		queryCores.append(" SELECT");
		queryCores.append(" 	DECORESTA,");
		queryCores.append(" 	TIPOTEMPO,");
		queryCores.append(" 	VALORTEMPO,");
		queryCores.append(" 	CORRGB");
		queryCores.append(" FROM TCSCSL WHERE ");
		queryCores.append(" 	NUSLA = ? AND");
		queryCores.append(" 	NUMREG = ?");
		
		NativeSql nativeSQL = new NativeSql(jdbcWrapper);
		nativeSQL.addParameter(itemFilaSLA.nuSla);
		nativeSQL.addParameter(itemFilaSLA.numReg);
		ResultSet rs = nativeSQL.executeQuery(queryCores.toString());
		
		List<AlertaCorSLA> coresSLA = new ArrayList<AlertaCorSLA>();
		while (rs.next()) {
			AlertaCorSLA corSLA = new AlertaCorSLA();
			corSLA.decoResta = rs.getString(1);
			corSLA.tipoTempo = rs.getString(2);
			corSLA.valorTempo = rs.getBigDecimal(3);
			corSLA.corRGB = rs.getBigDecimal(4);
			coresSLA.add(corSLA);
		}
		
		NativeSql.releaseResources(nativeSQL);
		return coresSLA;
	}
	
	/**
	 * Runs one prepared statement per sub-OS, binding P1 to P6 in the order marked in the query. A
	 * notification row is returned when it was never posted for that OS and item, or when it has a
	 * positive recurrence. All sub-OSs add to one list, and the entries carry no reference to the
	 * sub-OS that produced them.
	 */
	private List<AlertaUsuarioSLA> getAlertasSLAPendentes(ItemFilaSLA itemFilaSLA, Collection<PersistentLocalEntity> subOSs, JdbcWrapper jdbcWrapper) throws Exception {
		List<AlertaUsuarioSLA> alertasUsuarios = new ArrayList<AlertaUsuarioSLA>();
		StringBuffer queryAlertas = new StringBuffer();
		
		queryAlertas.append(" SELECT");
		queryAlertas.append(" 	SLN.TIPOALERTA,");
		queryAlertas.append(" 	SLN.DECORESTA,");
		queryAlertas.append(" 	SLN.TIPOTEMPO,");
		queryAlertas.append(" 	SLN.VALORTEMPO,");
		queryAlertas.append(" 	SLN.RECORRENCIA,");
		queryAlertas.append(" 	SLN.ARQSOM,");
		queryAlertas.append(" 	CASE");
		queryAlertas.append(" 		WHEN (SLN.RECORRENCIA IS NOT NULL AND SLN.RECORRENCIA > 0) THEN");
		queryAlertas.append(" 		  ( SELECT MAX(SNI.DHULTPOSTAGEM) FROM TCSSNI SNI");
		queryAlertas.append(" 		    WHERE");
		queryAlertas.append(" 			SNI.NUSLA = SLN.NUSLA AND");
		queryAlertas.append(" 			SNI.NUMREG = SLN.NUMREG AND");
		queryAlertas.append(" 			SNI.SEQNOTIFICA = SLN.SEQNOTIFICA AND");
		queryAlertas.append(" 			SNI.NUMOS = ? AND"); //P1
		queryAlertas.append(" 			SNI.NUMITEM = ?)"); //P2
		queryAlertas.append(" 		ELSE");
		queryAlertas.append(" 			NULL");
		queryAlertas.append(" 	END AS DHULTPOSTAGEM,");
		queryAlertas.append(" 	SLN.SEQNOTIFICA");
		queryAlertas.append(" FROM TCSSLN SLN");
		queryAlertas.append(" WHERE");
		queryAlertas.append(" 	SLN.NUSLA = ? AND"); //P3
		queryAlertas.append(" 	SLN.NUMREG = ? AND"); //P4
		queryAlertas.append(" 	(NOT EXISTS(");
		queryAlertas.append(" 		SELECT 1 FROM TCSSNI SNI");
		queryAlertas.append(" 		WHERE");
		queryAlertas.append(" 			SNI.NUSLA = SLN.NUSLA AND");
		queryAlertas.append(" 			SNI.NUMREG = SLN.NUMREG AND");
		queryAlertas.append(" 			SNI.SEQNOTIFICA = SLN.SEQNOTIFICA AND");
		queryAlertas.append(" 			SNI.NUMOS = ? AND"); //P5
		queryAlertas.append(" 			SNI.NUMITEM = ?"); //P6
		queryAlertas.append(" 	) OR (SLN.RECORRENCIA IS NOT NULL AND SLN.RECORRENCIA > 0))");
		queryAlertas.append(" ORDER BY SLN.TIPOALERTA");
			
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queryAlertas.toString());
		ResultSet rs = null;
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (PersistentLocalEntity subOS : subOSs) {
			DynamicVO subOSVO = (DynamicVO) subOS.getValueObject();
			BigDecimal numOS = (BigDecimal) subOSVO.getProperty("NUMOS");
			BigDecimal numItem = (BigDecimal) subOSVO.getProperty("NUMITEM");
			pstm.setBigDecimal(1, numOS);
			pstm.setBigDecimal(2, numItem);
			pstm.setBigDecimal(3, itemFilaSLA.nuSla);
			pstm.setBigDecimal(4, itemFilaSLA.numReg);
			pstm.setBigDecimal(5, numOS);
			pstm.setBigDecimal(6, numItem);
			rs = pstm.executeQuery();
			while (rs.next()) {
				// Column 7 is null for notifications without recurrence, and for recurring ones
				// that were never posted.
				Timestamp dtUltimoEnvio = rs.getTimestamp(7);
				if (dtUltimoEnvio != null) {
					// RECORRENCIA is in the same time format as other SLA times. For example, a
					// last posting at 10:00 with a 0:30 recurrence gives 10:30. A check at 10:20
					// skips the notification, and one at 10:31 keeps it.
					int tempoRecorrencia = TimeUtils.time2Minutes(rs.getBigDecimal(5)).intValue();
					Timestamp dtProxDisparo = new Timestamp(TimeUtils.add(dtUltimoEnvio.getTime(), tempoRecorrencia, Calendar.MINUTE));
					if (dtProxDisparo.after(agora)) {
						continue;
					}
				}
				AlertaUsuarioSLA alertaUsuario = new AlertaUsuarioSLA();
				alertaUsuario.tipoAlerta = rs.getString(1);
				alertaUsuario.decoResta = rs.getString(2);
				alertaUsuario.tipoTempo = rs.getString(3);
				alertaUsuario.valorTempo = rs.getBigDecimal(4);
				alertaUsuario.arqSom = rs.getString(6);
				alertaUsuario.seqNotificacao = rs.getBigDecimal(8);
				// True only when an earlier posting time came back for this notification.
				alertaUsuario.recorrente = (dtUltimoEnvio != null);
				alertasUsuarios.add(alertaUsuario);
			}
			rs.close();
		}

		pstm.close();
		return alertasUsuarios;
	}
	
	/**
	 * Returns the CODCON of the first TMDCON row for the user, or null when there is none. Any
	 * failure, including an Error, is wrapped as the cause of a plain Exception.
	 */
	private BigDecimal getCodDestinatario(BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
		BigDecimal codCon = null;
		NativeSql nativeSql = null;
		ResultSet rs;
		try {
			nativeSql = new NativeSql(jdbc);
			nativeSql.addParameter(codUsu);
			rs = nativeSql.executeQuery("SELECT CODCON FROM TMDCON WHERE CODUSU = ?");
			if (rs.next()) {
				codCon = rs.getBigDecimal("CODCON");
			}
		} catch (Throwable e) {
			Exception error = new Exception();
			error.initCause(e);
			throw error;
		} finally {
			NativeSql.releaseResources(nativeSql);
		}

		return codCon;
	}

	/**
	 * Trigger time for a color or user alert, counted from dataBase over the rule's SLA length on
	 * the rule's schedule (codCargaHor), as the elapsed time is.
	 * "D" counts forward from the start and "R" counts back from the limit. "P" means a
	 * percentage, anything else a time value. Percent uses integer math on a truncated percentage:
	 * SLA 120 min at 33.9% gives 120*33/100 = 39 min for "D" and 120-39 = 81 min for "R". In "R"
	 * mode the result is negative when the alert value exceeds the SLA.
	 */
	private Timestamp getDataHoraDeDisparo(Timestamp dataBase, AlertaSLA alertaSLA, BigDecimal tempoSLA, BigDecimal numOS, JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
		BigDecimal tempoDisparo = null;
		int tempoSLAMinutos = TimeUtils.time2Minutes(tempoSLA).intValue();
		if ("D".equals(alertaSLA.decoResta)) {			
			if ("P".equals(alertaSLA.tipoTempo)) {
				tempoDisparo = BigDecimalUtil.valueOf((tempoSLAMinutos * alertaSLA.valorTempo.intValue()) / 100);
			} else {
				tempoDisparo = TimeUtils.time2Minutes(alertaSLA.valorTempo);
			}
		} else {			
			if ("P".equals(alertaSLA.tipoTempo)) {
				tempoDisparo = BigDecimalUtil.valueOf(tempoSLAMinutos - ((tempoSLAMinutos * alertaSLA.valorTempo.intValue()) / 100));
			} else {
				tempoDisparo = BigDecimalUtil.valueOf(tempoSLAMinutos - TimeUtils.time2Minutes(alertaSLA.valorTempo).intValue());
			}
		}
		
		return SLAUtil.calculaDataHoraLimiteSLA(dataBase, TimeUtils.minutes2Time(tempoDisparo), numOS, jdbc, codCargaHor);
	}
	
	/**
	 * Collects recipients for one notification from its TCSSDN rows. "E" is the executor, or every
	 * user of the executor's queue when notifications go to the queue. "R" is the order's
	 * responsible user and "G" the first service manager related to the executor. "A" is the
	 * order's attendant and "C" is the CODCON stored on the row. Any other type throws
	 * IllegalArgumentException, which aborts the item's transaction.
	 */
	private Collection<DestinatarioAlerta> getDestinatariosAlertaSLA(ItemFilaSLA itemFilaSLA, AlertaUsuarioSLA alertaUsuario, DynamicVO subOSVO, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<DestinatarioAlerta> destinatariosAlerta = new ArrayList<DestinatarioAlerta>();
		BigDecimal numOS = (BigDecimal) subOSVO.getProperty("NUMOS");
		BigDecimal numItem = (BigDecimal) subOSVO.getProperty("NUMITEM");
		StringBuffer queryDestinatarios = new StringBuffer();
		queryDestinatarios.append(" SELECT");
		queryDestinatarios.append(" 	SDN.TIPODEST,");
		queryDestinatarios.append(" 	SDN.CODCON");
		queryDestinatarios.append(" FROM TCSSDN SDN");
		queryDestinatarios.append(" WHERE");
		queryDestinatarios.append(" 	SDN.NUSLA = ? AND");
		queryDestinatarios.append(" 	SDN.NUMREG = ? AND");
		queryDestinatarios.append(" 	SDN.SEQNOTIFICA = ?");
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queryDestinatarios.toString());
		pstm.setBigDecimal(1, itemFilaSLA.nuSla);
		pstm.setBigDecimal(2, itemFilaSLA.numReg);
		pstm.setBigDecimal(3, alertaUsuario.seqNotificacao);
		
		ResultSet rs = pstm.executeQuery();
		while (rs.next()) {
			String tipoDestinatario = rs.getString(1);
			if ("E".equals(tipoDestinatario)) {
				// The executor is read from the sub-OS's CODUSU, not from the Executante reference
				// used for the text.
				BigDecimal codExecutante = (BigDecimal) subOSVO.getProperty("CODUSU");
				if (RelacionamentoUsuarioUtils.enviaNotificacaoParaFila(codExecutante)) {
					/*
					 * Se o usuario executante esta em uma fila, todos os
					 * usuarios da fila sao notificados.
					 */
					Collection<BigDecimal> executantesDaFila = RelacionamentoUsuarioUtils.getUsuariosFila(codExecutante.intValue());
					for (BigDecimal codUsuario : executantesDaFila) {
						DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
						destinararioAlerta.codUsuario = codUsuario;
						destinararioAlerta.codDestinatario = getCodDestinatario(codUsuario, jdbcWrapper);
						destinatariosAlerta.add(destinararioAlerta);
					}
				} else {
					DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
					destinararioAlerta.codUsuario = codExecutante;
					destinararioAlerta.codDestinatario = getCodDestinatario(codExecutante, jdbcWrapper);
					destinatariosAlerta.add(destinararioAlerta);
				}
			} else if ("R".equals(tipoDestinatario)) {
				DynamicVO osVO = (DynamicVO) subOSVO.getProperty("OrdemServico");
				BigDecimal codUsuResponsavel = (BigDecimal) osVO.getProperty("CODUSURESP");
				DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
				destinararioAlerta.codUsuario = codUsuResponsavel;
				destinararioAlerta.codDestinatario = getCodDestinatario(codUsuResponsavel, jdbcWrapper);
				destinatariosAlerta.add(destinararioAlerta);
			} else if ("G".equals(tipoDestinatario)) {
				BigDecimal codExecutante = (BigDecimal) subOSVO.getProperty("CODUSU");
				// Only the first manager found is used. With none, the recipient is only logged
				// and left out.
				FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.TIPO = 'G' AND this.CODUSUREL = ?", new Object[] { codExecutante });
				Collection<DynamicVO> gerentesServico = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
				if (!gerentesServico.isEmpty()) {
					BigDecimal codUsuGerente = (BigDecimal) gerentesServico.iterator().next().getProperty("CODUSU");
					DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
					destinararioAlerta.codUsuario = codUsuGerente;
					destinararioAlerta.codDestinatario = getCodDestinatario(codUsuGerente, jdbcWrapper);
					destinatariosAlerta.add(destinararioAlerta);
				} else {
					System.out.println("Impossível enviar notificação SLA " + itemFilaSLA.nuSla + "/" + itemFilaSLA.numReg + "para a O.S. " + numOS + "/" + numItem + ". Gerente de Servico nao encontrado, USUARIO: " + codExecutante);
				}
			} else if ("A".equals(tipoDestinatario)) {
				DynamicVO osVO = (DynamicVO) subOSVO.getProperty("OrdemServico");
				BigDecimal codUsuAtendente = (BigDecimal) osVO.getProperty("CODATEND");
				DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
				destinararioAlerta.codUsuario = codUsuAtendente;
				destinararioAlerta.codDestinatario = getCodDestinatario(codUsuAtendente, jdbcWrapper);
				destinatariosAlerta.add(destinararioAlerta);
			} else if ("C".equals(tipoDestinatario)) {
				// CODCON on the row is read only for type "C", and it is used as the contact code
				// directly, so codUsuario stays null.
				BigDecimal codConsumidor = rs.getBigDecimal(2);
				if (codConsumidor != null) {
					DestinatarioAlerta destinararioAlerta = new DestinatarioAlerta();
					destinararioAlerta.codDestinatario = codConsumidor;
					destinatariosAlerta.add(destinararioAlerta);					
				} else {
					System.out.println("Impossível enviar notificação SLA " + itemFilaSLA.nuSla + "/" + itemFilaSLA.numReg + "para a O.S. " + numOS + "/" + numItem + ". Codigo de consumidor do BI nao informado");
				}
			} else {
				throw new IllegalArgumentException("Tipo de destinatario '" + tipoDestinatario + "' desconhecido!");
			}

			// Runs after each TCSSDN row over every recipient collected so far. It only logs
			// recipients whose contact code is null; they remain in the list.
			for (DestinatarioAlerta destinatarioAlerta : destinatariosAlerta) {
				if (destinatarioAlerta.codDestinatario == null) {
					System.out.println("Impossível enviar notificação SLA " + itemFilaSLA.nuSla + "/" + itemFilaSLA.numReg + "para a O.S. " + numOS + "/" + numItem + " Código do Destinatario não encontrado, USUARIO: " + destinatarioAlerta.codUsuario);
				}
			}
		}
		rs.close();
		pstm.close();
		return destinatariosAlerta;
	}
	/**
	 * Selects the order's items that have no HRFINAL and whose service has no classification, or
	 * one with neither FECHARSLA nor SUSPENDERSLA set to anything other than 'N' (null counts as
	 * 'N'). Items that have any TCSRSI row of their own are left out.
	 */
	private Collection<PersistentLocalEntity> getSubOSsAbertasRegra(BigDecimal numOS) throws Exception {
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" this.NUMOS = ? AND");
		whereBuf.append(" this.HRFINAL IS NULL AND");
		/*
		 * Somente servicos sem classificacao ou cuja classificacao
		 * nao fecha nem suspende o SLA
		 */
		whereBuf.append(" EXISTS(");
		whereBuf.append("    SELECT 1 FROM TGFPRO SER");
		whereBuf.append("    LEFT JOIN TCSCOS COS ON (COS.CODCOS = SER.CODCOS)");
		whereBuf.append("    WHERE");
		whereBuf.append("    SER.CODPROD = this.CODSERV AND");
		whereBuf.append("    (COS.CODCOS IS NULL OR (nullValue(COS.FECHARSLA,'N') = 'N' AND nullValue(COS.SUSPENDERSLA,'N') = 'N'))");
		whereBuf.append(" ) AND");
		whereBuf.append(" NOT EXISTS(SELECT 1 FROM TCSRSI RSI WHERE RSI.NUMOS = this.NUMOS AND RSI.NUMITEM = this.NUMITEM)");
		
		FinderWrapper finder = new FinderWrapper("ItemOrdemServico", whereBuf.toString(), new Object[] {numOS });
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	}

	/**
	 * Computes a trigger time for every colour step and keeps those already passed. After an
	 * ascending sort the last one is the most recently passed. For example, steps due at 10:00 and
	 * 11:00 checked at 11:30 select the 11:00 colour. If no step has passed, the colour is left
	 * unchanged.
	 */
	private void processaAlertasCoresSLA(ItemFilaSLA itemFilaSLA, Collection<PersistentLocalEntity> subOSs, Timestamp dtBaseCalculo, JdbcWrapper jdbcWrapper) throws Exception {
		List<AlertaCorSLA> alertasCoresSLA = getAlertasCoresSLA(itemFilaSLA, jdbcWrapper);
		List<AlertaCorSLA> coresVencidas = new ArrayList<AlertaCorSLA>();
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (AlertaCorSLA alertaCorSLA : alertasCoresSLA) {
			alertaCorSLA.dataHoraDisparo = getDataHoraDeDisparo(dtBaseCalculo, alertaCorSLA, itemFilaSLA.valorTempo, itemFilaSLA.numOS, jdbcWrapper, itemFilaSLA.codCargaHor);
			if (alertaCorSLA.dataHoraDisparo.before(agora)) {
				coresVencidas.add(alertaCorSLA);
			}
		}
		if (!coresVencidas.isEmpty()) {
			Collections.sort(coresVencidas, new Comparator<AlertaCorSLA>() {
				public int compare(AlertaCorSLA arg0, AlertaCorSLA arg1) {
					return arg0.dataHoraDisparo.compareTo(arg1.dataHoraDisparo);
				}
			});
			
			AlertaCorSLA corMaisRecente = coresVencidas.get(coresVencidas.size() - 1);
			for (PersistentLocalEntity subOS : subOSs) {
				DynamicVO subOSVO = (DynamicVO) subOS.getValueObject();
				BigDecimal corSubOS = (BigDecimal) subOSVO.getProperty("CORSLA");
				BigDecimal novaCor = corMaisRecente.corRGB;
				// A sub-OS is written only when its CORSLA differs from the chosen colour, so a
				// repeated run does not rewrite unchanged rows. BigDecimal.equals also compares
				// scale.
				if (!novaCor.equals(corSubOS)) {
					subOSVO.setProperty("CORSLA", novaCor);
					subOS.setValueObject((EntityVO) subOSVO);
				}
			}
		}
	}
	
	/**
	 * Groups the passed alerts by tipoAlerta and, within each type, sends only the one with the
	 * latest trigger time. For example, type "E" alerts due at 10:30 and 11:06 checked at 11:10
	 * send only the 11:06 one. That alert is sent to and recorded for every sub-OS in subOSs.
	 */
	private void processaAlertasUsuariosSLA(ItemFilaSLA itemFilaSLA, Collection<PersistentLocalEntity> subOSs, Timestamp dtBaseCalculo, JdbcWrapper jdbcWrapper) throws Exception {
		List<AlertaUsuarioSLA> alertasUsuariosSLA = getAlertasSLAPendentes(itemFilaSLA, subOSs, jdbcWrapper);
		Map<String, List<AlertaUsuarioSLA>> alertasVencidosPorTipo = new HashMap<String, List<AlertaUsuarioSLA>>();
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (AlertaUsuarioSLA alertaUsuarioSLA : alertasUsuariosSLA) {
			alertaUsuarioSLA.dataHoraDisparo = getDataHoraDeDisparo(dtBaseCalculo, alertaUsuarioSLA, itemFilaSLA.valorTempo, itemFilaSLA.numOS, jdbcWrapper, itemFilaSLA.codCargaHor);
			if (alertaUsuarioSLA.dataHoraDisparo.before(agora)) {
				List<AlertaUsuarioSLA> alertasVencidos = alertasVencidosPorTipo.get(alertaUsuarioSLA.tipoAlerta);
				if (alertasVencidos == null) {
					alertasVencidos = new ArrayList<SLAScheduleJobBean.AlertaUsuarioSLA>();
					alertasVencidosPorTipo.put(alertaUsuarioSLA.tipoAlerta, alertasVencidos);
				}
				alertasVencidos.add(alertaUsuarioSLA);
			}
		}
		
		if (!alertasVencidosPorTipo.isEmpty()) {
			for (Map.Entry<String, List<AlertaUsuarioSLA>> entry : alertasVencidosPorTipo.entrySet()) {
				List<AlertaUsuarioSLA> alertasVencidos = entry.getValue();
				Collections.sort(alertasVencidos, new Comparator<AlertaUsuarioSLA>() {
					public int compare(AlertaUsuarioSLA arg0, AlertaUsuarioSLA arg1) {
						return arg0.dataHoraDisparo.compareTo(arg1.dataHoraDisparo);
					}
				});
				AlertaUsuarioSLA alertaUsuarioMaisRecente = alertasVencidos.get(alertasVencidos.size() - 1);
				for (PersistentLocalEntity subOS : subOSs) {
					DynamicVO subOSVO = (DynamicVO) subOS.getValueObject();
					// Text messages go out for types E, C and M, and a sound for type S.
					if ("E-C-M".indexOf(alertaUsuarioMaisRecente.tipoAlerta) > -1) {
						enviarAlertaTextoUsuario(itemFilaSLA, alertaUsuarioMaisRecente, subOSVO, jdbcWrapper);
					} else if ("S".equals(alertaUsuarioMaisRecente.tipoAlerta)) {
						enviarAlertaSonoroUsuario(alertaUsuarioMaisRecente, subOSVO, jdbcWrapper);
					}
					// The posting is recorded for every sub-OS after sending, whatever the type,
					// and this TCSSNI row is what marks the notification as sent.
					alertaUsuarioEnviado(itemFilaSLA, alertaUsuarioMaisRecente, subOSVO, jdbcWrapper);
				}
			}
		}
	}

	/**
	 * True when the TCSRSI row with all four keys still exists. Items whose row was removed
	 * between loading and processing are skipped without any update.
	 */
	private boolean regraAindaExiste(BigDecimal numOS, BigDecimal numItem, BigDecimal numSLA, BigDecimal numReg, JdbcWrapper jdbcWrapper) throws Exception {
		PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM TCSRSI WHERE NUMOS = ? AND NUMITEM = ? AND NUSLA = ? AND NUMREG = ?");
		ps.setBigDecimal(1, numOS);
		ps.setBigDecimal(2, numItem);
		ps.setBigDecimal(3, numSLA);
		ps.setBigDecimal(4, numReg);
		ResultSet rset = ps.executeQuery();
		boolean existe = rset.next();
		rset.close();
		ps.close();
		return existe;
	}
	
	/**
	 * Day rules (TIPOTEMPO "D") hold a day count, turned into hours as value*24*100, as SLAHelpper
	 * does. Other rules keep VALORTEMPO.
	 */
	private static BigDecimal getTempoEmHoras(String tipoTempo, BigDecimal valorTempo) {
		// For example, 2 days give 2*24*100 = 4800, a null value gives 0, and 1.5 days is
		// truncated to 1 and gives 2400.
		if ("D".equals(tipoTempo)) {
			return BigDecimalUtil.valueOf(BigDecimalUtil.getValueOrZero(valorTempo).intValue()*24*100);
		}
		return valorTempo;
	}
	
	/**
	 * One queue entry per row of either SQL resource. valorTempo already holds the getTempoEmHoras
	 * result, and a numItem of 0 stands for the whole order.
	 */
	class ItemFilaSLA {
		BigDecimal numOS; 
		BigDecimal numItem; 
		BigDecimal nuSla; 
		BigDecimal numReg; 
		BigDecimal valorTempo; 
		BigDecimal codCargaHor;
		String baseCalcTempo; 
		String tipoTempo;
	}

	/**
	 * Fields shared by colour and user alerts so that getDataHoraDeDisparo can handle both.
	 * dataHoraDisparo is filled in during processing, not when the rows are loaded.
	 */
	class AlertaSLA {
		BigDecimal valorTempo;
		String decoResta;
		String tipoTempo;
		Timestamp dataHoraDisparo;
	}
	
	class AlertaCorSLA extends AlertaSLA {
		/**
		 * Value written to the sub-OS's CORSLA when this step is the most recently passed one.
		 */
		BigDecimal corRGB;
	}
	
	class AlertaUsuarioSLA extends AlertaSLA {
		/**
		 * Sequence that links the notification to its TCSSDN recipients and TCSSNI posting rows.
		 */
		BigDecimal seqNotificacao;
		String arqSom;
		String tipoAlerta;
		boolean recorrente;
	}
	
	/**
	 * codDestinatario is the contact code messages are queued to. codUsuario is only used in log
	 * lines and stays null for type "C" recipients.
	 */
	class DestinatarioAlerta {
		BigDecimal codDestinatario;
		BigDecimal codUsuario;
	}
}
