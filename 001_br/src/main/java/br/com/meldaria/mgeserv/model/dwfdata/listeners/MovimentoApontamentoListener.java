/*
 * Guards records that carry start, end and interval hours against the limits of their owning
 * project, and cleans up their dependents. On insert it stamps the logged-in user and status F,
 * then rejects the insert if the project loaded by CODPROJ is not analytic or not active, if the
 * hours break the project's limits, or if the user lacks the project certification. On update the
 * date and project are frozen, and the hour checks rerun only when HRINICIAL, HRFINAL or INTERVALO
 * change. On delete it removes the dependent rows keyed by the same NUAPONTA before the record
 * itself goes.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class MovimentoApontamentoListener extends PersistenceEventAdapter {

	public MovimentoApontamentoListener() {
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// All three deletes use the record's NUAPONTA. Only team and equipment rows with NUMITEM =
		// 0 are removed, and attachments match through CODATA with TIPO 'Y'.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EquipeApontamento", "this.NUAPONTA = ? AND this.NUMITEM = 0", new Object[]{vo.getProperty("NUAPONTA")}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EquipamentoApontamento", "this.NUAPONTA = ? AND this.NUMITEM = 0", new Object[]{vo.getProperty("NUAPONTA")}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = 'Y'", new Object[]{vo.getProperty("NUAPONTA")}));
		
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Projeto", vo.getProperty("CODPROJ"));

		BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		// CODUSU and STATUS are set before any check, so a rejected insert already carries them on
		// the value object. CODUSU always comes from the session, replacing any value sent in.
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("STATUS", "F");
		
		if("N".equals(projetoVO.getProperty("ANALITICO"))) {
			throw new PersistenceException("O projeto deve ser analítico.");
		}
		
		if("N".equals(projetoVO.getProperty("ATIVO"))) {
			throw new PersistenceException("O projeto está inativo.");
		}

		// The hour limits are checked against the project loaded above, so this path does not
		// query it again, unlike the update path.
		validaCargaHoraria((DynamicVO) event.getVo(), projetoVO);
		
		// The certification check runs only after the project and hour checks have passed.
		if(!CentralCertificacaoUtils.verificarRegra("PROJETO", (BigDecimal) projetoVO.getProperty("CODPROJ"), usuarioLogado)) {
			throw new PersistenceException("Usuário logado não possui certificação para este Projeto.");
		}

	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		
		if(modifingFields.isModifing("DHMOV")) {
			throw new PersistenceException("Por questões de vinculação de recursos, não é possível alterar a data de um apontamento.");
		}
		
		if(modifingFields.isModifing("CODPROJ")) {
			throw new PersistenceException("Não é permitido alterar o projeto de um apontamento.");
		}
		
		// Only hour changes trigger revalidation. Because CODPROJ cannot change here, the project
		// reloaded from the record is the same one checked at insert.
		if(modifingFields.isModifingAny("HRINICIAL,HRFINAL,INTERVALO")){
			validaCargaHoraria((DynamicVO) event.getVo());
		}
		
	}
	
	/**
	 * Converts a time value with TimeUtils.time2Minutes and truncates the result to an int.
	 */
	private int intMinutes(BigDecimal hour) {
		return TimeUtils.time2Minutes(hour).intValue();
	}
	
	/**
	 * Update-path overload that reloads the Projeto by the record's CODPROJ and delegates to the
	 * two-argument check.
	 */
	private void validaCargaHoraria(DynamicVO vo) throws Exception {
		BigDecimal codProj = (BigDecimal) vo.getProperty("CODPROJ");
		validaCargaHoraria(vo, (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", codProj));
	}
	
	/**
	 * Every limit is optional: a rule applies only when both the record value and the project
	 * limit are non-null. The start and end bounds compare the integer parts of the stored values,
	 * while the interval and total-load rules compare converted minutes.
	 */
	private void validaCargaHoraria(DynamicVO vo, DynamicVO projetoVo) throws Exception {
		
		final BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
		final BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
		final BigDecimal intervalo = (BigDecimal) vo.getProperty("INTERVALO");
		
		BigDecimal hrInicialMinima = (BigDecimal) projetoVo.getProperty("HRINICIALMIN");
		BigDecimal hrFinalMaxima = (BigDecimal) projetoVo.getProperty("HRFINALMAX");
		BigDecimal intervaloMinimo = (BigDecimal) projetoVo.getProperty("INTERVALOMIN");
		BigDecimal intervaloMaximo = (BigDecimal) projetoVo.getProperty("INTERVALOMAX");
		BigDecimal cargaHorMaxima = (BigDecimal) projetoVo.getProperty("CARGAHORMAX");

		if((hrInicialMinima != null) && (hrInicial != null) && (hrInicial.intValue() < hrInicialMinima.intValue())) {
			throw new PersistenceException("A hora inicial não pode ser menor que " + TimeUtils.getDisplayableTime(hrInicialMinima));
		}
		
		if((hrFinal != null) && (hrFinalMaxima != null) && (hrFinal.intValue() > hrFinalMaxima.intValue())) {
			throw new PersistenceException("A hora final não pode ser maior que " + TimeUtils.getDisplayableTime(hrFinalMaxima));
		}
		
		if(intervalo != null) {
			if((intervaloMinimo != null) && (intMinutes(intervalo) < intMinutes(intervaloMinimo))) {
				throw new PersistenceException("O intervalo não pode ser menor que " + TimeUtils.getDisplayableTime(intervaloMinimo) + "hs.");
			}
			
			if((intervaloMaximo != null) && (intMinutes(intervalo) > intMinutes(intervaloMaximo))) {
				throw new PersistenceException("O intervalo não pode ser maior que " + TimeUtils.getDisplayableTime(intervaloMaximo) + "hs.");
			}
		}
		
		// Net load is end minus start minus interval, and it is computed only when a maximum or an
		// interval exists. For example, end 600, start 480 and interval 150 minutes give -30,
		// which fails as invalid. With an interval of 60, the 60 net minutes are then compared
		// against CARGAHORMAX.
		if((hrInicial != null) && (hrFinal != null)){
			
			if(hrInicial.intValue() > hrFinal.intValue()) {
				throw new PersistenceException("Hora inicial deve ser menor que a hora final.");	
			}
			
			if(cargaHorMaxima != null || intervalo != null) {
				
				int minutosTotais = intMinutes(hrFinal);
				minutosTotais -= intMinutes(hrInicial);
				
				if(intervalo != null) {
					minutosTotais -= intMinutes(intervalo);
				}
				
				if(minutosTotais < 0) {
					throw new PersistenceException("Carga horária inválida. Verifique tamanho do intervalo.");
				}
				
				if(cargaHorMaxima != null && minutosTotais > intMinutes(cargaHorMaxima)) {
					throw new PersistenceException("A carga horária total não pode ser maior que "+TimeUtils.getDisplayableTime(cargaHorMaxima)+"hs.");
				}
			}
		}
	}
	
}
