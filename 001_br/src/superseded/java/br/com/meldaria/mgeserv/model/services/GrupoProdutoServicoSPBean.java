/*
 * Handles product-group goal percentages: salvaMetasGrupo writes PERCMETA for each group listed in
 * the request, and validaMetasGrupo checks that each parent's analytic children add up to 100.
 * Both open a JapeSession and close it in a finally block. The save marks the transaction for
 * rollback on failure, through SPBeanUtils and the context stored by setSessionContext; the
 * validation only converts the error.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GrupoProdutoServicoSPBean implements SessionBean {

    /**
     * Container-supplied context, passed to SPBeanUtils so that a failed save is rolled back.
     */
    private SessionContext context;

    public void salvaMetasGrupo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Recupera o Nó metasGrupo
            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "metasGrupo");
            // Recupera o conjunto de tags param do Nó metasGrupo
            List<Element> itens = element.getChildren("param");

            // Each param needs codGrupoProduto, while percMeta is optional, so an absent percMeta
            // stores null. One bad item rolls back every update in the request, and an empty list
            // changes nothing.
            for (Iterator ite = itens.iterator(); ite.hasNext(); ) {
                Element param = (Element) ite.next();
                BigDecimal codGrupoProduto = XMLUtils.getRequiredAttributeAsBigDecimal(param,
                    "codGrupoProduto");
                BigDecimal percMeta = XMLUtils.getAttributeAsBigDecimal(param, "percMeta");
                PersistentLocalEntity grupoProd = dwfEntityFacade.findEntityByPrimaryKey("GrupoProduto",
                    new Object[] { codGrupoProduto });
                EntityVO grupoProdVO = grupoProd.getValueObject();
                DynamicVO grupoProdVo = (DynamicVO) grupoProdVO;

                grupoProdVo.setProperty("PERCMETA", percMeta);

                grupoProd.setValueObject(grupoProdVO);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void validaMetasGrupo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            // SUM skips null children, so the total is null only when every child is null. For
            // example, children at 60 and 30 make 90 and are reported. ORDER BY 1 puts the lowest
            // parent code first.
            String sql = "SELECT CODGRUPAI, SUM(PERCMETA) FROM TGFGRU WHERE ANALITICO = 'S' AND CODGRUPAI > 0 GROUP BY CODGRUPAI HAVING SUM(PERCMETA) <> 100 OR SUM(PERCMETA) IS NULL ORDER BY 1";

            NativeSql somaPercentuais = new NativeSql(jdbc);
            ResultSet rsetPercentuais = somaPercentuais.executeQuery(sql);
            // Only the first failing parent is reported; its description is read from GrupoProduto
            // for the message.
            if (rsetPercentuais.next()) {
                DynamicVO grupoProdServVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
                    new Object[] { rsetPercentuais.getInt(1) });
                throw new PersistenceException("O Grupo \"" + rsetPercentuais.getInt(1) + " - " +
                    grupoProdServVo.asString("DESCRGRUPOPROD") + " \" deve totalizar os percentuais em 100%");
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }
}
