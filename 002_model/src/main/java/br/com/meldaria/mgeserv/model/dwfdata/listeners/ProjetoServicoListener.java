/*
 * Persistence listener for a service project that enforces permissions and business rules around
 * insert, update and delete, and builds or links the project's child records. Before an insert it
 * checks access and hours, then turns a model stage tree into project stages, stage teams and a
 * deduplicated project team through the inner ProcessadorEtapas. After the insert it creates the
 * order link, records the first status and copies model predecessor links onto the new stages.
 * Updates validate status transitions, hour changes and partner changes, and log notes and status
 * history. The session properties "fap.delete" and "fap.ligacao.modelo_etapa" carry state between
 * these callbacks.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOValidator;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.TotalizadorTempoEtapas;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ProjetoServicoListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Creates the PedidoProjeto row that ties this project to its order and hours, then writes
		// the initial status history; any failure in this block is rethrown as a
		// PersistenceException.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO projetoVO = (DynamicVO) event.getVo();
		BigDecimal nuFap = (BigDecimal) projetoVO.getProperty("NUFAP");

		try {
			BigDecimal nuNota = (BigDecimal) projetoVO.getProperty("NUNOTA");
			BigDecimal qtdHoras = (BigDecimal) projetoVO.getProperty("QTDHORAS");

			DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoProjeto");

			vo.setProperty("NUFAP", nuFap);
			vo.setProperty("NUNOTA", nuNota);
			vo.setProperty("QTDHORAS", qtdHoras);

			dwfEntityFacade.createEntity("PedidoProjeto", (EntityVO) vo);
			salvaHistoricoStatus(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}

		// Predecessor links are copied only for projects built from a model, so a project with no
		// CODMETOD stops here.
		BigDecimal codMetod = projetoVO.asBigDecimal("CODMETOD");

		if (codMetod == null) {
			return;
		}

		// The session map keys a saved stage number to the model stage number it came from. The
		// loop below inverts it, so that a model predecessor number can be turned back into a
		// stage number.
		Map ligacaoEtapaModelo = (Map) JapeSession.getProperty("fap.ligacao.modelo_etapa");

		if (!ligacaoEtapaModelo.isEmpty()) {
			Map etapaPorModelo = new HashMap();
			Iterator ite = ligacaoEtapaModelo.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				etapaPorModelo.put(entry.getValue(), entry.getKey());
			}

			Collection etapas = projetoVO.asCollection("EtapaProjeto");
			// Example: map {5→2, 6→3} inverts to {2→5, 3→6}; if model stage 3 lists model 2 as its
			// predecessor, stage 6 gets stage 5 as its predecessor.
			processaEtapasPredecessoras(etapas, ligacaoEtapaModelo, etapaPorModelo, nuFap, codMetod, dwfEntityFacade);
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		try {
			// Only status history is kept on update; the note history is written in beforeUpdate,
			// where old and new values are compared.
			salvaHistoricoStatus(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			// The permission check runs first, so a user without delete rights never sets the
			// delete flag.
			checaControleAcesso(MGEAuthorizationManager.SIGLA_EXCLUIR, "Usuário logado sem permissão de exclusão.");
			// Flag placed in the session until the project and its stages are removed.
			JapeSession.putProperty("fap.delete", Boolean.TRUE);
			ProjetoServicoVO vo = ((DynamicVO) event.getVo()).wrapInterface(ProjetoServicoVO.class);
			BigDecimal codCoord = vo.getCODCOORD();

			// The current coordinator from the deleted record decides who may delete.
			ControleAcessoProjetoUtils.validarAcaoProjeto(codCoord,
					"Somente o Coordenador ou seu Gerente de Serviços podem excluir o Projeto.");

			if ("C".equals(vo.getSTATUS())) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00833",
						new PersistenceException("Projeto já concluído, não pode ser removido."));
			}

			NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());

			// Any service order (TCSOSE row) linked to the project blocks deletion; one matching
			// row is enough.
			nativeSQL.appendSql("SELECT 1 FROM TCSOSE WHERE NUFAP = ?");
			nativeSQL.addParameter(vo.getNUFAP());
			ResultSet rset = nativeSQL.executeQuery();

			try {
				if (rset.next()) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00834",
							new PersistenceException("Impossivel remover Projeto, já existe Ordem de Servico lançada."));
				}
			} finally {
				rset.close();
			}
		} catch (Exception e) {
			JapeSession.putProperty("fap.delete", Boolean.FALSE);
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		JapeSession.putProperty("fap.delete", Boolean.FALSE);
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			// Runs the include-permission check and the mandatory-field check before anything is
			// derived from the record.
			checaControleAcesso(MGEAuthorizationManager.SIGLA_INCLUIR, "Usuário logado sem permissão de inclusão.");
			ProjetoServicoVO projetoVO = ((DynamicVO) event.getVo()).wrapInterface(ProjetoServicoVO.class);
			DynamicVOValidator.checkNotNull((DynamicVO) projetoVO, new String[] { "NUNOTA", "CODPARC", "CODCONTATO", "QTDHORAS" });
			// Every new project starts in status NC, whatever status the caller sent.
			projetoVO.setSTATUS("NC");
			// The cost center is taken from the order header given by NUNOTA, so that order must
			// exist.
			DynamicVO centroResultadoVO = getCentroResultadoVO(projetoVO.getNUNOTA());
			projetoVO.setCODCENCUS(centroResultadoVO.asBigDecimal("CODCENCUS"));
			DefaultTreeNode nodeRoot = null;
			DefaultTreeNode etapaRaizModelo = null;

			try {
				// A stage tree already on the record under "defaultTreeNode" takes priority over
				// the model's tree; when the property cannot be read the exception is ignored and
				// nodeRoot stays null.
				nodeRoot = (DefaultTreeNode) ((DynamicVO) projetoVO).getProperty("defaultTreeNode");
			} catch (Exception ignored) {
			}

			boolean project = false;

			if (nodeRoot != null) {
				etapaRaizModelo = nodeRoot;
				// project=true tells ProcessadorEtapas to keep the numbering, dates, notes and
				// predecessors carried by the supplied tree nodes.
				project = true;
			} else if (projetoVO.getCODMETOD() != null) {
				ModeloProjetoVO modeloProjetoVO = (ModeloProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ModeloProjeto", projetoVO.getCODMETOD(), ModeloProjetoVO.class);

				// Builds the stage tree of the chosen model; a model with no stages at all is
				// rejected, because the project would have nothing to schedule.
				etapaRaizModelo = ArvoreEtapa.montaArvore(projetoVO.getCODMETOD(), ArvoreEtapa.ARVORE_MODELO);

				if (etapaRaizModelo.getChildren().isEmpty()) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00835",
							new PersistenceException("Modelo de projeto não possui etapas: " + modeloProjetoVO.getDESCRMETOD()));
				}
			}

			checaDisponibilidadePedido(event);
			// With no supplied tree and no model, etapaRaizModelo is still null here and is passed
			// as is to the time check.
			checarTempoAlocado((DynamicVO) projetoVO, etapaRaizModelo);

			Collection produtos = projetoVO.getProdutoProjeto();

			// When LIMITAPROD is S, at least one product must accompany the project.
			if ((produtos == null || produtos.size() == 0) && "S".equals(projetoVO.getLIMITAPROD())) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00836",
						new PersistenceException("Não foram definidos produtos para este Projeto."));
			}

			// QTDHORAS is truncated to whole hours before converting: 10.5 hours gives 10 × 60 =
			// 600 minutes.
			int totalMinutosAlocadosProjeto = projetoVO.getQTDHORAS().intValue() * 60;

			if (etapaRaizModelo != null) {
				ProcessadorEtapas processadorEtapas = new ProcessadorEtapas(etapaRaizModelo, totalMinutosAlocadosProjeto);
				processadorEtapas.setProject(project);
				processadorEtapas.processar();

				// The generated stages and the unique team members become child collections of the
				// project being inserted.
				projetoVO.setEtapaProjeto(processadorEtapas.etapas);
				projetoVO.setEquipeProjeto(new ArrayList(processadorEtapas.equipeProjeto.values()));
				// Reseta valores de ligação entre modelo e etapa
				JapeSession.putProperty("fap.ligacao.modelo_etapa", new HashMap());
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO projetoVO = (DynamicVO) event.getVo();

			DynamicVOValidator.checkNotNull(projetoVO, new String[] { "QTDHORAS", "STATUS" });

			ModifingFields modifiedFields = event.getModifingFields();
			// The access check uses the coordinator before this update, so a user cannot grant
			// themselves rights by changing CODCOORD in the same save.
			BigDecimal codCoord = (BigDecimal) modifiedFields.getOldValue("CODCOORD");

			ControleAcessoProjetoUtils.validarAcaoProjeto(codCoord,
					"Somente o Coordenador ou seu Gerente de Serviços podem alterar o Projeto.");

			if (modifiedFields.isModifing("STATUS")) {
				checarStatusFap((String) modifiedFields.getOldValue("STATUS"), (String) modifiedFields.getNewValue("STATUS"), event);
			}

			if (modifiedFields.isModifing("QTDHORAS")) {
				BigDecimal oldQtd = (BigDecimal) modifiedFields.getOldValue("QTDHORAS");
				BigDecimal newQtd = (BigDecimal) modifiedFields.getNewValue("QTDHORAS");

				// Lowering hours must still cover the stage tree already saved for this project
				// and the time already recorded; raising or keeping hours instead checks the order
				// still has enough hours available.
				if (newQtd.compareTo(oldQtd) < 0) {
					DefaultTreeNode etapaRaizProjeto = ArvoreEtapa.montaArvore((BigDecimal) projetoVO.getProperty("NUFAP"), ArvoreEtapa.ARVORE_PROJETO);

					checarTempoAlocado(projetoVO, etapaRaizProjeto);
					checarTempoRealizado((BigDecimal) projetoVO.getProperty("NUFAP"), newQtd, event.getJdbcWrapper());
				} else {
					checaDisponibilidadePedido(event);
				}
			}

			if (modifiedFields.isModifing("CODPARC")) {
				validaAlteracaoParceiro(projetoVO);
			}

			// Note history is written last, after every validation has passed.
			salvaHistorico(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Pushes the planned dates of every project stage forward by the time elapsed since the
	 * suspension, inside a session of its own that is closed in finally.
	 */
	private void atualizarCronograma(BigDecimal nuFAP, Timestamp dataSuspensao) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			long now = System.currentTimeMillis();
			// Example: suspended 3 days ago, so interval is 3 days in milliseconds; a planned
			// start after the suspension date moves 3 days later, while dates on or before it stay
			// put.
			long interval = now - dataSuspensao.getTime();

			FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", nuFAP);
			Collection<PersistentLocalEntity> etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

			for (PersistentLocalEntity etapaEntity : etapas) {
				DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();

				Timestamp dtCedoIniPrev = etapaVO.asTimestamp("DTCEDOINIPREV");
				Timestamp dtCedoFimPrev = etapaVO.asTimestamp("DTCEDOFIMPREV");
				Timestamp dtTardeIniPrev = etapaVO.asTimestamp("DTTARDEINIPREV");
				Timestamp dtTardeFimPrev = etapaVO.asTimestamp("DTTARDEFIMPREV");

				if (dtCedoIniPrev != null && dataSuspensao.before(dtCedoIniPrev)) {
					// Each shifted date is passed through TimeUtils.clearTime before it is stored;
					// null dates are left alone.
					etapaVO.setProperty("DTCEDOINIPREV", new Timestamp(TimeUtils.clearTime(dtCedoIniPrev.getTime() + interval)));
				}
				if (dtCedoFimPrev != null && dataSuspensao.before(dtCedoFimPrev)) {
					etapaVO.setProperty("DTCEDOFIMPREV", new Timestamp(TimeUtils.clearTime(dtCedoFimPrev.getTime() + interval)));
				}
				if (dtTardeIniPrev != null && dataSuspensao.before(dtTardeIniPrev)) {
					etapaVO.setProperty("DTTARDEINIPREV", new Timestamp(TimeUtils.clearTime(dtTardeIniPrev.getTime() + interval)));
				}
				if (dtTardeFimPrev != null && dataSuspensao.before(dtTardeFimPrev)) {
					etapaVO.setProperty("DTTARDEFIMPREV", new Timestamp(TimeUtils.clearTime(dtTardeFimPrev.getTime() + interval)));
				}

				// Writes the changed dates back to the stored stage entity.
				etapaEntity.setValueObject((EntityVO) etapaVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void checaControleAcesso(String sigla, String errorMsg) throws Exception {
		// Rights are looked up for the user in the session's authInfo against the new-project
		// resource; the given sigla selects the action, such as include or delete.
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		MGEAuthorizationManager.MGEResourceAuthorization authorization =

				MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.os.cad.novoProjeto",
						authInfo.getUserID());

		if (!authorization.hasAuthorization(sigla)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00837", new IllegalStateException(errorMsg));
		}
	}

	private void checaDisponibilidadePedido(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// ProjetoUtils receives the project number as well as the order, and its result is
		// compared in whole hours.
		int horasDisponiveis = ProjetoUtils.getTempoDisponivelPedido((BigDecimal) vo.getProperty("NUNOTA"),
				(BigDecimal) vo.getProperty("NUFAP"));

		// intValue truncates, so 8.9 requested hours compare as 8 against the available figure.
		if (((BigDecimal) vo.getProperty("QTDHORAS")).intValue() > horasDisponiveis) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00838",
					new PersistenceException("Horas alocadas maior que o disponível no Pedido: " + horasDisponiveis));
		}
	}

	/**
	 * Validates a status change against service orders, stages, team and requirement weights; the
	 * ResultSet is reassigned several times and the last one is closed in finally.
	 */
	private void checarStatusFap(String oldStatus, String newStatus, PersistenceEvent event) throws Exception {
		BigDecimal codProjeto = (BigDecimal) ((DynamicVO) event.getVo()).getProperty("NUFAP");

		NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());
		ResultSet rset = null;

		try {
		// Branch taken when newStatus is found inside the text C-S-E, as with C, S or E.
		if ("C-S-E".indexOf(newStatus) > -1) {
			nativeSQL.addParameter(codProjeto);
			rset = nativeSQL.executeQuery("SELECT SITUACAO,NUMOS FROM TCSOSE WHERE NUFAP = ?");

			if (rset.next()) {
				int naoConcluidas = 0;

				do {
					// Every service order must have SITUACAO F; the count of those that don't is
					// reported, for example 2 open orders gives "2 Ordens de Serviço em aberto".
					if (!"F".equals(rset.getString(1))) {
						naoConcluidas++;
					}
				} while (rset.next());

				if (naoConcluidas > 0) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00844",
							new PersistenceException(
									"Projeto ainda possui " + naoConcluidas + " Ordens de Serviço em aberto, verifique."));
				}

			} else if (newStatus.equals("C")) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00843",
						new PersistenceException(
								"Não existem Ordens de Serviço para este Projeto. Ao invés de concluir, você pode deve cancelar o projeto."));
			}

			if (newStatus.equals("C")) {
				StringBuffer sql = new StringBuffer();
				// Counts stages not marked concluded that have no child stage, so only leaf stages
				// must be concluded; parent stages are ignored.
				sql.append(
						" SELECT COUNT(1) FROM TCSFET FET WHERE FET.NUFAP = ? AND nullValue(FET.CONCLUIDA,'N') <> 'S' AND");
				sql.append(
						" NOT EXISTS(SELECT 1 FROM TCSFET FET2 WHERE FET2.NUFAP = FET.NUFAP AND FET2.NUMETAPAPAI = FET.NUMETAPA)");

				// The parameter added above is still bound, so this second query reuses the
				// project number as its single parameter.
				rset.close();
				rset = nativeSQL.executeQuery(sql.toString());

				if (rset.next()) {
					int etapasPendentes = rset.getInt(1);

					if (etapasPendentes > 0) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00845",
								new PersistenceException("Projeto ainda possui " + etapasPendentes
										+ " etapas pendentes, elas devem ser marcadas como Concluídas antes de concluir o projeto."));
					}
				}
			}
		} else if (newStatus.equals("P")) {
			nativeSQL.addParameter(codProjeto);
			rset = nativeSQL.executeQuery("SELECT 1 FROM TCSFEQ WHERE NUFAP = ?");

			if (!rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00840",
						new PersistenceException("Equipe do Projeto ainda não foi definida."));
			}

			// Parameters are cleared and added again before each query so each statement gets
			// exactly one value.
			nativeSQL.cleanParameters();
			nativeSQL.addParameter(codProjeto);
			rset.close();
			rset = nativeSQL.executeQuery("SELECT 1 FROM TCSFET WHERE NUFAP = ?");

			if (!rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00841",
						new PersistenceException("Projeto não possui etapas definidas."));
			}

			nativeSQL.cleanParameters();
			nativeSQL.addParameter(codProjeto);
			rset.close();
			rset = nativeSQL.executeQuery("SELECT SUM(PESO) FROM TCSREQ WHERE NUFAP = ?");

			if (rset.next()) {
				float somaPesos = rset.getFloat(1);

				// A null or zero sum passes; otherwise it must be exactly 100, so weights of 60
				// and 30 (sum 90) are rejected.
				if (somaPesos > 0) {
					if (somaPesos != 100) {
						DecimalFormat dFormat = new DecimalFormat("###,##0.00");
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00842",
								new PersistenceException("A somatória dos pesos dos requisitos é "
										+ dFormat.format(somaPesos) + "% e a mesma deve ser igual a 0% ou 100%."));
					}
				}
			}
		} else if (oldStatus.equals("P")) {
			nativeSQL.addParameter(codProjeto);
			rset = nativeSQL.executeQuery("SELECT 1 FROM TCSOSE WHERE NUFAP = ?");

			if (rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00839",
						new PersistenceException("Já existe Ordem de Serviço lançada para este Projeto."));
			}
		}
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
	}

	/**
	 * Fails when the stage tree needs more minutes than the project's whole hours: for QTDHORAS 8
	 * the limit is 480 minutes.
	 */
	private void checarTempoAlocado(DynamicVO vo, DefaultTreeNode etapaRaizModelo) throws Exception {
		int totalMinutosAlocadosProjeto = ((BigDecimal) vo.getProperty("QTDHORAS")).intValue() * 60;
		TotalizadorTempoEtapas totalizadorTempoModeloEtapas = new TotalizadorTempoEtapas(etapaRaizModelo,
				totalMinutosAlocadosProjeto);

		if (totalizadorTempoModeloEtapas.getTotalMinutosEtapas() > totalMinutosAlocadosProjeto) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00846",
					new PersistenceException("O tempo alocado para o Projeto não é suficiente para todas as Etapas."));
		}
	}

	private void checarTempoRealizado(BigDecimal codProjeto, BigDecimal qtdHoras, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Passing null as the stage asks for the time spent across the whole project.
		int totalMinutosRealizados = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto, null, jdbcWrapper);
		int totalMinutosProjeto = qtdHoras.intValue() * 60;

		if (totalMinutosRealizados > totalMinutosProjeto) {
			// Both figures are converted from minutes back to time values only to format the error
			// message.
			BigDecimal horasRealizadas = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(totalMinutosRealizados));
			BigDecimal horasFap = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(totalMinutosProjeto));

			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00847",
					new PersistenceException("Tempo alocado para o Projeto é menor que o total de horas de conformidade já realizado ("
							+ TimeUtils.getDisplayableTime(horasFap) + " < " + TimeUtils.getDisplayableTime(horasRealizadas) + ")."));
		}
	}

	/**
	 * Walks the stage tree depth first, handling sub-stages before their parent, and creates one
	 * EtapaPredecessora for each predecessor defined on the matching model stage.
	 */
	private void processaEtapasPredecessoras(Collection etapas, Map ligacaoEtapaModelo, Map etapaPorModelo,
			BigDecimal nuFap, BigDecimal codMetod, EntityFacade dwfEntityFacade) throws Exception {
		Iterator ite = etapas.iterator();
		while (ite.hasNext()) {
			DynamicVO etapaVO = (DynamicVO) ite.next();

			Collection subEtapas = etapaVO.asCollection("EtapaProjeto");

			if (!subEtapas.isEmpty()) {
				processaEtapasPredecessoras(subEtapas, ligacaoEtapaModelo, etapaPorModelo, nuFap, codMetod,
						dwfEntityFacade);
			}

			BigDecimal numEtapa = etapaVO.asBigDecimal("NUMETAPA");
			// The model stage is found by the method's key (codMetod, numModelo), where numModelo
			// comes from the session map.
			BigDecimal numModelo = (BigDecimal) ligacaoEtapaModelo.get(numEtapa);

			DynamicVO modeloEtapaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEtapa",
					new Object[] { codMetod, numModelo });

			Collection modelosEtapasPredecessoras = modeloEtapaVO.asCollection("ModeloEtapaPredecessora");

			if (modelosEtapasPredecessoras != null) {
				Iterator ite2 = modelosEtapasPredecessoras.iterator();

				while (ite2.hasNext()) {
					DynamicVO modeloEtapaPredecessoraVO = (DynamicVO) ite2.next();
					DynamicVO etapaPredecessoraVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("EtapaPredecessora");

					// Properties are copied from the model link first; project number, stage and
					// predecessor stage numbers then overwrite the model's keys.
					modeloEtapaPredecessoraVO.copyPersistentPropertiesTo(etapaPredecessoraVO);

					etapaPredecessoraVO.setProperty("NUFAP", nuFap);
					etapaPredecessoraVO.setProperty("NUMETAPA", numEtapa);
					etapaPredecessoraVO.setProperty("NUMETAPAPRED",
							etapaPorModelo.get(modeloEtapaPredecessoraVO.asBigDecimal("NUMMODELOPRED")));

					dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO) etapaPredecessoraVO);
				}
			}
		}
	}

	/**
	 * Builds EtapaProjetoVO trees from a model stage tree and, for leaf stages, the time,
	 * services, supplies and team they take from the model. Call setProject, then processar;
	 * processar clears its collections and rebuilds them, so the results are read from etapas and
	 * equipeProjeto afterwards.
	 */
	private class ProcessadorEtapas {
		Collection etapas;
		/**
		 * Percentage leaf stages whose time is deferred until all hour-based stages are known,
		 * ordered by percentage from highest to lowest.
		 */
		Map etapasComValorPercentualPorModelo;
		DefaultTreeNode etapaRaizModelo;
		EntityFacade dwfEntityFacade;
		/**
		 * Project team keyed by (CODUSU, CODTIPFUNCAO); the first stage that names a member
		 * defines that entry.
		 */
		Map equipeProjeto;
		boolean project;
		int totalMinutosAlocadosProjeto;
		/**
		 * Minutes of hour-based leaf stages, used only when percentages apply to the hours left
		 * over.
		 */
		int valorEmMinutosHoraProj;
		/**
		 * Running total of minutes already given to percentage stages by
		 * calculaValoresEtapaPercentual.
		 */
		int valorEmMinutosPercProj;
		/**
		 * Read from the system parameter; when true, percentage stages share the hours left after
		 * hour-based stages, otherwise they take a share of the whole project.
		 */
		boolean calcHorasRestanteProj;

		public ProcessadorEtapas(DefaultTreeNode etapaRaizModelo, int totalMinutosAlocadosProjeto) throws Exception {
			this.etapaRaizModelo = etapaRaizModelo;
			this.totalMinutosAlocadosProjeto = totalMinutosAlocadosProjeto;
			this.equipeProjeto = new HashMap();
			this.etapas = new ArrayList();
			this.etapasComValorPercentualPorModelo = new TreeMap(new Comparator() {
				public int compare(Object o1, Object o2) {
					ModeloEtapaVO m1 = (ModeloEtapaVO) o1;
					ModeloEtapaVO m2 = (ModeloEtapaVO) o2;

					// Ordem decrescente
					int comparacaoDesc = m2.getVALOR().compareTo(m1.getVALOR());

					// The comparator never returns 0, so stages with equal percentages remain
					// separate keys instead of replacing each other; a later one goes after the
					// earlier ones.
					return comparacaoDesc == 0 ? 1 : comparacaoDesc;
				}
			});
			this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			this.valorEmMinutosHoraProj = 0;
			this.valorEmMinutosPercProj = 0;
			this.calcHorasRestanteProj = MGECoreParameter
					.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
		}

		public boolean isProject() {
			return this.project;
		}

		public void processar() throws Exception {
			this.etapas.clear();
			this.etapasComValorPercentualPorModelo.clear();
			this.equipeProjeto.clear();

			// Only children of the root are added; the root node itself never becomes a stage.
			Iterator ite = this.etapaRaizModelo.getChildren().iterator();

			while (ite.hasNext())
				this.etapas.add(montaEtapa((DefaultTreeNode) ite.next()));

			double totalPerc = 0.0D;
			Iterator ite1 = this.etapasComValorPercentualPorModelo.entrySet().iterator();

			while (ite1.hasNext()) {
				Map.Entry etapaPorModelo = (Map.Entry) ite1.next();
				ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) etapaPorModelo.getKey();
				EtapaProjetoVO etapaVO = (EtapaProjetoVO) etapaPorModelo.getValue();

				// Each deferred stage gets its truncated share, and totalPerc adds up the
				// percentages involved.
				calculaValoresEtapaPercentual(modeloEtapaVO, etapaVO);
				totalPerc += modeloEtapaVO.getVALOR().doubleValue();
			}

			// Truncation leaves a few minutes unassigned, and this works out how many. Example:
			// 301 minutes to share and two 50% stages give 150 each (150.5 truncated); (int)(100 ×
			// 301 / 100) − 300 = 1 minute left.
			int minutosRestantes = (int) (totalPerc * (this.totalMinutosAlocadosProjeto - this.valorEmMinutosHoraProj)
					/ 100.0D) - this.valorEmMinutosPercProj;

			if (minutosRestantes > 0) {
				Iterator ite2 = this.etapasComValorPercentualPorModelo.entrySet().iterator();

				do {
					if (!ite2.hasNext()) {
						return;
					}

					Map.Entry etapaPorModelo = (Map.Entry) ite2.next();
					ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) etapaPorModelo.getKey();
					EtapaProjetoVO etapaVO = (EtapaProjetoVO) etapaPorModelo.getValue();

					// Leftover minutes are handed out from the highest percentage down, each stage
					// getting ceil of its share of what remains; in the example the first 50%
					// stage gets ceil(0.5) = 1 and the loop ends.
					int minutosADistribuir = (int) Math
							.ceil(minutosRestantes * modeloEtapaVO.getVALOR().doubleValue() / 100.0D);

					if (minutosRestantes - minutosADistribuir >= 0) {
						BigDecimal valorMinutos = TimeUtils.time2Minutes(etapaVO.getVALOR().intValue()).add(BigDecimal.valueOf(minutosADistribuir));

						etapaVO.setVALOR(TimeUtils.minutes2Time(valorMinutos));
						minutosRestantes -= minutosADistribuir;
					} else if (minutosRestantes > 0) {
						BigDecimal valorMinutos = TimeUtils.time2Minutes(etapaVO.getVALOR().intValue()).add(BigDecimal.valueOf(minutosRestantes));

						etapaVO.setVALOR(TimeUtils.minutes2Time(valorMinutos));
						minutosRestantes = 0;
					}
				} while (minutosRestantes >= 1);
			}
		}

		public void setProject(boolean project) {
			this.project = project;
		}

		/**
		 * Copies one model node into a new project stage and recurses into its children, so the
		 * returned stage carries its whole subtree.
		 */
		private EtapaProjetoVO montaEtapa(DefaultTreeNode noEtapa) throws Exception {
			ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) noEtapa.getNodeVO();
			EtapaProjetoVO etapaVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade()
					.<EtapaProjetoVO>getDefaultValueObjectInstance("EtapaProjeto", EtapaProjetoVO.class);

			((DynamicVO) modeloEtapaVO).copyPersistentPropertiesTo((DynamicVO) etapaVO);
			((DynamicVO) etapaVO).setAceptTransientProperties(true);
			((DynamicVO) etapaVO).setProperty("ETAPA_MODELO", modeloEtapaVO.getNUMMODELO());
			((DynamicVO) etapaVO).setProperty("NUMMODELO", modeloEtapaVO.getNUMMODELO());

			// Only for a supplied project tree are stage numbers, parent numbers, planned dates,
			// CHAVEIMP, notes and predecessors taken over from the node.
			if (this.project) {
				etapaVO.setNUMETAPA(modeloEtapaVO.getNUMMODELO());
				etapaVO.setNUMETAPAPAI(modeloEtapaVO.getNUMMODELOPAI());

				DynamicVO voModelo = (DynamicVO) modeloEtapaVO;
				etapaVO.setDTCEDOINIPREV((Timestamp) voModelo.getProperty("DTCEDOINIPREV"));
				etapaVO.setDTTARDEINIPREV((Timestamp) voModelo.getProperty("DTTARDEINIPREV"));
				etapaVO.setDTCEDOFIMPREV((Timestamp) voModelo.getProperty("DTCEDOFIMPREV"));
				etapaVO.setDTTARDEFIMPREV((Timestamp) voModelo.getProperty("DTTARDEFIMPREV"));

				etapaVO.setCHAVEIMP((BigDecimal) voModelo.getProperty("CHAVEIMP"));
				etapaVO.setOBSERVACAO(voModelo.asString("OBSERVACAO"));
				etapaVO.setEtapaPredecessora((Collection) voModelo.getProperty("predecessoras"));
			}

			// Only leaf stages carry time, services, supplies and team; parent stages get zero
			// time and no supplements.
			if (noEtapa.getChildren().isEmpty()) {
				if (this.calcHorasRestanteProj) {
					if ("P".equals(modeloEtapaVO.getTIPVALOR())) {
						// With leftover-hour mode on, percentage leaves are only queued here and
						// get their minutes later in processar, while hour leaves add to the hour
						// total.
						this.etapasComValorPercentualPorModelo.put(modeloEtapaVO, etapaVO);
					} else {
						this.valorEmMinutosHoraProj += TimeUtils.time2Minutes(modeloEtapaVO.getVALOR()).intValue();
					}
				} else {
					if ("P".equals(modeloEtapaVO.getTIPVALOR())) {
						// Percentage of the whole project, truncated: 600 minutes at 12.5% gives
						// 75 minutes.
						int valorEmMinutosEtapa = (int) (this.totalMinutosAlocadosProjeto
								* modeloEtapaVO.getVALOR().doubleValue() / 100.0D);

						((DynamicVO) etapaVO).setProperty("VALOR", TimeUtils.minutes2Time(valorEmMinutosEtapa));

						if ("S".equals(modeloEtapaVO.getSUPLEMENTA())) {
							double percentualSuplementa = BigDecimalUtil
									.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTA()).doubleValue();

							// The supplement limit is a percentage of this stage's minutes: 75
							// minutes at 20% allows 15 minutes.
							int maximoSuplementaEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementa / 100.0D);

							((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTA", TimeUtils.minutes2Time(maximoSuplementaEmMinutos));
						}

						if ("S".equals(modeloEtapaVO.getSUPLEMENTADO())) {
							double percentualSuplementado = BigDecimalUtil
									.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTADO()).doubleValue();

							int maximoSuplementadoEmMinutos = (int) (valorEmMinutosEtapa
									* percentualSuplementado / 100.0D);

							((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTADO",
									TimeUtils.minutes2Time(maximoSuplementadoEmMinutos));
						}
					}
				}

				Collection servicos = new ArrayList();
				Collection equipe = new ArrayList();
				Collection insumos = new ArrayList();

				// monta servicos
				Collection servicosAdicionais = modeloEtapaVO.getServicoModEtapa();

				if (servicosAdicionais != null) {
					Iterator ite = servicosAdicionais.iterator();

					while (ite.hasNext()) {
						DynamicVO servModVO = (DynamicVO) ite.next();
						DynamicVO servVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("ServicoEtapa");

						servModVO.copyPersistentPropertiesTo(servVO);

						servicos.add(servVO);
					}
				}

				etapaVO.setServicoEtapa(servicos);

				Collection insumosModeloEtapa = modeloEtapaVO.getInsumoModeloEtapa();

				if (insumosModeloEtapa != null) {
					Iterator ite = insumosModeloEtapa.iterator();

					while (ite.hasNext()) {
						DynamicVO insumoModeloEtapaVO = (DynamicVO) ite.next();
						DynamicVO insumoEtapaVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("InsumoEtapa");

						insumoModeloEtapaVO.copyPersistentPropertiesTo(insumoEtapaVO);
						// Sequence and primary key are cleared so each supply becomes a new record
						// instead of pointing at the model's row.
						insumoEtapaVO.setProperty("SEQUENCIA", null);
						insumoEtapaVO.setPrimaryKey(null);
						insumos.add(insumoEtapaVO);
					}
				}

				etapaVO.setInsumoEtapa(insumos);

				// monta equipe
				Collection recursos = modeloEtapaVO.getRecursoModEtapa();

				if (recursos != null) {
					Iterator ite = recursos.iterator();

					while (ite.hasNext()) {
						DynamicVO recModVO = (DynamicVO) ite.next();
						DynamicVO tipoFuncaoVO = (DynamicVO) recModVO.getProperty("TipoRecurso");

						BigDecimal codUsu = (BigDecimal) tipoFuncaoVO.getProperty("CODUSU");

						// Resources whose type has no user are skipped, so they join neither the
						// stage team nor the project team.
						if (codUsu != null) {
							DynamicVO equipeVO = (DynamicVO) this.dwfEntityFacade
									.getDefaultValueObjectInstance("EquipeEtapa");

							recModVO.copyPersistentPropertiesTo(equipeVO);

							equipeVO.setProperty("CODUSU", tipoFuncaoVO.getProperty("CODUSU"));

							equipe.add(equipeVO);

							// A member is identified by user and role, so the same user in two
							// roles appears twice in the project team.
							EntityPrimaryKey membroEquipeProjeto = new EntityPrimaryKey(new Object[] { equipeVO.getProperty("CODUSU"), equipeVO.getProperty("CODTIPFUNCAO") });

							if (!this.equipeProjeto.containsKey(membroEquipeProjeto)) {
								DynamicVO equipeProjetoVO = (DynamicVO) this.dwfEntityFacade
										.getDefaultValueObjectInstance("EquipeProjeto");

								equipeVO.copyPersistentPropertiesTo(equipeProjetoVO);
								this.equipeProjeto.put(membroEquipeProjeto, equipeProjetoVO);
							}
						}
					}
				}

				etapaVO.setEquipeEtapa(equipe);
			} else {
				// Parent stages keep no time of their own.
				etapaVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
				etapaVO.setSUPLEMENTA("N");
				etapaVO.setSUPLEMENTADO("N");
			}

			Collection subEtapas = new ArrayList();
			Iterator ite = noEtapa.getChildren().iterator();

			while (ite.hasNext()) {
				subEtapas.add(montaEtapa((DefaultTreeNode) ite.next()));
			}

			etapaVO.setEtapaProjeto(subEtapas);

			return etapaVO;
		}

		/**
		 * Gives a deferred percentage stage its share of the hours left after hour-based stages,
		 * truncated, and adds it to the percentage total. Example: 600 total minutes, 100 in hour
		 * stages, 30% gives (500 × 30 / 100) = 150 minutes.
		 */
		private void calculaValoresEtapaPercentual(ModeloEtapaVO modeloEtapaVO, EtapaProjetoVO etapaVO) {
			int valorEmMinutosEtapa = (int) ((this.totalMinutosAlocadosProjeto - this.valorEmMinutosHoraProj)
					* modeloEtapaVO.getVALOR().doubleValue() / 100.0D);

			this.valorEmMinutosPercProj += valorEmMinutosEtapa;

			((DynamicVO) etapaVO).setProperty("VALOR", TimeUtils.minutes2Time(valorEmMinutosEtapa));

			if ("S".equals(modeloEtapaVO.getSUPLEMENTA())) {
				double percentualSuplementa = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTA())
						.doubleValue();
				int maximoSuplementaEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementa / 100.0D);

				((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTA", TimeUtils.minutes2Time(maximoSuplementaEmMinutos));
			}

			if ("S".equals(modeloEtapaVO.getSUPLEMENTADO())) {
				double percentualSuplementado = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTADO())
						.doubleValue();
				int maximoSuplementadoEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementado / 100.0D);

				((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTADO", TimeUtils.minutes2Time(maximoSuplementadoEmMinutos));
			}
		}
	}

	private DynamicVO getCentroResultadoVO(BigDecimal nuNota) throws Exception {
		// Loads the order header by NUNOTA and returns its related cost center record.
		DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		return notaVO.asDymamicVO("CentroResultado");
	}

	private void validaAlteracaoParceiro(DynamicVO projetoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			BigDecimal nuNota = null;
			// Only the first order linked to the project is compared; with no linked order the
			// check is skipped.
			Collection<DynamicVO> pedidosFap = (Collection<DynamicVO>) projetoVO.asCollection("PedidoProjeto");

			if (pedidosFap != null && !pedidosFap.isEmpty()) {
				Iterator pedidosIterator = pedidosFap.iterator();

				if (pedidosIterator.hasNext()) {
					DynamicVO pedFapVO = (DynamicVO) pedidosIterator.next();
					nuNota = pedFapVO.asBigDecimal("NUNOTA");
				}
			}

			if (nuNota != null) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });

				// Partners are compared by value with compareTo, so differing scales of the same
				// code still match.
				if (cabVO.asBigDecimal("CODPARC").compareTo(projetoVO.asBigDecimal("CODPARC")) != 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00849", new Exception(
							"Parceiro do FAP (" + projetoVO.asBigDecimal("CODPARC")
							+ ") diferente do parceiro dos pedidos (" + cabVO.asBigDecimal("CODPARC") + ")."));
				}
			}
		} catch (Exception e) {
			// Any failure, including the mismatch above, is registered again under SVC_E00848 with
			// only its message kept.
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00848", new Exception(e.getMessage()));
		}
	}

	private void salvaHistorico(PersistenceEvent event) throws Exception {
		// Runs only when the event type is 4 and the note changed; the stored row keeps the note
		// as it was before the change.
		if (event.getType() == 4 && event.getModifingFields().isModifing("OBSERVACAO")) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuFAP = ((DynamicVO) event.getVo()).asBigDecimal("NUFAP");

			AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
			BigDecimal codUsu = authInfo.getUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());

			DynamicVO historicoAlteracaoProjetoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("HistoricoAlteracaoFAP");
			historicoAlteracaoProjetoVO.setProperty("NUFAP", nuFAP);
			historicoAlteracaoProjetoVO.setProperty("DHALTER", now);
			historicoAlteracaoProjetoVO.setProperty("CODUSU", codUsu);
			historicoAlteracaoProjetoVO.setProperty("OBSERVACAO", ((DynamicVO) event.getOldVO()).asString("OBSERVACAO"));
			dwfEntityFacade.createEntity("HistoricoAlteracaoFAP", (EntityVO) historicoAlteracaoProjetoVO);
		}
	}

	/**
	 * Adds a status history row only when the status differs from the latest recorded one, or when
	 * none exists yet, as on insert.
	 */
	private void salvaHistoricoStatus(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal nuFAP = vo.asBigDecimal("NUFAP");
		String newStatus = vo.asString("STATUS");

		NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

		nativeSql.appendSql("SELECT STATUS, DHALTER");
		nativeSql.appendSql(" FROM TCSFHS");
		nativeSql.appendSql(" WHERE NUFAP = :nuFAP");
		// The same named parameter fills both placeholders, picking the row with the newest change
		// time for this project.
		nativeSql.appendSql(" AND DHALTER = (SELECT MAX(DHALTER) FROM TCSFHS WHERE NUFAP = :nuFAP)");

		nativeSql.setNamedParameter("nuFAP", nuFAP);
		ResultSet rset = nativeSql.executeQuery();

		String oldStatus = null;
		Timestamp dhAlter = null;

		try {
			if (rset.next()) {
				oldStatus = rset.getString(1);
				dhAlter = rset.getTimestamp(2);

				// Repeated saves with an unchanged status therefore add no duplicate history rows.
				if (newStatus.equals(oldStatus)) {
					return;
				}
			}
		} finally {
			rset.close();
		}

		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		BigDecimal codUsu = authInfo.getUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO historicoStatusProjetoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("HistoricoStatusProjeto");

		historicoStatusProjetoVO.setProperty("NUFAP", nuFAP);
		historicoStatusProjetoVO.setProperty("DHALTER", now);
		historicoStatusProjetoVO.setProperty("CODUSU", codUsu);
		historicoStatusProjetoVO.setProperty("STATUS", newStatus);

		dwfEntityFacade.createEntity("HistoricoStatusProjeto", (EntityVO) historicoStatusProjetoVO);

		// Moving from S to P shifts the schedule by the time elapsed since that S entry was
		// recorded, using its DHALTER as the suspension date.
		if ("S".equals(oldStatus) && "P".equals(newStatus)) {
			atualizarCronograma(nuFAP, dhAlter);
		}
	}
}
