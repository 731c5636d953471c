/*
 * Session bean logic for product-group goal percentages. salvaMetasGrupo reads a metasGrupo
 * request element and writes each param's percMeta into the matching GrupoProduto entity's
 * PERCMETA. validaMetasGrupo queries TGFGRU and rejects the first parent group whose analytic
 * children's PERCMETA does not total exactly 100. Each method opens its own JapeSession at the
 * start and closes it in finally. The stored SessionContext is used only to roll back when saving
 * fails.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GrupoProdutoServicoSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext and passed to SPBeanUtils so a failed save
     * rolls back.
     */
    private SessionContext context;

    public void salvaMetasGrupo(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "metasGrupo");
            // Each param child is one group update, so a metasGrupo with no param children updates
            // nothing.
            List<Element> itens = element.getChildren("param");

            for (Element ite : itens) {
                BigDecimal codGrupoProduto = XMLUtils.getRequiredAttributeAsBigDecimal(ite, "codGrupoProduto");
                // Unlike codGrupoProduto, percMeta is read with the non-required getter, and
                // whatever it returns is stored unchanged.
                BigDecimal percMeta = XMLUtils.getAttributeAsBigDecimal(ite, "percMeta");
                PersistentLocalEntity grupoProd = dwfEntityFacade.findEntityByPrimaryKey("GrupoProduto", new Object[]{codGrupoProduto});
                DynamicVO grupoProdVo = (DynamicVO) grupoProd.getValueObject();
                grupoProdVo.setProperty("PERCMETA", percMeta);
                // Setting the modified value object back on the entity is what applies the new
                // PERCMETA. Groups are updated one at a time, so a failure partway through relies
                // on the rollback below.
                grupoProd.setValueObject((EntityVO) grupoProdVo);
            }

        } catch (Exception e) {
            // Any failure, including one from a later param, is rethrown through SPBeanUtils with
            // the session context so that earlier updates in this call are rolled back.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void validaMetasGrupo(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql somaPercentuais = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            // Example: a parent whose analytic children hold 40 and 50 sums to 90 and is returned,
            // while children holding 60 and 40 sum to 100 and are filtered out. A parent whose
            // children's PERCMETA values are all null sums to null and is also returned. ORDER BY
            // 1 puts the lowest parent code first.
            String sql = "SELECT CODGRUPAI, SUM(PERCMETA) FROM TGFGRU WHERE ANALITICO = 'S' AND CODGRUPAI > 0 GROUP BY CODGRUPAI HAVING SUM(PERCMETA) <> 100 OR SUM(PERCMETA) IS NULL ORDER BY 1";
            somaPercentuais = new NativeSql(jdbc);
            ResultSet rsetPercentuais = somaPercentuais.executeQuery(sql);

            // Only the first offending parent is reported, because the thrown exception ends the
            // check.
            if (rsetPercentuais.next()) {
                // Column 1 is CODGRUPAI, used as the GrupoProduto key to fetch the description
                // shown in the message.
                DynamicVO grupoProdServVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[]{rsetPercentuais.getInt(1)});
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00372", new PersistenceException(
                        "O Grupo " + "\"" + rsetPercentuais.getInt(1) + " - " + grupoProdServVo.asString("DESCRGRUPOPROD") + " " + "\"" + " deve totalizar os percentuais em 100%"));
            }

        } catch (Exception e) {
            // The validation PersistenceException thrown above is caught here too and rethrown
            // through MGEModelException. Unlike salvaMetasGrupo, no rollback is requested.
            MGEModelException.throwMe(e);
        } finally {
            // Releases the native SQL, then closes the JDBC wrapper before the Jape session it was obtained under.
            NativeSql.releaseResources(somaPercentuais);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The lifecycle callbacks are empty because the only state the bean keeps is the session
     * context.
     */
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
        context = ctx;
    }

}
