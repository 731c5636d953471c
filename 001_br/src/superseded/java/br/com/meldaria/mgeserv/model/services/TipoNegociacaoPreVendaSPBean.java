/*
 * Lists the negotiation types from table TCSTPN and answers with a listaTiposNegociacao element
 * holding one tipoNegociacao per row, with codigo and descricao attributes. The query runs as
 * native SQL on a JDBC session from the DWF facade, which is closed in finally. No JapeSession is
 * opened here.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TipoNegociacaoPreVendaSPBean implements SessionBean {

    private static final long serialVersionUID = -1566351394873530227L;

    private SessionContext context;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {

    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    public void getTiposNegociacaoPreVenda(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc);
            // There is no WHERE or ORDER BY, so every row is returned in whatever order the
            // database yields.
            sql.appendSql(" SELECT CODTPN, DESCRICAO FROM TCSTPN");

            ResultSet rset = sql.executeQuery();

            Element listaTiposNegociacao = new Element("listaTiposNegociacao");
            while (rset.next()) {
                Element tipoNegociacao = new Element("tipoNegociacao");

                // Columns are read by position: 1 is CODTPN and 2 is DESCRICAO, so the select list
                // order must stay as written.
                XMLUtils.setAttibuteValue(tipoNegociacao, "codigo", rset.getBigDecimal(1));
                XMLUtils.setAttibuteValue(tipoNegociacao, "descricao", rset.getString(2));

                listaTiposNegociacao.addContent(tipoNegociacao);
            }

            ctx.getBodyElement().addContent(listaTiposNegociacao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
