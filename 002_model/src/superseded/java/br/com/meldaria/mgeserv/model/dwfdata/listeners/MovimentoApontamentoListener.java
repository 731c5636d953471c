/*
 * Enforces rules on time-entry records tied to a project. Before insert it stamps the logged user
 * and status F, then rejects a project that is not analytic or is inactive. It also checks the
 * hours against the project's limits and checks the user's certification for the project. Before
 * update it forbids changing DHMOV or CODPROJ, and rechecks hours only when HRINICIAL, HRFINAL or
 * INTERVALO change, loading the project again by CODPROJ. Before delete it removes the team,
 * equipment and attachment rows keyed by the entry's NUAPONTA.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class MovimentoApontamentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception { 
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only team and equipment rows with NUMITEM 0 are removed. Attachments are removed only
		// when TIPO is 'Y' and CODATA equals NUAPONTA. All three removals run before the entry's
		// own delete.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EquipeApontamento", "this.NUAPONTA = ? AND this.NUMITEM = 0", new Object[]{vo.getProperty("NUAPONTA")}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EquipamentoApontamento", "this.NUAPONTA = ? AND this.NUMITEM = 0", new Object[]{vo.getProperty("NUAPONTA")}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = 'Y'", new Object[]{vo.getProperty("NUAPONTA")}));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The project is loaded by CODPROJ before any check. Its ANALITICO and ATIVO flags are
		// compared only with "N", so a null flag passes.
		DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", vo.getProperty("CODPROJ"));
		
		BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("STATUS", "F");
		
		if("N".equals(projetoVO.getProperty("ANALITICO"))){
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00530", new PersistenceException("O projeto deve ser analítico."));
		}
		
		if("N".equals(projetoVO.getProperty("ATIVO"))){
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00531", new PersistenceException("O projeto está inativo."));
		}
		
		// The project already loaded is passed in, so the two-argument check does not look it up a
		// second time.
		validaCargaHoraria((DynamicVO) event.getVo(), projetoVO);
		
		if(!CentralCertificacaoUtils.verificarRegra("PROJETO", (BigDecimal) projetoVO.getProperty("CODPROJ"),usuarioLogado)){
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00532", new PersistenceException("Usuário logado não possui certificação para este Projeto."));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		
		// The rules are chained with else, so only the first match throws. A change to DHMOV
		// together with the hours reports only the date error and skips the hour check.
		if(modifingFields.isModifing("DHMOV")){
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00533", new PersistenceException("Por questões de vinculação de recursos, não é possível alterar a data de um apontamento."));
		} else
		
		if(modifingFields.isModifing("CODPROJ")){
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00534", new PersistenceException("Não é permitido alterar o projeto de um apontamento."));
		} else
		
		if(modifingFields.isModifingAny("HRINICIAL,HRFINAL,INTERVALO")){
			validaCargaHoraria((DynamicVO) event.getVo());
		}
	}

	/**
	 * Converts a time value to minutes through TimeUtils.time2Minutes. Interval and total-load
	 * checks use this, while start and end bounds compare raw intValue.
	 */
	private int intMinutes(BigDecimal hour) {
		return TimeUtils.time2Minutes(hour).intValue();
	}
	
	private void validaCargaHoraria(DynamicVO vo) throws Exception {
		BigDecimal codProj = (BigDecimal) vo.getProperty("CODPROJ");
		validaCargaHoraria(vo, (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto",codProj));
	}

	/**
	 * Every limit read from the project is optional: a null limit or a null record value skips
	 * that check. The checks run in order: start bound, end bound, interval range, start not after
	 * end, then total load. The first failure throws and the remaining checks are not reached.
	 */
	private void validaCargaHoraria(DynamicVO vo, DynamicVO projetoVo) throws Exception {
		BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
		BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
		BigDecimal intervalo = (BigDecimal) vo.getProperty("INTERVALO");
		
		BigDecimal hrInicialMinima = (BigDecimal) projetoVo.getProperty("HRINICIALMIN");
		BigDecimal hrFinalMaxima = (BigDecimal) projetoVo.getProperty("HRFINALMAX");
		BigDecimal intervaloMinimo = (BigDecimal) projetoVo.getProperty("INTERVALOMIN");
		BigDecimal intervaloMaximo = (BigDecimal) projetoVo.getProperty("INTERVALOMAX");
		
		BigDecimal cargaHorMaxima = (BigDecimal) projetoVo.getProperty("CARGAHORMAX");

		
		if (hrInicialMinima != null && hrInicial != null
				&& hrInicial.intValue() < hrInicialMinima.intValue()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00535", new PersistenceException("A hora inicial não pode ser menor que "
					+ TimeUtils.getDisplayableTime(hrInicialMinima)));
		}
		
		if (hrFinal != null && hrFinalMaxima != null
				&& hrFinal.intValue() > hrFinalMaxima.intValue()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00536", new PersistenceException("A hora final não pode ser maior que "
					+ TimeUtils.getDisplayableTime(hrFinalMaxima)));
		}
		
		if (intervalo != null) {
			if (intervaloMinimo != null
					&& intMinutes(intervalo) < intMinutes(intervaloMinimo)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00537", new PersistenceException(
						"O intervalo não pode ser menor que "
								+ TimeUtils.getDisplayableTime(intervaloMinimo)
								+ "hs."));
			}
			
			if (intervaloMaximo != null
					&& intMinutes(intervalo) > intMinutes(intervaloMaximo)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00538", new PersistenceException(
						"O intervalo não pode ser maior que "
								+ TimeUtils.getDisplayableTime(intervaloMaximo)
								+ "hs."));
			}
		}

		if (hrInicial != null && hrFinal != null) {
			if (hrInicial.intValue() > hrFinal.intValue()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00539", new PersistenceException("Hora inicial deve ser menor que "
						+ "a hora final."));
			} else {
				// Worked load is end minus start minus interval, all in minutes. For example,
				// values converting to 1080, 480 and 60 minutes give 540. That total is then
				// compared with CARGAHORMAX converted the same way.
				int minutosTotais = intMinutes(hrFinal);
				minutosTotais -= intMinutes(hrInicial);

				if (intervalo != null) {
					minutosTotais -= intMinutes(intervalo);
				}

				// Start has already been checked not to exceed end, so a negative total here means
				// the interval is longer than the span between them.
				if (minutosTotais < 0) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00540", new PersistenceException("Carga horária inválida. Verifique"
							+ " tamanho do intervalo."));
				}

				if (cargaHorMaxima != null && minutosTotais > intMinutes(cargaHorMaxima)) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00541", new PersistenceException(
							"A carga horária total não pode ser maior que "
							+ TimeUtils.getDisplayableTime(cargaHorMaxima)
							+ "hs."));
				}
			}
		}
	}
	
}
