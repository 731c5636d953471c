/*
 * Creates daily copies of one scheduled Relacionamento record, from the day after its DHPROXCHAM
 * up to a requested final date, with weekends included only on request.
 * lancaRelacionamentosEmPeriodo reads the request parameters from the service XML and loads the
 * source record through the DWF facade. It clones the record once for each qualifying day, moves
 * the call times and the expected end forward, creates each clone, and appends the created and
 * failed counts to the response body. All of this runs inside a JapeSession, and the container
 * must have called setSessionContext first, because the error path uses the stored context to mark
 * the transaction rollback-only.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RelacionamentoSPBean implements SessionBean
{
		
	/**
	 * Set by the container through setSessionContext and used only to mark the transaction for
	 * rollback on failure.
	 */
	SessionContext context;
	
	public RelacionamentoSPBean ()
	{
			
	}
	
	
	public void ejbActivate () throws EJBException, RemoteException {}
	public void ejbPassivate () throws EJBException, RemoteException {}
	public void ejbRemove () throws EJBException, RemoteException {}
	
	
	
	
	
	
	/**
	 * Example: DHPROXCHAM is Monday 09:00 and dataFinal parses to Thursday 00:00. The loop
	 * compares before advancing, so it creates copies for Tuesday, Wednesday and Thursday, each at
	 * 09:00, and then stops. The last copy can therefore fall on dataFinal's own day at the
	 * original hour.
	 */
	public void lancaRelacionamentosEmPeriodo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
			BigDecimal numeroRelacionamento = XMLUtils.getRequiredAttributeAsBigDecimal( params, "numeroRelacionamento" );
			String dataFinalStr = XMLUtils.getAttributeAsString( params, "dataFinal" );
			boolean lancaSabados = XMLUtils.getAttributeAsBoolean( params, "sabados" );
			boolean lancaDomingos = XMLUtils.getAttributeAsBoolean( params, "domingos" );				
			DynamicVO relacionamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relacionamento", new Object[] { numeroRelacionamento });
			
			GregorianCalendar data = new GregorianCalendar ();
			
			Timestamp dhProxChamada = relacionamentoVO.asTimestamp("DHPROXCHAM");
			
			// Both the start of the loop and the execution duration are derived from this
			// timestamp, so the method cannot continue without it.
			if (dhProxChamada == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00029", new IllegalStateException("O relacionamento \"" + numeroRelacionamento + "\" não possui data e hora do agendamento."));
			}
			
			data.setTimeInMillis (dhProxChamada.getTime());

			GregorianCalendar dataFinal = new GregorianCalendar ();

			dataFinal.setTimeInMillis (TimeUtils.toDate (dataFinalStr));

			// An equal date passes this check, but the loop then never runs and the result reports
			// zero for both counts.
			if (dataFinal.getTimeInMillis() < data.getTimeInMillis())
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00030", new IllegalArgumentException("Data final deve ser maior que a data inicial!"));
			
			Timestamp tempPrevisto = relacionamentoVO.asTimestamp("TEMPPREVISTO");

			// Duration between the scheduled call and the expected end, reapplied to each copy
			long TEMPO_EXECUCAO;

			if (tempPrevisto != null)
			{
				// Example: DHPROXCHAM 09:00 and TEMPPREVISTO 10:30 give 5,400,000 ms, so each copy
				// ends 1h30 after its own call time.
				TEMPO_EXECUCAO = tempPrevisto.getTime() - data.getTimeInMillis();
			}			
			else
			{
				TEMPO_EXECUCAO = -1;
			}

			int numeroRelacionamentosCriados = 0;
			int numeroRelacionamentosJaExistentes = 0;
			
			while (data.getTimeInMillis() < dataFinal.getTimeInMillis()) {
				// The date is advanced before it is used, so the source day never receives a copy.
				// Adding to DATE keeps the time of day.
				data.add (GregorianCalendar.DATE, 1);

				int diaSemana = data.get (GregorianCalendar.DAY_OF_WEEK);

				// Weekdays always; saturdays and sundays only when requested
				if ((diaSemana < GregorianCalendar.SATURDAY && diaSemana > GregorianCalendar.SUNDAY) ||
					(diaSemana == GregorianCalendar.SATURDAY && lancaSabados) || (diaSemana == GregorianCalendar.SUNDAY && lancaDomingos)) {
							
					DynamicVO novoRelacionamentoVO = relacionamentoVO.buildClone();
					
					// The key NUREL is cleared so that the copy is not created under the source
					// record's primary key.
					novoRelacionamentoVO.setProperty("NUREL", null);
					// The scheduled time and the call time of each copy both become the new day at
					// the original hour.
					novoRelacionamentoVO.setProperty("DHPROXCHAM", new Timestamp (data.getTimeInMillis()));
					novoRelacionamentoVO.setProperty("DHCHAMADA", new Timestamp (data.getTimeInMillis()));
					
					if (TEMPO_EXECUCAO > 0)
						novoRelacionamentoVO.setProperty("TEMPPREVISTO", new Timestamp (data.getTimeInMillis() + TEMPO_EXECUCAO));

					try {
						dwfFacade.createEntity("Relacionamento", (EntityVO) novoRelacionamentoVO);
						numeroRelacionamentosCriados++;
					} catch (CreateException e) {
						// Creation failure is counted as an already existing record
						numeroRelacionamentosJaExistentes++;
					}
				}
			}

			// The created count goes out as numeroRelacionamentos, and failed creations as
			// numeroRelacionamentosJaExistentes.
			Element result = new Element ("result");

			XMLUtils.setAttibuteValue (result, "numeroRelacionamentos", numeroRelacionamentosCriados);
			XMLUtils.setAttibuteValue (result, "numeroRelacionamentosJaExistentes", numeroRelacionamentosJaExistentes);

			ctx.getBodyElement().addContent (result);
		} catch (Exception e) {
			// Marking rollback-only undoes the copies already created in this call as well, so a
			// failure leaves no partial batch behind; the exception is then rethrown as
			// MGEModelException.
			context.setRollbackOnly();
			
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure alike; hnd is still null if open itself threw.
			JapeSession.close (hnd);
		}
	}
	

	
	public void setSessionContext (SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}
}
