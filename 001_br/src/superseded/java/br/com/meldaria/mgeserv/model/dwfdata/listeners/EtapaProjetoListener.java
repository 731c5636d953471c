/*
 * Enforces and maintains rules for project stages (etapas) of the "EtapaProjeto" entity around
 * persistence events. The insert, update and delete hooks check project status, access rights,
 * date order, hour budgets and loan ("suplementação") consistency, and throw PersistenceException
 * to block the operation. beforeInsert, beforeUpdate and beforeDelete route every failure through
 * PersistenceException.throwMe. Stages form a tree through NUMETAPAPAI, and hours are kept only on
 * leaf stages: adding a child zeroes its parent, and updating a non-leaf stage clears its values.
 * Session properties such as validar.etapas.projeto and fap.delete, and the global parameter
 * fap.etapa.cronograma.limite.automatico, change what runs.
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

/**
 * Holds no state apart from the constant. Each hook reads the stage from event.getVo() and queries
 * through the event's JdbcWrapper or the DWF entity facade.
 */
public class EtapaProjetoListener extends PersistenceEventAdapter {
	
	/**
	 * NUMETAPAPAI value that marks a top-level stage; afterInsert compares against it to decide
	 * whether there is a parent row to zero.
	 */
	private static final BigDecimal ETAPA_RAIZ 						= BigDecimalUtil.valueOf(99999L);

	/**
	 * After a child stage is stored, clears its parent's budget so that hours stay only on leaves.
	 * The parent's VALOR becomes zero and the four loan fields become null, and the result is
	 * written back through setValueObject.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo 			    = (DynamicVO) event.getVo();
		BigDecimal numEtapaPai 		= vo.asBigDecimal("NUMETAPAPAI");
		
		// Não é raiz?
		if ( ! ETAPA_RAIZ.equals(numEtapaPai) ) {
			// The lookup and the write run in a separately opened JapeSession, which is closed in
			// finally even when the parent is not found or the write fails.
			JapeSession.SessionHandle hnd = null;
			
			try {
				hnd 							= JapeSession.open();
				EntityFacade dwfEntityFacade    = EntityFacadeFactory.getDWFFacade();
				BigDecimal nuFAP 				= vo.asBigDecimal("NUFAP");
				// The primary key is (NUFAP, NUMETAPA), so the parent is looked up in the same
				// project with numEtapaPai as its stage number.
				PersistentLocalEntity etapaProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] {nuFAP, numEtapaPai});
				DynamicVO etapaProjetoVO 				 = (DynamicVO) etapaProjetoEntity.getValueObject();

				// Zerar a etapa pai
				etapaProjetoVO.setProperty("VALOR", BigDecimal.ZERO); 
				etapaProjetoVO.setProperty("VLRSUPLEMENTA", null); 
				etapaProjetoVO.setProperty("VLRSUPLEMENTADO", null); 
				etapaProjetoVO.setProperty("VLRSUPLEMENTAREA", null); 
				etapaProjetoVO.setProperty("VLRSUPLEMENTADOREA", null); 
				etapaProjetoEntity.setValueObject((EntityVO) etapaProjetoVO);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * When the DAO reports database type 1, truncates loaded amounts to whole numbers with
	 * intValue. For example, 7.9 becomes 7 and -2.5 becomes -2. Null values stay null, and VALOR,
	 * VLRSUPLEMENTA and VLRSUPLEMENTADO are touched only when TIPVALOR is not "P".
	 */
	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		if (event.getTargetDAO().getDatabaseType() == 1) {
			DynamicVO vo = (DynamicVO) event.getVo();
			if (!"P".equals(vo.getProperty("TIPVALOR"))) {
				BigDecimal valor 				= (BigDecimal) vo.getProperty("VALOR");
				BigDecimal valorSuplementa 		= (BigDecimal) vo.getProperty("VLRSUPLEMENTA");
				BigDecimal valorSuplementado 	= (BigDecimal) vo.getProperty("VLRSUPLEMENTADO");
				if (valor != null) {
					vo.setProperty("VALOR", BigDecimalUtil.valueOf(valor.intValue()));
				}
				if (valorSuplementa != null) {
					vo.setProperty("VLRSUPLEMENTA", BigDecimalUtil.valueOf(valorSuplementa.intValue()));
				}
				if (valorSuplementado != null) {
					vo.setProperty("VLRSUPLEMENTADO", BigDecimalUtil.valueOf(valorSuplementado.intValue()));
				}
			}
			// These two real-loan fields are read outside the TIPVALOR check, so they are
			// truncated whatever TIPVALOR holds.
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
	 * Refuses the deletion in any of these cases: the project status or the user's role forbids
	 * it, the project is concluded ("C"), service orders or requisition notes already reference
	 * the stage, or the stage takes part in a loan. Scheduled events and predecessor links are
	 * removed only after every check passes, so a refused deletion leaves them untouched.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover etapas de projetos com status '${status}'.");
			ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover uma Etapa de Projeto.");
			
			DynamicVO vo 		 	 = (DynamicVO) event.getVo(); 
			BigDecimal codProjeto 	 = (BigDecimal) vo.getProperty("NUFAP");
			BigDecimal numEtapa 	 = (BigDecimal) vo.getProperty("NUMETAPA");
			DynamicVO projetoVO      = getProjeto(codProjeto);

			this.checarStatusProjeto(projetoVO);
			
			// 	Validar se já foram lançadas OS's a esta etapa
			JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Any row joining TCSITE to TCSOSE for this project and stage number means a service
			// order already uses the stage; a single match is enough to refuse.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSITE I INNER JOIN TCSOSE O ON (O.NUMOS = I.NUMOS) WHERE O.NUFAP = ? AND I.NUMETAPA = ?");
			pstm.setBigDecimal(1, codProjeto);
			pstm.setBigDecimal(2, numEtapa);
			ResultSet rset = pstm.executeQuery();
						
			if (rset.next()) {
				throw new PersistenceException("Impossível remover Etapa, já existe Ordem de Servico lançada.");
			}
			
			// Validação ignorada quando a propriedade fap.delete estiver ativa na sessão
			if (!JapeSession.getPropertyAsBoolean("fap.delete", Boolean.FALSE)) {
				// 	Validar se a etapa participa de suplementação de alguma maneira
				BigDecimal vlrSuplementaRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTAREA");
				// Null amounts count as no participation, and zero or negative ones do not block
				// either.
				BigDecimal vlrSuplementadoRea = (BigDecimal) vo.getProperty("VLRSUPLEMENTADOREA");
				// Any positive amount, including fractions below 1 (such as 0.5), blocks removal.
				if ( (vlrSuplementaRea != null && vlrSuplementaRea.signum() > 0) || (vlrSuplementadoRea != null && vlrSuplementadoRea.signum() > 0) ) {
					throw new PersistenceException("Impossível remover Etapa, ela participa de suplementação.");
				}
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// 	Validar se a etapa tem nota de requisição
			Collection etapasPorRequisicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EtapaPorRequisicao", "this.NUFAP = ? AND this.NUMETAPA = ?", new Object[] {codProjeto, numEtapa}));
			// Requisition notes are not deleted here; they must be removed beforehand, unlike the
			// scheduled events that are removed below.
			if (!etapasPorRequisicao.isEmpty()) {
				throw new PersistenceException("Já existe nota de requisição lançada para a etapa. Remova as notas primeiro.");
			}
			// 	Removendo os eventos agendados da etapa
			dwfEntityFacade.removeByCriteria(new FinderWrapper("EventoAgendado", "this.NUFAP = ? AND this.NUMETAPA = ?", new Object[] {codProjeto, numEtapa}));
			
			// 	Removendo as ligações em que a etapa é predecessora
			FinderWrapper finder 			= new FinderWrapper("EtapaPredecessora", "this.NUFAP = ? AND this.NUMETAPAPRED = ?", new Object[] { codProjeto, numEtapa });
			Collection predecessoras 		= dwfEntityFacade.findByDynamicFinder(finder);
			Iterator ite 			 		= predecessoras.iterator();
			PersistentLocalEntity entity 	= null;
			// Removes, one entity at a time, each link where this stage is the predecessor
			// (NUMETAPAPRED). Links where it is the successor are not touched here.
			while (ite.hasNext()) {
				entity = (PersistentLocalEntity) ite.next();
				entity.remove();
			}
		} catch (Exception e) {
			// Rethrows every caught exception through throwMe, including the PersistenceExceptions
			// raised above.
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Validates a new stage and fills its defaults before it is stored. The status, access, value,
	 * date, parent and budget checks run only while the session context property
	 * validar.etapas.projeto is true, which is the default. The template map, description check,
	 * TIPVALOR, not-null check, defaults, requirement check and schedule adjustment always run.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO etapaVO = (DynamicVO) event.getVo();
			
			// When a Map is stored under fap.ligacao.modelo_etapa in the session, each inserted
			// stage adds its NUMETAPA as a key with its ETAPA_MODELO as the value, so whoever
			// holds that map can read the pairs after the insert.
			Map ligacaoEtapaModelo = (Map) JapeSession.getProperty("fap.ligacao.modelo_etapa");
			if (ligacaoEtapaModelo != null) {
				ligacaoEtapaModelo.put(etapaVO.asBigDecimal("NUMETAPA"), etapaVO.asBigDecimal("ETAPA_MODELO"));
			}
			
			ProjetoUtils.validaDescricaoEtapa(etapaVO, true);
			
			// TIPVALOR is forced to "H" on every new stage before any check, which overwrites a
			// value supplied by the caller.
			etapaVO.setProperty("TIPVALOR", "H");
			DynamicVOValidator.checkNotNull(etapaVO, new String[] {"NUFAP", "CODPROD"});

			Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarEtapasProjeto) {
			
				ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir etapas em projetos com status '${status}'.");
				ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir uma Etapa de Projeto.");
				
				BigDecimal codProjeto                = (BigDecimal) etapaVO.getProperty("NUFAP");
				DynamicVO  projetoVO                 = getProjeto(codProjeto); 
				
				
				//Verifica Status do projeto
				this.checarStatusProjeto(projetoVO);
			
				//1. Valida valores
				validaValores(event);
				
				//2. Verifica consistencia datas
				this.checarDatasInicioFim(etapaVO);
				
				//3. Pegar etapa pai
				ProjetoUtils.validarEtapaPai(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPAPAI"));
				
				//4. Ler etapas do projeto
				int totalAlocadoEmMinutosProjeto = ProjetoUtils.getTotalMinutosProjeto(codProjeto);
				// Builds the project's stage tree; TotalizadorTempoEtapas then sums the minutes
				// its stages already hold.
				DefaultTreeNode noEtapaRaiz = ArvoreEtapa.montaArvore(codProjeto, 1);
				
				// Para validar se a nova supera o limite, considere todas as etapas e a nova.
				TotalizadorTempoEtapas totalizadorTempoEtapas = new TotalizadorTempoEtapas(noEtapaRaiz, totalAlocadoEmMinutosProjeto);
				
				// Example: the project has 6000 minutes allocated and its stages already hold
				// 5400. A new VALOR worth 720 minutes gives 5400 + 720 = 6120, which exceeds 6000,
				// so the insert is refused; a stage worth 600 minutes fits exactly.
				int valorEtapaEmMinutos = TimeUtils.time2Minutes((BigDecimal) etapaVO.getProperty("VALOR")).intValue();				
				if (totalizadorTempoEtapas.getTotalMinutosEtapas() + valorEtapaEmMinutos > totalAlocadoEmMinutosProjeto) {
					throw new PersistenceException("Tempo alocado para o Projeto insuficiente para encaixar esta nova etapa: " + etapaVO.getProperty("DESCRICAO"));
				}
			}
			
			// The defaults fill only missing values. CHAVEIMP copies NUMETAPA, NUMSEQ takes the
			// next sibling sequence, and a missing VALOR becomes zero hours of type "H".
			if (etapaVO.getProperty("CHAVEIMP") == null) {
				etapaVO.setProperty("CHAVEIMP", etapaVO.getProperty("NUMETAPA"));
			}
			if (etapaVO.getProperty("NUMSEQ") == null) {
				etapaVO.setProperty("NUMSEQ", getNextNUMSEQ(event));
			}
			if (etapaVO.getProperty("VALOR") == null) {
				etapaVO.setProperty("VALOR", BigDecimal.ZERO);
				etapaVO.setProperty("TIPVALOR", "H");
			}
			// With EXIGEREQ set to "S", the stage must already be covered by requirements, either
			// a project-wide one or one tied to this stage.
			if ("S".equals(etapaVO.asString("EXIGEREQ"))) {
				validaExistenciaDeRequisitosNaEtapa(etapaVO.asBigDecimal("NUFAP"), etapaVO.asBigDecimal("NUMETAPA"), event.getJdbcWrapper(), etapaVO.asString("DESCRICAO"));	
			}
			
			// When the automatic schedule-limit parameter is on, fills missing late start and end
			// dates from the early ones.
			verificarAjusteLimitesCronograma(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Validates a changed stage. For a leaf stage, hour and loan changes are checked against
	 * executed time and the project budget, and history may be saved. For a non-leaf stage, all
	 * hour and loan values are cleared. The re-evaluate flag on ModifingFields is set from whether
	 * this hook changed any values itself.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO etapaVO = (DynamicVO) event.getVo();

			DynamicVOValidator.checkNotNull(etapaVO, new String[] {"NUFAP", "VALOR"});
			
			ProjetoUtils.validaDescricaoEtapa(etapaVO);
			
			BigDecimal codProjeto = (BigDecimal) etapaVO.getProperty("NUFAP");
			DynamicVO projetoVO   = getProjeto(codProjeto);

			//Verifica Status do projeto
			this.checarStatusProjeto(projetoVO);
			
			ModifingFields modifingFields = event.getModifingFields();
			// Concluding the stage is checked only when CONCLUIDA is the sole modified field and
			// its new value is "S"; ProjetoUtils.podeConcluirEtapa must then allow it.
			if (modifingFields.size() == 1 && modifingFields.isModifing("CONCLUIDA") && "S".equals(modifingFields.getNewValue("CONCLUIDA"))) {
				if (!ProjetoUtils.podeConcluirEtapa(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"))) {
					throw new PersistenceException("Esta etapa não pode ser concluída, existem Ordens de Serviço abertas para ela.");
				}
			}
			
			// This is the same session switch as in beforeInsert, but here it gates only the
			// status and access checks; the budget and loan checks below run regardless.
			boolean validarAcesso = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarAcesso) {
				//Verifica acesso para alterar a etapa, típico controle de stakeholder
		        ProjetoHelper.validarStatusProjeto(event, "Não é permitido alterar etapas de projetos com status '${status}'.");
		        ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem alterar uma Etapa de Projeto.");
			}
			
			// Checa se a data informada está consistente
			this.checarDatasInicioFim(etapaVO);
            boolean reavaliar = false;
            String descrEtapa = (String) etapaVO.getProperty("DESCRICAO");
            
            // A stage counts as a leaf when no row in TCSFET names it as the parent within the
            // same project.
            if (ehFolha(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"), event)) {
            	//Alterando para não, verifica se temp. usado em emprestimo emprestado
    			if (modifingFields.isModifing("SUPLEMENTA") && "S".equals(modifingFields.getOldValue("SUPLEMENTA")) && !BigDecimalUtil.isEmpty((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTAREA"))) {
    				// Reached when SUPLEMENTA changes away from "S" while the old real lent amount
    				// is not empty; once hours have been lent, the flag is locked. The same rule
    				// applies below to SUPLEMENTADO when hours have been borrowed.
    				throw new PersistenceException("A etapa "+descrEtapa+ " já cedeu horas em emprestimo. A configuração de suplementação não pode ser alterada.");
    			}
    			if (modifingFields.isModifing("SUPLEMENTADO") && "S".equals(modifingFields.getOldValue("SUPLEMENTADO")) && !BigDecimalUtil.isEmpty((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTADOREA"))) {
    				throw new PersistenceException("A etapa "+descrEtapa+ " já pegou horas como emprestimo. A configuração de suplementação não pode ser alterada.");
    			}
    			//Se alterou o valor de horas para etapa ou as de suplemento
    			if (modifingFields.isModifingAny("VALOR,VLRSUPLEMENTA,VLRSUPLEMENTADO")) {
    				// validaValores may null out a loan ceiling whose flag is off; its result
    				// feeds the re-evaluate flag.
    				reavaliar = validaValores(event);
    				if (modifingFields.isModifing("VALOR")) {
    					BigDecimal valorAnterior = (BigDecimal) modifingFields.getOldValue("VALOR");
    					BigDecimal valorNovo = (BigDecimal) modifingFields.getNewValue("VALOR");
    					BigDecimal vlrSuplementaReal = BigDecimalUtil.getValueOrZero(etapaVO.asBigDecimal("VLRSUPLEMENTAREA"));
    					
    					// Null old or new values count as zero here. An unchanged value, or a
    					// change from null to any value, takes the increase branch.
    					if (BigDecimalUtil.getValueOrZero(valorAnterior).compareTo(BigDecimalUtil.getValueOrZero(valorNovo)) > 0) {
    						//Se está reduzindo o valor da etapa, verifica as horas gastas em conformidade por etapa sem pegar vlr. emprestado.
    						//Tem que considerar o empréstimo pois este não é alterado quando o valor da etapa o é.
    						//Então tem que considerar o suplemento real, pois isso altera o valor dispoível.
    						if (etapaVO.asBigDecimal("VLRSUPLEMENTADOREA") != null) {
    							valorNovo = valorNovo.add(etapaVO.asBigDecimal("VLRSUPLEMENTADOREA"));
    						}
    						
    						// Example of the reduction check: the new VALOR plus borrowed hours
    						// comes to 720 minutes. If 500 minutes were already executed and 300
    						// were lent (VLRSUPLEMENTAREA), then 800 exceeds 720 and the change is
    						// refused.
    						int tempoConformidadeGastoEmMinutos = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"), event.getJdbcWrapper());
    						tempoConformidadeGastoEmMinutos = tempoConformidadeGastoEmMinutos + TimeUtils.time2Minutes(vlrSuplementaReal).intValue();
    						
    						if (tempoConformidadeGastoEmMinutos > TimeUtils.time2Minutes(valorNovo).intValue()) {
    							throw new PersistenceException("O novo valor de horas é menor que o total já executado de conformidade para a etapa: " + descrEtapa);
    						}
    					
    					} else {//Se está aumentando o valor de horas da etapa
    						
    						// The old value is swapped for the new one in the stage total.
    						// Example: stages hold 5400 minutes and the old value is 600. A new
    						// value of 900 gives 5400 - 600 + 900 = 5700, which fits a 6000-minute
    						// project; a new value of 1300 gives 6100 and is refused.
    						DefaultTreeNode noEtapaRaiz = ArvoreEtapa.montaArvore(codProjeto, 1);
    						int tempoTotalAlocadoProjeto = ProjetoUtils.getTotalMinutosProjeto(codProjeto);
    						int totalMinutosEtapaAnterior = TimeUtils.time2Minutes(valorAnterior).intValue();
    						int totalMinutosEtapaNovo = TimeUtils.time2Minutes(valorNovo).intValue();
    						TotalizadorTempoEtapas totalizadorTempoEtapas = new TotalizadorTempoEtapas(noEtapaRaiz, tempoTotalAlocadoProjeto);
    						
    						if (totalizadorTempoEtapas.getTotalMinutosEtapas() - totalMinutosEtapaAnterior + totalMinutosEtapaNovo > tempoTotalAlocadoProjeto) {
    							throw new PersistenceException("O total de horas alocadas do Projeto é insuficiente para acomodar o novo valor de horas da etapa: " + descrEtapa);
    						}
    					}
    				}
    			}

    			// Lowering the real borrowed amount must still leave room for the time already
    			// executed. Example: 600 local minutes plus 60 obtained minus 200 ceded gives 460,
    			// so the update is refused if 500 minutes were executed.
    			if (modifingFields.isModifing("VLRSUPLEMENTADOREA")) {
    				BigDecimal newValue = BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getNewValue("VLRSUPLEMENTADOREA"));
    				BigDecimal oldValue = BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getOldValue("VLRSUPLEMENTADOREA"));

    				if (newValue.doubleValue() < oldValue.doubleValue()) {
    					int tempoConformidadeGastoEmMinutos = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto, (BigDecimal) etapaVO.getProperty("NUMETAPA"), event.getJdbcWrapper());
    					BigDecimal horasLocais    = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.asBigDecimal("VALOR")));
    					BigDecimal horasCedidas   = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.asBigDecimal("VLRSUPLEMENTAREA")));
    					BigDecimal horasObtidas   = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.asBigDecimal("VLRSUPLEMENTADOREA")));
    					if (horasLocais.intValue() + horasObtidas.intValue() - horasCedidas.intValue() < tempoConformidadeGastoEmMinutos) {
    						throw new PersistenceException("Horas alocadas + Horas Obtidas - Horas cedidas é menor que a qtd. horas já executada para a etapa '" + descrEtapa + "'.");
    					}
    				}
    			}
    			
            	
                // History is written only when the project STATUS is "P" and the session property
                // etapa.projeto.salvar.historico is the string "true". The new row copies the old
                // VO's persistent values and is stamped with the current time and the logged
                // user's CODUSU; the user must be present in the session context.
                if ("P".equals(projetoVO.getProperty("STATUS")) && Boolean.parseBoolean((String) JapeSession.getProperty("etapa.projeto.salvar.historico", "false"))) {
                    UsuarioVO usuarioLogadoVO 					 = (UsuarioVO) JapeSessionContext.getRequiredProperty("usuarioVO");
                    DynamicVO histEtapaVO 						 = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("HistoricoEtapa");
                    DynamicVO oldEtapaVO						 = (DynamicVO) event.getOldVO();
                    oldEtapaVO.copyPersistentPropertiesTo(histEtapaVO);
                    histEtapaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                    histEtapaVO.setProperty("CODUSU", usuarioLogadoVO.getCODUSU());
                    EntityFacadeFactory.getDWFFacade().createEntity("HistoricoEtapa", (EntityVO) histEtapaVO);
                }
            } else {//Não é folha
            	// For a non-leaf stage, every hour or loan value that is not empty is reset to
            	// zero and each loan flag set to "S" becomes "N". Each such change sets reavaliar.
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
            //REAVALIA PROJETO
            modifingFields.setReavaliate(reavaliar);
            // The requirement check runs only when EXIGEREQ itself changes to "S", not on every
            // update of a stage that already requires requirements.
            if (modifingFields.isModifing("EXIGEREQ") && "S".equals(etapaVO.asString("EXIGEREQ"))) {
				validaExistenciaDeRequisitosNaEtapa(etapaVO.asBigDecimal("NUFAP"), etapaVO.asBigDecimal("NUMETAPA"), event.getJdbcWrapper(), descrEtapa);	
            }
            
            verificarAjusteLimitesCronograma(event);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
	}

	/**
	 * Checks the early pair (DTCEDOINIPREV before DTCEDOFIMPREV) and the late pair (DTTARDEINIPREV
	 * before DTTARDEFIMPREV) independently. A pair with a null date is skipped, and equal dates
	 * pass because after() is strict.
	 */
	private void checarDatasInicioFim(DynamicVO vo) throws Exception {
		Timestamp inicioCedo = (Timestamp) vo.getProperty("DTCEDOINIPREV");
		final Timestamp inicioTarde = (Timestamp) vo.getProperty("DTTARDEINIPREV");
		final Timestamp finalCedo = (Timestamp) vo.getProperty("DTCEDOFIMPREV");
		final Timestamp finalTarde = (Timestamp) vo.getProperty("DTTARDEFIMPREV");
		final String descrEtapa = (String) vo.getProperty("DESCRICAO");
		
	    if (inicioCedo != null && finalCedo != null && inicioCedo.after(finalCedo)) {
            throw new PersistenceException("A data prevista inicial não pode ser maior que a data prevista final. Etapa: " + descrEtapa );
		}

	    if (inicioTarde != null && finalTarde != null && inicioTarde.after(finalTarde)) {
            throw new PersistenceException("A data limite inicial não pode ser maior que a data limite final. Etapa: " + descrEtapa );
		}
	}

	private void checarDatas(DynamicVO vo) throws Exception {
		Timestamp inicioCedo = (Timestamp) vo.getProperty("DTCEDOINIPREV");
		final Timestamp inicioTarde = (Timestamp) vo.getProperty("DTTARDEINIPREV");
		final Timestamp finalCedo = (Timestamp) vo.getProperty("DTCEDOFIMPREV");
		final Timestamp finalTarde = (Timestamp) vo.getProperty("DTTARDEFIMPREV");
		final String descrEtapa = (String) vo.getProperty("DESCRICAO");
		
		if ((inicioCedo == null || inicioTarde == null || finalCedo == null || finalTarde == null)) {
            throw new PersistenceException("O cronograma da Etapa "+ descrEtapa +", deve ser definido." );
		}
		if (inicioCedo.after(inicioTarde) || inicioTarde.after(finalCedo)) {
            throw new PersistenceException("Datas previstas de inicio inconsistentes. Etapa: " + descrEtapa );
		}
		if (finalCedo.after(finalTarde)) {
            throw new PersistenceException("Datas previstas de finalização inconsistentes. Etapa: " + descrEtapa );
		}
	}
	
	/**
	 * Only status "C" is refused here; any other value, including a null status, passes.
	 */
	private void checarStatusProjeto(DynamicVO projetoVO) throws Exception {
		//Verifica Status do projeto
		if ("C".equals(projetoVO.getProperty("STATUS"))) { 
			throw new PersistenceException("Projeto já concluído. Não pode ser alterado.");
		}
	}
	
	/**
	 * Counts the child stages in the same project and returns true when the count is zero; a query
	 * that returns no row also yields true.
	 */
	private boolean ehFolha(BigDecimal codProjeto, BigDecimal numeroEtapa, PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper 	= event.getJdbcWrapper();
		jdbcWrapper.openSession();
		
		PreparedStatement pstm  	= jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSFET WHERE NUFAP = ? AND NUMETAPAPAI = ?");
		pstm.setBigDecimal(1, codProjeto);
		pstm.setBigDecimal(2, numeroEtapa);
		ResultSet rset 			 	= pstm.executeQuery();
		
		/**
		 * True if the etapa is not father of some other etapa.  
		 */
		boolean result				= true;
		if (rset.next()) {
			result = rset.getInt(1) <= 0;
		}
		return result;
	}
	
	/**
	 * Returns the next NUMSEQ among siblings: the highest NUMSEQ under the same NUFAP and
	 * NUMETAPAPAI, plus one. For example, siblings numbered 1, 2 and 4 give 5, so gaps are not
	 * reused. When no row comes back, the else branch yields 1.
	 */
	private BigDecimal getNextNUMSEQ(PersistenceEvent event) throws Exception {
		DynamicVO vo 		       = (DynamicVO) event.getVo();
		BigDecimal nuFAP 	       = vo.asBigDecimal("NUFAP");
		BigDecimal numEtapaPai 	   = vo.asBigDecimal("NUMETAPAPAI");
		NativeSql sql 			   = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT nullValue(MAX(NUMSEQ), 0)");
		sql.appendSql(" FROM TCSFET");
		sql.appendSql(" WHERE NUFAP = ?");
		sql.appendSql(" AND NUMETAPAPAI = ?");
		sql.addParameter(nuFAP);
		sql.addParameter(numEtapaPai);
		ResultSet rset 			   = sql.executeQuery();

		BigDecimal numSeq          = null;
		if (rset.next()) {
			numSeq = rset.getBigDecimal(1);
			numSeq = numSeq.add(BigDecimal.ONE);
		} else {
			numSeq = BigDecimal.ONE;
		}
		
		return numSeq; 
	}

	/**
	 * Loads the project ("ProjetoServico") by NUFAP as a VO; the callers read its STATUS.
	 */
	private DynamicVO getProjeto(BigDecimal codProjeto) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", codProjeto);
	}
	
	/**
	 * Sai com erro se não houver requisitos na etapa, mesmo que ela não tenha marcado como exige requisito
	 * 
	 * @param nuFap
	 * @param numEtapa
	 * @param jdbc
	 * @throws Exception
	 */
	private void validaExistenciaDeRequisitosNaEtapa(BigDecimal nuFap , BigDecimal numEtapa, JdbcWrapper jdbc, String nomeEtapa) throws Exception {
		// Passes when the project has any requirement flagged TODAETAPA = 'S', or when the stage
		// has its own row in TCSREE. The second query reuses this NativeSql, appending numEtapa
		// after the nuFap already bound so that both placeholders are filled. Otherwise it throws
		// with the stage number and description.
		NativeSql sql = new NativeSql(jdbc);
		sql.addParameter(nuFap);
		ResultSet rs = sql.executeQuery("SELECT 1 FROM TCSREQ WHERE TODAETAPA = 'S' AND NUFAP = ?");
		if (!rs.next()) {
			sql.addParameter(numEtapa);
			rs = sql.executeQuery("SELECT 1 FROM TCSREE WHERE NUFAP = ? AND NUMETAPA = ?");
			if (!rs.next()) {
				throw new PersistenceException("Etapa: " + numEtapa + " - " + nomeEtapa + " não possui requisitos.");
			}
		}
	}
	
	/**
	 * Checks the VO's hour values and loan settings, counting null amounts as zero. A lender
	 * (SUPLEMENTA "S") needs a ceiling that is positive, a valid time, no more than VALOR and no
	 * less than what was already lent. A borrower (SUPLEMENTADO "S") needs a ceiling that is
	 * positive, a valid time and no less than what was already borrowed, with no VALOR bound.
	 * Clears a ceiling whose flag is off and returns true only when it nulled one.
	 */
	private boolean validaValores(PersistenceEvent event) throws Exception {
		DynamicVO vo                     = (DynamicVO) event.getVo();
		BigDecimal valor                 = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VALOR"));
		BigDecimal valorSuplementa       = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTA"));
		BigDecimal valorSuplementado     = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADO"));
		BigDecimal valorSuplementaReal   = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTAREA"));
		BigDecimal valorSuplementadoReal = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADOREA"));
		if (!TimeUtils.isValidTime(valor)) {
			throw new PersistenceException("Valor da Etapa não é um valor em horas válido.");
		}
			
		boolean reavaliar = false;
		//Se for cedente
		if ("S".equals(vo.getProperty("SUPLEMENTA"))) {
			if (valorSuplementa.doubleValue() <= 0 ) {
				throw new PersistenceException("Valor disponível para empréstimo não pode ser vazio.");
			}
			if (!TimeUtils.isValidTime(valorSuplementa)) {
				throw new PersistenceException("Valor disponível para emprestimo não é um valor em horas válido.");
			}
				
			// Example: with VALOR worth 480 minutes, a lending ceiling of 540 minutes is refused,
			// and so is a ceiling of 120 when 180 were already lent.
			if (TimeUtils.time2Minutes(valorSuplementa).compareTo(TimeUtils.time2Minutes(valor)) > 0) {
				throw new PersistenceException("Valor disponível para empréstimo não pode ser maior que o tempo total da Etapa.");
			}
				
			if (TimeUtils.time2Minutes(valorSuplementa).compareTo(TimeUtils.time2Minutes(valorSuplementaReal)) < 0) {
				throw new PersistenceException("Valor disponível para empréstimo menor que o valor já emprestado.");
			}				
		} else if (vo.getProperty("VLRSUPLEMENTA") != null) {
			vo.setProperty("VLRSUPLEMENTA", null);
			reavaliar = true;
		}
		
		// Se for tomador
		if ("S".equals(vo.getProperty("SUPLEMENTADO"))) {
			
			if (valorSuplementado.doubleValue() <= 0 ) {
				throw new PersistenceException("Valor máximo à coletar como empréstimo não pode ser vazio.");
			}
			if (!TimeUtils.isValidTime(valorSuplementado)) {
				throw new PersistenceException("Valor máximo a coletar como empréstimo não é um valor em horas válido.");
			}
				
			if (TimeUtils.time2Minutes(valorSuplementado).compareTo(TimeUtils.time2Minutes(valorSuplementadoReal)) < 0) {
				throw new PersistenceException("Valor máximo a coletar como empréstimo menor que o valor já coletado.");
			}
		} else if (vo.getProperty("VLRSUPLEMENTADO") != null) {
			vo.setProperty("VLRSUPLEMENTADO", null);
			reavaliar = true;
		}
		return reavaliar;
	}
	
	/**
	 * Runs only when the global parameter fap.etapa.cronograma.limite.automatico is on. On insert
	 * (type 0), a missing late date is filled from the matching early date. On update (type 4), a
	 * changed early date overwrites the matching late one. Any other event type changes nothing.
	 */
	private void verificarAjusteLimitesCronograma(PersistenceEvent event) throws Exception {
		boolean ajustarLimitesCronograma = MGECoreParameter.getParameterAsBoolean("fap.etapa.cronograma.limite.automatico");
		if (ajustarLimitesCronograma) {
			// Tipo do evento: 0 = inclusão, 4 = alteração
			int type                       = event.getType();
			ModifingFields modifingFields  = null; 
			if (type == 4) {
				modifingFields 		= event.getModifingFields();
			}
			DynamicVO vo = (DynamicVO) event.getVo();
			boolean reavaliate = false;
			if (   ( type 	== 0 && vo.getProperty("DTTARDEINIPREV") == null) 
				|| (type 	== 4 && modifingFields.isModifing("DTCEDOINIPREV")) ) {
				vo.setProperty("DTTARDEINIPREV", vo.getProperty("DTCEDOINIPREV"));
				reavaliate = true;
			}
			
			if (   ( type 	== 0 && vo.getProperty("DTTARDEFIMPREV") == null) 
				|| (type 	== 4 && modifingFields.isModifing("DTCEDOFIMPREV")) ) {
				vo.setProperty("DTTARDEFIMPREV", vo.getProperty("DTCEDOFIMPREV"));
				reavaliate = true;
			}
			// modifingFields is fetched only for type 4, so only updates are marked for
			// re-evaluation here.
			if (modifingFields != null && reavaliate) {
				modifingFields.setReavaliate(reavaliate);
			}
		}
	}
}
