/*
 * Exposes a calculation service: aplicaCalculo takes the "parametros" element of the request,
 * hands it to SnkCalculoHelpper together with the DWF facade and a JDBC session, and appends the
 * helper's result element to the response body. Any exception marks the container transaction
 * rollback-only and is rethrown as MGEModelException. The JDBC session is closed before the Jape
 * session, in nested finally blocks.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeserv.model.helpper.SnkCalculoHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SnkCalculoSPBean implements SessionBean{

    private SessionContext context;
	
	public void aplicaCalculo(ServiceContext ctx) throws MGEModelException
	{
		// JDOM returns null when the request has no "parametros" child; the value is passed to the
		// helper unchanged.
		Element params = ctx.getRequestBody().getChild("parametros");
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();			
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbcWrapper = null;

			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				// Macro translation is turned on before the helper runs, so every query it issues
				// through this wrapper is translated.
				jdbcWrapper.setTranslateMacros(true);

				SnkCalculoHelpper snkCalculoHelper = new SnkCalculoHelpper(dwfEntityFacade,jdbcWrapper);
				
				Element resElement = snkCalculoHelper.resolveCalculo(params);				
				ctx.getBodyElement().addContent(resElement);
			} finally {
				// The wrapper stays null if getJdbcWrapper throws, so closeSession is called only
				// on a wrapper that was obtained.
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		} catch (Exception e)  {	
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbCreate() throws CreateException {
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Depends on setSessionContext having stored the context. The transaction is marked
	 * rollback-only before rethrowing, so changes made before the error are not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
