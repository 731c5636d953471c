/*
 * Marks or unmarks service-order items as billing exceptions in table TCSFAT from an XML request.
 * enviarExcecaoFaturamento reads a param element, builds one reusable INSERT or DELETE (plus a
 * reusable existence query when marking) and runs it per itemOS child on one JdbcWrapper session.
 * The context kept by setSessionContext is used on failure to mark the transaction for rollback.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ExcecaoFaturamentoSubOSSPBean implements SessionBean
{
	private SessionContext context;

    public void enviarExcecaoFaturamento(ServiceContext ctx) throws Exception
    {
    	JdbcWrapper jdbc = null;
    	
    	try
		{
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		
    		Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
    		
    		// Any value other than "true" (case ignored) means unmark, following
    		// Boolean.parseBoolean.
    		boolean marcar = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(paramElement, "marcar"));
    		
    		BigDecimal nuMotivo = XMLUtils.getAttributeAsBigDecimalOrZero(paramElement, "nuMotivo");
    		
    		// NUMOTIVO is written only when the integer part is positive: absent (zero), negative
    		// or 0.5 (intValue 0) all leave the column out.
    		boolean temMovivo = nuMotivo.intValue() > 0;
    		
    		NativeSql sqlFind = null;
    		
    		if(marcar)
    		{
    			sqlFind = new NativeSql(jdbc);
	    		sqlFind.appendSql("SELECT 1 FROM TCSFAT WHERE NUMOS = ? AND NUMITEM = ?");
	    		sqlFind.setReuseStatements(true);
    		}
    		
    		NativeSql sqlInsertDelete = new NativeSql(jdbc);
    		
    		if(marcar)
    		{
	    		sqlInsertDelete.appendSql("INSERT INTO TCSFAT ");
	    		sqlInsertDelete.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA, EXCECAOFAT ");
	    		
	    		// Column list and placeholders must grow together: with a motive, e.g. nuMotivo 7,
	    		// there are seven columns and seven '?'; without one, six.
	    		if(temMovivo)
	    			sqlInsertDelete.appendSql(", NUMOTIVO ");
	    		
	    		sqlInsertDelete.appendSql("  ) ");
	    		sqlInsertDelete.appendSql("VALUES ");
	    		sqlInsertDelete.appendSql("  (?, ?, ?, ?, ?, ?");
	    		
	    		if(temMovivo)
	    			sqlInsertDelete.appendSql(", ?");
	    		
	    		sqlInsertDelete.appendSql("  ) ");
    		}
    		else
    		{
    			sqlInsertDelete.appendSql("DELETE FROM TCSFAT");
	    		// Only rows flagged EXCECAOFAT = 'S' are removed, so other TCSFAT rows for the
	    		// same item stay.
	    		sqlInsertDelete.appendSql(" WHERE NUMOS = ? AND NUMITEM = ? AND EXCECAOFAT = 'S'");
    		}
    		
    		sqlInsertDelete.setReuseStatements(true);
    		
    		Collection<Element> itens = paramElement.getChildren("itemOS");
    		
    		for (Element itemOSElement : itens)
            {
    			BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemOSElement, "NUMOS");
    			BigDecimal numItemOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemOSElement, "NUMITEM");
    			// NUNOTA is read for every item but only bound when marking.
    			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemOSElement, "NUNOTA");
    			
    			if(marcar)
    			{
    				sqlFind.cleanParameters();
	    			sqlFind.addParameter(numOS);
	    			sqlFind.addParameter(numItemOS);
	    			
	    			ResultSet rsetFind = sqlFind.executeQuery();
	    			boolean existe = rsetFind.next();
	    			rsetFind.close();
	    			
	    			// An item that already has any TCSFAT row is skipped, so marking twice never
	    			// inserts a duplicate.
	    			if(existe)
	    				continue;
    			}
    			
    			sqlInsertDelete.cleanParameters();
    			sqlInsertDelete.addParameter(numOS);
    			sqlInsertDelete.addParameter(numItemOS);
    			
    			if(marcar)
    			{
    				// Parameters follow the INSERT's column order: both financial numbers zero,
    				// then the note, the 'S' flag and, last, the motive.
    				sqlInsertDelete.addParameter(BigDecimal.ZERO);
    				sqlInsertDelete.addParameter(BigDecimal.ZERO);
    				sqlInsertDelete.addParameter(nuNota);
    				sqlInsertDelete.addParameter("S");
    				
    				if(temMovivo)
    					sqlInsertDelete.addParameter(nuMotivo);
    			}
    			
    			sqlInsertDelete.executeUpdate();
            }
		}
    	catch(Exception e)
        {
            // Any failure, even midway through the items, marks the whole transaction for rollback
            // and is rethrown as MGEModelException, so the container undoes this call's earlier
            // inserts or deletes.
            throwMGEModelExceptionRollingBack(e);
            return;
        }
        finally
        {
            // Runs on success and failure so the JDBC session is always closed.
            if (jdbc != null)
                JdbcWrapper.closeSession(jdbc);
        }
    }
    
	public void ejbActivate() throws EJBException, RemoteException
	{
	}
	
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}
	
	public void setSessionContext (SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

    private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException
    {
    	this.context.setRollbackOnly();
    	MGEModelException.throwMe(e);
    }
}
