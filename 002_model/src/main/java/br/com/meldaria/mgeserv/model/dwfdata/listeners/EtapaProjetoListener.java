/*
 * Enforces the rules for project stages (EtapaProjeto rows, table TCSFET) as persistence events
 * fire on them. The before-insert, before-update and before-delete hooks validate the parent
 * project's status, the user's access, time budgets, loan ("suplementação") amounts and schedule
 * dates, and they fill in defaults; they reject a change by throwing a registered
 * PersistenceException. The after-insert hook clears the time values of the new stage's parent,
 * and the after-load hook truncates the loaded values to whole numbers. Several checks can be
 * switched through JapeSession or JapeSessionContext properties such as "validar.etapas.projeto",
 * "fap.delete" and "fap.ligacao.modelo_etapa".
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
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
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.TotalizadorTempoEtapas;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class EtapaProjetoListener extends PersistenceEventAdapter {

	/**
	 * The afterInsert hook compares a new stage's NUMETAPAPAI with this value and skips resetting
	 * any parent when they are equal.
	 */
	private static final BigDecimal ETAPA_RAIZ = BigDecimalUtil.valueOf(99999L);

	/**
	 * Once a child is inserted under a parent other than ETAPA_RAIZ, that parent is no longer a
	 * leaf. Its VALOR is set to zero and its four loan fields to null, which matches what
	 * beforeUpdate enforces for non-leaf stages. For example, a child with NUFAP 10 and
	 * NUMETAPAPAI 3 loads stage (10, 3) and saves it with VALOR 0.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal numEtapaPai = (BigDecimal) vo.asBigDecimal("NUMETAPAPAI");
		if (!ETAPA_RAIZ.equals(numEtapaPai)) {
			JapeSession.SessionHandle hnd = null;
			try {
				// A dedicated session is opened for the parent update and closed in the finally
				// block, so it is released even when the lookup or the save throws.
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				BigDecimal nuFAP = (BigDecimal) vo.asBigDecimal("NUFAP");
				PersistentLocalEntity etapaProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto",
						new Object[] { nuFAP, numEtapaPai });
				DynamicVO etapaProjetoVO = (DynamicVO) etapaProjetoEntity.getValueObject();
				etapaProjetoVO.setProperty("VALOR", BigDecimal.ZERO);
				etapaProjetoVO.setProperty("VLRSUPLEMENTA", null);
				etapaProjetoVO.setProperty("VLRSUPLEMENTADO", null);
				etapaProjetoVO.setProperty("VLRSUPLEMENTAREA", null);
				etapaProjetoVO.setProperty("VLRSUPLEMENTADOREA", null);
				// Writing the value object back is what persists the cleared fields; the
				// setProperty calls alone only change the in-memory VO.
				etapaProjetoEntity.setValueObject((EntityVO) etapaProjetoVO);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Runs only when the target DAO reports database type 1. VALOR, VLRSUPLEMENTA and
	 * VLRSUPLEMENTADO are truncated only when TIPVALOR is not "P", while the two realised loan
	 * fields (the *REA ones) are truncated regardless of TIPVALOR.
	 */
	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		if (event.getTargetDAO().getDatabaseType() == 1) {
			DynamicVO vo = (DynamicVO) event.getVo();
			if (!"P".equals(vo.getProperty("TIPVALOR"))) {
				BigDecimal valor = (BigDecimal) vo.getProperty("VALOR");
				BigDecimal valorSuplementa = (BigDecimal) vo.getProperty("VLRSUPLEMENTA");
				BigDecimal valorSuplementado = (BigDecimal) vo.getProperty("VLRSUPLEMENTADO");
				if (valor != null) {
					// intValue drops the fraction rather than rounding, so a loaded 12.75 becomes
					// 12 and -3.9 becomes -3. Null fields are left unchanged.
					vo.setProperty("VALOR", BigDecimalUtil.valueOf(valor.intValue()));
				}
				if (valorSuplementa != null) {
					vo.setProperty("VLRSUPLEMENTA", BigDecimalUtil.valueOf(valorSuplementa.intValue()));
				}
				if (valorSuplementado != null) {
					vo.setProperty("VLRSUPLEMENTADO", BigDecimalUtil.valueOf(valorSuplementado.intValue()));
				}
			}
			BigDecimal valorSuplementaRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTAREA");
			BigDecimal valorSuplementadoRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTADOREA");
			if (valorSuplementaRea != null) {
				vo.setProperty("VLRSUPLEMENTAREA", BigDecimalUtil.valueOf(valorSuplementaRea.intValue()));
			}
			if (valorSuplementadoRea != null) {
				vo.setProperty("VLRSUPLEMENTADOREA", BigDecimalUtil.valueOf(valorSuplementadoRea.intValue()));
			}
		}
	}

	/**
	 * Validations run before any dependent rows are removed, so a rejected delete leaves scheduled
	 * events and predecessor links untouched. The order is: status and access checks, concluded
	 * project, launched service orders, active loans, requisition notes, and then the cleanup.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ProjetoHelper.validarStatusProjeto(event,
					"Não é permitido remover etapas de projetos com status '${status}'.");

			ControleAcessoProjetoUtils.validarAcaoEtapa(event,
					"Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover uma Etapa de Projeto.");

			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codProjeto = (BigDecimal) vo.getProperty("NUFAP");
			BigDecimal numEtapa = (BigDecimal) vo.getProperty("NUMETAPA");

			DynamicVO projetoVO = getProjeto(codProjeto);

			// A project with STATUS "C" blocks the delete even after ProjetoHelper's own status
			// check has passed.
			checarStatusProjeto(projetoVO);

			// Validar se já tem alguma os com etapa lançada
			JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
			jdbcWrapper.openSession();
			// A stage is considered in use as soon as any TCSITE row with this NUMETAPA belongs to
			// a TCSOSE order of the same NUFAP. One row is enough to reject the delete.
			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatement("SELECT 1 FROM TCSITE I"
							+ " INNER JOIN TCSOSE O ON (O.NUMOS = I.NUMOS) WHERE O.NUFAP = ?"
							+ " AND I.NUMETAPA = ?");
			pstm.setBigDecimal(1, codProjeto);
			pstm.setBigDecimal(2, numEtapa);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00502",
						new PersistenceException("Impossível remover Etapa, já existe Ordem de Servico lançada."));
			}

			// The loan check is skipped when the session property "fap.delete" is true. It
			// defaults to false, so a stage that has lent or borrowed a positive amount normally
			// cannot be removed.
			if (!JapeSession.getPropertyAsBoolean("fap.delete", Boolean.FALSE)) {
				BigDecimal vlrSuplementaRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTAREA");
				BigDecimal vlrSuplementadoRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTADOREA");
				if ((vlrSuplementaRea != null && vlrSuplementaRea.signum() > 0)
						|| (vlrSuplementadoRea != null && vlrSuplementadoRea.signum() > 0)) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00503",
							new PersistenceException("Impossível remover Etapa, ela participa de suplementação."));
				}
			}

			// Validar se a etapa possui nota de requisição
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Any EtapaPorRequisicao row for this project and stage, even a single one, blocks the
			// delete, and the message asks the user to remove the notes first.
			Collection etapasPorRequisicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EtapaPorRequisicao",
					"this.NUFAP = ? AND this.NUMETAPA = ?", new Object[] { codProjeto, numEtapa }));
			if (!etapasPorRequisicao.isEmpty()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00504",
						new PersistenceException("Já existe nota de requisição lançada para a etapa. "
								+ "Remova as notas primeiro."));
			}
			// Remove eventos agendados relacionados à etapa
			dwfEntityFacade.removeByCriteria(new FinderWrapper("EventoAgendado",
					"this.NUFAP = ? AND this.NUMETAPA = ?", new Object[] { codProjeto, numEtapa }));

			// After the EventoAgendado rows are cleared, this finder selects the EtapaPredecessora
			// links in which the stage being deleted appears as NUMETAPAPRED, so that other stages
			// no longer point at it.
			FinderWrapper finder = new FinderWrapper("EtapaPredecessora", //
					"this.NUFAP = ? AND this.NUMETAPAPRED = ?", //
					new Object[] { codProjeto, numEtapa });
			// Remove todas as etapas predecessoras que o projeto tem no qual a etapa
			// removida era a predecessora
			Collection predecessoras = dwfEntityFacade.findByDynamicFinder(finder);
			// Each link is removed through its own entity rather than by criteria, so the remove
			// goes through each link's entity.
			Iterator ite = predecessoras.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
				entity.remove();
			}
		} catch (Exception e) {
			// Every failure, including the SKError-registered ones above, leaves through
			// PersistenceException.throwMe so that the caller sees a persistence error.
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Normalises and validates a new stage. Budget and access checks run only while
	 * "validar.etapas.projeto" is true (the default). Defaults for CHAVEIMP, NUMSEQ and VALOR are
	 * applied after the checks, and the schedule limits are adjusted last.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO etapaVO = (DynamicVO) event.getVo();

			// When a caller has placed a map under "fap.ligacao.modelo_etapa", each inserted stage
			// records NUMETAPA → ETAPA_MODELO in it. This lets that caller relate new stages to
			// the model stages they came from.
			Map ligacaoEtapaModelo = (Map) JapeSession.getProperty("fap.ligacao.modelo_etapa");
			if (ligacaoEtapaModelo != null) {
				ligacaoEtapaModelo.put(etapaVO.asBigDecimal("NUMETAPA"), etapaVO.asBigDecimal("ETAPA_MODELO"));
			}

			ProjetoUtils.validaDescricaoEtapa(etapaVO, true);

			// TIPVALOR is forced to "H" on every insert, whatever the caller sent.
			etapaVO.setProperty("TIPVALOR", "H");

			// NUFAP and CODPROD must be present; the project lookups below depend on NUFAP.
			DynamicVOValidator.checkNotNull(etapaVO, new String[] { "NUFAP", "CODPROD" });

			// A caller can set "validar.etapas.projeto" to false to bypass the status, access,
			// value, date, parent and budget checks, but the defaults and the requirement check
			// below still run.
			Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto",
					Boolean.TRUE);
			if (validarEtapasProjeto) {
				ProjetoHelper.validarStatusProjeto(event,
						"Não é permitido incluir etapas em projetos com status '${status}'.");

				ControleAcessoProjetoUtils.validarAcaoEtapa(event,
						"Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir uma Etapa de Projeto.");

				BigDecimal codProjeto = (BigDecimal) etapaVO.getProperty("NUFAP");
				DynamicVO projetoVO = getProjeto(codProjeto);

				checarStatusProjeto(projetoVO);
				validaValores(event);
				checarDatasInicioFim(etapaVO);
				ProjetoUtils.validarEtapaPai(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPAPAI"));

				// The budget check adds the new stage's minutes to the minutes already totalled
				// over the project's stage tree. With 6000 minutes allocated, stages totalling
				// 5400 and a new stage worth 720 minutes, 6120 > 6000 and the insert is rejected;
				// a total of exactly 6000 passes.
				int totalAlocadoEmMinutosProjeto = ProjetoUtils.getTotalMinutosProjeto(codProjeto);

				DefaultTreeNode noEtapaRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
				TotalizadorTempoEtapas totalizadorTempoEtapas = new TotalizadorTempoEtapas(noEtapaRaiz,
						totalAlocadoEmMinutosProjeto);

				// A null VALOR reaches this conversion before the VALOR default below is applied.
				int valorEtapaEmMinutos = TimeUtils.time2Minutes((BigDecimal) etapaVO.getProperty("VALOR")).intValue();
				if (totalizadorTempoEtapas.getTotalMinutosEtapas() + valorEtapaEmMinutos > totalAlocadoEmMinutosProjeto) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00505",
							new PersistenceException(
									"Tempo alocado para o Projeto insuficiente para encaixar esta nova etapa: "
											+ etapaVO.getProperty("DESCRICAO")));
				}
			}

			// CHAVEIMP falls back to the stage's own NUMETAPA when not supplied.
			if (etapaVO.getProperty("CHAVEIMP") == null) {
				etapaVO.setProperty("CHAVEIMP", etapaVO.getProperty("NUMETAPA"));
			}

			// Only a missing NUMSEQ is generated, so an explicit sequence from the caller is kept
			// even if it collides with a sibling's.
			if (etapaVO.getProperty("NUMSEQ") == null) {
				etapaVO.setProperty("NUMSEQ", getNextNUMSEQ(event));
			}

			// Evitando que a etapa comece com valor nulo
			if (etapaVO.getProperty("VALOR") == null) {
				// TIPVALOR is set to "H" again together with the zero value.
				etapaVO.setProperty("VALOR", BigDecimal.ZERO);
				etapaVO.setProperty("TIPVALOR", "H");
			}

			// When EXIGEREQ is "S", the stage must be covered by a requirement before it can be
			// saved; see validaExistenciaDeRequisitosNaEtapa.
			if ("S".equals(etapaVO.asString("EXIGEREQ"))) {
				validaExistenciaDeRequisitosNaEtapa(etapaVO.asBigDecimal("NUFAP"), etapaVO.asBigDecimal("NUMETAPA"),
						event.getJdbcWrapper(), etapaVO.asString("DESCRICAO"));
			}

			// Runs last so that any date defaults it copies are based on the already validated
			// start and end dates.
			verificarAjusteLimitesCronograma(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Validates a stage change. Rules that involve hours and loans apply only to leaf stages,
	 * which are stages with no children in TCSFET. A non-leaf stage instead has all its value and
	 * loan fields cleared. The reavaliar flag tracks whether this hook changed the VO, and it is
	 * passed to ModifingFields once the branch has finished.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO etapaVO = (DynamicVO) event.getVo();
			// Unlike insert, update requires VALOR to be non-null as well as NUFAP.
			DynamicVOValidator.checkNotNull(etapaVO, new String[] { "NUFAP", "VALOR" });
			ProjetoUtils.validaDescricaoEtapa(etapaVO);

			BigDecimal codProjeto = (BigDecimal) etapaVO.getProperty("NUFAP");
			DynamicVO projetoVO = getProjeto(codProjeto);
			checarStatusProjeto(projetoVO);

			ModifingFields modifingFields = event.getModifingFields();

			// The conclusion guard applies only when CONCLUIDA is the sole field being changed to
			// "S". If other fields change in the same update, ProjetoUtils.podeConcluirEtapa is
			// not consulted.
			if (modifingFields.size() == 1 //
					&& modifingFields.isModifing("CONCLUIDA") //
					&& "S".equals(modifingFields.getNewValue("CONCLUIDA")) //
					&& !ProjetoUtils.podeConcluirEtapa(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00506",
						new PersistenceException(
								"Esta etapa não pode ser concluída, existem Ordens de Serviço abertas para ela."));

			}

			// Only the ProjetoHelper status check and the access check depend on this flag; the
			// concluded-project check above and the date check below always run.
			boolean validarAcesso = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarAcesso) {
				ProjetoHelper.validarStatusProjeto(event,
						"Não é permitido alterar etapas de projetos com status '${status}'.");

				ControleAcessoProjetoUtils.validarAcaoEtapa(event,
						"Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem alterar uma Etapa de Projeto.");
			}
			checarDatasInicioFim(etapaVO);

			boolean reavaliar = false;

			String descrEtapa = (String) etapaVO.getProperty("DESCRICAO");

			// ehFolha runs a COUNT query against TCSFET, so each update costs one extra query to
			// decide which branch applies.
			if (ehFolha(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"), event)) {

				// Once a leaf has actually lent hours (old VLRSUPLEMENTAREA not empty), its
				// SUPLEMENTA flag can no longer be switched away from "S". The next check does the
				// same for borrowed hours and SUPLEMENTADO.
				if (modifingFields.isModifing("SUPLEMENTA") //
						&& "S".equals(modifingFields.getOldValue("SUPLEMENTA")) //
						&& !BigDecimalUtil.isEmpty((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTAREA"))) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00507",
							new PersistenceException("A etapa " + descrEtapa
									+ " já cedeu horas em emprestimo. A configuração de suplementação não pode ser alterada."));
				}
				if (modifingFields.isModifing("SUPLEMENTADO") //
						&& "S".equals(modifingFields.getOldValue("SUPLEMENTADO")) //
						&& !BigDecimalUtil.isEmpty((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTADOREA"))) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00508",
							new PersistenceException("A etapa " + descrEtapa
									+ " já pegou horas como emprestimo. A configuração de suplementação não pode ser alterada."));
				}
				// validaValores runs only when one of the three planned amounts changes. Its
				// result becomes reavaliar, because it may null out a loan amount whose flag is
				// not "S".
				if (modifingFields.isModifingAny("VALOR,VLRSUPLEMENTA,VLRSUPLEMENTADO")) {
					reavaliar = validaValores(event);
					if (modifingFields.isModifing("VALOR")) {
						BigDecimal valorAnterior = (BigDecimal) modifingFields.getOldValue("VALOR");
						BigDecimal valorNovo = (BigDecimal) modifingFields.getNewValue("VALOR");

						BigDecimal vlrSuplementaReal = BigDecimalUtil.getValueOrZero(
								(BigDecimal) etapaVO.asBigDecimal("VLRSUPLEMENTAREA"));

						// Reducing the stage's hours is checked against the work already done.
						// Increasing them is checked against the project budget instead. An
						// unchanged VALOR takes the else branch.
						if (BigDecimalUtil.getValueOrZero(valorAnterior).compareTo( //
								BigDecimalUtil.getValueOrZero(valorNovo)) > 0) {

							if (etapaVO.asBigDecimal("VLRSUPLEMENTADOREA") != null) {
								// soma ao novo valor o tempo obtido por empréstimo, para que a
								// validação abaixo considere as horas realmente disponíveis na etapa
								valorNovo = valorNovo.add((BigDecimal) etapaVO.asBigDecimal("VLRSUPLEMENTADOREA"));
							}
							// Time already spent plus the minutes already lent must still fit in
							// the new value plus the borrowed hours, which are added to VALOR
							// before conversion. For example, if the new total converts to 420
							// minutes, 350 minutes are spent and 60 are lent, 410 ≤ 420 passes;
							// with 80 lent, 430 > 420 is rejected.
							int tempoConformidadeGastoEmMinutos = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto,
									(BigDecimal) etapaVO.getProperty("NUMETAPA"), event.getJdbcWrapper());

							// soma ao tempo gasto as horas já cedidas por empréstimo
							tempoConformidadeGastoEmMinutos = tempoConformidadeGastoEmMinutos
									+ TimeUtils.time2Minutes(vlrSuplementaReal).intValue();

							if (tempoConformidadeGastoEmMinutos > TimeUtils.time2Minutes(valorNovo).intValue()) {
								throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00510",
										new PersistenceException(
												"O novo valor de horas é menor que o total já executado de conformidade para a etapa: "
														+ descrEtapa));
							}
						} else { // abaixo nós somamos e subtraímos os valores para simular a mudança do
									// valor da etapa e ver se atende aos requisitos do projeto
							DefaultTreeNode noEtapaRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);

							// The stored old value is swapped for the new one in the tree total.
							// With allocated 5600, tree total 5400, old 600 and new 900 minutes,
							// 5400 - 600 + 900 = 5700 > 5600 and the update is rejected.
							int tempoTotalAlocadoProjeto = ProjetoUtils.getTotalMinutosProjeto(codProjeto);

							int totalMinutosEtapaAnterior = TimeUtils.time2Minutes(valorAnterior).intValue();
							int totalMinutosEtapaNovo = TimeUtils.time2Minutes(valorNovo).intValue();

							TotalizadorTempoEtapas totalizadorTempoEtapas = new TotalizadorTempoEtapas(noEtapaRaiz,
									tempoTotalAlocadoProjeto);
							if (totalizadorTempoEtapas.getTotalMinutosEtapas() - totalMinutosEtapaAnterior
									+ totalMinutosEtapaNovo > tempoTotalAlocadoProjeto) {
								throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00509",
										new PersistenceException(
												"O total de horas alocadas do Projeto é insuficiente para acomodar o novo valor de horas da etapa: "
														+ descrEtapa));
							}
						}
					}
				}

				// Only a decrease of the borrowed amount is checked, because giving back borrowed
				// hours could leave fewer hours than already executed. The comparison is made with
				// doubleValue.
				if (modifingFields.isModifing("VLRSUPLEMENTADOREA")) {
					BigDecimal newValue = BigDecimalUtil
							.getValueOrZero((BigDecimal) modifingFields.getNewValue("VLRSUPLEMENTADOREA"));

					BigDecimal oldValue = BigDecimalUtil
							.getValueOrZero((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTADOREA"));

					if (newValue.doubleValue() < oldValue.doubleValue()) {
						int tempoConformidadeGastoEmMinutos = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto,
								(BigDecimal) etapaVO.getProperty("NUMETAPA"), event.getJdbcWrapper());

						BigDecimal horasLocais = TimeUtils.time2Minutes(
								BigDecimalUtil.getValueOrZero((BigDecimal) etapaVO.asBigDecimal("VALOR")));
						BigDecimal horasCedidas = TimeUtils.time2Minutes(BigDecimalUtil
								.getValueOrZero((BigDecimal) etapaVO.asBigDecimal("VLRSUPLEMENTAREA")));
						BigDecimal horasObtidas = TimeUtils.time2Minutes(BigDecimalUtil
								.getValueOrZero((BigDecimal) etapaVO.asBigDecimal("VLRSUPLEMENTADOREA")));

						// Available minutes are local + borrowed - lent, using the new VO values.
						// For example, 480 + 60 - 120 = 420 against 450 minutes executed is
						// rejected, while 420 against 400 passes.
						if ((horasLocais.intValue() + horasObtidas.intValue() - horasCedidas.intValue()) < tempoConformidadeGastoEmMinutos) {
							throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00511",
									new PersistenceException(
											"Horas alocadas + Horas Obtidas - Horas cedidas é menor que a qtd. horas já executada para a etapa '"
													+ descrEtapa + "'."));
						}
					}
				}

				// History is recorded only for leaves of projects in status "P", and only when the
				// session property "etapa.projeto.salvar.historico" is the string "true". The
				// snapshot copies the old VO, so HistoricoEtapa stores the state before this
				// change together with the logged-in user and the current time.
				if ("P".equals(projetoVO.getProperty("STATUS"))
						&& Boolean.parseBoolean((String) JapeSession.getProperty("etapa.projeto.salvar.historico", //
								"false"))) {

					UsuarioVO usuarioLogadoVO = (UsuarioVO) JapeSessionContext.getRequiredProperty("usuarioVO");

					DynamicVO histEtapaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.getDefaultValueObjectInstance("HistoricoEtapa");

					DynamicVO oldEtapaVO = (DynamicVO) event.getOldVO();

					oldEtapaVO.copyPersistentPropertiesTo(histEtapaVO);
					histEtapaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					histEtapaVO.setProperty("CODUSU", usuarioLogadoVO.getCODUSU());

					EntityFacadeFactory.getDWFFacade().createEntity("HistoricoEtapa", (EntityVO) histEtapaVO);
				}

			} else {  // limpando valores que não estão na folha 
				// A non-leaf stage may not carry hours or loans of its own. Every non-empty amount
				// is zeroed and both loan flags are reset to "N", and each such change sets
				// reavaliar.
				if (!BigDecimalUtil.isEmpty((BigDecimal) etapaVO.getProperty("VALOR"))) {
					etapaVO.setProperty("VALOR", BigDecimalUtil.ZERO_VALUE);
					reavaliar = true;
				}

				if (!BigDecimalUtil.isEmpty((BigDecimal) etapaVO.getProperty("VLRSUPLEMENTA"))) {
					etapaVO.setProperty("VLRSUPLEMENTA", BigDecimalUtil.ZERO_VALUE);
					reavaliar = true;
				}

				if (!BigDecimalUtil.isEmpty((BigDecimal) etapaVO.getProperty("VLRSUPLEMENTADO"))) {
					etapaVO.setProperty("VLRSUPLEMENTADO", BigDecimalUtil.ZERO_VALUE);
					reavaliar = true;
				}

				if (!BigDecimalUtil.isEmpty((BigDecimal) etapaVO.getProperty("VLRSUPLEMENTAREA"))) {
					etapaVO.setProperty("VLRSUPLEMENTAREA", BigDecimalUtil.ZERO_VALUE);
					reavaliar = true;
				}

				if (!BigDecimalUtil.isEmpty((BigDecimal) etapaVO.getProperty("VLRSUPLEMENTADOREA"))) {
					etapaVO.setProperty("VLRSUPLEMENTADOREA", BigDecimalUtil.ZERO_VALUE);
					reavaliar = true;
				}

				if ("S".equals(etapaVO.getProperty("SUPLEMENTA"))) {
					etapaVO.setProperty("SUPLEMENTA", "N");
					reavaliar = true;
				}

				if ("S".equals(etapaVO.getProperty("SUPLEMENTADO"))) {
					etapaVO.setProperty("SUPLEMENTADO", "N");
					reavaliar = true;
				}
			}

			// This sets the flag to the value reached above, which may be false.
			// verificarAjusteLimitesCronograma runs afterwards and only ever raises it to true, so
			// it cannot undo a true set here.
			modifingFields.setReavaliate(reavaliar);

			// The requirement check runs only when EXIGEREQ itself is changing to "S". A stage
			// that already had "S" is not checked again.
			if (modifingFields.isModifing("EXIGEREQ") && "S".equals(etapaVO.asString("EXIGEREQ"))) {
				validaExistenciaDeRequisitosNaEtapa(etapaVO.asBigDecimal("NUFAP"), etapaVO.asBigDecimal("NUMETAPA"),
						event.getJdbcWrapper(), descrEtapa);
			}

			verificarAjusteLimitesCronograma(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Compares start and end only within the same schedule (early with early, late with late), and
	 * each pair is checked only when both dates are present. Equal dates pass because after() is
	 * strict.
	 */
	private void checarDatasInicioFim(DynamicVO vo) throws Exception {
		Timestamp inicioCedo = (Timestamp) vo.getProperty("DTCEDOINIPREV");
		Timestamp inicioTarde = (Timestamp) vo.getProperty("DTTARDEINIPREV");
		Timestamp finalCedo = (Timestamp) vo.getProperty("DTCEDOFIMPREV");
		Timestamp finalTarde = (Timestamp) vo.getProperty("DTTARDEFIMPREV");

		String descrEtapa = (String) vo.getProperty("DESCRICAO");

		if (inicioCedo != null && finalCedo != null) {
			if (inicioCedo.after(finalCedo)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00512",
						new PersistenceException("A data prevista inicial não pode ser maior que a data prevista final. Etapa: "
								+ descrEtapa));
			}
		}

		if (inicioTarde != null && finalTarde != null) {
			if (inicioTarde.after(finalTarde)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00513",
						new PersistenceException("A data limite inicial não pode ser maior que a data limite final. Etapa: "
								+ descrEtapa));
			}
		}
	}

	private void checarDatas(DynamicVO vo) throws Exception {
		Timestamp inicioCedo = (Timestamp) vo.getProperty("DTCEDOINIPREV");
		Timestamp inicioTarde = (Timestamp) vo.getProperty("DTTARDEINIPREV");
		Timestamp finalCedo = (Timestamp) vo.getProperty("DTCEDOFIMPREV");
		Timestamp finalTarde = (Timestamp) vo.getProperty("DTTARDEFIMPREV");
		String descrEtapa = (String) vo.getProperty("DESCRICAO");

		if (inicioCedo == null || inicioTarde == null || finalCedo == null || finalTarde == null) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00514",
					new PersistenceException("O cronograma da Etapa " + descrEtapa + ", deve ser definido."));
		}

		if (inicioCedo.after(inicioTarde) || inicioTarde.after(finalCedo)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00515",
					new PersistenceException("Datas previstas de inicio inconsistentes. Etapa: " + descrEtapa));
		}

		if (finalCedo.after(finalTarde)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00516",
					new PersistenceException("Datas previstas de finalização inconsistentes. Etapa: " + descrEtapa));
		}
	}

	/**
	 * Blocks any change to stages of a project whose STATUS is "C".
	 */
	private void checarStatusProjeto(DynamicVO projetoVO) throws Exception {
		if ("C".equals(projetoVO.getProperty("STATUS"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00517",
					new PersistenceException("Projeto já concluído. Não pode ser alterado."));
		}
	}

	/**
	 * Returns true when no TCSFET row of the project has this stage as NUMETAPAPAI. A count of 0
	 * or a missing row both count as a leaf.
	 */
	private boolean ehFolha(BigDecimal codProjeto, BigDecimal numeroEtapa, PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
		jdbcWrapper.openSession();
		PreparedStatement pstm = jdbcWrapper
				.getPreparedStatement("SELECT COUNT(1) FROM TCSFET WHERE NUFAP = ? AND NUMETAPAPAI = ?");
		pstm.setBigDecimal(1, codProjeto);
		pstm.setBigDecimal(2, numeroEtapa);
		ResultSet rset = pstm.executeQuery();
		boolean result = true;
		if (rset.next()) {
			result = rset.getInt(1) <= 0;
		}

		return result;
	}

	/**
	 * Numbers a new stage after its siblings, the rows with the same NUFAP and NUMETAPAPAI. If the
	 * siblings' highest NUMSEQ is 4, the new stage gets 5; with no siblings the query's fallback
	 * of 0 gives 1. Two inserts that read the maximum before either commits can get the same
	 * number.
	 */
	private BigDecimal getNextNUMSEQ(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuFAP = (BigDecimal) vo.asBigDecimal("NUFAP");
		BigDecimal numEtapaPai = (BigDecimal) vo.asBigDecimal("NUMETAPAPAI");

		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT nullValue(MAX(NUMSEQ), 0)");
		sql.appendSql(" FROM TCSFET");
		sql.appendSql(" WHERE NUFAP = ?");
		sql.appendSql(" AND NUMETAPAPAI = ?");

		sql.addParameter(nuFAP);
		sql.addParameter(numEtapaPai);

		ResultSet rset = sql.executeQuery();
		BigDecimal numSeq;
		if (rset.next()) {
			numSeq = (BigDecimal) rset.getBigDecimal(1);
			numSeq = numSeq.add(BigDecimal.ONE);
		} else {
			numSeq = BigDecimal.ONE;
		}

		return numSeq;
	}

	/**
	 * Looks up the ProjetoServico row by primary key and returns it as a value object, which is
	 * read here for STATUS.
	 */
	private DynamicVO getProjeto(BigDecimal codProjeto) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", codProjeto);
	}

	/**
	 * Passes without further checks when the project has any TCSREQ row with TODAETAPA = 'S',
	 * since such a requirement covers every stage. Otherwise a TCSREE row must link a requirement
	 * to this specific stage.
	 */
	private void validaExistenciaDeRequisitosNaEtapa(BigDecimal nuFap, BigDecimal numEtapa, JdbcWrapper jdbc,
			String nomeEtapa) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.addParameter(nuFap);
		ResultSet rs = sql.executeQuery("SELECT 1 FROM TCSREQ WHERE TODAETAPA = 'S' AND NUFAP = ?");
		if (rs.next()) {
			// se existe é porque um requisito é "ratiado" na etapa, não é necessário
			// validar mais nada
			return;
		}

		// The NativeSql parameters accumulate: NUFAP is already bound from the first query, so
		// only NUMETAPA is appended for the second placeholder.
		sql.addParameter(numEtapa);
		rs = sql.executeQuery("SELECT 1 FROM TCSREE WHERE NUFAP = ? AND NUMETAPA = ?");
		if (!rs.next()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00518",
					new PersistenceException("Etapa: " + numEtapa + " - " + nomeEtapa + " não possui requisitos."));
		}
	}

	/**
	 * Checks VALOR and the loan amounts after treating nulls as zero. It returns true only when it
	 * cleared VLRSUPLEMENTA or VLRSUPLEMENTADO because the matching flag is not "S", which tells
	 * the caller that the VO was changed.
	 */
	private boolean validaValores(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal valor = (BigDecimal) BigDecimalUtil
				.getValueOrZero((BigDecimal) vo.getProperty("VALOR"));

		BigDecimal valorSuplementa = BigDecimalUtil
				.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTA"));// disponivel

		BigDecimal valorSuplementado = BigDecimalUtil
				.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADO"));// máximo

		BigDecimal valorSuplementaReal = BigDecimalUtil
				.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTAREA"));// emprestado 

		BigDecimal valorSuplementadoReal = BigDecimalUtil
				.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADOREA"));// obtido

		// TimeUtils.isValidTime must accept VALOR; a null VALOR was turned into zero above and is
		// checked as zero.
		if (!TimeUtils.isValidTime(valor)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00519",
					new PersistenceException("Valor da Etapa não é um valor em horas válido."));
		}

		boolean reavaliar = false;

		// When the stage lends hours ("S"), the offer must be positive, a valid time, no larger
		// than VALOR and no smaller than what was already lent. With VALOR at 240 minutes, an
		// offer of 300 is rejected; with 100 already lent, an offer of 90 is rejected.
		if ("S".equals(vo.getProperty("SUPLEMENTA"))) {
			if (valorSuplementa.doubleValue() <= 0.0D) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00520",
						new PersistenceException("Valor disponível para empréstimo não pode ser vazio."));
			}
			if (!TimeUtils.isValidTime(valorSuplementa)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00521",
						new PersistenceException("Valor disponível para emprestimo não é um valor em horas válido."));
			}
			if (TimeUtils.time2Minutes(valorSuplementa).compareTo(TimeUtils.time2Minutes(valor)) > 0) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00522",
						new PersistenceException("Valor disponível para empréstimo não pode ser maior que o tempo total da Etapa."));
			}
			if (TimeUtils.time2Minutes(valorSuplementa)
					.compareTo(TimeUtils.time2Minutes(valorSuplementaReal)) < 0) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00523",
						new PersistenceException("Valor disponível para empréstimo menor que o valor já emprestado."));
			}
		} else if (vo.getProperty("VLRSUPLEMENTA") != null) {
			// Lending is off, so a leftover offer is cleared. VLRSUPLEMENTAREA is left as it is.
			vo.setProperty("VLRSUPLEMENTA", null);
			reavaliar = true;
		}

		// When the stage borrows ("S"), the borrowing limit must be positive, a valid time and no
		// smaller than what was already borrowed. Unlike the lending side, it is not capped by
		// VALOR.
		if ("S".equals(vo.getProperty("SUPLEMENTADO"))) {
			if (valorSuplementado.doubleValue() <= 0.0D) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00524",
						new PersistenceException("Valor máximo à coletar como empréstimo não pode ser vazio."));
			}
			if (!TimeUtils.isValidTime(valorSuplementado)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00525",
						new PersistenceException("Valor máximo a coletar como empréstimo não é um valor em horas válido."));
			}
			if (TimeUtils.time2Minutes(valorSuplementado)
					.compareTo(TimeUtils.time2Minutes(valorSuplementadoReal)) < 0) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00526",
						new PersistenceException("Valor máximo a coletar como empréstimo menor que o valor já coletado."));
			}
		} else if (vo.getProperty("VLRSUPLEMENTADO") != null) {
			vo.setProperty("VLRSUPLEMENTADO", null);
			reavaliar = true;
		}

		return reavaliar;
	}

	/**
	 * Controlled by the parameter "fap.etapa.cronograma.limite.automatico". When on, it makes the
	 * late dates follow the early ones: on insert it fills only a missing late date, and on update
	 * it overwrites the late date whenever the matching early date changes.
	 */
	private void verificarAjusteLimitesCronograma(PersistenceEvent event) throws Exception {
		final boolean ajustarLimitesCronograma = MGECoreParameter
				.getParameterAsBoolean("fap.etapa.cronograma.limite.automatico");
		if (ajustarLimitesCronograma) {

			// ModifingFields is read only for updates (type 4). On insert it stays null, and the
			// type checks below make sure it is never dereferenced in that case.
			int type = event.getType();

			ModifingFields modifingFields = null;

			// 4 = alteração
			if (type == 4) {
				modifingFields = event.getModifingFields();
			}

			DynamicVO vo = (DynamicVO) event.getVo();

			boolean reavaliate = false;

			// 0 = inclusão, 4 = alteração
			if ((type == 0 && vo.getProperty("DTTARDEINIPREV") == null) //
					|| ((type == 4 && modifingFields.isModifing("DTCEDOINIPREV")))) {

				// Copies even a null early date, so an update that clears DTCEDOINIPREV also
				// clears DTTARDEINIPREV.
				vo.setProperty("DTTARDEINIPREV", vo.getProperty("DTCEDOINIPREV"));
				reavaliate = true;
			}

			if ((type == 0 && vo.getProperty("DTTARDEFIMPREV") == null) //
					|| ((type == 4 && modifingFields.isModifing("DTCEDOFIMPREV")))) {

				vo.setProperty("DTTARDEFIMPREV", vo.getProperty("DTCEDOFIMPREV"));
				reavaliate = true;
			}

			// On insert there is no ModifingFields to flag, and the copied dates stay only in the
			// VO being inserted.
			if (modifingFields != null && reavaliate) {
				modifingFields.setReavaliate(reavaliate);
			}
		}
	}
}
