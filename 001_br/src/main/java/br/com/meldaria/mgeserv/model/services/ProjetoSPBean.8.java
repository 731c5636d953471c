package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean
{

	/**
	 * Returns the products linked to a FAP. Links without a Produto are skipped, and missing code
	 * or description attributes are left out rather than sent empty.
	 */
	public void getProdutos(ServiceContext ctx) throws Exception
	{
		Element paramProdutosElement = ctx.getRequestBody().getChild("paramProdutos");
		// A missing nuFAP fails here, before any session is opened.
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramProdutosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("ProdutoProjeto", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> produtosProjetos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element produtosElement = new Element("produtos");

			for (DynamicVO produtoProjetoDynVO : produtosProjetos) {
				DynamicVO produtosDynVO = (DynamicVO) produtoProjetoDynVO.getProperty("Produto");
				if (produtosDynVO != null) {
					BigDecimal codProd = (BigDecimal) produtosDynVO.getProperty("CODPROD");
					String descrProd = (String) produtosDynVO.getProperty("DESCRPROD");

					Element produtoElement = new Element("produto");
					if (codProd != null) {
						produtoElement.setAttribute("codProd", codProd.toString());
					}
					if (descrProd != null) {
						produtoElement.setAttribute("descrProd", descrProd);
					}
					produtosElement.addContent(produtoElement);
				}
			}
			ctx.getBodyElement().addContent(produtosElement);

		}
		finally {
			// Runs on success and on failure. hnd is still null if open itself failed.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the products of the partner's P or V orders whose nature is a right-of-use nature. The
	 * result is without duplicates and sorted by description.
	 */
	public void getProdutosDisponiveis(ServiceContext ctx) throws Exception
	{
		Element paramParceiroElement = ctx.getRequestBody().getChild("parceiro");
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramParceiroElement, "codParc");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String natDireitoUso = (String) MGECoreParameter.getParameter("natureza.direito.de.uso");
			// An empty parameter would produce "IN ()", so it is rejected before any query is
			// built.
			if (StringUtils.getEmptyAsNull(natDireitoUso) == null) {
				throw new Exception("O par\u00e2metro 'SERVFATDUNAT' (Naturezas de Direito de uso) deve ser corretamente configurado.");
			}

			boolean buscaParceiroDestino = (Boolean) MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino");

			StringBuffer sqlWhere = new StringBuffer("this.CODNAT IN (");
			// The parameter value is spliced into the IN list as it stands, so it must already be
			// a comma-separated list of nature codes.
			sqlWhere.append(natDireitoUso);
			// A null DTVAL means the order never expires. Otherwise it must be valid today or
			// later.
			sqlWhere.append(") and (this.DTVAL is null or this.DTVAL >= ?)");
			sqlWhere.append(" and (this.TIPMOV = 'P' or this.TIPMOV = 'V')");

			Object[] args = null;
			if (buscaParceiroDestino) {
				sqlWhere.append(" and (this.CODPARC = ? or this.CODPARCDEST = ?)");
				// The binds follow the placeholders: the date, then codParc for CODPARC and again
				// for CODPARCDEST.
				args = new Object[] { new Timestamp(TimeUtils.getToday()), codParc, codParc };
			}
			else {
				sqlWhere.append(" and this.CODPARC = ? ");
				args = new Object[] { new Timestamp(TimeUtils.getToday()), codParc };
			}

			FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlWhere.toString(), args);
			Collection pedidos = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);

			// Keyed by CODPROD, so a product found in several orders or items is returned once.
			// The last VO seen for that code is kept.
			Map<BigDecimal, ProdutoVO> produtosDisponiveis = new HashMap<BigDecimal, ProdutoVO>();

			Iterator pedidosIte = pedidos.iterator();
			while (pedidosIte.hasNext()) {
				CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosIte.next();
				Collection itens = pedidoVO.getItemNota();
				Iterator itensIte = itens.iterator();
				while (itensIte.hasNext()) {
					ItemNotaVO itemPedidoVO = (ItemNotaVO) ((DynamicVO) itensIte.next()).wrapInterface(ItemNotaVO.class);

					ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO) itemPedidoVO.getProduto()).wrapInterface(ProdutoVO.class);
					produtosDisponiveis.put(produtoVO.getCODPROD(), produtoVO);
				}
			}

			Collection<ProdutoVO> result = new ArrayList<ProdutoVO>(produtosDisponiveis.values());

			ListSorter produtosSorter = DynamicVOSorterBuilder.buildSorter("DESCRPROD", 1);
			// The cast holds because result is an ArrayList.
			produtosSorter.sort((List) result);

			Element produtosElement = new Element("produtos");
			for (ProdutoVO produtoVO : result) {
				Element produtoElement = new Element("produto");
				produtoElement.setAttribute("codProd", produtoVO.getCODPROD().toString());
				produtoElement.setAttribute("descricao", produtoVO.getDESCRPROD());
				produtosElement.addContent(produtoElement);
			}
			ctx.getBodyElement().addContent(produtosElement);

		}
		finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void getRequisitos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "nuFAP");
			BigDecimal numEtapa = XMLUtils.getAttributeAsBigDecimal(criterio, "numEtapa");

			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append("this.NUFAP = ?");

			// Without a stage, every requirement of the FAP is returned. With a stage, only those
			// marked TODAETAPA 'S' or linked to that stage in TCSREE are returned.
			if (numEtapa != null) {
				sqlWhere.append(" AND (");
				sqlWhere.append("this.TODAETAPA = 'S'");
				sqlWhere.append("      OR (this.TODAETAPA = 'N'");
				sqlWhere.append("          AND EXISTS( SELECT 1 ");
				sqlWhere.append(" \t          FROM TCSREE REE");
				sqlWhere.append(" \t\t\t  WHERE");
				sqlWhere.append(" \t\t\t      this.NUFAP = REE.NUFAP AND");
				sqlWhere.append(" \t\t\t\t  this.CODREQ = REE.CODREQ AND");
				sqlWhere.append(" \t\t\t\t  REE.NUMETAPA = ? ) ) )");
			}

			FinderWrapper finder;

			// The bind count must match the placeholders: one without a stage, two with one.
			if (numEtapa == null) {
				finder = new FinderWrapper("RequisitoFap", sqlWhere.toString(), nuFAP);
			}
			else {
				finder = new FinderWrapper("RequisitoFap", sqlWhere.toString(), new Object[] { nuFAP, numEtapa });
			}

			Collection<DynamicVO> requisitos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element requisitosElement = new Element("requisitos");

			for (DynamicVO requisitoVO : requisitos) {
				Element requisitoElement = new Element("requisito");

				XMLUtils.addContentElement(requisitoElement, "codReq", requisitoVO.asBigDecimal("CODREQ").toString());
				XMLUtils.addContentElement(requisitoElement, "nome", requisitoVO.asString("NOME"));
				XMLUtils.addContentElement(requisitoElement, "descricao", requisitoVO.asString("DESCRICAO"));
				XMLUtils.addContentElement(requisitoElement, "casoUso", requisitoVO.asString("CASOUSO"));

				// A null PESO becomes an empty element.
				String peso = requisitoVO.asBigDecimal("PESO") == null ? "" : requisitoVO.asBigDecimal("PESO").toString();
				XMLUtils.addContentElement(requisitoElement, "peso", peso);

				XMLUtils.addContentElement(requisitoElement, "todaEtapa", requisitoVO.asString("TODAETAPA"));
				requisitosElement.addContent(requisitoElement);
			}
			ctx.getBodyElement().addContent(requisitosElement);

		}
		catch (Exception e) {
			// Any failure, including a missing criterio or nuFAP, reaches the caller as
			// MGEModelException.
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	public void getRequisitosFAP(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "nuFAP");
			// Unlike getRequisitos, the stage is mandatory here.
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "numEtapa");

			Map<BigDecimal, String> requisitosFAP = ProjetoUtils.getRequisitosFAP(nuFAP, numEtapa);

			Element requisitos = new Element("requisitos");

			Iterator ite = requisitosFAP.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<BigDecimal, String> entry = (Map.Entry) ite.next();

				Element requisito = new Element("requisito");
				XMLUtils.addContentElement(requisito, "CODREQ", entry.getKey());
				XMLUtils.addContentElement(requisito, "NOME", entry.getValue());
				requisitos.addContent(requisito);

			}
			ctx.getBodyElement().addContent(requisitos);
		}
		catch (Exception e) {

			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the stage's own service followed by its ServicoEtapa services, each flagged with
	 * whether it is apt for codProd and codUsu.
	 */
	public void getServicosDisponiveis(ServiceContext ctx) throws Exception
	{
		Element paramElement = ctx.getRequestBody().getChild("paramServicos");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "numEtapa");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codUsu");
		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codProd");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element servicosElement = new Element("servicos");

			// These values serve first as the EtapaProjeto primary key and then as the default
			// binds for the ServicoEtapa finder. They are replaced below only when a third
			// placeholder is added.
			Object[] args = { nuFAP, numEtapa };
			DynamicVO voEtapa = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", args);

			//Carregando serviço da Etapa
			DynamicVO produtoEtapa = (DynamicVO) voEtapa.getProperty("Produto");
			StringBuffer bufServicoEtapa = new StringBuffer("this.NUFAP = ? AND this.NUMETAPA = ? ");
			BigDecimal codServEtapa = null;

			// The assignment inside the condition runs only when the stage has a Produto. Codes of
			// zero or below count as no stage service. When a stage service exists, it is listed
			// first with complementar "N". It is then excluded from the ServicoEtapa query so it
			// does not appear twice.
			if ((produtoEtapa != null) && (codServEtapa = (BigDecimal) produtoEtapa.getProperty("CODPROD")).intValue() > 0) {

				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", codServEtapa.toString() );
				servicoElement.setAttribute("descrServ", (String) produtoEtapa.getProperty("DESCRPROD"));
				servicoElement.setAttribute("complementar", "N");
				servicoElement.setAttribute("apto", aptoParaExecucao(codProd, codServEtapa, codUsu) );
				servicosElement.addContent(servicoElement);

				bufServicoEtapa.append(" and this.CODPROD <> ?");
				// The bind order must follow the placeholder order: NUFAP, NUMETAPA, CODPROD.
				args = new Object[] { nuFAP, numEtapa, codServEtapa };
			}

			FinderWrapper finderServEtapa = new FinderWrapper("ServicoEtapa", bufServicoEtapa.toString(), args);

			Collection servicos = dwfEntityFacade.findByDynamicFinderAsVO(finderServEtapa);

			Iterator ite = servicos.iterator();
			while (ite.hasNext())
			{
				DynamicVO servicoVO = (DynamicVO) ite.next();
				BigDecimal codServ = (BigDecimal) servicoVO.getProperty("CODPROD");

				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", codServ.toString() );
				servicoElement.setAttribute("descrServ", (String) ((DynamicVO) servicoVO.getProperty("Produto")).getProperty("DESCRPROD"));
				// A null COMPLEMENTAR is sent as an empty attribute rather than omitted.
				servicoElement.setAttribute("complementar", StringUtils.getNullAsEmpty((String) servicoVO.getProperty("COMPLEMENTAR")) );
				servicoElement.setAttribute("apto", aptoParaExecucao(codProd, codServ, codUsu) );
				servicosElement.addContent(servicoElement);
			}

			ctx.getBodyElement().addContent(servicosElement);

		}
		finally {
			JapeSession.close(hnd);
		}
	}

}
