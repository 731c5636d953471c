/*
 * Turns XML service requests into billing runs of FaturamentoContratosServicosHelper and writes
 * the outcome back into the response body. Every public service method opens a JapeSession and
 * closes it in finally. The billing methods also set two context flags first and, in finally,
 * remove them and call FeriadoUtil.releaseResources. Each billing method follows the same order:
 * read the request XML into VOs or data holders, build a ConfiguracaoFaturamento, pass it to
 * setConfiguracao, then call one faturar or gerar method. Except gerarFuturasProvisoesSemFaturar,
 * each then reports the helper's results through processaRetornoConfirmacao.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper.ConfiguracaoFaturamento;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper.DadosNaoFaturar;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper.DadosParcelaAdicional;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper.DadosServicosAvulsos;
import br.com.meldaria.mgeserv.model.helpper.FaturamentoContratosServicosHelper.DadosServicosAvulsosNCC;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class FaturamentoContratosServicosSPBean implements SessionBean
{
	/**
	 * Container context stored by setSessionContext and read only by
	 * throwMGEModelExceptionRollingBack; the service methods' ServiceContext parameter, also named
	 * ctx, hides this field inside them.
	 */
	private SessionContext ctx = null;

	/**
	 * Builds a helper with no configuration and calls nothing on it but getMensagens, so the only
	 * messages returned are the ones it holds right after construction; an empty list adds nothing
	 * to the response.
	 */
	public void buscarMensagensInicializacao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			// The session covers all of the helper's work and is closed in finally, whether the
			// method succeeds or fails.
			hnd = JapeSession.open();

			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();

			if (!faturamentoHelper.getMensagens().isEmpty())
			{
				Element avisosElem = new Element("avisos");

				for (String msg : faturamentoHelper.getMensagens())
				{
					Element avisoElement = new Element("aviso");
					XMLUtils.setText(avisoElement, msg);
					avisosElem.addContent(avisoElement);
				}
				ctx.getBodyElement().addContent(avisosElem);
			}
		}
		catch (Exception e)
		{
			// Every exception, checked or not, goes through MGEModelException.throwMe, so callers
			// only deal with the declared MGEModelException.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * parametrosServico must be present. personalFilter is optional: if it is absent, getChild
	 * returns null and that null is passed on to the data provider builder.
	 */
	public void buscarServicosAvulsos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			Element parametrosServico = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametrosServico");
			Element personalFilter = parametrosServico.getChild("personalFilter");
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgServicosAvulsosFromXML(parametrosServico);
			ctx.getBodyElement().addContent(FaturamentoContratosServicosHelper.buildServicosAvulsosDataProvider(cfg, personalFilter));
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same request shape and the same configuration builder as buscarServicosAvulsos; only the
	 * data provider that is built differs.
	 */
	public void buscarServicosComplementares(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			Element parametrosServico = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametrosServico");
			Element personalFilter = parametrosServico.getChild("personalFilter");
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgServicosAvulsosFromXML(parametrosServico);
			ctx.getBodyElement().addContent(FaturamentoContratosServicosHelper.buildServicosComplementaresDataProvider(cfg, personalFilter));
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbCreate() throws CreateException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * The children of the required contratos element are Contrato rows. Each row is loaded by its
	 * primary key and then overlaid with the row's values. The configuration is read from that
	 * same contratos element.
	 */
	public void faturaContratos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			// Set right after open, before any data access happens in this session.
			hnd.setReuseJDBCConnection(false);
			// The flags are put before the helper runs so code it reaches can read them. They are
			// removed in finally, so they do not outlast this call.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.TRUE);
			// Only this method and faturaOrdensServico set this property, and they set it on
			// JapeSession rather than on JapeSessionContext.
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);

			Element contratosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "contratos");
			List<?> contratosElements = contratosElement.getChildren();
			Collection<DynamicVO> contratos = buildVOCollectionFromXML("Contrato", contratosElements);
			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgFromXML(contratosElement);
			faturamentoHelper.setConfiguracao(cfg);
			faturamentoHelper.faturarContratos(contratos);
			// The response reports the ID of the user authenticated for this call.
			processaRetornoConfirmacao(ctx, faturamentoHelper, AuthenticationInfo.getCurrent().getUserID());
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSessionContext.removeProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
			FeriadoUtil.releaseResources();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects servicos with required conformidades and naoConformidades children and an optional
	 * naoFaturar child. The conformidade attribute picks which helper method runs.
	 */
	public void faturaOrdensServico(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.TRUE);
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);

			Element servicosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "servicos");
			Element conformidadesElement = XMLUtils.getRequiredChild(servicosElement, "conformidades");
			Element naoConformidadesElement = XMLUtils.getRequiredChild(servicosElement, "naoConformidades");

			List<?> conformidades = conformidadesElement.getChildren();
			List<?> naoConformidades = naoConformidadesElement.getChildren();
			Element naoFaturarElement = servicosElement.getChild("naoFaturar");
			// Stays null when naoFaturar is absent. That differs from an empty list, which is what
			// a present naoFaturar element with no rows gives.
			List<?> naoFaturar = null;

			if (naoFaturarElement != null)
			{
				naoFaturar = naoFaturarElement.getChildren();
			}
			// Each row needs NUMOS, NUNOTA and NUFIN. The constructor takes them in a different
			// order, (nuNota, numOS, nuFin), so a row with NUMOS 10, NUNOTA 20 and NUFIN 30
			// becomes (20, 10, 30).
			Collection<DadosServicosAvulsos> dadosConformidades = new ArrayList<FaturamentoContratosServicosHelper.DadosServicosAvulsos>();

			for (Object object : conformidades)
			{
				Element row = (Element) object;
				BigDecimal numOS = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUMOS");
				BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUNOTA");
				BigDecimal nuFin = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUFIN");
				DadosServicosAvulsos dadosConformidade = new DadosServicosAvulsos(nuNota, numOS, nuFin);
				dadosConformidades.add(dadosConformidade);
			}

			// Each row needs NUMOS, NUMITEM and NUNOTA, passed as (nuNota, numOS, numItem).
			Collection<DadosServicosAvulsosNCC> dadosNaoConformidades = new ArrayList<FaturamentoContratosServicosHelper.DadosServicosAvulsosNCC>();

			for (Object object : naoConformidades)
			{
				Element row = (Element) object;
				BigDecimal numOS = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUMOS");
				BigDecimal numItem = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUMITEM");
				BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUNOTA");
				DadosServicosAvulsosNCC dadosNaoConformidade = new DadosServicosAvulsosNCC(nuNota, numOS, numItem);
				dadosNaoConformidades.add(dadosNaoConformidade);
			}

			// Holds null, not an empty collection, when the request had no naoFaturar element, and
			// that null reaches faturarServicosConformidade unchanged.
			Collection<DadosNaoFaturar> dadosNaoFaturar = null;

			if (naoFaturar != null)
			{
				dadosNaoFaturar = new ArrayList<DadosNaoFaturar>();
				for (Object object : naoFaturar)
				{
					Element row = (Element) object;
					BigDecimal numOS = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUMOS");
					BigDecimal numItem = XMLUtils.getRequiredContentChildAsBigDecimal(row, "NUMITEM");
					dadosNaoFaturar.add(new DadosNaoFaturar(numOS, numItem));
				}
			}

			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgServicosAvulsosFromXML(servicosElement);
			faturamentoHelper.setConfiguracao(cfg);
			// With true, the conformidades, non-conformidades and naoFaturar lists all go to the
			// helper. With false, only the non-conformidades are used, even though the other lists
			// were parsed.
			boolean isConformidade = XMLUtils.getAttributeAsBoolean(servicosElement, "conformidade");

			if (isConformidade)
				faturamentoHelper.faturarServicosConformidade(dadosConformidades, dadosNaoConformidades, dadosNaoFaturar);
			else
				faturamentoHelper.faturarServicosNaoConformidade(dadosNaoConformidades);

			processaRetornoConfirmacao(ctx, faturamentoHelper, AuthenticationInfo.getCurrent().getUserID());
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSessionContext.removeProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
			FeriadoUtil.releaseResources();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Does not set the Financeiro confirmation property that faturaContratos and
	 * faturaOrdensServico set.
	 */
	public void faturaParcelasAdicionais(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.TRUE);

			Element parcelasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parcelasAdicionais");
			List<?> parcelassElements = parcelasElement.getChildren();
			Collection<DadosParcelaAdicional> dadosParcelasAdicionais = new ArrayList<FaturamentoContratosServicosHelper.DadosParcelaAdicional>();

			for (Object object : parcelassElements)
			{
				Element parcelaElement = (Element) object;
				BigDecimal numContrato = XMLUtils.getRequiredContentChildAsBigDecimal(parcelaElement, "NUMCONTRATO");
				BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(parcelaElement, "SEQUENCIA");
				BigDecimal valor = XMLUtils.getRequiredContentChildAsBigDecimal(parcelaElement, "VALOR");
				// QTDGERARPREV is read from an attribute on the row element, while the other three
				// values are required child elements.
				BigDecimal qtdGerarPrev = XMLUtils.getAttributeAsBigDecimal(parcelaElement, "QTDGERARPREV");
				DadosParcelaAdicional dadosParcela = new DadosParcelaAdicional(numContrato, sequencia, valor, qtdGerarPrev);
				dadosParcelasAdicionais.add(dadosParcela);
			}

			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgFromXML(parcelasElement);
			faturamentoHelper.setConfiguracao(cfg);
			faturamentoHelper.faturarParcelasAdicionais(dadosParcelasAdicionais);
			processaRetornoConfirmacao(ctx, faturamentoHelper, AuthenticationInfo.getCurrent().getUserID());
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSessionContext.removeProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
			FeriadoUtil.releaseResources();
			JapeSession.close(hnd);
		}
	}

	/**
	 * The children of servicos are ItemOrdemServico rows, loaded and overlaid the same way as
	 * contracts are in faturaContratos.
	 */
	public void faturaServicos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.TRUE);

			Element servicosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "servicos");
			List<?> servicosElements = servicosElement.getChildren();
			Collection<DynamicVO> servicos = buildVOCollectionFromXML("ItemOrdemServico", servicosElements);
			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgFromXML(servicosElement);
			faturamentoHelper.setConfiguracao(cfg);
			faturamentoHelper.faturarServicos(servicos);
			processaRetornoConfirmacao(ctx, faturamentoHelper, AuthenticationInfo.getCurrent().getUserID());
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSessionContext.removeProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
			FeriadoUtil.releaseResources();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Takes the same input as faturaContratos but calls gerarFuturasProvisoesSemFaturar and adds
	 * nothing to the response body.
	 */
	public void gerarFuturasProvisoesSemFaturar(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.TRUE);
			Element contratosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "contratos");
			List<?> contratosElements = contratosElement.getChildren();
			Collection<DynamicVO> contratos = buildVOCollectionFromXML("Contrato", contratosElements);
			FaturamentoContratosServicosHelper faturamentoHelper = new FaturamentoContratosServicosHelper();
			ConfiguracaoFaturamento cfg = FaturamentoContratosServicosHelper.buildCfgFromXML(contratosElement);
			faturamentoHelper.setConfiguracao(cfg);
			faturamentoHelper.gerarFuturasProvisoesSemFaturar(contratos);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSessionContext.removeProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
			FeriadoUtil.releaseResources();
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Uses one DAO for the whole batch. For each element it takes the primary key from the XML,
	 * loads the stored VO with that key, then overlays it with the element's values through
	 * ValueObjectManager. The result has one VO per element, in document order, so repeated keys
	 * give repeated entries.
	 */
	private Collection<DynamicVO> buildVOCollectionFromXML(String entity, Collection<?> elements) throws Exception
	{
		Collection<DynamicVO> vOs = new ArrayList<DynamicVO>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance(entity);
		Iterator<?> ite = elements.iterator();

		while (ite.hasNext())
		{
			Element element = (Element) ite.next();
			EntityPrimaryKey key = dao.getPrimaryKeyFromXMLElement(element);
			// The lookup uses the DAO's own entity name rather than the entity argument.
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(dao.getEntityName(), key);
			ValueObjectManager.getSingleton().updateValueObject(vo, element, dao);
			vOs.add(vo);
		}

		return vOs;
	}

	/**
	 * Appends up to four elements in a fixed order, each only when its list is not empty: pending
	 * approvals, requested prints, avisos and impressoesOpcionais. It then always appends the
	 * logged-in user's code and the invoice count.
	 */
	private void processaRetornoConfirmacao(ServiceContext ctx, FaturamentoContratosServicosHelper faturamentoHelper, BigDecimal codUsu) throws Exception
	{
		if (!faturamentoHelper.getLiberacoesSolicitadas().isEmpty())
		{
			ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(faturamentoHelper.getLiberacoesSolicitadas()));
		}

		if (!faturamentoHelper.getImpressoesSolicitadas().isEmpty())
		{
			ctx.getBodyElement().addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(faturamentoHelper.getImpressoesSolicitadas()));
		}

		if (!faturamentoHelper.getMensagens().isEmpty())
		{
			Element avisosElem = new Element("avisos");
			for (String msg : faturamentoHelper.getMensagens())
			{
				Element avisoElement = new Element("aviso");
				XMLUtils.setText(avisoElement, msg);
				avisosElem.addContent(avisoElement);
			}

			ctx.getBodyElement().addContent(avisosElem);
		}

		// Each note number becomes its own NUNOTA child; for example, notes 5 and 7 give
		// impressoesOpcionais with two NUNOTA elements.
		if (!faturamentoHelper.getNotasImpressaoOpcional().isEmpty())
		{
			Element impressoesElem = new Element("impressoesOpcionais");

			for (BigDecimal nuNota : faturamentoHelper.getNotasImpressaoOpcional())
			{
				Element impElement = new Element("NUNOTA");
				XMLUtils.setText(impElement, nuNota);
				impressoesElem.addContent(impElement);
			}
			ctx.getBodyElement().addContent(impressoesElem);
		}

		// These two elements are always written. A run that produced no invoices still returns
		// faturas with text 0, and three invoices give 3.
		Element usuLogado = new Element("codUsuLogado");
		XMLUtils.setText(usuLogado, codUsu);
		ctx.getBodyElement().addContent(usuLogado);

		Element faturasGeradas = new Element("faturas");
		XMLUtils.setText(faturasGeradas, faturamentoHelper.getFaturasGeradas().size());
		ctx.getBodyElement().addContent(faturasGeradas);
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so the rollback is recorded
	 * before the exception leaves.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException
	{
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
