/*
 * Keeps the planned schedule of a project stage in line with one of its predecessor links. Insert
 * first runs the circular-dependency detector, then the project-status and access checks, and
 * then, unless a session property turns it off, recalculates the dates. Update runs the same
 * checks and always recalculates. Delete only checks. processaRelacionamento loads both stages,
 * keeps the base stage's duration, moves it against the predecessor according to the link type,
 * and writes the early and late dates with the same values.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EtapaPredecessoraListener extends PersistenceEventAdapter {
	
	// Tipos de Precendência
	private static final String INICIO_A_INICIO = "II";
	/**
	 * The base stage starts the day after the predecessor ends.
	 */
	private static final String TERMINO_A_INICIO = "TI";
	/**
	 * The base stage ends on the same date as the predecessor.
	 */
	private static final String TERMINO_A_TERMINO = "TT";
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {		
		// Valida permissão para excluir etapa de projeto
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover predecessoras das etapas de projetos com status '${status}'");
		// Runs after the status check, so a blocked project status is reported before a missing
		// privilege. Nothing on delete moves dates back, so the base stage keeps any dates already
		// shifted by this link.
		ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover uma Etapa Predecessora do Projeto.");
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Detector de dependência circular entre etapas de projeto 
		DynamicVO vo = (DynamicVO) event.getVo();
		// Built from the project key NUFAP and both stage numbers, and uses the event's own JDBC
		// wrapper. It runs before any permission check.
		DetectorRelacionamentoCircularEtapas drc = 
			new DetectorRelacionamentoCircularEtapas(
					vo.asBigDecimal("NUFAP"), 
					vo.asBigDecimal("NUMETAPA"), 
					vo.asBigDecimal("NUMETAPAPRED"), 
					event.getJdbcWrapper());
		drc.detectar();
		
		// Valida permissão para incluir etapa de projeto
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir predecessoras das etapas de projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir uma Etapa Predecessora do Projeto.");
		
		// Calcular cronograma da etapa base em função da predecessora
		boolean validarEtapasPredecessoras = JapeSession.getPropertyAsBoolean("validar.etapas.predecessoras.projeto", Boolean.TRUE);
		
		// The property defaults to TRUE when it is absent. When it is false, the link is saved
		// without touching dates and without requiring either schedule.
		if(validarEtapasPredecessoras)
		{
			processaRelacionamento(event);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Valida permissão para atualizar etapa de projeto
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido alterar predecessoras das etapas de projetos com status '${status}'");
		// Unlike insert, update recalculates whatever the session property says, so changing TIPO
		// shifts the base stage again.
		ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem alterar uma Etapa Predecessora do Projeto.");
		
		// Atualizar cronograma da etapa base em função da predecessora
		processaRelacionamento(event);		
	}
	
	/**
	 * Both stages are looked up by NUFAP plus a stage number. The predecessor is read only as a
	 * value object, while the base stage is loaded as an entity so it can be written back.
	 */
	private void processaRelacionamento(PersistenceEvent event) throws Exception
	{
		try {
			DynamicVO ligacaoPredecessorasVO = (DynamicVO) event.getVo();
			EtapaProjetoVO etapaPredecessoraVO = null;
			EtapaProjetoVO etapaBaseVO = null;

			// obtendo os dados EtapaProjeto relativos à predecessora.
			etapaPredecessoraVO = (EtapaProjetoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"EtapaProjeto",	new Object[]{
							ligacaoPredecessorasVO.getProperty("NUFAP"),
							ligacaoPredecessorasVO.getProperty("NUMETAPAPRED") },
							EtapaProjetoVO.class);

			// obtendo os dados EtapaProjeto relativos à etapa base.			
			PersistentLocalEntity etapaBase = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
					"EtapaProjeto",	new Object[]{
							ligacaoPredecessorasVO.getProperty("NUFAP"),
							ligacaoPredecessorasVO.getProperty("NUMETAPA") });
			// The typed wrapper is what setValueObject later receives to store the new dates.
			etapaBaseVO = (EtapaProjetoVO)((DynamicVO) etapaBase.getValueObject()).wrapInterface(EtapaProjetoVO.class);

			// só podemos realizar o cálculo com previsões de cronograma preenchidas
			Timestamp iniPrevEtapaPredecessora = etapaPredecessoraVO.getDTCEDOINIPREV();
			Timestamp fimPrevEtapaPredecessora = etapaPredecessoraVO.getDTCEDOFIMPREV();
			Timestamp iniPrevEtapa = etapaBaseVO.getDTCEDOINIPREV();
			Timestamp fimPrevEtapa = etapaBaseVO.getDTCEDOFIMPREV();

			// All four early dates are required. The base stage's end date is needed even though
			// it is replaced, because the duration comes from it.
			if(iniPrevEtapaPredecessora==null || fimPrevEtapaPredecessora==null || iniPrevEtapa==null || fimPrevEtapa==null)
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E01018",
					new PersistenceException("Esta operação requer que os cronograma da etapa base e da predecessora estejam corretamente definidos."));

			// aplicando a precedência sobre a etapa base, considerando a etapa predecessora.
			String tipoPrecedencia = (String)ligacaoPredecessorasVO.getProperty("TIPO");
			// total de dias de duração da etapa
			int totalDiasEtapa = TimeUtils.getDifference(fimPrevEtapa, iniPrevEtapa, false);        		

			// Example with a duration of 4: predecessor starts on the 5th, so the base stage runs
			// from the 5th to the 9th.
			if(INICIO_A_INICIO.equals(tipoPrecedencia)){
				Calendar c = new GregorianCalendar();
				c.setTimeInMillis(iniPrevEtapaPredecessora.getTime());
				c.add(Calendar.DATE, totalDiasEtapa);
				etapaBaseVO.setDTCEDOINIPREV(iniPrevEtapaPredecessora);
				etapaBaseVO.setDTTARDEINIPREV(iniPrevEtapaPredecessora);				
				etapaBaseVO.setDTCEDOFIMPREV(new Timestamp(c.getTimeInMillis()));
				etapaBaseVO.setDTTARDEFIMPREV(etapaBaseVO.getDTCEDOFIMPREV());				
			}
			else if(TERMINO_A_INICIO.equals(tipoPrecedencia)){
				// a etapa base começa no dia seguinte ao término da predecessora
				etapaBaseVO.setDTCEDOINIPREV(new Timestamp(TimeUtils.add(fimPrevEtapaPredecessora.getTime(), 1, Calendar.DATE)));
				etapaBaseVO.setDTTARDEINIPREV(etapaBaseVO.getDTCEDOINIPREV());				
				// Example: predecessor ends on the 10th, duration 4, so the base stage starts on
				// the 11th and ends on the 15th.
				etapaBaseVO.setDTCEDOFIMPREV(new Timestamp(TimeUtils.add(fimPrevEtapaPredecessora.getTime(), totalDiasEtapa+1, Calendar.DATE)));
				etapaBaseVO.setDTTARDEFIMPREV(etapaBaseVO.getDTCEDOFIMPREV());
			}
			else if(TERMINO_A_TERMINO.equals(tipoPrecedencia)){
				Calendar c = new GregorianCalendar();
				c.setTimeInMillis(fimPrevEtapaPredecessora.getTime());
				// Counts back from the predecessor's end. Example: predecessor ends on the 20th,
				// duration 4, so the base stage starts on the 16th.
				c.add(Calendar.DATE, totalDiasEtapa*-1);
				etapaBaseVO.setDTCEDOINIPREV(new Timestamp(c.getTimeInMillis()));
				etapaBaseVO.setDTTARDEINIPREV(etapaBaseVO.getDTCEDOINIPREV());
				etapaBaseVO.setDTCEDOFIMPREV(fimPrevEtapaPredecessora);
				etapaBaseVO.setDTTARDEFIMPREV(fimPrevEtapaPredecessora);
			}

			// Also runs for an unknown or null TIPO, in which case the base dates are stored
			// unchanged.
			etapaBase.setValueObject(etapaBaseVO);
		} catch(Exception e) {
			// Every failure in the block, including the missing-schedule error, goes through
			// PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		}
	}
	
}
