/*
 * Runs contract service requests. Most public methods read a "param" element from the request
 * body, open a JapeSession, work through the DWF entity facade or native SQL, append a result
 * element to the response body, and close the session in finally. Read-only methods report
 * failures through MGEModelException.throwMe. Methods that create or change entities send failures
 * through throwsMGEExceptionRollingBack, which marks the container transaction rollback-only using
 * the SessionContext kept by setSessionContext. gerarPedidoCompras and gerarPedidoEntrega share
 * three private helpers: getDefaultCabecalhoVO builds each order header, insertProdutoItens adds
 * each item, and gerarFinanceiro recomputes the financial data once the header total is set.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose only instance state is the container context. Every request method opens and
 * closes its own JapeSession, so nothing carries over between calls except through the session
 * properties some methods set and clear.
 */
public class ContratoSPBean implements SessionBean {
	/**
	 * Container context assigned in setSessionContext. It is read only by
	 * throwsMGEExceptionRollingBack, to mark the current transaction for rollback.
	 */
	private SessionContext context;

	/**
	 * Lifecycle callbacks are empty because the bean holds nothing that needs to be saved or
	 * restored across passivation, activation or removal.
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

	/**
	 * Reads contract "nu" and writes a "totais" element with three currency attributes. The
	 * contract value comes from the current price rows of its active products. The provisioned and
	 * invoiced amounts are sums over provision installments in TGFFIN. Two native queries run in
	 * turn on one NativeSql, which is reset between them.
	 */
	public void calcularTotais(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// A missing "nu" becomes zero instead of raising an error, so the primary-key lookup
			// below then runs with contract zero.
			BigDecimal numcontrato = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramElem, "nu"));

			DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { numcontrato });

			BigDecimal totContrato = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totProv = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totFat = BigDecimalUtil.ZERO_VALUE;

			// impservped is read only when bilprevzero is false. When bilprevzero is true,
			// impservped stays false, and so does limsim.
			boolean bilprevzero = ((Boolean) MGECoreParameter.getParameter("serv.bil.prev.zero")).booleanValue();
			boolean impservped = false;
			if (!bilprevzero)
				impservped = ((Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc")).booleanValue();
			boolean fatqtdpreco = ((Boolean) MGECoreParameter.getParameter("serv.fat.qtd.prec")).booleanValue();
			boolean contsoft = ((Boolean) MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue();
			boolean habPrecQtdCont = ((Boolean) MGECoreParameter.getParameter("mge.habilitar.preco.qtd.contrato"))
					.booleanValue();
			// limsim is true only when impservped is on and the contract's RECDESP equals 1. A
			// null RECDESP is treated as zero, which gives false.
			boolean limsim = (impservped && (BigDecimalUtil.getValueOrZero(contratoVO.asBigDecimal("RECDESP")).intValue() == 1));

			// The price cut-off is the last day of the current month. A price whose REFERENCIA
			// falls later in this month already counts, while one dated next month is ignored.
			Timestamp datfim = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getToday()));
			StringBuffer sql = new StringBuffer();
			// Each price is multiplied by the product's user count only when the contract is not a
			// software contract and serv.fat.qtd.prec is on. For example, price 100 with
			// NUMUSUARIOS 3 adds 300 instead of 100.
			if ((!contsoft) && (fatqtdpreco))
				sql.append(" SELECT SUM(PRE.VALOR * PSC.NUMUSUARIOS) AS VALOR");
			else {
				sql.append(" SELECT SUM(PRE.VALOR) AS VALOR");
			}
			// The choice between TCSPREQTD and TCSPRE must be the same here and in the subquery
			// below. Otherwise the correlated MAX(REFERENCIA) would be read from a different table
			// than the one being summed.
			if (habPrecQtdCont)
				sql.append(" FROM TCSPREQTD PRE, TCSPSC PSC");
			else {
				sql.append(" FROM TCSPRE PRE, TCSPSC PSC");
			}
			sql.append(" WHERE PRE.NUMCONTRATO = :NUMCONTRATO");
			sql.append(" AND PRE.NUMCONTRATO = PSC.NUMCONTRATO");
			sql.append(" AND PRE.CODPROD = PSC.CODPROD");
			sql.append(" AND PSC.SITPROD = 'A'");
			sql.append(" AND PRE.NUMCONTRATO > 0");
			// When limsim is false, both values in the list are 'N', so only non-limiting products
			// are summed. When it is true, rows with LIMITANTE 'S' are added as well.
			sql.append(" AND PSC.LIMITANTE IN (:LIMSIM, 'N')");
			// The correlated subquery keeps, for each product, only the price row with the latest
			// REFERENCIA up to datfim. A product with no price dated on or before that day drops
			// out of the sum.
			sql.append(" AND PRE.REFERENCIA =");
			if (habPrecQtdCont)
				sql.append("   (SELECT MAX(REFERENCIA) FROM TCSPREQTD P2");
			else {
				sql.append("   (SELECT MAX(REFERENCIA) FROM TCSPRE P2");
			}
			sql.append("   WHERE P2.NUMCONTRATO = PRE.NUMCONTRATO");
			sql.append("   AND P2.CODPROD = PRE.CODPROD");
			sql.append("   AND P2.REFERENCIA <= :DATFIM)");

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.setNamedParameter("NUMCONTRATO", numcontrato);
			nativeSql.setNamedParameter("LIMSIM", limsim ? "S" : "N");
			nativeSql.setNamedParameter("DATFIM", datfim);
			ResultSet rs = nativeSql.executeQuery(sql);
			// SUM over no matching rows returns a single row with a null VALOR, which
			// getValueOrZero turns into zero.
			if (rs.next()) {
				totContrato = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
			}

			// The SQL buffer and the bound parameters are cleared before the second query reuses
			// this NativeSql. That is why NUMCONTRATO is bound again below.
			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();
			sql.setLength(0);

			// PROV is the unsettled part of each provision installment, and FATURADO is the
			// settled part. For example, VLRDESDOB 500 with VLRBAIXA 200 adds 300 to PROV and 200
			// to FATURADO.
			sql.append(" SELECT SUM(VLRDESDOB - VLRBAIXA) AS PROV,");
			sql.append(" SUM(VLRBAIXA) AS FATURADO");
			sql.append(" FROM TGFFIN");
			sql.append(" WHERE NUMCONTRATO = :NUMCONTRATO");
			sql.append(" AND DESDOBDUPL = 'T'");
			sql.append(" AND NUMCONTRATO <> 0");
			sql.append(" AND PROVISAO = 'S'");

			nativeSql.setNamedParameter("NUMCONTRATO", numcontrato);
			rs = nativeSql.executeQuery(sql);
			if (rs.next()) {
				totProv = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PROV"));
				totFat = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("FATURADO"));
			}
			Element totaisElem = new Element("totais");
			totaisElem.setAttribute("totContrato", BigDecimalUtil.toCurrency(totContrato));
			totaisElem.setAttribute("totProv", BigDecimalUtil.toCurrency(totProv));
			totaisElem.setAttribute("totFat", BigDecimalUtil.toCurrency(totFat));
			ctx.getBodyElement().addContent(totaisElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC wrapper is closed before the JapeSession it was obtained under.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the items of note "nuNota" as "item" elements carrying product code, sequence,
	 * description and net value. QTDCONTRATO and NUMUSUARIOS are always written as "1". No totals
	 * are added to the response.
	 */
	public void carregaItens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");

			// Every ItemNota row with this NUNOTA is returned. A note with no items yields an
			// empty "itens" element.
			Collection itensNota = entityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));

			Element itens = new Element("itens");

			BigDecimal vlrTot = BigDecimal.ZERO;

			for (Iterator iterator = itensNota.iterator(); iterator.hasNext();) {
				Element item = new Element("item");
				DynamicVO itemVO = (DynamicVO) iterator.next();

				BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

				item.setAttribute("CODPROD", codProd.toString());
				item.setAttribute("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").toString());

				DynamicVO voProduto = (DynamicVO) itemVO.getProperty("Produto");

				// A null product description is written as an empty string.
				item.setAttribute("DESCRPROD",
						voProduto.asString("DESCRPROD") == null ? "" : voProduto.asString("DESCRPROD"));

				// vlrTot is reassigned on each pass, so it holds only the current item's net
				// value. For example, VLRTOT 150 with VLRDESC 10 is written as 140.
				vlrTot = itemVO.asBigDecimal("VLRTOT").subtract(itemVO.asBigDecimal("VLRDESC"));

				item.setAttribute("VLRTOT", BigDecimalUtil.toCurrency(vlrTot));
				item.setAttribute("QTDCONTRATO", "1");
				item.setAttribute("NUMUSUARIOS", "1");

				itens.addContent(item);
			}

			ctx.getBodyElement().addContent(itens);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the products listed in param/itens to contract "numContrato". For each product it
	 * creates a contract product row and a price row dated today. When commission percentages
	 * apply, it also creates one commission row per qualifying seller of order "nuNota". Any
	 * failure, including a product already on the contract, rolls back the whole request.
	 */
	public void confirmaInclusaoDeProdutosNoContrato(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElem, "numContrato");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuNota");

			// Only sellers that are active and have COMCM 'S' count. If there are none, both
			// commission percentages stay null and no commission rows are created below.
			Collection<DynamicVO> comissoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"ComissaoMultipla", "this.NUNOTA = ? and Vendedor->ATIVO = 'S' and Vendedor->COMCM = 'S'", nuNota));

			Timestamp dtInicial = null, dtFinal = null;
			boolean novaNegociacao = false;
			int qtdApresentadores = 0;
			BigDecimal percTotalComissaoMultiplaApres = BigDecimal.ZERO, percComissaoApresentador = null,
					percComissaoGerenteContas = null;
			if (comissoes.size() > 0) {
				Collection<DynamicVO> itensExistentes = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?",
								numContrato));

				// A negotiation counts as new when the contract had no products before this call.
				// This later sets commission TIPO to "N" instead of "A".
				novaNegociacao = (itensExistentes.size() == 0);

				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				BigDecimal periodoMax = (BigDecimal) MGECoreParameter.getParameter("os.cm.periodo.max");
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(pedidoVO.asTimestamp("DTNEG").getTime());
				// The commission period runs from the order's DTNEG to DTNEG plus
				// os.cm.periodo.max months. GregorianCalendar clamps the day, so January 31 plus
				// one month ends on the last day of February.
				cal.add(Calendar.MONTH, periodoMax.intValue());

				dtInicial = pedidoVO.asTimestamp("DTNEG");
				dtFinal = new Timestamp(cal.getTimeInMillis());

				for (DynamicVO comissaoMultiplaVO : comissoes) {
					// A seller is the account manager when its code equals the order header's
					// CODVEND, compared by integer value. Everyone else counts as a presenter, and
					// their PERCCOM values are summed for the split below.
					boolean gerenteContas = (comissaoMultiplaVO.asBigDecimal("CODVEND").intValue() == pedidoVO
							.asBigDecimal("CODVEND").intValue());
					if (!gerenteContas) {
						qtdApresentadores++;
						percTotalComissaoMultiplaApres = percTotalComissaoMultiplaApres
								.add(comissaoMultiplaVO.asBigDecimal("PERCCOM"));
					}
					// The account-manager flag is kept on each commission VO as a transient
					// property, so that the later loop at the creation step can read it back with
					// asBoolean.
					comissaoMultiplaVO.setAceptTransientProperties(true);
					comissaoMultiplaVO.setProperty("GERENTECONTAS", gerenteContas ? "S" : "N");
				}

				percComissaoApresentador = (BigDecimal) MGECoreParameter.getParameter("os.cm.perc.apres");
				percComissaoGerenteContas = (BigDecimal) MGECoreParameter.getParameter("os.cm.perc.gc");

				// With no presenters, the account manager also receives the presenter share. For
				// example, apres 2 and gc 3 give the manager 5.
				if (qtdApresentadores == 0)
					percComissaoGerenteContas = percComissaoGerenteContas.add(percComissaoApresentador);
			}

			List<Element> itens = paramElem.getChild("itens").getChildren();
			for (Element item : itens) {
				BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(item, "CODPROD");
				BigDecimal qtdContrato = XMLUtils.getAttributeAsBigDecimal(item, "QTDCONTRATO");
				// Unit value is VLRTOT divided by QTDCONTRATO at DECIMAL128 precision, so 300 over
				// 3 gives 100. The zero test uses intValue, so a quantity below 1 such as 0.5
				// divides by 1 and keeps the unit value equal to VLRTOT.
				BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(item, "VLRTOT")
						.divide(qtdContrato.intValue() != 0 ? qtdContrato : BigDecimal.ONE, MathContext.DECIMAL128);
				// The primary-key lookup decides what happens next. If the product is found, a
				// registered error is thrown, which is not a FinderException, so it reaches the
				// outer catch and rolls back. If the lookup throws FinderException, the product is
				// absent and the rows are created in the catch block.
				try {
					dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato",
							new Object[] { numContrato, codProd });
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00413",
							new Exception("Produto: " + codProd + " - "
									+ XMLUtils.getAttributeAsString(item, "DESCRPROD")
									+ " \njá existe no Contrato: " + numContrato));
				} catch (FinderException ignored) {
					DynamicVO voProdServ = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ProdutoServicoContrato");
					voProdServ.setProperty("CODPROD", codProd);
					voProdServ.setProperty("NUMCONTRATO", numContrato);
					voProdServ.setProperty("VLRUNIT", vlrUnit);
					voProdServ.setProperty("QTDEPREVISTA", qtdContrato);
					voProdServ.setProperty("NUMUSUARIOS", XMLUtils.getAttributeAsBigDecimal(item, "NUMUSUARIOS"));
					dwfEntityFacade.createEntity("ProdutoServicoContrato", (EntityVO) voProdServ);

					DynamicVO precoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrecoContrato");
					precoVO.setProperty("CODPROD", codProd);
					precoVO.setProperty("NUMCONTRATO", numContrato);
					precoVO.setProperty("REFERENCIA", new Timestamp(TimeUtils.getToday()));
					precoVO.setProperty("VALOR", vlrUnit);
					dwfEntityFacade.createEntity("PrecoContrato", (EntityVO) precoVO);

					// Commission rows are created only when the integer part of either percentage
					// is non-zero. For example, presenter 0.5 and manager 0.8 both truncate to 0,
					// so nothing is created.
					if ((BigDecimalUtil.getValueOrZero(percComissaoApresentador).intValue() != 0)
							|| (BigDecimalUtil.getValueOrZero(percComissaoGerenteContas).intValue() != 0)) {
						for (DynamicVO comissaoMultiplaVO : comissoes) {
							BigDecimal percComissao = null;
							if (comissaoMultiplaVO.asBoolean("GERENTECONTAS"))
								percComissao = percComissaoGerenteContas;
							else {
								// Each presenter gets a share of the presenter percentage in
								// proportion to its own PERCCOM. For example, PERCCOM 30 and 10
								// with os.cm.perc.apres 4 give 30×4/40 = 3 and 10×4/40 = 1.
								percComissao = comissaoMultiplaVO.asBigDecimal("PERCCOM")
										.multiply(percComissaoApresentador)
										.divide(percTotalComissaoMultiplaApres, MathContext.DECIMAL128);
							}
							DynamicVO vendedorProdutoContratoVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("VendedorProdutoContrato");
							vendedorProdutoContratoVO.setProperty("NUMCONTRATO", numContrato);
							vendedorProdutoContratoVO.setProperty("CODPROD", codProd);
							vendedorProdutoContratoVO.setProperty("CODVEND", comissaoMultiplaVO.asBigDecimal("CODVEND"));
							vendedorProdutoContratoVO.setProperty("TIPO", novaNegociacao ? "N" : "A");
							vendedorProdutoContratoVO.setProperty("VLRBASE", vlrUnit);
							vendedorProdutoContratoVO.setProperty("NUNOTA", nuNota);
							vendedorProdutoContratoVO.setProperty("PERCCOM", percComissao);
							vendedorProdutoContratoVO.setProperty("DTINI", dtInicial);
							vendedorProdutoContratoVO.setProperty("DTFIM", dtFinal);
							dwfEntityFacade.createEntity("VendedorProdutoContrato",
									(EntityVO) vendedorProdutoContratoVO);
						}
					}
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records occurrence "ocor" for each product code in the comma list "prods" of contract "nu".
	 * When alterarData is set, the most recent occurrence with the same contract, product and code
	 * is updated instead. Otherwise, or when no such occurrence exists, a new one is created. A
	 * success message is added at the end.
	 */
	public void lancarOcorrencias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numcontrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nu");
			BigDecimal parceiro = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "parc");
			StringTokenizer tokens = new StringTokenizer(XMLUtils.getAttributeAsString(paramElem, "prods"), ",");
			Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();
			while (tokens.hasMoreTokens()) {
				// Each token is converted with BigDecimalUtil.valueOf. Empty items between commas
				// never reach this point, because StringTokenizer skips them.
				produtos.add(BigDecimalUtil.valueOf(tokens.nextToken()));
			}
			Timestamp data = XMLUtils.getAttributeAsTimestamp(paramElem, "dt");
			BigDecimal usuario = XMLUtils.getAttributeAsBigDecimal(paramElem, "usu");
			BigDecimal contato = XMLUtils.getAttributeAsBigDecimal(paramElem, "ctt");
			BigDecimal ocorrencia = XMLUtils.getAttributeAsBigDecimal(paramElem, "ocor");
			String descricao = XMLUtils.getAttributeAsString(paramElem, "descr");
			boolean alterarData = XMLUtils.getAttributeAsBoolean(paramElem, "alterarData");

			// Extra fields arrive as child elements of camposAdicionais. Each element's name is
			// the field name, and its text is converted to that field's type by the
			// OcorrenciaContrato DAO. The same map is applied to both updated and inserted
			// occurrences.
			Map<String, Object> camposAdicionais = null;
			if (paramElem.getChild("camposAdicionais") != null) {
				camposAdicionais = new HashMap<String, Object>();
				EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("OcorrenciaContrato");
				for (Iterator campoIterator = paramElem.getChild("camposAdicionais").getChildren().iterator(); campoIterator.hasNext();) {
					Element campoElement = (Element) campoIterator.next();
					String nomeCampo = campoElement.getName();
					Object valorCampo = entityDAO.getFieldTypedValue(XMLUtils.getContentAsString(campoElement),
							nomeCampo);
					camposAdicionais.put(nomeCampo, valorCampo);
				}
			}
			for (BigDecimal codProduto : produtos) {
				boolean incluir = true;
				if (alterarData) {
					FinderWrapper finderUltOco = new FinderWrapper("OcorrenciaContrato",
							"this.NUMCONTRATO = ? and this.CODPROD = ? AND this.CODOCOR = ?",
							new Object[] { numcontrato, codProduto, ocorrencia });
					// Sorting by DTOCOR descending makes the first result the latest occurrence.
					// Only that one is updated, and older ones are left unchanged.
					finderUltOco.setOrderBy("this.DTOCOR desc");
					Collection ocorrencias = dwfEntityFacade.findByDynamicFinder(finderUltOco);
					if (ocorrencias.size() > 0) {
						PersistentLocalEntity ocorrenciaEntity = (PersistentLocalEntity) ocorrencias.iterator().next();
						DynamicVO ocorrenciaVO = (DynamicVO) ocorrenciaEntity.getValueObject();
						// On update, the description is overwritten only when one was sent. On
						// insert, DESCRICAO is set even when it is null.
						if (descricao != null)
							ocorrenciaVO.setProperty("DESCRICAO", descricao);
						ocorrenciaVO.setProperty("CODUSU", usuario);
						ocorrenciaVO.setProperty("DTOCOR", data);
						if (camposAdicionais != null) {
							popularCamposAdicionaisOcorrencia(ocorrenciaVO, camposAdicionais);
						}
						ocorrenciaEntity.setValueObject((EntityVO) ocorrenciaVO);
						// Setting incluir to false skips the insert for this product, so a product
						// gets either an update or a new row, never both.
						incluir = false;
					}
				}

				if (incluir) {
					DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("OcorrenciaContrato");
					ocorrenciaVO.setProperty("NUMCONTRATO", numcontrato);
					ocorrenciaVO.setProperty("CODPROD", codProduto);
					ocorrenciaVO.setProperty("DTOCOR", data);
					ocorrenciaVO.setProperty("CODUSU", usuario);
					ocorrenciaVO.setProperty("CODPARC", parceiro);
					ocorrenciaVO.setProperty("CODCONTATO", contato);
					ocorrenciaVO.setProperty("CODOCOR", ocorrencia);
					ocorrenciaVO.setProperty("DESCRICAO", descricao);
					if (camposAdicionais != null)
						popularCamposAdicionaisOcorrencia(ocorrenciaVO, camposAdicionais);
					dwfEntityFacade.createEntity("OcorrenciaContrato", (EntityVO) ocorrenciaVO);
				}
			}
			Element msgElem = new Element("msg");
			StringBuffer msg = new StringBuffer("Inclusão de Ocorrência efetuada com sucesso!");
			msgElem.setAttribute("value", msg.toString());
			ctx.getBodyElement().addContent(msgElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			// The session property is removed after the session closes, whether the request
			// succeeded or failed.
			JapeSessionContext.removeProperty("ocorrencia.fazer.alteracao.produto");
		}
	}

	/**
	 * Lists the operation types for contract "numContrato" from the query in resource
	 * ContratoSPBean_queBuscaTOP.sql. This is the first of three listings. The next two each take
	 * one more key returned by the previous one: codTipOper, then codGrupoProd.
	 */
	public void carregaPedidosNotasTop(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "numContrato");

			Element fields = new Element("fields");

			NativeSql sql = new NativeSql(jdbc);
			// The SQL text is loaded from a resource file next to this class. The parameter names
			// bound below must match the names used in that file.
			sql.loadSql(getClass(), "ContratoSPBean_queBuscaTOP.sql");

			sql.setNamedParameter("NUMCONTRATO", numContrato);

			ResultSet rs = sql.executeQuery();

			while (rs.next()) {
				Element field = new Element("field");
				XMLUtils.addContentElement(field, "CODTIPOPER", rs.getBigDecimal("CODTIPOPER"));
				XMLUtils.addContentElement(field, "DESCROPER", rs.getString("DESCROPER"));
				XMLUtils.addContentElement(field, "GRUPO", rs.getString("GRUPO"));
				fields.addContent(field);
			}
			ctx.getBodyElement().addContent(fields);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists, for one operation type of the contract, the product groups with their code,
	 * description and QTD, using ContratoSPBean_queBuscaGrupoTOP.sql.
	 */
	public void carregaPedidosNotasGrupoTop(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "numContrato");
			BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codTipOper");

			Element fields = new Element("fields");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "ContratoSPBean_queBuscaGrupoTOP.sql");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("CODTIPOPER", codTipOper);

			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				Element field = new Element("field");
				XMLUtils.addContentElement(field, "CODGRUPOPROD", rs.getBigDecimal("CODGRUPOPROD"));
				XMLUtils.addContentElement(field, "DESCRGRUPOPROD", rs.getString("DESCRGRUPOPROD"));
				XMLUtils.addContentElement(field, "QTD", rs.getBigDecimal("QTD"));
				fields.addContent(field);
			}
			ctx.getBodyElement().addContent(fields);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the note lines of one contract, operation type and product group, using
	 * ContratoSPBean_queBuscaTOPNotas.sql. Each row is copied column by column into a "field"
	 * element.
	 */
	public void carregaPedidosNotasTopNotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "numContrato");
			BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codTipOper");
			BigDecimal codGrupoProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codGrupoProd");

			Element fields = new Element("fields");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "ContratoSPBean_queBuscaTOPNotas.sql");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("CODTIPOPER", codTipOper);
			sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);

			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				Element field = new Element("field");

				XMLUtils.addContentElement(field, "DESCRPROD", rs.getString("DESCRPROD"));
				XMLUtils.addContentElement(field, "COMPLDESC", rs.getString("COMPLDESC"));
				XMLUtils.addContentElement(field, "QTDNEG", rs.getBigDecimal("QTDNEG"));
				XMLUtils.addContentElement(field, "QTDENTREGUE", rs.getBigDecimal("QTDENTREGUE"));
				XMLUtils.addContentElement(field, "DTNEG", rs.getTimestamp("DTNEG"));
				XMLUtils.addContentElement(field, "DTVAL", rs.getTimestamp("DTVAL"));
				XMLUtils.addContentElement(field, "DTENTSAI", rs.getTimestamp("DTENTSAI"));
				XMLUtils.addContentElement(field, "PENDENTE", rs.getString("PENDENTE"));
				XMLUtils.addContentElement(field, "STATUSNOTA", rs.getString("STATUSNOTA"));
				XMLUtils.addContentElement(field, "NUMNOTA", rs.getBigDecimal("NUMNOTA"));
				XMLUtils.addContentElement(field, "NUNOTA", rs.getBigDecimal("NUNOTA"));
				XMLUtils.addContentElement(field, "CODPARC", rs.getBigDecimal("CODPARC"));
				XMLUtils.addContentElement(field, "NOMEPARC", rs.getString("NOMEPARC"));
				XMLUtils.addContentElement(field, "CODPROD", rs.getBigDecimal("CODPROD"));
				XMLUtils.addContentElement(field, "REFERENCIA", rs.getString("REFERENCIA"));
				XMLUtils.addContentElement(field, "MARCA", rs.getString("MARCA"));
				XMLUtils.addContentElement(field, "LOCALIZACAO", rs.getString("LOCALIZACAO"));
				XMLUtils.addContentElement(field, "CODLOCALORIG", rs.getBigDecimal("CODLOCALORIG"));
				XMLUtils.addContentElement(field, "CONTROLE", rs.getString("CONTROLE"));
				XMLUtils.addContentElement(field, "CODPARCDEST", rs.getBigDecimal("CODPARCDEST"));
				XMLUtils.addContentElement(field, "DESTINATARIO", rs.getString("DESTINATARIO"));

				fields.addContent(field);
			}

			ctx.getBodyElement().addContent(fields);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies every contract product of fromNumContrato to toNumContrato, together with only its
	 * latest price row. All rows are created inside one transaction and are rolled back together
	 * on failure.
	 */
	public void copiaProdServ(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal fromNumContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "fromNumContrato");
			BigDecimal toNumContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "toNumContrato");

			Collection<DynamicVO> prodServContratosVO = entityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?",
							new Object[] { fromNumContrato }));

			for (DynamicVO prodServContratoVO : prodServContratosVO) {
				// The fetched VO is reused with its contract number changed, so createEntity
				// inserts a new row with every other property carried over from the source.
				prodServContratoVO.setProperty("NUMCONTRATO", toNumContrato);
				entityFacade.createEntity("ProdutoServicoContrato", (EntityVO) prodServContratoVO);

				// The subquery picks the latest REFERENCIA in TCSPRE for this product on the
				// source contract. If several rows share that date, only the first one returned is
				// copied.
				Collection<DynamicVO> precosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrecoContrato",
						"this.NUMCONTRATO = ? AND this.CODPROD = ? "
								+ " AND this.REFERENCIA = (SELECT MAX(PRE2.REFERENCIA) FROM TCSPRE PRE2 "
								+ "WHERE PRE2.NUMCONTRATO = ? AND PRE2.CODPROD = ?)",
						new Object[] { fromNumContrato, prodServContratoVO.asBigDecimal("CODPROD"), fromNumContrato,
								prodServContratoVO.asBigDecimal("CODPROD") }));

				// A product without any price row is still copied, just without a price.
				if (!(precosVO.isEmpty())) {
					DynamicVO precoVO = (DynamicVO)precosVO.iterator().next();
					precoVO.setProperty("NUMCONTRATO", toNumContrato);
					entityFacade.createEntity("PrecoContrato", (EntityVO) precoVO);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the contract number from the "numeroContrato" element content rather than from a
	 * "param" attribute. CalculoFaturaVeiculos does the calculation, and the result is written as
	 * a "fatura" element.
	 */
	public void getTotaisContratoVeiculos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal numeroContrato = getNumeroContrato(ctx);
			CalculoFaturaVeiculos calculoFatura = CalculoFaturaVeiculos.calculaPorContrato(numeroContrato);
			Element fatura = buildFaturaElement(calculoFatura);
			Element bodyElement = ctx.getBodyElement();
			bodyElement.addContent(fatura);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates purchase orders for the selected products of one contract group, with one order per
	 * supplier. Each order gets items, updated ordered quantities and financial data. The response
	 * carries the new order numbers, or the pending approvals when an approval is still open. Any
	 * failure rolls back every order created in the request.
	 */
	public void gerarPedidoCompras(ServiceContext ctx) throws MGEModelException, Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			boolean temItem = false;

			AuthenticationInfo authenticationInfo = (AuthenticationInfo) ctx.getAutentication();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened explicitly because getProdutosAgrupados runs a native query on
			// this wrapper before any entity work.
			jdbc.openSession();

			JapeSession.putProperty("br.com.meldaria.contratos.microcity.gerarPedidoCompras", Boolean.valueOf(false));

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// A missing contract, group or location becomes zero here instead of failing.
			BigDecimal numcontrato = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "nuContrato");
			BigDecimal numgrupo = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "nuGrupo");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "codLocal");
			String codprodList = XMLUtils.getAttributeAsString(paramElem, "itensSelected");
			// Without itensSelected there is nothing to group, so a registered error is raised
			// before any order is created.
			if (codprodList == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00414",
						new Exception("Nenhum produto selecionado!"));
			}
			
			// The operation type and negotiation type for these orders come from system
			// parameters, not from the contract.
			BigDecimal codTop = BigDecimal
					.valueOf(MGECoreParameter.getParameterAsInt("mgeserv.codtop.pedido.compra.gerado.para.contrato.servico"));
			BigDecimal codTpv = BigDecimal
					.valueOf(MGECoreParameter.getParameterAsInt("mgeserv.codtpv.pedido.compra.gerado.para.contrato.servico"));

			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTpv);
			DynamicVO topVO = ComercialUtils.getTipoOperacao(codTop);

			LiberacaoSolicitada liberacao = null;
			// When approval is required, a request for the contract (table TCSCON, event 20) is
			// processed first. If it stays pending, only the pending-approval XML is returned and
			// no order is created.
			if (MGECoreParameter.getParameterAsBoolean("com.exige.liberacao.lancar.compras")) {
				liberacao = new LiberacaoSolicitada(numcontrato, "TCSCON", 20,
						BigDecimal.ZERO, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO,
						authenticationInfo.getUserID());
				liberacao.setCodCenCus(BigDecimal.ZERO);
				liberacao.setCodTipOper(codTop);
				LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			}

			if ((liberacao != null) && (liberacao.isPendente())) {
				ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacao));
			} else {
				// Each grouped row stands for one supplier of the selected products, with its
				// latest planned installation date. One purchase header is created for each row.
				Collection<ProdutoAgrupado> produtosAgrupados = getProdutosAgrupados(jdbc, numcontrato, numgrupo,
						codprodList);

				StringBuffer msg = new StringBuffer();
				boolean pedidoGerado = false;
				if (!(produtosAgrupados.isEmpty())) {
					DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
							new Object[] { numcontrato });
					msg.append(
							I18nServerSideBundle.getString("msgSucessoCriarPedidoComp", ContratoSPBean.class));
					Iterator<ContratoSPBean.ProdutoAgrupado> it = produtosAgrupados.iterator();
					while (it.hasNext()) {
						ProdutoAgrupado produtoAgrupado = (ProdutoAgrupado) it.next();
						BigDecimal codForn = produtoAgrupado.getCodForn();
						temItem = false;
						// A missing or zero supplier on any group stops the whole request,
						// including orders already created for earlier suppliers.
						if (codForn == null || codForn.compareTo(BigDecimal.ZERO) == 0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00415",
									new Exception(I18nServerSideBundle.getString("msgForNaoCadastrado",
											ContratoSPBean.class)));
						}

						if (produtoAgrupado.getDtInstalPrev() == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00416",
									new Exception(I18nServerSideBundle.getString("msgDataPrevEntregaVazio",
											ContratoSPBean.class)));
						}

						DynamicVO cabVO = getDefaultCabecalhoVO(authenticationInfo.getUserID(), tpvVO, topVO,
								contratoVO, dwfEntityFacade);
						cabVO.setProperty("CODPARC", codForn);
						cabVO.setProperty("DTVAL", produtoAgrupado.getDtInstalPrev());

						PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota",
								(EntityVO) cabVO);
						// Header rules of the operation type run once, right after creation, with
						// the header value as it stands before any item is added.
						RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB",
								RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_CABECALHO);
						regrasDinamicas.setPk1(cabVO.asBigDecimal("NUNOTA"));
						regrasDinamicas.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"),
								cabVO.asBigDecimalOrZero("VLRNOTA"));
						// oldCabVO refers to the same VO object as cabVO, not to a copy.
						DynamicVO oldCabVO = cabVO;
						BigDecimal curVlrnota = BigDecimal.ZERO;
						// The selected codes fill inCollection[3] of the finder, which is the
						// fourth argument. This limits each supplier's products to the ones the
						// user picked.
						List funcoesAlteram = ListBuilder.buildNumericListFromParameter(codprodList);
						Collection<PersistentLocalEntity> produtosFornecedor = dwfEntityFacade
								.findByDynamicFinder(new FinderWrapper("ComercialProduto",
										"this.NUMCONTRATO = ? and this.GRUPO = ? "
												+ "and this.CODFORN = ? and this.CODPROD inCollection[3]",
										new Object[] { numcontrato, numgrupo, codForn, funcoesAlteram }));

						for (PersistentLocalEntity produtoEntity : produtosFornecedor) {
							DynamicVO comercioProdutoVO = (DynamicVO) produtoEntity.getValueObject();
							BigDecimal qtdNeg = comercioProdutoVO.asBigDecimalOrZero("QTDNEG");
							BigDecimal qtdPed = comercioProdutoVO.asBigDecimalOrZero("QTDPED");
							BigDecimal qtdPedir = comercioProdutoVO.asBigDecimalOrZero("QTDPEDIR");

							// A zero QTDPEDIR means "order the remainder". For example, QTDNEG 10
							// with QTDPED 4 gives 6.
							if (qtdPedir.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
								qtdPedir = qtdNeg.subtract(qtdPed);
							}

							// compareTo returns 1 only when the sum is greater, so ordering up to
							// exactly QTDNEG is allowed. For example, 4+6 = 10 passes, while 4+7 =
							// 11 raises the error.
							if (qtdPed.add(qtdPedir).compareTo(qtdNeg) >= 1) {
								comercioProdutoVO.setProperty("QTDPEDIR", BigDecimalUtil.ZERO_VALUE);
								throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00417",
										new Exception(
												"Para o produto " + comercioProdutoVO.getProperty("CODPROD")
														+ " a quantidade solicitada é maior que a quantidade negociada."));
							}

							// Rejects rows whose quantity already ordered is greater than the
							// quantity negotiated.
							if (qtdNeg.subtract(qtdPed).compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00418",
										new Exception("O produto " + comercioProdutoVO.getProperty("CODPROD")
												+ " já foi totalmente pedido."));
							}

							// insertProdutoItens repeats the quantity rule and returns null when
							// nothing is left. For example, QTDNEG 10 with QTDPED 10 passes both
							// checks above, gives quantity 0 and adds no item.
							DynamicVO itens = insertProdutoItens(dwfEntityFacade, comercioProdutoVO, cabVO,
									codLocal, topVO, false);

							// QTDPED accumulates the quantity just ordered, and QTDPEDIR is reset
							// so that the next run starts from the remainder rule again.
							comercioProdutoVO.setProperty("QTDPED", qtdPedir.add(qtdPed));
							comercioProdutoVO.setProperty("QTDPEDIR", BigDecimalUtil.ZERO_VALUE);
							produtoEntity.setValueObject((EntityVO) comercioProdutoVO);
							if (itens != null) {
								temItem = true;
								curVlrnota = curVlrnota.add(itens.asBigDecimalOrZero("VLRTOT"));
							}
						}

						// The header total is the sum of the item totals. It is stored before
						// gerarFinanceiro runs on the header.
						cabVO.setProperty("VLRNOTA", curVlrnota);

						// A supplier order is kept only if some item was inserted. Otherwise the
						// header is removed, and if no order was generated at all the message is
						// replaced by the zero-quantity notice.
						if (temItem) {
							cabEntity.setValueObject((EntityVO) cabVO);
							gerarFinanceiro(cabVO, oldCabVO);
							// Each kept order number is followed by ", ". The trailing separator
							// is cut off once all suppliers are done.
							msg.append(cabVO.asBigDecimal("NUNOTA"));
							msg.append(", ");
							pedidoGerado = true;
						} else {
							cabEntity.remove();
							if (!pedidoGerado && !it.hasNext()) {
								msg = new StringBuffer();
								msg.append("O Pedido não pode ser gerado com a quantidade 0");
							}
						}

					}

				}

				// An empty message, as when no product was grouped, adds no "msg" element. The
				// last two characters are removed only when some order was generated. For example,
				// "...101, 102, " becomes "...101, 102".
				if (msg.length() > 0) {
					if (pedidoGerado)
						msg.setLength(Math.max(msg.length() - 2, 0));
					Element msgElem = new Element("msg");
					msgElem.setAttribute("value", msg.toString());
					ctx.getBodyElement().addContent(msgElem);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one sales order per selected installation partner of a contract group. Every product
	 * of the group goes into each order at its full negotiated quantity. The products must already
	 * have been purchase-ordered. The response reports the number of the last order created.
	 */
	public void gerarPedidoEntrega(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			AuthenticationInfo authenticationInfo = (AuthenticationInfo) ctx.getAutentication();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numcontrato = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "nuContrato");
			BigDecimal numgrupo = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "nuGrupo");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "codLocal");
			String seqIds = XMLUtils.getAttributeAsString(paramElem, "sequenciaIds");
			// Without sequenciaIds there is no partner to order for, so a registered error is
			// raised first.
			if (seqIds == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00419",
						new Exception("Nenhum parceiro selecionado!"));
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JapeSession.putProperty("br.com.meldaria.contratos.microcity.gerarPedidoCompras", Boolean.valueOf(false));

			DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { numcontrato });
			BigDecimal codTop = BigDecimal
					.valueOf(MGECoreParameter.getParameterAsInt("mgeserv.codtop.pedido.venda.gerado.para.contrato.servico"));

			// Unlike purchase orders, the negotiation type comes from the contract, so a contract
			// without CODTIPVENDA is rejected.
			if (contratoVO.asBigDecimal("CODTIPVENDA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00420",
						new Exception("Tipo negociação do contrato não informado."));
			}

			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(contratoVO.asBigDecimal("CODTIPVENDA"));
			DynamicVO topVO = ComercialUtils.getTipoOperacao(codTop);

			String nuNota = null;
			LiberacaoSolicitada liberacao = null;
			if (MGECoreParameter.getParameterAsBoolean("com.exige.liberacao.lancar.compras")) {
				liberacao = new LiberacaoSolicitada(numcontrato, "TCSCON", 20,
						BigDecimal.ZERO, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO,
						authenticationInfo.getUserID());
				liberacao.setCodCenCus(BigDecimal.ZERO);
				liberacao.setCodTipOper(codTop);
				LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			}

			if ((liberacao != null) && (liberacao.isPendente())) {
				ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacao));
			} else {
				// The partner sequence list fills inCollection[2], the third finder argument.
				Collection<DynamicVO> parceiros = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ParceiroInstalacao",
								"this.NUMCONTRATO = ? and this.GRUPO = ? and this.SEQUENCIA inCollection[2]",
								new Object[] { numcontrato, numgrupo,
										ListBuilder.buildNumericListFromParameter(seqIds) }));
				for (DynamicVO comercialParceiroVO : parceiros) {
					BigDecimal codForn = comercialParceiroVO.asBigDecimalOrZero("CODPARC");
					DynamicVO cabVo = getDefaultCabecalhoVO(authenticationInfo.getUserID(), tpvVO, topVO, contratoVO,
							dwfEntityFacade);
					// The order's partner is the contract's partner, and the installation partner
					// goes to CODPARCDEST. If the contract has no partner, the installation
					// partner is used for both.
					cabVo.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
					cabVo.setProperty("DTVAL", comercialParceiroVO.getProperty("DTPREVINST"));
					cabVo.setProperty("CODPROJ", (BigDecimal) comercialParceiroVO.getProperty("CODPROJ"));
					cabVo.setProperty("CODPARCDEST", codForn);

					if (cabVo.asBigDecimalOrZero("CODPARC").compareTo(BigDecimal.ZERO) == 0) {
						cabVo.setProperty("CODPARC", codForn);
					}

					// The observation joins "Contato:" with the contact and phone, then OBS1. For
					// example, "Contato: X 1234 note". With no contact it starts with a space,
					// such as " note", and it is stored only when non-empty.
					StringBuffer observacao = new StringBuffer();
					if ((StringUtils.getEmptyAsNull(comercialParceiroVO.asString("CONTATO")) != null)
							&& (StringUtils
									.getEmptyAsNull(comercialParceiroVO.asString("CONTATO")) != null)) {
						observacao.append("Contato: ").append(comercialParceiroVO.asString("CONTATO"));
						if (StringUtils.getEmptyAsNull(comercialParceiroVO.asString("TELEFONE")) != null) {
							observacao.append(" ").append(comercialParceiroVO.asString("TELEFONE"));
						}
					}

					if (StringUtils.getEmptyAsNull(comercialParceiroVO.asString("OBS1")) != null) {
						observacao.append(" ").append(comercialParceiroVO.asString("OBS1"));
					}

					if (observacao.length() > 0) {
						cabVo.setProperty("OBSERVACAO", observacao.toString());
					}
					PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVo);
					RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB",
							RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_CABECALHO);
					regrasDinamicas.setPk1(cabVo.asBigDecimal("NUNOTA"));
					regrasDinamicas.executarRegrasDaTop(cabVo.asBigDecimal("CODTIPOPER"),
							cabVo.asBigDecimalOrZero("VLRNOTA"));
					DynamicVO oldCabVO = cabVo;

					// The query takes all products of the group, not just a selected subset, so
					// every partner's order lists the same products.
					Collection<PersistentLocalEntity> comercialProdutos = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("ComercialProduto", "this.NUMCONTRATO = ? and this.GRUPO = ? ",
									new Object[] { numcontrato, numgrupo }));

					BigDecimal curVlrnota = BigDecimalUtil.ZERO_VALUE;

					if (!(comercialProdutos.isEmpty())) {
						for (PersistentLocalEntity itensEntity : comercialProdutos) {
							DynamicVO comercioProdutoVO = (DynamicVO) itensEntity.getValueObject();

							// A product with nothing purchase-ordered yet stops the whole request.
							if (comercioProdutoVO.asBigDecimalOrZero("QTDPED").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00421",
										new Exception("Produto: " + comercioProdutoVO.asBigDecimalOrZero("CODPROD")
												+ ". Para gerar Pedido Entrega, o produto já deve ter sido pedido p/Compra."));
							}

							BigDecimal qtdNeg = comercioProdutoVO.asBigDecimalOrZero("QTDNEG");
							BigDecimal qtdPedVenda = comercioProdutoVO.asBigDecimalOrZero("QTDPEDVDA");

							if (qtdNeg.compareTo(qtdPedVenda) == 0) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00422",
										new Exception("Produto "
												+ comercioProdutoVO.getProperty("CODPROD").toString()
												+ " já foi totalmente pedido."));
							}

							// gerPedEnt set to true makes the item quantity the full QTDNEG,
							// whatever QTDPEDIR or QTDPED hold.
							DynamicVO itens = insertProdutoItens(dwfEntityFacade, comercioProdutoVO, cabVo, codLocal,
									topVO, true);
							
							// Marks the whole negotiated quantity as sale-ordered. Any later order
							// for the same product, whether for another partner or in another
							// request, stops at the equality check above.
							comercioProdutoVO.setProperty("QTDPEDVDA", qtdNeg);
							itensEntity.setValueObject((EntityVO) comercioProdutoVO);
							curVlrnota = curVlrnota.add(itens.asBigDecimalOrZero("VLRTOT"));
						}

					}
					// nuNota is overwritten on each pass, so the message reports only the last
					// order created.
					nuNota = cabVo.asBigDecimalOrZero("NUNOTA").toString();
					cabVo.setProperty("VLRNOTA", curVlrnota);
					cabEntity.setValueObject((EntityVO) cabVo);
					gerarFinanceiro(cabVo, oldCabVO);
				}
			}

			if (nuNota != null) {
				Element msgElem = new Element("msg");
				StringBuffer msg = new StringBuffer(I18nServerSideBundle.getString(
						"msgSucessoCriarPedidoEntrega", ContratoSPBean.class) + " " + nuNota);
				msgElem.setAttribute("value", msg.toString());
				ctx.getBodyElement().addContent(msgElem);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds one note item for a contract product and returns it, or returns null when the quantity
	 * to order is not positive. Callers use the returned VLRTOT to build the header total.
	 */
	private DynamicVO insertProdutoItens(EntityFacade dwfEntityFacade, DynamicVO comercioProdutoVO, DynamicVO notaVo,
			BigDecimal codLocal, DynamicVO topVO, boolean gerPedEnt) throws MGEModelException, Exception {
		DynamicVO prodVO = comercioProdutoVO.asDymamicVO("Produto");

		BigDecimal qtdNeg = comercioProdutoVO.asBigDecimalOrZero("QTDNEG");
		BigDecimal qtdPedir = comercioProdutoVO.asBigDecimalOrZero("QTDPEDIR");
		BigDecimal qtdPed = comercioProdutoVO.asBigDecimalOrZero("QTDPED");

		// Delivery orders take the full negotiated quantity. Purchase orders use QTDPEDIR, or
		// QTDNEG minus QTDPED when QTDPEDIR is zero.
		if (gerPedEnt) {
			qtdPedir = qtdNeg;
		} else if (qtdPedir.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
			qtdPedir = qtdNeg.subtract(qtdPed);
		}

		if (qtdPedir.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			DynamicVO voItens = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			// The total is VALOR times quantity, rounded to 2 decimals. For example, 3 × 12.345 is
			// 37.035 before rounding.
			BigDecimal valorTotal = BigDecimalUtil.getRounded(
					comercioProdutoVO.asBigDecimalOrZero("VALOR").multiply(qtdPedir), 2);
			voItens.setProperty("CODPROD", comercioProdutoVO.getProperty("CODPROD"));
			voItens.setProperty("QTDNEG", qtdPedir);
			voItens.setProperty("VLRUNIT", comercioProdutoVO.asBigDecimalOrZero("VALOR"));
			voItens.setProperty("VLRTOT", valorTotal);
			voItens.setProperty("NUNOTA", notaVo.getProperty("NUNOTA"));
			voItens.setProperty("CODEMP", notaVo.getProperty("CODEMP"));
			voItens.setProperty("USOPROD", prodVO.getProperty("USOPROD"));
			voItens.setProperty("CODVOL", prodVO.getProperty("CODVOL"));
			
			// The given location is used only for products with USALOCAL 'S'. All other products
			// get location 0.
			if ("S".equals(prodVO.asString("USALOCAL")))
				voItens.setProperty("CODLOCALORIG", codLocal);
			else {
				voItens.setProperty("CODLOCALORIG", BigDecimal.ZERO);
			}
			
			// SOLCOMPRA on the item is always "S" or "N", copied from the operation type's flag.
			if ("S".equals(topVO.asString("SOLCOMPRA"))) {
				voItens.setProperty("SOLCOMPRA", "S");
			} else {
				voItens.setProperty("SOLCOMPRA", "N");
			}

			// Stock update is applied to the item before it is created.
			ComercialUtils.atualizarAtualEstoque(voItens, notaVo);
			dwfEntityFacade.createEntity("ItemNota", (EntityVO) voItens);
			
			// Item rules run after createEntity and read NUNOTA and SEQUENCIA back from voItens.
			RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS,
					RegraDinamicaHelper.SALVAR_ITEM);
			regrasDinamicas.setPk1(voItens.asBigDecimal("NUNOTA"));
			regrasDinamicas.setPk2(voItens.asBigDecimal("SEQUENCIA"));
			regrasDinamicas.executarRegrasDaTop(notaVo.asBigDecimal("CODTIPOPER"),
					voItens.asBigDecimalOrZero("VLRTOT"));
			return voItens;
		}
		return null;
	}

	/**
	 * Builds an unsaved order header from the operation type, negotiation type and contract. Dates
	 * are set to now, and seller, destination partner and project default to zero. Callers then
	 * set CODPARC, DTVAL and any other overrides before createEntity.
	 */
	private DynamicVO getDefaultCabecalhoVO(BigDecimal userId, DynamicVO tpvVO, DynamicVO topVO, DynamicVO contratoVO,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		Timestamp now = TimeUtils.getNow();

		cabVO.setProperty("CODTIPOPER", topVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.getProperty("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.getProperty("TIPMOV"));
		cabVO.setProperty("CODEMP", contratoVO.getProperty("CODEMP"));
		cabVO.setProperty("CODEMPNEGOC", contratoVO.getProperty("CODEMP"));
		// NUMNOTA starts at zero.
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("PENDENTE", topVO.getProperty("PENDENTE"));
		cabVO.setProperty("NUMCONTRATO", contratoVO.getProperty("NUMCONTRATO"));
		cabVO.setProperty("CODUSU", userId);
		cabVO.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));

		cabVO.setProperty("DTNEG", now);
		cabVO.setProperty("DTMOV", now);
		cabVO.setProperty("DTFATUR", now);
		cabVO.setProperty("CODVEND", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", " ");
		cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
		cabVO.setProperty("CODPROJ", BigDecimal.ZERO);
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));

		return cabVO;
	}

	/**
	 * The contract number is read from the text of the "numeroContrato" child element, not from an
	 * attribute.
	 */
	private BigDecimal getNumeroContrato(ServiceContext ctx) {
		Element requestBody = ctx.getRequestBody();
		Element numeroContratoElement = requestBody.getChild("numeroContrato");
		BigDecimal numeroContrato = XMLUtils.getContentAsBigDecimal(numeroContratoElement);
		return numeroContrato;
	}

	/**
	 * Writes the next invoice total and the installation counts as child elements of "fatura". The
	 * element names are exactly as written here.
	 */
	private Element buildFaturaElement(CalculoFaturaVeiculos calculoFatura) throws Exception {
		Element fatura = new Element("fatura");

		BigDecimal totalProximaFatura = calculoFatura.getTotalProximaFatura();
		XMLUtils.addContentElement(fatura, "total", totalProximaFatura);
		CalculoFaturaVeiculos.Quantidade quantidade = calculoFatura.getQuantidadeInstalacoes();
		Element quantidadeElement = new Element("quantidade");
		XMLUtils.addContentElement(quantidadeElement, "completos", Integer.valueOf(quantidade.completos));
		XMLUtils.addContentElement(quantidadeElement, "instalados", Integer.valueOf(quantidade.instalados));
		XMLUtils.addContentElement(quantidadeElement, "desisntalados", Integer.valueOf(quantidade.desinstalados));
		fatura.addContent(quantidadeElement);
		return fatura;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so that every entity
	 * created or changed in the request is undone. It relies on context having been set by
	 * setSessionContext.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Copies every extra field onto the VO, replacing any value already set under the same name.
	 */
	private void popularCamposAdicionaisOcorrencia(DynamicVO ocorrenciaContratoVO,
			Map<String, Object> camposAdicionais) {
		for (Map.Entry entry : camposAdicionais.entrySet())
			ocorrenciaContratoVO.setProperty((String) entry.getKey(), entry.getValue());
	}

	/**
	 * Groups the contract group's products by supplier, returning one ProdutoAgrupado per supplier
	 * with the latest DTPREVINST among the listed product codes.
	 */
	private Collection<ProdutoAgrupado> getProdutosAgrupados(JdbcWrapper jdbc, BigDecimal numContrato,
			BigDecimal numGrupo, String produtoList) throws Exception {
		Collection<ProdutoAgrupado> produtos = new ArrayList<ProdutoAgrupado>();
		ResultSet rs = null;
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);

			// Only numeric product codes go into the IN clause.
			StringBuilder codProds = new StringBuilder();
			StringTokenizer codProdTokens = new StringTokenizer(produtoList, ",");
			while (codProdTokens.hasMoreTokens()) {
				String codProdToken = codProdTokens.nextToken().trim();
				// Blank tokens are skipped, so " 10, ,20" becomes "10,20". A non-numeric token
				// makes new BigDecimal throw NumberFormatException, which aborts the request.
				if (codProdToken.isEmpty()) {
					continue;
				}
				if (codProds.length() > 0) {
					codProds.append(",");
				}
				// toPlainString writes the number without an exponent, so a token such as 1E+3
				// becomes 1000.
				codProds.append(new BigDecimal(codProdToken).toPlainString());
			}

			query.appendSql(
					"SELECT NUMCONTRATO, GRUPO, CODFORN, MAX(DTPREVINST) AS DTPREVINST FROM TCSCPR WHERE NUMCONTRATO = :NUMCONTRATO AND GRUPO = :GRUPO AND CODPROD IN("
							+ codProds + ")");
			query.appendSql("GROUP BY NUMCONTRATO, GRUPO, CODFORN");

			query.setNamedParameter("NUMCONTRATO", numContrato);
			query.setNamedParameter("GRUPO", numGrupo);
			rs = query.executeQuery();
			while (rs.next()) {
				produtos.add(new ProdutoAgrupado(rs.getBigDecimal("NUMCONTRATO"), rs.getBigDecimal("GRUPO"),
						rs.getBigDecimal("CODFORN"), rs.getTimestamp("DTPREVINST")));
			}
		} finally {
			// Query resources are released in finally, even when the query or the row mapping
			// fails.
			NativeSql.releaseResources(query);
		}
		return produtos;
	}

	/**
	 * Runs the financial check for a header and then copies the note data into the financial
	 * records. Other-taxes calculation is switched off through a session property, which is
	 * removed in finally even when the check fails.
	 */
	private void gerarFinanceiro(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, oldCabVO);
		try {
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			centralFinanceiro.checarFinanceiro();
			centralFinanceiro.atualizaDadosFromNota(cabVO);
		} finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
		}
	}

	/**
	 * One row of the grouped supplier query: contract, group, supplier, and the latest planned
	 * installation date.
	 */
	private static class ProdutoAgrupado {
		BigDecimal numContrato;
		BigDecimal numGrupo;
		BigDecimal codForn;
		Date dtInstalPrev;

		public ProdutoAgrupado(BigDecimal numContrato, BigDecimal numGrupo, BigDecimal codForn, Date dtInstalPrev) {
			this.numContrato = numContrato;
			this.numGrupo = numGrupo;
			this.codForn = codForn;
			this.dtInstalPrev = dtInstalPrev;
		}

		public BigDecimal getNumContrato() {
			return this.numContrato;
		}

		public BigDecimal getNumGrupo() {
			return this.numGrupo;
		}

		public BigDecimal getCodForn() {
			return this.codForn;
		}

		public Date getDtInstalPrev() {
			return this.dtInstalPrev;
		}
	}
}
