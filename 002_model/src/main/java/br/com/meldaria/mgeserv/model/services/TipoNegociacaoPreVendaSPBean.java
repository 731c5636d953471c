/*
 * Lists every TCSTPN row as XML for a service call by opening a JDBC session, selecting CODTPN and
 * DESCRICAO, and turning each row into a tipoNegociacao element with codigo and descricao
 * attributes. These are gathered under listaTiposNegociacao, which goes into the response body.
 * Lifecycle callbacks only store the context.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class TipoNegociacaoPreVendaSPBean implements javax.ejb.SessionBean {

	private static final long serialVersionUID = -1566351394873530227L;
	private javax.ejb.SessionContext context;

	
	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	
	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}
	
	public void getTiposNegociacaoPreVenda(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT CODTPN, DESCRICAO FROM TCSTPN ORDER BY DESCRICAO");
			
			ResultSet rset = sql.executeQuery();
			
			Element listaTiposNegociacao = new Element("listaTiposNegociacao");
			
			// An empty table still adds an empty listaTiposNegociacao element to the response.
			while(rset.next())
			{
				Element tipoNegociacao = new Element("tipoNegociacao");
				XMLUtils.setAttibuteValue(tipoNegociacao, "codigo", rset.getBigDecimal(1));
				XMLUtils.setAttibuteValue(tipoNegociacao, "descricao", rset.getString(2));
				
				listaTiposNegociacao.addContent(tipoNegociacao);
			}
			
			ctx.getBodyElement().addContent(listaTiposNegociacao);
		}
		catch (Exception e)
		{
			// Every failure goes through MGEModelException.throwMe, the only checked exception the
			// method declares.
			MGEModelException.throwMe(e);
		}
		finally
		{
			// Runs on success and on failure, so the session opened above is closed on every path.
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

	
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		context = ctx;
	}

}
