/*
 * Serves the web requests that list services and products and maintain which user (executante) may
 * work on which service and product pair, stored as ServicoProdutoExecutante records. Every public
 * service method opens its own JapeSession, reads its input from the XML request body in the
 * ServiceContext and works through the DWF entity facade. Read methods append their result
 * elements to the response body. The hierarchy query also opens a JDBC session for native SQL.
 * Write methods create or delete link records and, on failure, mark the container transaction for
 * rollback through the SessionContext kept in the context field.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ServicoPorExecutanteSPBean implements SessionBean {
	/**
	 * Injected by the container through setSessionContext before any service call. The rollback
	 * paths need it, so it must be set before a write method fails.
	 */
	private SessionContext context;

	/**
	 * Answers with a servicos element holding one servico child per Servico record, each with
	 * CODPROD and DESCRPROD child elements.
	 */
	public void getServicos(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String where = null;
			// When the parameter is on, where stays null and no ATIVO filter is applied, so
			// inactive services are listed as well.
			if (!MGECoreParameter.getParameterAsBoolean("os.mostra.servico.executante.inativo")) {
				where = "this.ATIVO = 'S'";
			}
			FinderWrapper findWrapperServico = new FinderWrapper("Servico", StringUtils.getNullAsEmpty(where),
					new Object[] {});
			findWrapperServico.setMaxResults(-1);
			Collection<DynamicVO> servicosVO = dwfEntityFacade.findByDynamicFinderAsVO(findWrapperServico);
			Element servicos = new Element("servicos");
			for (DynamicVO servicoVO : servicosVO) {
				Element servico = new Element("servico");
				XMLUtils.addContentElement(servico, "CODPROD", servicoVO.getProperty("CODPROD"));
				XMLUtils.addContentElement(servico, "DESCRPROD", servicoVO.getProperty("DESCRPROD"));
				servicos.addContent(servico);
			}
			ctx.getBodyElement().addContent(servicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as getServicos but over Produto records, producing produtos/produto elements. The
	 * service-named parameter also decides here whether inactive products are listed.
	 */
	public void getProdutos(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String where = null;
			if (!MGECoreParameter.getParameterAsBoolean("os.mostra.servico.executante.inativo")) {
				where = "this.ATIVO = 'S'";
			}
			FinderWrapper findWrapperProduto = new FinderWrapper("Produto", StringUtils.getNullAsEmpty(where),
					new Object[] {});
			findWrapperProduto.setMaxResults(-1);
			Collection<DynamicVO> produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(findWrapperProduto);
			Element produtos = new Element("produtos");
			for (DynamicVO produtoVO : produtosVO) {
				Element produto = new Element("produto");
				XMLUtils.addContentElement(produto, "CODPROD", produtoVO.getProperty("CODPROD"));
				XMLUtils.addContentElement(produto, "DESCRPROD", produtoVO.getProperty("DESCRPROD"));
				produtos.addContent(produto);
			}
			ctx.getBodyElement().addContent(produtos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a two-level tree of the given user's service and product links from
	 * queServicoExecutantes.sql. The pivot attribute picks the grouping: null or "S" puts products
	 * under services, and any other value puts services under products.
	 */
	public void getHierarquiaProdutosServicos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Native SQL needs this JDBC session in addition to the JapeSession. Both are closed
			// in finally.
			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(params, "codUsu");
			String pivot = XMLUtils.getAttributeAsString(params, "pivot");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queServicoExecutantes.sql");
			sql.setNamedParameter("CODUSU", codUsu);

			boolean pivotPorServico = pivot == null || pivot.equals("S");
			if (pivotPorServico) {
				// Activates the order block in the SQL file that matches the chosen grouping, so
				// children appear in that order.
				sql.removeSQLComment("order.ser");
			} else {
				sql.removeSQLComment("order.pro");
			}

			ResultSet rset = sql.executeQuery();

			// The root node carries COD "0" and a caption naming the pivot; every parent node
			// hangs directly under it.
			Element arvoreElem = new Element("node");
			arvoreElem.setAttribute("DESCR", pivotPorServico ? "Serviços" : "Produtos");
			arvoreElem.setAttribute("COD", "0");

			// Keyed by parent code, so each parent node is created once even when its rows are not
			// adjacent in the result.
			Map<BigDecimal, Element> parentNodes = new HashMap<BigDecimal, Element>();

			while (rset.next()) {
				BigDecimal codProd = rset.getBigDecimal("CODPROD");
				BigDecimal codServ = rset.getBigDecimal("CODSERV");
				String descrProd = rset.getString("DESCRPROD");
				String descrServ = rset.getString("DESCRSERV");

				if (pivotPorServico) {
					// Example with the service pivot: the rows (serv 10, prod 1), (serv 10, prod
					// 2) and (serv 11, prod 1) give node 10 with products 1 and 2 and node 11 with
					// product 1. A product appears once under every service it is linked to.
					Element servicoElem = parentNodes.get(codServ);
					if (servicoElem == null) {
						servicoElem = new Element("node");
						servicoElem.setAttribute("DESCR", "[" + codServ + "] " + descrServ);
						servicoElem.setAttribute("COD", codServ.toString());
						arvoreElem.addContent(servicoElem);
						parentNodes.put(codServ, servicoElem);
					}
					Element produtoElem = new Element("node");
					produtoElem.setAttribute("DESCR", "[" + codProd + "] " + descrProd);
					produtoElem.setAttribute("COD", codProd.toString());
					servicoElem.addContent(produtoElem);
				} else {
					// Mirror of the service branch: products become the parents and services the
					// leaves.
					Element produtoElem = parentNodes.get(codProd);
					if (produtoElem == null) {
						produtoElem = new Element("node");
						produtoElem.setAttribute("DESCR", "[" + codProd + "] " + descrProd);
						produtoElem.setAttribute("COD", codProd.toString());
						arvoreElem.addContent(produtoElem);
						parentNodes.put(codProd, produtoElem);
					}
					Element servicoElem = new Element("node");
					servicoElem.setAttribute("DESCR", "[" + codServ + "] " + descrServ);
					servicoElem.setAttribute("COD", codServ.toString());
					produtoElem.addContent(servicoElem);
				}
			}
			rset.close();
			ctx.getBodyElement().addContent(arvoreElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Deletes links of one user. Codes come from the text content of the usuario, produto and
	 * servico children of params. With both product and service given, only that exact link is
	 * removed. With only one given, every link of the user for that service or that product is
	 * removed. With neither, nothing is deleted.
	 */
	public void removeProdutoServico(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			//Obtendo os parâmetros da requisição
			Element params = ctx.getRequestBody().getChild("params");
			if (params == null) {
			    throw new IllegalArgumentException("É necessário informar a tag 'configuracoes'.");
			}

			Element usuario = XMLUtils.getRequiredChild(params, "usuario");
			Element produto = params.getChild("produto");
			Element servico = params.getChild("servico");

			BigDecimal codUsuario = XMLUtils.getContentAsBigDecimal(usuario);
			BigDecimal codProduto = XMLUtils.getContentAsBigDecimal(produto);
			BigDecimal codServico = XMLUtils.getContentAsBigDecimal(servico);

			// The branches treat a null product or service code as "not given".
			if (codServico != null && codProduto != null) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU = ? AND this.CODPROD = ? AND this.CODSERV = ?",
						new Object[] { codUsuario, codProduto, codServico }));
			} else if (codProduto == null && codServico != null) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU = ? AND this.CODSERV = ? ", new Object[] { codUsuario, codServico }));
			} else if (codProduto != null && codServico == null) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU = ? AND this.CODPROD = ? ", new Object[] { codUsuario, codProduto }));
			}
		} catch (Exception e) {
			// Marks the transaction for rollback through the bean context, like the private helper
			// used by the other write methods.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Ensures a link exists for every combination of the listed users, products and services, all
	 * read from required child lists. Example: 2 users, 3 products and 2 services give 12
	 * combinations checked. Only the missing ones are created, so existing links are left
	 * untouched.
	 */
	public void configurarUsuarios(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			// Obtendo os parâmetros da requisição
			Element configuracoes = ctx.getRequestBody().getChild("configuracoes");
			if (configuracoes == null) {
				throw new IllegalArgumentException("É necessário informar a tag 'configuracoes'.");
			}

			Element usuarios = XMLUtils.getRequiredChild(configuracoes, "usuarios");
			Element produtos = XMLUtils.getRequiredChild(configuracoes, "produtos");
			Element servicos = XMLUtils.getRequiredChild(configuracoes, "servicos");

			// Opened only after the request tags are validated, which is why finally checks for
			// null.
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// Data attribution
			Collection<BigDecimal> codUsuarios = new ArrayList<BigDecimal>();
			for (Object usuario : usuarios.getChildren()) {
				codUsuarios.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) usuario, "CODUSU"));
			}

			Collection<BigDecimal> codServicos = new ArrayList<BigDecimal>();
			for (Object servico : servicos.getChildren()) {
				// Service entries carry their code in the CODPROD attribute, the same as product
				// entries.
				codServicos.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) servico, "CODPROD"));
			}

			Collection<BigDecimal> codProdutos = new ArrayList<BigDecimal>();
			for (Object produto : produtos.getChildren()) {
				codProdutos.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) produto, "CODPROD"));
			}

			DynamicVO novoVO;
			for (BigDecimal codServico : codServicos) {
				for (BigDecimal codProduto : codProdutos) {
					for (BigDecimal codUsuario : codUsuarios) {
						try {
							// The primary key order is product, service, user. A FinderException
							// means the link is absent and is the only case that creates one. Any
							// other exception aborts the whole call.
							entityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante",
									new Object[] { codProduto, codServico, codUsuario });
						} catch (FinderException e) {
							novoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
							novoVO.setProperty("CODUSU", codUsuario);
							novoVO.setProperty("CODSERV", codServico);
							novoVO.setProperty("CODPROD", codProduto);
							entityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) novoVO);
						}
					}
				}
			}

		} catch (Exception e) {
			// Rolls back every link already created in this call, so a failure leaves none of them
			// behind.
			throwExceptionRollingBack(e);
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Deletes links of the listed users, optionally narrowed by the services and products lists. A
	 * missing or empty list means no narrowing on that field. Example: users {5}, no services and
	 * products {7, 8} remove user 5's links to products 7 or 8 for any service.
	 */
	public void removerConfiguracoesUsuario(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			// Obtendo os parâmetros da requisição
			Element configuracoes = ctx.getRequestBody().getChild("configuracoes");
			if (configuracoes == null) {
			    throw new IllegalArgumentException("É necessário informar a tag 'configuracoes'.");
			}

			Element usuarios = XMLUtils.getRequiredChild(configuracoes, "usuarios");
			Element produtos = configuracoes.getChild("produtos");
			Element servicos = configuracoes.getChild("servicos");

			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// Data attribution
			Collection<BigDecimal> codUsuarios = new ArrayList<BigDecimal>();
			for (Object usuario : usuarios.getChildren()) {
				codUsuarios.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) usuario, "CODUSU"));
			}

			// As tags de serviços e produtos são opcionais
			Collection<BigDecimal> codServicos = new ArrayList<BigDecimal>();
			if (servicos != null) {
				for (Object servico : servicos.getChildren()) {
					codServicos.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) servico, "CODPROD"));
				}
			}

			Collection<BigDecimal> codProdutos = new ArrayList<BigDecimal>();
			if (produtos != null) {
				for (Object produto : produtos.getChildren()) {
					codProdutos.add(XMLUtils.getRequiredAttributeAsBigDecimal((Element) produto, "CODPROD"));
				}
			}

			// The four branches cover which optional lists were given, so an empty list never goes
			// into an inCollection filter.
			if (codProdutos.isEmpty() && codServicos.isEmpty()) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU inCollection[]", new Object[] { codUsuarios }));
			} else if (!codServicos.isEmpty() && codProdutos.isEmpty()) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU inCollection[] and this.CODSERV inCollection[]",
						new Object[] { codUsuarios, codServicos }));
			} else if (!codProdutos.isEmpty() && codServicos.isEmpty()) {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU inCollection[] and this.CODPROD inCollection[]",
						new Object[] { codUsuarios, codProdutos }));
			} else {
				entityFacade.removeByCriteria(new FinderWrapper("ServicoProdutoExecutante",
						"this.CODUSU inCollection[] and this.CODPROD inCollection[] and this.CODSERV inCollection[]",
						new Object[] { codUsuarios, codProdutos, codServicos }));
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Copies the base user's links to every user listed under executantes. The copy is optionally
	 * limited to one product and/or one service given in filtro, and only links whose product and
	 * service are both active are copied. Combinations a target user already has are skipped.
	 */
	public void copiarConfiguracoesUsuario(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			// Obtendo os parâmetros da requisição
			Element configuracao = ctx.getRequestBody().getChild("configuracao");
			if (configuracao == null) {
				throw new IllegalArgumentException("É necessário informar a tag 'configuracao'.");
			}

			Element filtro = XMLUtils.getRequiredChild(configuracao, "filtro");
			Element executantes = XMLUtils.getRequiredChild(configuracao, "executantes");

			BigDecimal codUsuBase = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(filtro, "CODUSUBASE"));
			BigDecimal codProdFiltro = null, codServFiltro = null;

			Element codProdFiltroElem = filtro.getChild("CODPROD");
			if (codProdFiltroElem != null) {
				codProdFiltro = XMLUtils.getContentAsBigDecimal(codProdFiltroElem);
			}

			Element codServFiltroElem = filtro.getChild("CODSERV");
			if (codServFiltroElem != null) {
				codServFiltro = XMLUtils.getContentAsBigDecimal(codServFiltroElem);
			}

			hnd = JapeSession.open();

			Collection<Object> params = new ArrayList<Object>();
			// The where text and params are grown in step, so each "?" lines up with the value
			// added next to it.
			StringBuffer where = new StringBuffer();
			where.append("this.CODUSU = ?");
			params.add(codUsuBase);

			if (codProdFiltro != null) {
				where.append(" AND this.CODPROD = ?");
				params.add(codProdFiltro);
			}

			if (codServFiltro != null) {
				where.append(" AND this.CODSERV = ?");
				params.add(codServFiltro);
			}

			where.append(" AND (Produto->ATIVO = 'S') AND (Servico->ATIVO = 'S')");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ServicoProdutoExecutante", where.toString(), params.toArray());
			// The base user's links are read once and reused for every target user.
			Collection<DynamicVO> configsUsuarioBaseVO = entityFacade.findByDynamicFinderAsVO(finder);

			Collection<Element> usuariosConfigurar = executantes.getChildren();

			DynamicVO novoVO = null;
			for (Element usuarioConfigurar : usuariosConfigurar) {
				BigDecimal codUsuConfigurar = XMLUtils.getRequiredAttributeAsBigDecimal(usuarioConfigurar, "CODUSU");
				for (DynamicVO configUsuarioBaseVO : configsUsuarioBaseVO) {
					BigDecimal codServUsuBase = (BigDecimal) configUsuarioBaseVO.getProperty("CODSERV");
					BigDecimal codProdUsuBase = (BigDecimal) configUsuarioBaseVO.getProperty("CODPROD");
					try {
						// Same primary-key check as in configurarUsuarios: a link is created only
						// when the lookup throws FinderException.
						entityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante",
								new Object[] { codProdUsuBase, codServUsuBase, codUsuConfigurar });
					} catch (FinderException e) {
						novoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
						novoVO.setProperty("CODUSU", codUsuConfigurar);
						novoVO.setProperty("CODSERV", codServUsuBase);
						novoVO.setProperty("CODPROD", codProdUsuBase);
						entityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) novoVO);
					}
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the container transaction rollback-only, then rethrows e wrapped through
	 * MGEModelException.throwMe. It needs context to have been set by the container.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Container callback. The context is kept for the rollback helper.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
