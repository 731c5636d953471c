/*
 * Scheduled job that sends licence emails. getScheduleConfig returns the schedule parameter only
 * when the "integracao.sas" parameter is true and returns null otherwise. onSchedule opens a
 * JapeSession set to low priority with no JDBC connection reuse, then runs LicencaMeldariaHelper's
 * send only if its configuration check passes. An exception marks the transaction rollback-only
 * and is rethrown as MGEModelException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeserv.model.helpper.LicencaMeldariaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class EnviadorEmailLicencaMeldariaJobBean implements SessionBean
{

	private SessionContext ctx;

	public EnviadorEmailLicencaMeldariaJobBean()
	{
	}

	public String getScheduleConfig() throws Exception
	{
		boolean temIntegracaoSAS = (Boolean) MGECoreParameter.getParameter("integracao.sas");
		if (temIntegracaoSAS == false)
		{
			System.out.println("EnviadorEmailLicencaMeldariaJob - Schedule não será executado!");
			return null;
		}
		return (String) MGECoreParameter.getParameter("os.agendamento.envio.licenca.email");
	}

	public void onSchedule() throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			// Sets the finder row limit to -1 for this job's session.
			hnd.setFindersMaxRows(-1);
			hnd.setReuseJDBCConnection(false);

			LicencaMeldariaHelper helper = new LicencaMeldariaHelper();
			if (helper.validaConfigEnvio())
			{
				helper.processarEnvioLicenca();
			}
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Needs setSessionContext to have run first, since it dereferences the stored context.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
	{
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}
}
