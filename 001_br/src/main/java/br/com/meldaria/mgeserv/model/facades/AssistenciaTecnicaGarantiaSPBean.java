/*
 * Implements an EJB session bean that serves the technical assistance and warranty screens, with
 * each public method taking a ServiceContext holding the request and response XML. Each method
 * except getInfoCamposItemNota opens a JapeSession, reads its input from the request body, and
 * hands the work to AssistenciaTecnicaGarantiaHelper or CACHelper. It then appends any result
 * element to the response body and closes the session in finally. Most methods that change notes
 * or budgets route failures through throwsMGEExceptionRollingBack, which needs the context field
 * that setSessionContext stores.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeserv.model.helpper.AssistenciaTecnicaGarantiaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class AssistenciaTecnicaGarantiaSPBean implements javax.ejb.SessionBean 
{
	/**
	 * Set by the container through setSessionContext and read only by
	 * throwsMGEExceptionRollingBack to mark the current transaction rollback-only.
	 */
	private javax.ejb.SessionContext context;

	/**
	 * Método da interface SessionBean
	 * 
	 */
	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
	}

	public void ejbCreate() throws javax.ejb.CreateException
	{
	}

	/**
	 * Método da interface SessionBean
	 * 
	 */
	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
	}

	/**
	 * Método da interface SessionBean
	 * 
	 */
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
	}

	/**
	 * Método da interface SessionBean
	 * 
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		this.context = ctx;
	}
	
	
/********************************************************************************
 * 		  															  			*
 * 	MÉTODOS																		*
 *															 				 		*
 ********************************************************************************/

	public void getVendedorUsuLogado(ServiceContext ctx) throws MGEModelException 
	{
		// Declared outside the try so the finally block can pass it to JapeSession.close whether
		// or not the work succeeded.
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			Element vendElem = new Element("usuarioVendedor");
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			BigDecimal vendedorUsuLogado = assistenciaHelper.getVendedorUsuLogado();
			
			// A null seller becomes an empty "valor" attribute, so the response always carries the
			// usuarioVendedor element.
			XMLUtils.setAttibuteValue(vendElem, "valor", vendedorUsuLogado == null ? "": vendedorUsuLogado.toString());
			
			ctx.getBodyElement().addContent(vendElem);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void getParceiroAtendido(ServiceContext ctx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			// The service order number is taken from the numos child of the request body.
			Element numOsEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "numos");
			BigDecimal numOs = XMLUtils.getContentAsBigDecimal(numOsEl);
			
			Element parcAtendEl = new Element("parceiroAtendido");
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			BigDecimal parceiroAtendido = assistenciaHelper.getParceiroAtendido(numOs);
			
			// As with the seller lookup, a null partner is sent as an empty string rather than
			// omitting the element.
			XMLUtils.setAttibuteValue(parcAtendEl, "valor", parceiroAtendido == null ? "": parceiroAtendido.toString());
			
			ctx.getBodyElement().addContent(parcAtendEl);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void getRelatorios(ServiceContext ctx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			// The helper builds the report element itself; this method only attaches it to the
			// response.
			ctx.getBodyElement().addContent(assistenciaHelper.getRelatorios());
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void incluirAlterarCabecalhoNota(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();

			// The context is set up from the request before any note logic runs, and the flag
			// below is put into the session only after it has been opened.
			CACHelper.setupContext(ctx);
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			
			Element numOsEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "numos");
			BigDecimal numOs = XMLUtils.getContentAsBigDecimal(numOsEl);
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			// The returned BarramentoRegra carries both the data and the DAO state that
			// montaResultado needs to write the outcome into ctx.
			BarramentoRegra bregras = assistenciaHelper.inserirOrcamento(ctx, numOs);
			
			CACHelper.montaResultado(bregras.getDadosBarramento(), bregras.getState().getDao(), ctx);
		}
		catch (Exception e)
		{
			// Failure marks the transaction rollback-only before rethrowing, so a partly written
			// header is not committed.
			throwsMGEExceptionRollingBack(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void incluirAlterarItemNota(ServiceContext serviceCtx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			CACHelper cacHelper = new CACHelper();
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			// CACHelper reads everything it needs from serviceCtx; no request parsing happens
			// here.
			cacHelper.incluirAlterarItemNota(serviceCtx);
		}
		catch (Exception e)
		{
		    throwsMGEExceptionRollingBack(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void inicializaProdutoItemNota(ServiceContext serviceCtx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			CACHelper cacHelper = new CACHelper();
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			cacHelper.inicializaProdutoItemNota(serviceCtx);
		}
		catch (Exception e)	{
			// Errors here are rethrown with MGEModelException.throwMe alone, without marking the
			// transaction rollback-only.
			MGEModelException.throwMe(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void excluirItemNota(ServiceContext serviceCtx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			CACHelper cacHelper = new CACHelper();
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			cacHelper.excluirItemNota(serviceCtx);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void excluirNotas(ServiceContext serviceCtx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			CACHelper cacHelper = new CACHelper();
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			cacHelper.excluirNotas(serviceCtx);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void aprovarOrcamento(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();

			CACHelper.setupContext(serviceCtx);
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			// Of the methods here, only approval also sets the financial compensation flag,
			// alongside the usual approval-limit flag.
			JapeSession.putProperty("ignorar.compensacao.financeira", Boolean.TRUE);
			
			// The note number is read from the path nota/NUNOTA, so the request must nest NUNOTA
			// inside a nota element.
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			assistenciaHelper.aprovarOrcamento(serviceCtx, nuNota);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		} finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * setRollbackOnly must come first because throwMe throws, and nothing placed after it would
	 * run; this relies on setSessionContext having already stored the context.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
	{
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	public void desaprovarOrcamento(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);
			
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			
			// A JDBC session on the DWF facade is opened for the duration of the disapproval and
			// released in finally.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			assistenciaHelper.desaprovarOrcamento(nuNota, serviceCtx);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		} finally
		{
			// The JDBC session is closed before the JapeSession, the reverse of the order in which
			// they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException 
	{
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			// Here the JDBC wrapper is obtained before the JapeSession is opened, while its
			// session is opened after it; the finally block closes the JDBC session first.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();
			
			AssistenciaTecnicaGarantiaHelper assistenciaHelper = new AssistenciaTecnicaGarantiaHelper();
			
			byte[] relatorioPdf = assistenciaHelper.visualizarRelatorio(ctx);
			// The PDF bytes are wrapped as a session file named relatorio.pdf with the
			// application/pdf content type.
			SessionFile sessionFile = SessionFile.createSessionFile("relatorio.pdf","application/pdf", relatorioPdf);
			
			// The file is kept in the HTTP session under a key made of "relatorio_" plus a
			// generated ID, and only that key is returned in the valor attribute of the relatorio
			// element. The client then uses the key to fetch the file.
			String chave = "relatorio_" + UIDGenerator.getNextID();
			ctx.putHttpSessionAttribute(chave, sessionFile);

			Element chaveElement = new Element("relatorio");
			
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);

			ctx.getBodyElement().addContent(chaveElement);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		} finally
		{

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
    /**
     * Unlike the other methods, this one opens no JapeSession and sets no session flags. Errors
     * are rethrown without marking rollback.
     */
    public void getInfoCamposItemNota(ServiceContext serviceCtx) throws MGEModelException 
    {
        try
        {
        	CACHelper cacHelper = new CACHelper();
            cacHelper.getInfoCamposItemNota(serviceCtx);
        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
    }
}
