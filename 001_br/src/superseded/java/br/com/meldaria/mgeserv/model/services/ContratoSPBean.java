/*
 * Session bean whose public methods each serve one request for contracts: each reads arguments
 * from the request XML, mostly the "param" element, and appends its result to the response body
 * element. Each call opens its own JapeSession and closes it in finally. The read-only queries
 * also borrow a JdbcWrapper and close it before the session. Failures in read methods are rethrown
 * through MGEModelException.throwMe. The three methods that write rows (product inclusion,
 * occurrences, product copy) use throwsMGEExceptionRollingBack instead, so they need the container
 * to have called setSessionContext first. carregaItens produces the item list that
 * confirmaInclusaoDeProdutosNoContrato expects to receive back.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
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
 * Keeps no state between requests apart from the container context, so every service method works
 * only from its ServiceContext argument and the database.
 */
public class ContratoSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext and read only by
     * throwsMGEExceptionRollingBack to mark the current transaction rollback-only.
     */
    private SessionContext context;

    /**
     * Computes three totals for contract "nu": the current price sum of its active products, the
     * provisioned amount still open and the amount already paid. It answers with one <totais>
     * element whose three attributes are formatted as currency.
     */
    public void calcularTotais(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            // A missing "nu" becomes zero. Both queries below exclude contract 0 with their "> 0"
            // and "<> 0" filters, so a zero number can never add to the totals.
            BigDecimal numcontrato = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramElem, "nu"));
            DynamicVO contratoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numcontrato});
            BigDecimal totContrato = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totProv = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totFat = BigDecimalUtil.ZERO_VALUE;
            // impservped is forced false whenever serv.bil.prev.zero is on. limsim then also needs
            // the contract's RECDESP to equal 1. Example: bil.prev.zero off, import param on and
            // RECDESP 1 give limsim true, so LIMSIM becomes 'S'.
            boolean bilprevzero = ((Boolean)MGECoreParameter.getParameter("serv.bil.prev.zero")).booleanValue(); // PARAMETROS
            boolean impservped = (!bilprevzero) && (((Boolean)MGECoreParameter.getParameter("serv.import.serv.ped.parc")).booleanValue());
            boolean fatqtdpreco = ((Boolean)MGECoreParameter.getParameter("serv.fat.qtd.prec")).booleanValue();
            boolean contsoft = ((Boolean)MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue();
            boolean habPrecQtdCont = ((Boolean)MGECoreParameter.getParameter("mge.habilitar.preco.qtd.contrato")).booleanValue();
            boolean limsim = (impservped) && (BigDecimalUtil.getValueOrZero(contratoVO.asBigDecimal("RECDESP")).intValue() == 1);

            // Prices qualify only if their REFERENCIA is no later than this end-of-month
            // timestamp, so prices dated in later months are left out of the current total.
            Timestamp datfim = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getToday()));

            StringBuffer sql = new StringBuffer();
            // When the contract is not for software and serv.fat.qtd.prec is on, each price is
            // weighted by the product's user count. Example: VALOR 50 with NUMUSUARIOS 4
            // contributes 200 instead of 50.
            if ((!contsoft) && (fatqtdpreco))
                sql.append(" SELECT SUM(PRE.VALOR * PSC.NUMUSUARIOS) AS VALOR");

            else {
                sql.append(" SELECT SUM(PRE.VALOR) AS VALOR");
            }

            // The price table chosen here must be the same one used in the correlated subquery
            // further down. Both branches test habPrecQtdCont, so change them together.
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
            // With LIMSIM 'S' the filter accepts products marked 'S' or 'N'. With 'N' it
            // degenerates to LIMITANTE = 'N', so limiting products are dropped.
            sql.append(" AND PSC.LIMITANTE IN (:LIMSIM, 'N')");
            // The correlated subquery keeps, for each product, only the price row with the latest
            // REFERENCIA not after DATFIM. Each active product therefore adds a single price,
            // never its whole price history.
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

            // An aggregate over no rows still returns one row with a null sum, which
            // getValueOrZero turns into zero.
            ResultSet rs = nativeSql.executeQuery(sql);
            if (rs.next()) {
                totContrato = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
            }
            // The same NativeSql object is reused for the financial query, so its buffer and bound
            // parameters are cleared first. NUMCONTRATO is then bound again, because
            // cleanParameters dropped it.
            nativeSql.resetSqlBuf();
            nativeSql.cleanParameters();

            // Empties the StringBuffer so the second statement does not carry on from the end of
            // the first one.
            sql.setLength(0);

            // Per provisioned installment, PROV is the part not yet paid and FATURADO the part
            // paid. Example: VLRDESDOB 1000 with VLRBAIXA 400 adds 600 to totProv and 400 to
            // totFat.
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

            // The result is added to the response body; no rows are changed, so errors go through
            // the non-rollback path.
            ctx.getBodyElement().addContent(totaisElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC wrapper is released before the session handle that was opened first.
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the items of note nuNota as <item> elements carrying code, sequence, description and
     * net value. It writes exactly the attributes that confirmaInclusaoDeProdutosNoContrato reads
     * from each item: CODPROD, DESCRPROD, VLRTOT, QTDCONTRATO and NUMUSUARIOS.
     */
    public void carregaItens(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");
            // Finds every ItemNota row of the note. An empty result still yields an empty <itens>
            // element rather than an error.
            Collection<DynamicVO> itensNota = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
            Element itens = new Element("itens");
            BigDecimal vlrTot = BigDecimal.ZERO;
            for (Iterator iterator = itensNota.iterator(); iterator.hasNext();) { 
               Element item = new Element("item");
                DynamicVO itemVO = (DynamicVO)iterator.next();
                BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
                item.setAttribute("CODPROD", codProd.toString());
                item.setAttribute("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").toString());
                DynamicVO voProduto = (DynamicVO)itemVO.getProperty("Produto");
                // A product without a description is sent as an empty string.
                item.setAttribute("DESCRPROD", voProduto.asString("DESCRPROD") == null ? "" : voProduto.asString("DESCRPROD"));




                // Net value of this item only; the variable is reassigned on each pass, not
                // summed. Example: VLRTOT 150 with VLRDESC 15 gives 135.
                vlrTot = itemVO.asBigDecimal("VLRTOT").subtract(itemVO.asBigDecimal("VLRDESC"));

                item.setAttribute("VLRTOT", BigDecimalUtil.toCurrency(vlrTot));
                // Both are fixed at "1". If the list comes back unchanged,
                // confirmaInclusaoDeProdutosNoContrato divides VLRTOT by 1 and uses it as the unit
                // price.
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
     * Adds the items sent under param/itens to contract numContrato. For each item it creates a
     * ProdutoServicoContrato row, a PrecoContrato row dated today and, when commissions apply, one
     * VendedorProdutoContrato row per commission vendor of note nuNota. Any failure rolls back
     * everything done in the request.
     */
    public void confirmaInclusaoDeProdutosNoContrato(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElem, "numContrato");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuNota");
            // Only commission entries of the note whose vendor is active and flagged COMCM take
            // part in the commission split.
            Collection<DynamicVO> comissoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ? and Vendedor->ATIVO = 'S' and Vendedor->COMCM = 'S'", nuNota));
            Timestamp dtInicial = null;
            Timestamp dtFinal = null;
            boolean novaNegociacao = false;
            int qtdApresentadores = 0;
            BigDecimal percTotalComissaoMultiplaApres = BigDecimal.ZERO;
            BigDecimal percComissaoApresentador = null;
            BigDecimal percComissaoGerenteContas = null;
            // Commission data is prepared only when such entries exist. Otherwise both percentages
            // stay null, which the check before the per-vendor loop reads as zero, so no vendor
            // rows are written.
            if (comissoes.size() > 0) {
                Collection<DynamicVO> itensExistentes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?", new Object[]{numContrato}));
                // Decided once, before any item is inserted: TIPO becomes 'N' for every vendor row
                // when the contract had no products yet, and 'A' otherwise.
                novaNegociacao = itensExistentes.size() == 0;
                DynamicVO pedidoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                BigDecimal periodoMax = (BigDecimal)MGECoreParameter.getParameter("os.cm.periodo.max");
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(pedidoVO.asTimestamp("DTNEG").getTime());
                // Calendar field 2 is MONTH, so the commission period runs from the order's DTNEG
                // to DTNEG plus os.cm.periodo.max months. Example: DTNEG 15 January with a maximum
                // of 6 ends on 15 July.
                cal.add(2, periodoMax.intValue());
                dtInicial = pedidoVO.asTimestamp("DTNEG");
                dtFinal = new Timestamp(cal.getTimeInMillis());
                for (DynamicVO comissaoMultiplaVO : comissoes) {
                    // An entry whose vendor equals the order's vendor is the account manager.
                    // Every other entry is a presenter, and their PERCCOM values are summed to
                    // weight the presenters' split later.
                    boolean gerenteContas = comissaoMultiplaVO.asBigDecimal("CODVEND").intValue() == pedidoVO.asBigDecimal("CODVEND").intValue();
                    if (!gerenteContas) {
                        qtdApresentadores++;
                        percTotalComissaoMultiplaApres = percTotalComissaoMultiplaApres.add(comissaoMultiplaVO.asBigDecimal("PERCCOM"));
                    }

                    // The flag is stored as a transient property on the entry so the per-item loop
                    // can read it back with asBoolean without querying again.
                    comissaoMultiplaVO.setAceptTransientProperties(true);
                    comissaoMultiplaVO.setProperty("GERENTECONTAS", gerenteContas ? "S" : "N");
                }

                percComissaoApresentador = (BigDecimal)MGECoreParameter.getParameter("os.cm.perc.apres");
                percComissaoGerenteContas = (BigDecimal)MGECoreParameter.getParameter("os.cm.perc.gc");
                // With no presenters the manager also takes the presenter share. Example: gc 3 and
                // apres 2 give the manager 5. In that case every entry is a manager, so the
                // division by the presenters' total is never reached.
                if (qtdApresentadores == 0) {
                    percComissaoGerenteContas = percComissaoGerenteContas.add(percComissaoApresentador);
                }
            }
            List<Element> itens = paramElem.getChild("itens").getChildren();
            for (Element item : itens) {
                BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(item, "CODPROD");
                BigDecimal qtdContrato = XMLUtils.getAttributeAsBigDecimal(item, "QTDCONTRATO");

                // Unit price is the item's total divided by its quantity, with a quantity whose
                // integer part is zero treated as 1. Example: VLRTOT 300 and QTDCONTRATO 3 give
                // 100; QTDCONTRATO 0 or 0.5 keeps 300.
                BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(item, "VLRTOT").divide(qtdContrato.intValue() != 0 ? qtdContrato : BigDecimal.ONE, MathContext.DECIMAL128);
                // The primary-key lookup is an existence check. Finding the product aborts the
                // whole request with a message naming product and contract. Only the
                // FinderException path, meaning the product is absent, goes on to create rows.
                try {
                    dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato", new Object[]{numContrato, codProd});
                    throw new Exception("Produto: " + codProd + " - " + XMLUtils.getAttributeAsString(item, "DESCRPROD") + " \njá existe no Contrato: " + numContrato);


                } catch (FinderException ignored) {


                    // The product row and its first price are created together. The price is dated
                    // today with the same unit value, so calcularTotais picks it up as the latest
                    // price when no later reference exists.
                    DynamicVO voProdServ = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ProdutoServicoContrato");
                    voProdServ.setProperty("CODPROD", codProd);
                    voProdServ.setProperty("NUMCONTRATO", numContrato);
                    voProdServ.setProperty("VLRUNIT", vlrUnit);
                    voProdServ.setProperty("QTDEPREVISTA", qtdContrato);
                    voProdServ.setProperty("NUMUSUARIOS", XMLUtils.getAttributeAsBigDecimal(item, "NUMUSUARIOS"));
                    dwfEntityFacade.createEntity("ProdutoServicoContrato", (EntityVO)voProdServ);
                    DynamicVO precoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("PrecoContrato");
                    precoVO.setProperty("CODPROD", codProd);
                    precoVO.setProperty("NUMCONTRATO", numContrato);
                    precoVO.setProperty("REFERENCIA", new Timestamp(TimeUtils.getToday()));
                    precoVO.setProperty("VALOR", vlrUnit);
                    dwfEntityFacade.createEntity("PrecoContrato", (EntityVO)precoVO);

                    // Percentages are compared by their integer part, so values below 1, such as
                    // 0.5, count as zero and skip the vendor rows.
                    if ((BigDecimalUtil.getValueOrZero(percComissaoApresentador).intValue() != 0) || (BigDecimalUtil.getValueOrZero(percComissaoGerenteContas).intValue() != 0)) {

                        for (DynamicVO comissaoMultiplaVO : comissoes) {
                            BigDecimal percComissao = null;
                            if (comissaoMultiplaVO.asBoolean("GERENTECONTAS"))
                                percComissao = percComissaoGerenteContas;
                            else {
                                // Each presenter's share of os.cm.perc.apres is proportional to
                                // its own PERCCOM. Example: presenters with 2 and 3, total 5 and
                                // apres 10 get 4 and 6.
                                percComissao = comissaoMultiplaVO.asBigDecimal("PERCCOM").multiply(percComissaoApresentador).divide(percTotalComissaoMultiplaApres, MathContext.DECIMAL128);
                            }
                            DynamicVO vendedorProdutoContratoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("VendedorProdutoContrato");
                            vendedorProdutoContratoVO.setProperty("NUMCONTRATO", numContrato);
                            vendedorProdutoContratoVO.setProperty("CODPROD", codProd);
                            vendedorProdutoContratoVO.setProperty("CODVEND", comissaoMultiplaVO.asBigDecimal("CODVEND"));
                            vendedorProdutoContratoVO.setProperty("TIPO", novaNegociacao ? "N" : "A");
                            vendedorProdutoContratoVO.setProperty("VLRBASE", vlrUnit);
                            vendedorProdutoContratoVO.setProperty("NUNOTA", nuNota);
                            vendedorProdutoContratoVO.setProperty("PERCCOM", percComissao);
                            vendedorProdutoContratoVO.setProperty("DTINI", dtInicial);
                            vendedorProdutoContratoVO.setProperty("DTFIM", dtFinal);
                            // One row per commission entry and per product, all sharing the base
                            // value, note, TIPO and the period computed above.
                            dwfEntityFacade.createEntity("VendedorProdutoContrato", (EntityVO)vendedorProdutoContratoVO);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Marks the container transaction rollback-only before rethrowing, so products, prices
            // and vendor rows created for earlier items of this request are not kept.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Empty lifecycle callbacks: the bean holds nothing between calls besides the container
     * context, so there is nothing to save or release.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Records occurrence "ocor" for each product listed in "prods" of contract "nu". When
     * alterarData is set, the newest matching occurrence is updated instead of adding a new one.
     * The call answers with a fixed success message.
     */
    public void lancarOcorrencias(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal numcontrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nu");
            BigDecimal parceiro = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "parc");
            // "prods" is a comma-separated list of product codes. Example: "10,20" yields products
            // 10 and 20. An empty list writes nothing but still returns the success message.
            StringTokenizer tokens = new StringTokenizer(XMLUtils.getAttributeAsString(paramElem, "prods"), ",");
            Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();
            while (tokens.hasMoreTokens()) {
                produtos.add(BigDecimalUtil.valueOf(tokens.nextToken()));
            }
            Timestamp data = XMLUtils.getAttributeAsTimestamp(paramElem, "dt");
            BigDecimal usuario = XMLUtils.getAttributeAsBigDecimal(paramElem, "usu");
            BigDecimal contato = XMLUtils.getAttributeAsBigDecimal(paramElem, "ctt");
            BigDecimal ocorrencia = XMLUtils.getAttributeAsBigDecimal(paramElem, "ocor");
            String descricao = XMLUtils.getAttributeAsString(paramElem, "descr");
            boolean alterarData = XMLUtils.getAttributeAsBoolean(paramElem, "alterarData");
            Map<String, Object> camposAdicionais = null;
            // Each child of camposAdicionais is an OcorrenciaContrato field: the element name is
            // the field name, and the DAO converts the text to that field's type. The converted
            // values are applied to both updated and new rows.
            if (paramElem.getChild("camposAdicionais") != null) {
                camposAdicionais = new HashMap<String, Object>();
                EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("OcorrenciaContrato");
                for (Element campoElement : paramElem.getChild("camposAdicionais").getChildren()) {
                    String nomeCampo = campoElement.getName();
                    Object valorCampo = entityDAO.getFieldTypedValue(XMLUtils.getContentAsString(campoElement), nomeCampo);
                    camposAdicionais.put(nomeCampo, valorCampo);
                }
            }
            for (BigDecimal codProduto : produtos) {
                boolean incluir = true;
                if (alterarData) {
                    // Matches on contract, product and occurrence code, newest DTOCOR first, so
                    // only the most recent matching occurrence is updated.
                    FinderWrapper finderUltOco = new FinderWrapper("OcorrenciaContrato", "this.NUMCONTRATO = ? and this.CODPROD = ? AND this.CODOCOR = ?", new Object[]{numcontrato, codProduto, ocorrencia});
                    finderUltOco.setOrderBy("this.DTOCOR desc");
                    Collection ocorrencias = dwfEntityFacade.findByDynamicFinder(finderUltOco);
                    if (ocorrencias.size() > 0) {
                        PersistentLocalEntity ocorrenciaEntity = (PersistentLocalEntity)ocorrencias.iterator().next();
                        DynamicVO ocorrenciaVO = (DynamicVO)ocorrenciaEntity.getValueObject();
                        // On update a missing description keeps the stored one. On insert the
                        // description is written as received, even if null.
                        if (descricao != null)
                            ocorrenciaVO.setProperty("DESCRICAO", descricao);

                        ocorrenciaVO.setProperty("CODUSU", usuario);
                        ocorrenciaVO.setProperty("DTOCOR", data);
                        if (camposAdicionais != null) {
                            // Extra fields are applied after the standard ones, so an extra field
                            // with the same name overrides the value set just before.
                            popularCamposAdicionaisOcorrencia(ocorrenciaVO, camposAdicionais);
                        }
                        // Writes the changed value object back to the entity so the update is
                        // persisted.
                        ocorrenciaEntity.setValueObject((EntityVO)ocorrenciaVO);
                        incluir = false;
                    }

                }

                // Insert happens when alterarData is off or when no previous occurrence with that
                // code exists for the product.
                if (incluir) {
                    DynamicVO ocorrenciaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("OcorrenciaContrato");
                    ocorrenciaVO.setProperty("NUMCONTRATO", numcontrato);
                    ocorrenciaVO.setProperty("CODPROD", codProduto);
                    ocorrenciaVO.setProperty("DTOCOR", data);
                    ocorrenciaVO.setProperty("CODUSU", usuario);
                    ocorrenciaVO.setProperty("CODPARC", parceiro);
                    ocorrenciaVO.setProperty("CODCONTATO", contato);
                    ocorrenciaVO.setProperty("CODOCOR", ocorrencia);
                    ocorrenciaVO.setProperty("DESCRICAO", descricao);
                    if (camposAdicionais != null) {
                        popularCamposAdicionaisOcorrencia(ocorrenciaVO, camposAdicionais);
                    }
                    dwfEntityFacade.createEntity("OcorrenciaContrato", (EntityVO)ocorrenciaVO);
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
            // This session property is cleared after every call, whether it succeeded or failed.
            JapeSessionContext.removeProperty("ocorrencia.fazer.alteracao.produto");
        }
    }

    /**
     * Lists the operation types (CODTIPOPER, DESCROPER, GRUPO) found by the SQL file
     * ContratoSPBean_queBuscaTOP.sql, which is loaded from beside this class and filtered by
     * contract.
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
            // The statement text comes from a resource file; its named parameters must match those
            // bound here.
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
     * Narrows the previous listing: for one contract and operation type it returns product groups
     * with a QTD per group, from ContratoSPBean_queBuscaGrupoTOP.sql.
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
     * Lists the note lines for one contract, operation type and product group, the keys produced
     * by the two listings above. Each row is copied column by column from
     * ContratoSPBean_queBuscaTOPNotas.sql into a <field> element.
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
     * Copies every product of contract fromNumContrato to toNumContrato together with that
     * product's latest price. Any failure, for example while creating a row, rolls back the whole
     * copy.
     */
    public void copiaProdServ(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal fromNumContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "fromNumContrato");
            BigDecimal toNumContrato = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "toNumContrato");

            Collection<DynamicVO> prodServContratosVO = entityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?", new Object[]{fromNumContrato}));

            for (DynamicVO prodServContratoVO : prodServContratosVO) {
                // The loaded value object is reused with only NUMCONTRATO changed, so every other
                // column of the source row is carried over as it is.
                prodServContratoVO.setProperty("NUMCONTRATO", toNumContrato);
                entityFacade.createEntity("ProdutoServicoContrato", (EntityVO)prodServContratoVO);
                // The subquery selects the newest REFERENCIA of this product in the source
                // contract. CODPROD is read from the reused object, which still holds the source
                // product code.
                Collection<DynamicVO> precosVO = entityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("PrecoContrato",
                                "this.NUMCONTRATO = ? AND this.CODPROD = ?  AND this.REFERENCIA = "
                                        + "(SELECT MAX(PRE2.REFERENCIA) FROM TCSPRE PRE2 "
                                        + "WHERE PRE2.NUMCONTRATO = ? AND PRE2.CODPROD = ?)",
                                new Object[]{fromNumContrato, prodServContratoVO.asBigDecimal("CODPROD"), fromNumContrato, prodServContratoVO.asBigDecimal("CODPROD")}));
                // A product with no price is copied without one. When several rows share the
                // newest reference, only the first returned is copied.
                if (!precosVO.isEmpty()) {
                    DynamicVO precoVO = precosVO.iterator().next();
                    precoVO.setProperty("NUMCONTRATO", toNumContrato);
                    entityFacade.createEntity("PrecoContrato", (EntityVO)precoVO);
                }
            }

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the vehicle invoice figures computed by CalculoFaturaVeiculos for the contract named
     * in the request, wrapped in a <fatura> element.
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
     * Unlike the other methods, the contract number is read from the text of a numeroContrato
     * child of the request body, not from a "param" attribute.
     */
    private BigDecimal getNumeroContrato(ServiceContext ctx) {
        Element requestBody = ctx.getRequestBody();
        Element numeroContratoElement = requestBody.getChild("numeroContrato");
        BigDecimal numeroContrato = XMLUtils.getContentAsBigDecimal(numeroContratoElement);
        return numeroContrato;
    }

    /**
     * Builds <fatura> with the next invoice total and a <quantidade> child holding three install
     * counts, each taken from the fields of the calculation's Quantidade.
     */
    private Element buildFaturaElement(CalculoFaturaVeiculos calculoFatura) throws Exception {
        Element fatura = new Element("fatura");
        BigDecimal totalProximaFatura = calculoFatura.getTotalProximaFatura();
        XMLUtils.addContentElement(fatura, "total", totalProximaFatura);

        CalculoFaturaVeiculos.Quantidade quantidade = calculoFatura.getQuantidadeInstalacoes();
        Element quantidadeElement = new Element("quantidade");
        XMLUtils.addContentElement(quantidadeElement, "completos", quantidade.completos);
        XMLUtils.addContentElement(quantidadeElement, "instalados", quantidade.instalados);
        XMLUtils.addContentElement(quantidadeElement, "desisntalados", quantidade.desinstalados);
        fatura.addContent(quantidadeElement);
        return fatura;
    }

    /**
     * Container callback; it must run before any writing method, because the rollback helper
     * depends on this context.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Marks the transaction rollback-only before rethrowing the error wrapped as
     * MGEModelException, so rows written earlier in the same request are discarded.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        this.context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Copies every map entry onto the value object as a property, replacing any value already set
     * under the same name.
     */
    private void popularCamposAdicionaisOcorrencia(DynamicVO ocorrenciaContratoVO, Map<String, Object> camposAdicionais) {
        for (Map.Entry<String, Object> entry : camposAdicionais.entrySet())
            ocorrenciaContratoVO.setProperty((String)entry.getKey(), entry.getValue());
    }
}
