/*
 * Copies one Relacionamento record onto later days. lancaRelacionamentosEmPeriodo reads the
 * record's scheduled call time, steps forward one day at a time up to a final date and creates a
 * clone for each allowed weekday. The reply reports how many clones were created and how many
 * creations failed with CreateException. The SessionContext saved by setSessionContext marks the
 * transaction for rollback on any other error, so the container must call it before the service
 * runs.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RelacionamentoSPBean implements SessionBean {
	
	SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// Nao implementado
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// Nao implementado
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// Nao implementado
		
	}

	@SuppressWarnings("unused")
	public void lancaRelacionamentosEmPeriodo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal numeroRelacionamento = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numeroRelacionamento");
			String dataFinalStr = XMLUtils.getAttributeAsString(params, "dataFinal");
			boolean lancaSabados = XMLUtils.getAttributeAsBoolean(params, "sabados");
			boolean lancaDomingos = XMLUtils.getAttributeAsBoolean(params, "domingos");
			
			DynamicVO relacionamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relacionamento", new Object[] { numeroRelacionamento });
			
			GregorianCalendar data = new GregorianCalendar();
			
			Timestamp dhProxChamada = relacionamentoVO.asTimestamp("DHPROXCHAM");
			if (dhProxChamada == null) {
				throw new IllegalStateException("O relacionamento \"" + numeroRelacionamento+ "\" não possui data e hora do agendamento.");
			}
			
			data.setTimeInMillis(dhProxChamada.getTime());
			
			GregorianCalendar dataFinal = new GregorianCalendar();
			dataFinal.setTimeInMillis(TimeUtils.toDate(dataFinalStr));
			
			if (dataFinal.getTimeInMillis() < data.getTimeInMillis()) {
				throw new IllegalArgumentException("Data final deve ser maior que a data inicial!");
			}
			
			int numeroRelacionamentosCriados = 0;
			int numeroRelacionamentosJaExistentes = 0;

			Timestamp tempPrevisto = relacionamentoVO.asTimestamp("TEMPPREVISTO");
			// Length of the planned work is TEMPPREVISTO minus DHPROXCHAM: a call at 09:00 with
			// TEMPPREVISTO at 11:00 gives 7,200,000 ms. The value is -1 when TEMPPREVISTO is
			// absent.
			long TEMPO_EXECUCAO = tempPrevisto != null ? (tempPrevisto.getTime() - data.getTimeInMillis()) : -1;
			
			// The day is added after the loop test, so the source date itself is never cloned and
			// the test uses the time before the step. From Monday 10:00 with a final date of
			// Wednesday 00:00, clones land on Tuesday 10:00 and Wednesday 10:00.
			while (data.getTimeInMillis() < dataFinal.getTimeInMillis()) {
				data.add(Calendar.DAY_OF_MONTH, 1);

				// Calendar numbers Sunday 1 and Saturday 7: Monday to Friday always pass, Saturday
				// only with 'sabados' and Sunday only with 'domingos'. Skipped days still advance
				// the loop.
				int diaSemana = data.get(Calendar.DAY_OF_WEEK);
				if (!((diaSemana < 7 && diaSemana > 1) || (diaSemana == 7 && lancaSabados) || (diaSemana == 1 && lancaDomingos))) {
					continue;
				}

				DynamicVO novoRelacionamentoVO = relacionamentoVO.buildClone();

				novoRelacionamentoVO.setProperty("NUREL", null);
				// Both call timestamps take the new day with DHPROXCHAM's time of day; NUREL is
				// cleared on each clone before it is created.
				novoRelacionamentoVO.setProperty("DHPROXCHAM", new Timestamp(data.getTimeInMillis()));
				novoRelacionamentoVO.setProperty("DHCHAMADA", new Timestamp(data.getTimeInMillis()));

				// TEMPPREVISTO is shifted by the same duration only when that duration is
				// positive; otherwise the clone keeps the value buildClone gave it.
				if (TEMPO_EXECUCAO > 0) {
					novoRelacionamentoVO.setProperty("TEMPPREVISTO", new Timestamp(data.getTimeInMillis() + TEMPO_EXECUCAO));
				}

				try {
					dwfFacade.createEntity("Relacionamento", (EntityVO) novoRelacionamentoVO);
					numeroRelacionamentosCriados++;
				} catch (CreateException e) {
					numeroRelacionamentosJaExistentes++;
				}
			}
			
			Element result = new Element("result");
			XMLUtils.setAttibuteValue(result, "numeroRelacionamentos", numeroRelacionamentosCriados);
			XMLUtils.setAttibuteValue(result, "numeroRelacionamentosJaExistentes", numeroRelacionamentosJaExistentes);
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Relies on setSessionContext having stored the context. It marks the whole
			// transaction for rollback, including clones already created.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
