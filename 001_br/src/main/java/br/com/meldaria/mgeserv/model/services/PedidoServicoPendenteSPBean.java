/*
 * Handles pending service orders, each stored as a CabecalhoNota record keyed by NUNOTA. Every
 * public method opens a JapeSession, calls setupContext to put the logged-in user's data into
 * JapeSessionContext, then processes the request body. alterarDataValidade and
 * marcarPedidosComoNaoPendentes update each listed record in turn. On any failure they mark the
 * transaction rollback-only, so records changed earlier in the same call are not committed.
 * calcularResultadoOSPedido opens a JDBC session, lets PedidoServicoPendenteHelper compute the
 * result for one order and appends it to the response.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.helpper.PedidoServicoPendenteHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PedidoServicoPendenteSPBean implements SessionBean
{
    /**
     * Set by the container; throwExceptionRollingBack uses it to request rollback.
     */
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }
    
    /**
     * Needs a "params" element with a novaDtVal attribute. Each child element's text must be a
     * NUNOTA. A missing record or an unparsable number aborts the whole call and rolls it back.
     */
    public void alterarDataValidade(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            setupContext(ctx);
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            
            Collection<Element> paramsListElem = parameters.getChildren();
            
            Timestamp novaDtVal = XMLUtils.getRequiredAttributeAsTimestamp(parameters, "novaDtVal");
            
            // The date is normalised once, through TimeUtils.clearTime, before the loop, so every
            // record receives the same value.
            novaDtVal = new Timestamp(TimeUtils.clearTime(novaDtVal.getTime()));
            
            for(Element paramElem : paramsListElem)
            {
                BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(paramElem);
                PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                DynamicVO vo = (DynamicVO) entity.getValueObject();
                vo.setProperty("DTVAL", novaDtVal);
                entity.setValueObject((EntityVO)vo);
                
            }
            
        }
        catch (Exception e)
        {
             throwExceptionRollingBack(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
        
    }
    
    /**
     * Needs a "param" element. Its nuNota attribute is optional to parse here. The JDBC wrapper
     * comes from the ItemOrdemServico DAO and is closed by the static closeSession even if it was
     * never built. Errors are rethrown without requesting rollback.
     */
    public void calcularResultadoOSPedido(ServiceContext ctx) throws MGEModelException
    {
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemOrdemServico");
            jdbcWrapper = finDAO.buildJdbcWrapper();
            jdbcWrapper.openSession();
            
            setupContext(ctx);

            Element dadosPedidoServicoPendente = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(dadosPedidoServicoPendente, "nuNota");
            PedidoServicoPendenteHelper helper = new PedidoServicoPendenteHelper();
            ctx.getBodyElement().addContent(helper.calculaResultadoOSPedido(jdbcWrapper, nuNota));
            
        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
    
    public void marcarPedidosComoNaoPendentes(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            setupContext(ctx);
            
            // An empty parameter is treated like an absent one, which leaves the list null and
            // allows every operation type.
            String listaString = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.lista.tops.podem.marcar.como.nao.pendente"));
            Collection listaTopsPendentes = null;
                        
            if (listaString != null)
            {
                listaTopsPendentes = ListBuilder.buildNumericListFromParameter(listaString);
            }
            
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            
            Collection<Element> paramsListElem = parameters.getChildren();
            
            for(Element paramElem : paramsListElem)
            {
                BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(paramElem);
                PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                DynamicVO cabNotaVO = (DynamicVO) entity.getValueObject();
                
                // Example: the allowed list is 1000 and 1001, and a note has CODTIPOPER 1002. The
                // exception names both the type and the order, and nothing in the call is
                // committed.
                if (listaTopsPendentes != null && !listaTopsPendentes.contains(cabNotaVO.getProperty("CODTIPOPER")))
                {
                    throw new MGEModelException("A TOP \"" + cabNotaVO.getProperty("CODTIPOPER") + "\" não permite que o pedido \"" + nuNota + "\" seja marcado como não pendente!");
                }
                
                cabNotaVO.setProperty("PENDENTE", "N");                
                entity.setValueObject((EntityVO)cabNotaVO);
                
            }
            
        }
        catch (Exception e)
        {
             throwExceptionRollingBack(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
        
    }

    /**
     * Must run after JapeSession.open. It loads the authenticated user's Usuario record and stores
     * in the session context the user id, the user's CODEMP, the current timestamp, today's date,
     * the user VO, the authentication info and the model session.
     */
    private void setupContext(ServiceContext ctx) throws Exception
    {
        AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
        UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{authInfo.getUserID()})).wrapInterface(UsuarioVO.class);

        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
        JapeSessionContext.putProperty("usuarioVO", usuVO);
        JapeSessionContext.putProperty("authInfo", authInfo);
        JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
    }

    /**
     * Rollback is requested before rethrowing, so partial updates from the loops are discarded.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException
    {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        context = ctx;
    }

}
