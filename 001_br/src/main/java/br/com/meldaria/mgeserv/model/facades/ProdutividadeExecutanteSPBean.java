/*
 * Service method that copies the IndiceEfetividade rows of one reference date to another reference
 * date, forced to the first day of its month. A row is inserted only when no record with the
 * destination reference and the same CODVEND exists, so existing destination rows are left as they
 * are. The count of inserted rows goes back in the response XML. Any failure marks the container
 * transaction for rollback before being rethrown.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Implementa os metodos chamados pelo container
 */
public class ProdutividadeExecutanteSPBean
    implements SessionBean
{
    /**
     * Set by setSessionContext and used by copiarData to mark rollback on error.
     */
    private SessionContext   sctx;

    // EJB activate from a passivate state
    public void ejbActivate()
            throws EJBException, RemoteException
    {
    }

    // EJB passivate from an activate state
    public void ejbPassivate()
            throws EJBException, RemoteException
    {
    }

    // EJB remove
    public void ejbRemove()
            throws EJBException, RemoteException
    {
    }

    // Business methods
    public void copiarData(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try 
        {
            EntityFacade dwfEntityFacace = EntityFacadeFactory.getDWFFacade();
            // Both reference dates are read as attributes of the produtividadeExecutante child of
            // the request body.
            final Element produtividadeExecutanteEl = ctx.getRequestBody().getChild("produtividadeExecutante");
            Timestamp refOrigem  = XMLUtils.getAttributeAsTimestamp(produtividadeExecutanteEl, "refOrigem");
            // A missing reference date stops the call before any session is opened.
            if (refOrigem == null){
                throw new Exception("Campo refOrigem inv\u00e1lido!");
            }
            Timestamp refDestino = XMLUtils.getAttributeAsTimestamp(produtividadeExecutanteEl, "refDestino");
            if (refDestino == null){
                throw new Exception("Campo refDestino inv\u00e1lido!");
            }
            // para garantir que a data de referência seja do primeiro dia do mês
            final GregorianCalendar dataReferencia = new GregorianCalendar();
            // Only the day changes: a destination on day 15 becomes day 1 of the same month,
            // keeping its time of day.
            dataReferencia.setTimeInMillis(refDestino.getTime());
            if (dataReferencia.get(Calendar.DAY_OF_MONTH) != 1){
                dataReferencia.set(Calendar.DAY_OF_MONTH, 1);
                refDestino = new Timestamp(dataReferencia.getTimeInMillis());
            }
            hnd = JapeSession.open();
            // Obtendo os resultados encontrados.
            FinderWrapper finder = new FinderWrapper ("IndiceEfetividade", "this.REFERENCIA = ?", new Object[] {refOrigem});
            finder.setMaxResults(-1);
            Collection<DynamicVO> produtividadesExecutantes = dwfEntityFacace.findByDynamicFinderAsVO(finder);
            int regInseridos = 0;

            Iterator iterator = produtividadesExecutantes.iterator();
            while (iterator.hasNext()){
                final DynamicVO produtividadeExecutante = (DynamicVO) iterator.next();
                PersistentLocalEntity produtividadeExecEntity = null;
                DynamicVO produtividadeExecVO = null;
                // FinderException means no destination record exists for this CODVEND, leaving the
                // entity null so the row is created below.
                try {
                    produtividadeExecEntity = dwfEntityFacace.findEntityByPrimaryKey("IndiceEfetividade", new Object[] {refDestino, produtividadeExecutante.asBigDecimal("CODVEND")});
                } catch (FinderException e){
                    // Não tendo registro na tabela
                }

                // The value object is filled for every source row but saved only when no
                // destination record exists; existing records are not updated.
                produtividadeExecVO = (DynamicVO) dwfEntityFacace.getDefaultValueObjectInstance("IndiceEfetividade");
                produtividadeExecVO.setProperty("REFERENCIA", refDestino);
                produtividadeExecVO.setProperty("CODUSU", produtividadeExecutante.asBigDecimal("CODUSU"));
                produtividadeExecVO.setProperty("CODVEND", produtividadeExecutante.asBigDecimal("CODVEND"));
                produtividadeExecVO.setProperty("INDICE1", produtividadeExecutante.asBigDecimal("INDICE1"));
                produtividadeExecVO.setProperty("INDICE2", produtividadeExecutante.asBigDecimal("INDICE2"));
                produtividadeExecVO.setProperty("INDICE3", produtividadeExecutante.asBigDecimal("INDICE3"));

                if (produtividadeExecEntity == null){
                    dwfEntityFacace.createEntity("IndiceEfetividade", (EntityVO) produtividadeExecVO);
                    regInseridos++;
                }
            } // end while (iterator.hasNext())
            // For example, 5 source rows of which 2 already exist at the destination give
            // qtdeNovosRegistros "3".
            Element resultProdutividadeExecEl = new Element("produtividadeExecutante");
            XMLUtils.addAttributeElement(resultProdutividadeExecEl, "qtdeNovosRegistros", String.valueOf(regInseridos) );
            ctx.getBodyElement().addContent( resultProdutividadeExecEl);
        } catch (Exception e){
            sctx.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            // Runs on both paths; hnd is still null when validation failed before the session was
            // opened.
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        this.sctx = ctx;
    }
}
