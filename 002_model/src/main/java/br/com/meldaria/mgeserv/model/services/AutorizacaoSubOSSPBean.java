/*
 * Records a billing authorization decision for service-order items sent in an XML request.
 * autorizarSubOS reads a reason, an authorize flag and a list of itemOS elements. For each item it
 * loads or creates the AutorizacaoFaturamentoOS row keyed by NUMOS and NUMITEM and writes the
 * decision. All work runs in one JapeSession that is closed in finally, and any failure goes
 * through throwMGEModelExceptionRollingBack, which needs the context stored by setSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * This class implements Session Bean interface
 * and provides specific application behaviour.
 */

public class AutorizacaoSubOSSPBean implements SessionBean {

    /**
     * Container-supplied context, kept so that failures can mark the transaction rollback-only; it
     * stays null until setSessionContext runs.
     */
    private SessionContext context;

	/**
	 * The same nuMotivo and autorizar values apply to every item in the request; a request with no
	 * itemOS children opens and closes the session and writes nothing.
	 */
	public void autorizarSubOS(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuMotivo = XMLUtils.getAttributeAsBigDecimal(paramElement, "nuMotivo");
            boolean autorizar = XMLUtils.getAttributeAsBoolean(paramElement, "autorizar");
            // The authenticated user is recorded as CODUSUAUT, but only on approvals.
            BigDecimal codUsuAuth = AuthenticationInfo.getCurrent().getUserID();
            Collection<?> itens = paramElement.getChildren("itemOS");
            Iterator<?> ite = itens.iterator();
            while(ite.hasNext()){
                Element itemOSElement = (Element) ite.next();
                BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemOSElement, "NUMOS");
                BigDecimal numItemOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemOSElement, "NUMITEM");
                PersistentLocalEntity autEntity = null;
                DynamicVO autVO = null;
                try{
                    autEntity = dwfEntityFacade.findEntityByPrimaryKey("AutorizacaoFaturamentoOS", new Object[]{numOS, numItemOS});
                    autVO = (DynamicVO) autEntity.getValueObject();
                } catch (FinderException e){
                    // When no row exists for the key, a default instance is filled with the key
                    // and AUTORIZADO S and then created, so the decision below always lands on a
                    // persisted row; for example, a missing NUMOS 10 / NUMITEM 1 is created as S
                    // and then set to N if autorizar is false.
                    autVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AutorizacaoFaturamentoOS");
                    autVO.setProperty("NUMOS", numOS);
                    autVO.setProperty("NUMITEM", numItemOS);
                    autVO.setProperty("AUTORIZADO", "S");
                    autEntity = dwfEntityFacade.createEntity("AutorizacaoFaturamentoOS", (EntityVO) autVO);
                }
                // Approval clears any earlier reason, while refusal stores the reason and leaves
                // CODUSUAUT as it was.
                if (autorizar) {
                    autVO.setProperty("AUTORIZADO", "S");
                    autVO.setProperty("NUMOTIVO", null);
                    autVO.setProperty("CODUSUAUT", codUsuAuth);
                } else {
                    autVO.setProperty("AUTORIZADO", "N");
                    autVO.setProperty("NUMOTIVO", nuMotivo);
                }
                // Written item by item, so earlier items are already changed when a later one
                // fails, which is why the catch below marks rollback.
                autEntity.setValueObject((EntityVO) autVO);
            }
        }
        catch (java.lang.Exception e)
        {
            // Any exception stops the loop at the failing item and is rethrown as
            // MGEModelException after the transaction is marked rollback-only.
            throwMGEModelExceptionRollingBack(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
	}

	/**
	 * No activation, passivation or removal work is needed because the bean's only instance state
	 * is the session context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
            context = ctx;
	}
        
        /**
         * The order matters: setRollbackOnly runs before throwMe rethrows, so the container does
         * not commit partial item updates.
         */
        private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException
        {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        
}
