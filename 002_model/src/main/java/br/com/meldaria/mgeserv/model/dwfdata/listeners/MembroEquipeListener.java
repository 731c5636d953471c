/*
 * Keeps team-member rows consistent on insert and update. It rejects an end date before the start
 * date and copies the member's name into NOME from the Funcionario, Usuario or Parceiro entity,
 * chosen by TIPOMEMBRO. It clears CODEMPFUN for members not of type F. For type F members it looks
 * up overlapping absences through CentralApontamentoUtil and, if any exist, pushes a warning
 * message instead of throwing. On update, the modifying fields are flagged for reevaluation
 * whenever the listener itself changes the VO.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.CentralApontamentoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MembroEquipeListener extends PersistenceEventAdapter {

	/**
	 * Entity names handed to findEntityByPrimaryKeyAsVO by getNomeMembro.
	 */
	private static String ENTITY_FUNCIONARIO = "Funcionario";
	private static String ENTITY_USUARIO = "Usuario";
	private static String ENTITY_PARCEIRO = "Parceiro";

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		checkDateRange(vo);
		vo.setProperty("NOME", getNomeMembro(vo));

		if ("F".equals(vo.getProperty("TIPOMEMBRO"))) {
			checkMembroAfastado(vo);
		} else {
			// Only type F members are keyed by company, so the company code is dropped for the
			// other types.
			vo.setProperty("CODEMPFUN", null);
		}
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();

		// The name is refreshed only when a field that selects the source record changes, or NOME
		// itself, so a hand-edited name is overwritten. Reevaluation is flagged because the
		// listener wrote NOME.
		if (modifingFields.isModifingAny("TIPOMEMBRO,CODMEMBRO,CODEMPFUN,NOME")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty("NOME", getNomeMembro(vo));
			modifingFields.setReavaliate(true);
		}

		// The date and absence checks run on every update, even when none of the related fields
		// changed.
		DynamicVO vo = (DynamicVO) event.getVo();
		checkDateRange(vo);
		if ("F".equals(vo.getProperty("TIPOMEMBRO"))) {
			checkMembroAfastado(vo);
		} else {
			vo.setProperty("CODEMPFUN", null);
			// Reevaluation is flagged here as well because CODEMPFUN is rewritten on every update
			// of a non-F member.
			modifingFields.setReavaliate(true);
		}
	}
	
	/**
	 * Chooses the entity, key and name column by TIPOMEMBRO. F uses the key (CODEMPFUN, CODMEMBRO)
	 * and NOMEFUNC, U uses CODMEMBRO and NOMEUSU, and P uses CODMEMBRO and NOMEPARC. Any other
	 * type, null included, throws SVC_E00285, and F without a company throws SVC_E00286.
	 */
	private String getNomeMembro(DynamicVO vo) throws Exception {
		BigDecimal codMembro = (BigDecimal) vo.getProperty("CODMEMBRO");
		BigDecimal codEmpFun = (BigDecimal) vo.getProperty("CODEMPFUN");
		String tipoMembro = (String) vo.getProperty("TIPOMEMBRO");
		String propertyName = null;
		String entityName = null;
		EntityPrimaryKey key = null;

		if ("F".equals(tipoMembro)) {
			propertyName = "NOMEFUNC";
			entityName = ENTITY_FUNCIONARIO;
			if (codEmpFun == null) {
				throw (IllegalArgumentException) SKError
						.registry(TSLevel.ERROR, "SVC_E00286",
								new IllegalArgumentException("Por favor, preencha o campo 'Empresa'."));
			}
			key = new EntityPrimaryKey(new Object[] { codEmpFun, codMembro });
		} else if ("U".equals(tipoMembro)) {
			propertyName = "NOMEUSU";
			entityName = ENTITY_USUARIO;
			key = new EntityPrimaryKey(new Object[] { codMembro });
		} else if ("P".equals(tipoMembro)) {
			propertyName = "NOMEPARC";
			entityName = ENTITY_PARCEIRO;
			key = new EntityPrimaryKey(new Object[] { codMembro });
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00285",
					new IllegalArgumentException("Tipo de membro de equipe inválido: " + tipoMembro));
		}

		DynamicVO membVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, key);
		return (String) membVO.getProperty(propertyName);
	}
	
	private void checkDateRange(DynamicVO vo) throws Exception {
		java.sql.Timestamp dhInicial = (java.sql.Timestamp) vo.getProperty("INICIOPARTICIPA");
		java.sql.Timestamp dhFinal = (java.sql.Timestamp) vo.getProperty("FINALPARTICIPA");

		// Equal timestamps pass, and the check is skipped when either date is missing. For
		// example, a start at 10:00 and an end at 09:00 on the same day fails.
		if ((dhInicial != null) && (dhFinal != null) && (dhFinal.getTime() < dhInicial.getTime())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00287",
					new Exception("A data Final deve ser maior ou igual a data Inicial."));
		}
	}

	private void checkMembroAfastado(DynamicVO vo) throws Exception {
		BigDecimal codFunc = (BigDecimal) vo.getProperty("CODMEMBRO");
		BigDecimal codEmp = (BigDecimal) vo.getProperty("CODEMPFUN");
		java.sql.Timestamp dtInicio = (java.sql.Timestamp) vo.getProperty("INICIOPARTICIPA");
		java.sql.Timestamp dtFim = (java.sql.Timestamp) vo.getProperty("FINALPARTICIPA");

		// The absence lookup needs the employee, the company and both dates; if any is null, the
		// check is skipped without a message.
		if ((codFunc == null) || (codEmp == null) || (dtInicio == null) || (dtFim == null)) {
			return;
		}

		Collection afastamentos = CentralApontamentoUtil.getAfastamentoMembro(codFunc, codEmp, dtInicio, dtFim);
		if (!(afastamentos.isEmpty())) {
			StringBuffer msg = new StringBuffer();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

			// One absence yields a single sentence. Several absences yield one line per interval.
			// All dates are formatted dd/MM/yyyy.
			if (afastamentos.size() == 1) {
				Map intervalo = (Map) afastamentos.iterator().next();
				msg.append("O funcionário selecionado está indisponível no período entre '");
				msg.append(format.format(intervalo.get("DTINICIAL"))).append("' e '");
				msg.append(format.format(intervalo.get("DTFINAL"))).append("'.");
			} else {
				msg.append("O funcionário selecionado está indisponível nos seguintes períodos:\n\n");
				Iterator ite = afastamentos.iterator();
				while (ite.hasNext()) {
					Map intervalo = (Map) ite.next();
					msg.append("Entre ").append(format.format(intervalo.get("DTINICIAL"))).append(" e ")
							.append(format.format(intervalo.get("DTFINAL"))).append(".\n");
				}
			}

			// The text is pushed under the key MembroEquipe.multiplaAlocacao and the method
			// returns normally, so this check does not abort the save.
			PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
			tierMessages.pushMessage(
					new br.com.meldaria.jape.util.PersistenceTierMessages.Message(msg.toString(),
							"MembroEquipe.multiplaAlocacao"));
		}
	}
}
