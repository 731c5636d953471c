/*
 * Fills and validates team members before they are saved. NOME is copied from the Funcionario,
 * Usuario or Parceiro record chosen by TIPOMEMBRO, and the participation dates must not run
 * backwards. For employees ("F"), a non-blocking warning lists any overlapping leaves; for other
 * member types, CODEMPFUN is cleared. On update, changes the listener makes to the VO are flagged
 * for reevaluation.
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

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MembroEquipeListener extends PersistenceEventAdapter
{
	/**
	 * Entity names passed to the facade lookup in getNomeMembro, one per member type.
	 */
	private static String ENTITY_FUNCIONARIO = "Funcionario", ENTITY_USUARIO = "Usuario", ENTITY_PARCEIRO = "Parceiro";
	
	public void beforeInsert(final PersistenceEvent event) throws Exception
	{
		final DynamicVO vo = (DynamicVO) event.getVo();
		checkDateRange(vo);
		vo.setProperty("NOME", getNomeMembro(vo));
		
		if ("F".equals((String) vo.getProperty("TIPOMEMBRO")))
		{
			checkMembroAfastado(vo);
		}
		else
		{
			vo.setProperty("CODEMPFUN", null);
		}
	}
	
	public void beforeUpdate(final PersistenceEvent event) throws Exception
	{
		final ModifingFields modifingFields = event.getModifingFields();
		// NOME itself is among the watched fields, so a manual edit of the name is overwritten by
		// the name from the source record.
		if (modifingFields.isModifingAny("TIPOMEMBRO,CODMEMBRO,CODEMPFUN,NOME"))
		{
			final DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty("NOME", getNomeMembro(vo));
			// Flags the VO for reevaluation because this listener changed NOME after the modified
			// fields were collected.
			modifingFields.setReavaliate(true);
		}
		
		final DynamicVO vo = (DynamicVO) event.getVo();
		checkDateRange(vo);
		if ("F".equals((String) vo.getProperty("TIPOMEMBRO")))
		{
			checkMembroAfastado(vo);
		}
		else
		{
			vo.setProperty("CODEMPFUN", null);
			modifingFields.setReavaliate(true);
		}
	}
	
	/**
	 * Picks the entity and name column by TIPOMEMBRO. Employees need a composite key of
	 * (CODEMPFUN, CODMEMBRO); users and partners use CODMEMBRO alone. Any other type, including
	 * null, throws.
	 */
	private String getNomeMembro(final DynamicVO vo) throws Exception
	{
		final BigDecimal codMembro = (BigDecimal) vo.getProperty("CODMEMBRO");
		final BigDecimal codEmpFun = (BigDecimal) vo.getProperty("CODEMPFUN");
		final String tipoMembro = (String) vo.getProperty("TIPOMEMBRO");
		String propertyName = null, entityName = null;
		EntityPrimaryKey key = null;
		if ("F".equals(tipoMembro))
		{
			propertyName = "NOMEFUNC";
			entityName = ENTITY_FUNCIONARIO;
			if (codEmpFun == null)
			{
				throw new IllegalArgumentException("Por favor, preencha o campo 'Empresa'.");
			}
			key = new EntityPrimaryKey(new Object[] { codEmpFun, codMembro });
		}
		else if ("U".equals(tipoMembro))
		{
			propertyName = "NOMEUSU";
			entityName = ENTITY_USUARIO;
			key = new EntityPrimaryKey(new Object[] { codMembro });
		}
		else if ("P".equals(tipoMembro))
		{
			propertyName = "NOMEPARC";
			entityName = ENTITY_PARCEIRO;
			key = new EntityPrimaryKey(new Object[] { codMembro });
		}
		else
		{
			throw new IllegalArgumentException("Tipo de membro de equipe inválido: " + tipoMembro);
		}
		
		final DynamicVO membVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, key);
		return (String) membVO.getProperty(propertyName);
	}
	
	private void checkDateRange(final DynamicVO vo) throws Exception
	{
		final Timestamp dhInicial = (Timestamp) vo.getProperty("INICIOPARTICIPA");
		final Timestamp dhFinal = (Timestamp) vo.getProperty("FINALPARTICIPA");
		// Equal start and end are accepted, and the check is skipped if either date is missing.
		if (dhInicial != null && dhFinal != null && dhFinal.getTime() < dhInicial.getTime())
		{
			throw new Exception("A data Final deve ser maior ou igual a data Inicial.");
		}
	}
	
	private void checkMembroAfastado(final DynamicVO vo) throws Exception
	{
		final BigDecimal codFunc = (BigDecimal) vo.getProperty("CODMEMBRO");
		final BigDecimal codEmp = (BigDecimal) vo.getProperty("CODEMPFUN");
		final Timestamp dtInicio = (Timestamp) vo.getProperty("INICIOPARTICIPA");
		final Timestamp dtFim = (Timestamp) vo.getProperty("FINALPARTICIPA");
		
		// The leave check runs only when employee, company and both dates are all filled in.
		if (codFunc != null && codEmp != null && dtInicio != null && dtFim != null)
		{
			final Collection afastamentos = CentralApontamentoUtil.getAfastamentoMembro(codFunc, codEmp, dtInicio, dtFim);
			if (!afastamentos.isEmpty())
			{
				final StringBuffer msg = new StringBuffer();
				final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
				if (afastamentos.size() == 1)
				{
					final Map intervalo = (Map) afastamentos.iterator().next();
					msg.append("O funcionário selecionado está indisponível no período entre '");
					msg.append(format.format(intervalo.get("DTINICIAL"))).append("' e '").append(format.format(intervalo.get("DTFINAL"))).append("'.");
				}
				else
				{
					msg.append("O funcionário selecionado está indisponível nos seguintes períodos:\n\n");
					final Iterator ite = afastamentos.iterator();
					while (ite.hasNext())
					{
						final Map intervalo = (Map) ite.next();
						msg.append("Entre ").append(format.format(intervalo.get("DTINICIAL"))).append(" e ").append(format.format(intervalo.get("DTFINAL"))).append(".\n");
					}
				}
				PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
				// Pushed as a tier message rather than thrown, so the member is still saved
				// despite overlapping leaves.
				tierMessages.pushMessage(new PersistenceTierMessages.Message(msg.toString(), "MembroEquipe.multiplaAlocacao"));
			}
		}
	}
}
