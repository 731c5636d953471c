/*
 * Serves three service requests: it lists the products a negotiation may use, lists the service
 * and user pairs on an OS that lack authorization for a product, and changes the product on every
 * item of an OS. Each request reads its input from the "params" child of the request body and
 * writes its result as XML into the response body. The list of unauthorized pairs comes from
 * readServicosPorExecutantesNaoAutorizados, which both the listing call and salvaProdutoItemOS
 * use. Errors are rethrown through MGEModelException.throwMe. salvaProdutoItemOS also marks the
 * transaction rollback-only, so setSessionContext must have run first.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AlterarProdutoSPBean implements SessionBean {

	/**
	 * Negotiation type codes compared with tipoNeg.intValue() in getProdutos; any other value
	 * makes it throw, e.g. tipoNeg 1 takes the FAP branch.
	 */
	private static final int CONTRATO = 0;
	private static final int FAP = 1;
	private static final int PEDIDO = 2;

	/**
	 * Set by setSessionContext and used only by salvaProdutoItemOS to mark the transaction for
	 * rollback.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Picks a product query by negotiation type, collects DynamicVOs and writes them as a
	 * "produtos" element with one "produto" child, holding CODPROD and DESCRPROD, per product.
	 * Contract and FAP results are ordered by DESCRPROD, and so is the order query when no default
	 * product is set.
	 */
	public void getProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			// The Jape session is opened before the facade is used and closed in finally, whether
			// the request succeeds or fails.
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal tipoNeg = XMLUtils.getAttributeAsBigDecimal(element, "tipoNeg");
			BigDecimal numeroNegociacao = XMLUtils.getAttributeAsBigDecimal(element, "numeroNegociacao");

			Collection produtosVO = null;
			if (tipoNeg.intValue() == CONTRATO) {
				boolean usaImobilizado = ((Boolean) MGECoreParameter.getParameter("usa.modulo.imobilizado"))
						.booleanValue();
				if (!usaImobilizado) {
					// Products of the contract with situation A or B, or with an occurrence dated
					// today whose occurrence type sets situation 'L'; the two placeholders bind,
					// in order, the contract number and today's timestamp.
					StringBuffer where = new StringBuffer();
					where.append(" EXISTS(SELECT 1");
					where.append("        FROM TCSPSC");
					where.append("        WHERE this.CODPROD = TCSPSC.CODPROD");
					where.append("            AND TCSPSC.NUMCONTRATO = ?");
					where.append("            AND (TCSPSC.SITPROD IN ('A','B')");
					where.append("        OR EXISTS(");
					where.append("                  SELECT DISTINCT 1");
					where.append("                  FROM TCSOCC OCC,");
					where.append("                      TCSOCO OCO");
					where.append("                  WHERE OCC.NUMCONTRATO = TCSPSC.NUMCONTRATO");
					where.append("                      AND OCC.CODPROD = TCSPSC.CODPROD");
					where.append("                      AND OCC.DTOCOR = ?");
					where.append("                      AND OCC.CODOCOR = OCO.CODOCOR");
					where.append("                      AND OCO.SITPROD = 'L' )))");
					FinderWrapper finder = new FinderWrapper("Produto", where.toString(),
							new Object[] { numeroNegociacao, new Timestamp(TimeUtils.getToday()) });
					finder.setOrderBy("this.DESCRPROD");
					produtosVO = entityFacade.findByDynamicFinderAsVO(finder);
				} else {
					// With the asset module on, products tied to the contract's assets are tried
					// first; only if none are found does the query fall back to the same
					// contract-product filter used when the module is off.
					StringBuffer where = new StringBuffer();
					where.append(" EXISTS(SELECT 1");
					where.append("        FROM TCIBEM");
					where.append("        WHERE this.CODPROD = TCIBEM.CODPROD");
					where.append("            AND TCIBEM.NUMCONTRATO = ? )");
					FinderWrapper finder = new FinderWrapper("Produto", where.toString(), numeroNegociacao);
					finder.setOrderBy("this.DESCRPROD");
					produtosVO = entityFacade.findByDynamicFinderAsVO(finder);
					if (produtosVO.isEmpty()) {
						where = new StringBuffer();
						where.append(" EXISTS(SELECT 1");
						where.append("        FROM TCSPSC");
						where.append("        WHERE this.CODPROD = TCSPSC.CODPROD");
						where.append("            AND TCSPSC.NUMCONTRATO = ?");
						where.append("            AND (TCSPSC.SITPROD IN ('A','B')");
						where.append("        OR EXISTS(");
						where.append("                  SELECT DISTINCT 1");
						where.append("                  FROM TCSOCC OCC,");
						where.append("                      TCSOCO OCO");
						where.append("                  WHERE OCC.NUMCONTRATO = TCSPSC.NUMCONTRATO");
						where.append("                      AND OCC.CODPROD = TCSPSC.CODPROD");
						where.append("                      AND OCC.DTOCOR = ?");
						where.append("                      AND OCC.CODOCOR = OCO.CODOCOR");
						where.append("                      AND OCO.SITPROD = 'L' )))");
						finder = new FinderWrapper("Produto", where.toString(),
								new Object[] { numeroNegociacao, new Timestamp(TimeUtils.getToday()) });
						finder.setOrderBy("this.DESCRPROD");
						produtosVO = entityFacade.findByDynamicFinderAsVO(finder);
					}
				}
				// A configured default contract product is added to whatever the queries returned;
				// a failed lookup is turned into a message naming the parameter.
				BigDecimal produtoPadrao = (BigDecimal) MGECoreParameter
						.getParameter("produto.padrao.negociacao.contrato");
				if (!BigDecimalUtil.isEmpty(produtoPadrao)) {
					try {
						DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
								produtoPadrao);
						produtosVO.add(produtoVO);
					} catch (Exception e) {
						throw new Exception("Produto do parâmetro 'SERVPRODCON' não existe: " + produtoPadrao);
					}
				}
			} else {
				if (tipoNeg.intValue() == FAP) {
					// FAP negotiations list the products linked to the given NUFAP, with no
					// default product added.
					StringBuffer where = new StringBuffer();
					where.append(" EXISTS(SELECT 1");
					where.append("        FROM TCSFPR");
					where.append("        WHERE this.CODPROD = TCSFPR.CODPROD");
					where.append("            AND TCSFPR.NUFAP = ? )");
					FinderWrapper finder = new FinderWrapper("Produto", where.toString(), numeroNegociacao);
					finder.setOrderBy("this.DESCRPROD");
					produtosVO = entityFacade.findByDynamicFinderAsVO(finder);
				} else {
					if (tipoNeg.intValue() == PEDIDO) {
						// For orders, a configured default product replaces the query entirely and
						// becomes the only entry; without one, the order's items are listed minus
						// the software services group.
						BigDecimal produtoPadrao = (BigDecimal) MGECoreParameter
								.getParameter("produto.padrao.negociacao.pedido");
						if (BigDecimalUtil.isEmpty(produtoPadrao)) {
							BigDecimal grupoServicos = (BigDecimal) MGECoreParameter
									.getParameter("grupo.servicos.software");
							StringBuffer where = null;
							try {
								DynamicVO grupoVO = (DynamicVO) entityFacade
										.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { grupoServicos });

								where = new StringBuffer();
								where.append(" EXISTS(SELECT 1");
								where.append("        FROM TGFITE");
								where.append("        WHERE this.CODPROD = TGFITE.CODPROD");
								where.append("            AND TGFITE.NUNOTA = ?");
								where.append("            AND");
								// An analytic group is excluded by its exact code; otherwise the
								// whole code range from the group up to its next level is
								// excluded, e.g. if getProximoNivel returned 20000 for 10000,
								// groups 10000 through 19999 drop out.
								if (grupoVO.asBoolean("ANALITICO")) {
									where.append(" this.CODGRUPOPROD <> ").append(grupoServicos);
								} else {
									BigDecimal proximoNivel = MGEUtils.getProximoNivel(
											MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto"), grupoServicos);

									where.append(" NOT (this.CODGRUPOPROD >= ").append(grupoServicos)
											.append(" AND this.CODGRUPOPROD < ").append(proximoNivel).append(")");
								}
								where.append(" )");
							} catch (Exception e) {
								// Any failure while loading the group or building the filter,
								// including a mask lookup error, is reported as an invalid group.
								throw new Exception("Grupo de produtos inválido: " + grupoServicos);
							}
							FinderWrapper finder = new FinderWrapper("Produto", where.toString(), numeroNegociacao);
							finder.setOrderBy("this.DESCRPROD");
							produtosVO = entityFacade.findByDynamicFinderAsVO(finder);
						} else {
							try {
								DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
										produtoPadrao);
								produtosVO = new ArrayList();
								produtosVO.add(produtoVO);
							} catch (Exception e) {
								throw new Exception(
										"Produto do parâmetro 'produto.padrao.negociacao.pedido' não existe: "
												+ produtoPadrao);
							}
						}
					} else {
						// Reached for any tipoNeg other than 0, 1 or 2, so an unknown type never
						// yields an empty list.
						throw new Exception("Tipo de negociação desconhecido: " + tipoNeg);
					}
				}
			}
			// Each VO supplies only CODPROD and DESCRPROD; any other properties are not written.
			Element produtosTotais = new Element("produtos");
			Iterator iterator = produtosVO.iterator();
			while (iterator.hasNext()) {
				DynamicVO itemVO = (DynamicVO) iterator.next();
				Element produto = new Element("produto");
				XMLUtils.addContentElement(produto, "CODPROD", (Object) itemVO.getProperty("CODPROD"));
				XMLUtils.addContentElement(produto, "DESCRPROD", (Object) itemVO.getProperty("DESCRPROD"));

				produtosTotais.addContent(produto);
			}
			ctx.getBodyElement().addContent(produtosTotais);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			// Runs on both paths, so the session and JDBC wrapper are released even when throwMe
			// raises.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Writes a "listaServicosExecutantes" element; when the web interface parameter is off it
	 * stays empty and the params are never read. Each pair becomes a "servicoExecutante" element
	 * whose attributes are the map keys, in HashMap iteration order.
	 */
	@SuppressWarnings("unchecked")
	public void getServicosPorExecutantesNaoAutorizados(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			boolean usaInterfaceWeb = ((Boolean) MGECoreParameter.getParameter("os.usa.interface.web")).booleanValue();

			Element listaExecServElement = new Element("listaServicosExecutantes");

			if (usaInterfaceWeb) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// There is no Jape session here, so the JDBC session is opened explicitly and
				// closed in finally.
				jdbc.openSession();

				Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
				BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
				BigDecimal codProduto = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprod");

				Collection servicoExecutanteCol = readServicosPorExecutantesNaoAutorizados(jdbc, numOs, codProduto);

				Iterator ite = servicoExecutanteCol.iterator();
				while (ite.hasNext()) {
					Map servicoExecutanteMap = (Map) ite.next();
					Element servicoExecutanteElement = new Element("servicoExecutante");

					Iterator ite2 = servicoExecutanteMap.keySet().iterator();
					while (ite2.hasNext()) {
						String fieldName = (String) ite2.next();
						Object fieldValue = servicoExecutanteMap.get(fieldName);
						XMLUtils.setAttibuteValue(servicoExecutanteElement, fieldName, fieldValue);
					}

					listaExecServElement.addContent(servicoExecutanteElement);
				}
			}

			ctx.getBodyElement().addContent(listaExecServElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Validates that the OS may change product, optionally creates missing executant
	 * authorizations, then writes the new CODPROD on every item of the OS. The flag
	 * incluirNaoAutorizados goes through Boolean.parseBoolean, so any value other than "true", in
	 * any case, counts as false.
	 */
	public void salvaProdutoItemOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal numos = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
			BigDecimal codprod = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codprod");
			boolean incluirSeNaoAutorizados = Boolean
					.parseBoolean(XMLUtils.getRequiredAttributeAsString(params, "incluirNaoAutorizados"));

			boolean aceitaMultiplos = ((Boolean) MGECoreParameter.getParameter("os.aceita.multiplos.produtos"))
					.booleanValue();
			// When multiple products are allowed, an OS whose items carry more than one distinct
			// product is refused, e.g. items with products 5 and 7 give a count of 2 and abort;
			// when the parameter is off this check is skipped.
			if (aceitaMultiplos) {
				NativeSql nativeProdutos = new NativeSql(jdbcWrapper);
				nativeProdutos.appendSql("SELECT COUNT(DISTINCT CODPROD) FROM TCSITE WHERE NUMOS = ? ");
				nativeProdutos.addParameter(numos);
				ResultSet rs = nativeProdutos.executeQuery();
				if (rs.next()) {
					if (rs.getBigDecimal(1).intValue() > 1) {
						throw new Exception("Esta OS possui mais de um produto e não pode ser alterada nesta tela.");
					}
				}
			}

			// Any SLA rule record for this OS that uses a product as a criterion blocks the
			// change, since switching products would alter which rule applies.
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT 1 ");
			sql.appendSql(" FROM TCSRSI ");
			sql.appendSql(" INNER JOIN TCSRSL ON (TCSRSI.NUSLA = TCSRSL.NUSLA) AND (TCSRSI.NUMREG = TCSRSL.NUMREG) ");
			sql.appendSql(" WHERE TCSRSI.NUMOS = :NUMOS AND ");
			sql.appendSql("		  TCSRSL.CODPROD IS NOT NULL ");

			sql.setNamedParameter("NUMOS", numos);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				throw new Exception(
						"Produto não pôde ser alterado pois a regra SLA vinculada às SubOS contém produto como critério.");
			}

			boolean usaInterfaceWeb = ((Boolean) MGECoreParameter.getParameter("os.usa.interface.web")).booleanValue();

			if (usaInterfaceWeb) {

				Collection servicoExecutanteCol = readServicosPorExecutantesNaoAutorizados(jdbcWrapper, numos,
						codprod);
				// Unauthorized pairs abort the change unless the caller opted in; then an
				// authorization row is created for each pair under the new product before the
				// items are updated.
				if (servicoExecutanteCol.size() > 0) {
					if (!(incluirSeNaoAutorizados)) {
						throw new Exception(
								"Existem executantes que não estão autorizados a executar este serviços no produto "
										+ codprod);
					}
					incluirServicosExecutantes(codprod, servicoExecutanteCol);
				}
			}
			JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);// Alteração do produto na OS.
																						// Parar validações de SUBOS
			JapeSessionContext.putProperty("os.alterando.produto", Boolean.TRUE);
			// The finder returns entities rather than plain VOs, so setValueObject on each one
			// writes the new CODPROD back to that item.
			Collection itensOS = entityFacade.findByDynamicFinder(
					new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", new Object[] { numos }));
			Iterator iterator = itensOS.iterator();
			while (iterator.hasNext()) {
				PersistentLocalEntity subOS = (PersistentLocalEntity) iterator.next();
				DynamicVO itemVO = (DynamicVO) subOS.getValueObject();
				itemVO.setProperty("CODPROD", codprod);
				subOS.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			// Rolls back authorizations already created by incluirServicosExecutantes as well as
			// any item updates made before the failure.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSessionContext.removeProperty("os.alterando.produto");
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the container-supplied context for later rollback requests.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Creates one ServicoProdutoExecutante per map, using only codigoUsuario and codigoServico;
	 * the description and name entries are ignored.
	 */
	private void incluirServicosExecutantes(BigDecimal codProduto, Collection servicoExecutanteCol) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = servicoExecutanteCol.iterator();
		while (ite.hasNext()) {
			Map servicoExecutante = (Map) ite.next();
			DynamicVO servicoExecutanteVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("ServicoProdutoExecutante");
			servicoExecutanteVO.setProperty("CODPROD", codProduto);
			servicoExecutanteVO.setProperty("CODUSU", servicoExecutante.get("codigoUsuario"));
			servicoExecutanteVO.setProperty("CODSERV", servicoExecutante.get("codigoServico"));
			dwfFacade.createEntity("ServicoProdutoExecutante", (EntityVO) servicoExecutanteVO);
		}
	}

	/**
	 * Returns the distinct service and user pairs among the OS items for which no TGFSEU row
	 * authorizes that user for that service on the given product, or an empty collection when
	 * every pair is covered. For example, an item with service 30 run by user 4 and no (30,
	 * codprod, 4) row produces one map.
	 */
	private Collection readServicosPorExecutantesNaoAutorizados(JdbcWrapper jdbc, BigDecimal numOs,
			BigDecimal codProduto) throws Exception {

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT DISTINCT");
		sql.appendSql(" 	ITE.CODSERV,");
		sql.appendSql(" 	SER.DESCRPROD,");
		sql.appendSql(" 	USU.CODUSU,");
		sql.appendSql(" 	USU.NOMEUSU");
		sql.appendSql(" FROM");
		sql.appendSql(" 	TCSITE ITE");
		sql.appendSql(" 	INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU)");
		sql.appendSql(" 	INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
		sql.appendSql(" WHERE");
		sql.appendSql(" 	ITE.NUMOS = :numos AND");
		sql.appendSql(" 		NOT EXISTS(");
		sql.appendSql(" 			SELECT 1 FROM");
		sql.appendSql(" 			TGFSEU SEU");
		sql.appendSql(" 			WHERE SEU.CODSERV = ITE.CODSERV AND");
		sql.appendSql(" 			SEU.CODPROD = :codprod          AND");
		sql.appendSql(" 			SEU.CODUSU = ITE.CODUSU )");

		sql.setNamedParameter("numos", numOs);
		sql.setNamedParameter("codprod", codProduto);

		ResultSet rset = sql.executeQuery();

		Collection<Map> servicoExecutanteCol = new ArrayList<Map>();
		while (rset.next()) {
			Map<String, Object> servicoExecutante = new HashMap<String, Object>();
			// Keys are fixed here because both the XML output and incluirServicosExecutantes read
			// these exact names.
			servicoExecutante.put("codigoServico", rset.getBigDecimal(1));
			servicoExecutante.put("descricaoServico", rset.getString(2));
			servicoExecutante.put("codigoUsuario", rset.getBigDecimal(3));
			servicoExecutante.put("nomeUsuario", rset.getString(4));
			servicoExecutanteCol.add(servicoExecutante);
		}

		return servicoExecutanteCol;
	}
}
