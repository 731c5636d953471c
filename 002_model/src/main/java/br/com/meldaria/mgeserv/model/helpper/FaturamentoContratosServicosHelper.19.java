package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.FinderException;

// Contract billing helper: builds invoice items for contract services, applies pro-rata and
// partial-period rules, orders items by tax classification, and recalculates invoice taxes and totals.
public class FaturamentoContratosServicosHelper {

    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelper;
    private boolean fatParcial;
    private boolean paramBilFaixa;
    private boolean paramContSoft;
    private boolean paramMetodo;
    private int diasFatParcial;
    private boolean paramGrupoFaturamentoContrato;

    public static final class DadosProRata {
        private double vlrTotal;
        private int contCompleto = 0;
        private int contDesinstal = 0;
        private int contInstal = 0;

        public DadosProRata() {
            this.contDesinstal = 0;
            this.vlrTotal = 0;
        }

        public int getContCompleto() {
            return contCompleto;
        }

        public int getContDesinstal() {
            return contDesinstal;
        }

        public int getContInstal() {
            return contInstal;
        }

        public double getVlrTotal() {
            return vlrTotal;
        }
    }

    /**
     * Builds the items for invoice nuNota from the rows of queFatCon. It returns every invoice
     * number touched: nuNota first, then any extra header opened when the tax classification
     * changes between items.
     */
    private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento, NativeSql queFatCon,
                                      NativeSql queObsMetodo, BigDecimal valor, BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS, JdbcWrapper jdbcWrapper
    ) throws Exception {

        DynamicVO contPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContratoFaturamento});
        DynamicVO cont = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{nroCont});
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

        List<DynamicVO> itensNotaList = new ArrayList<DynamicVO>();
        List<BigDecimal> nuNotaList = new ArrayList<BigDecimal>();
        nuNotaList.add(nuNota);

        // Adds a leading zero-value item for the related ISS service, with its quantity taken from
        // the first row of queFatCon.
        if (!cfg.convenio && paramContSoft) {
            DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            inicializaIte(iteVO);

            iteVO.setProperty("NUNOTA", nuNota);
            iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
            iteVO.setProperty("CODPROD", codServRelacionadoNatISS);

            ResultSet queFatConRset = null;
            try {
                queFatConRset = queFatCon.executeQuery();
                if (queFatConRset.next()) {
                    setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));
                }
            } finally {
                // queFatCon is executed again below, so its resources are released here after
                // reading a single row.
                NativeSql.releaseResources(queFatCon);
                JdbcUtils.closeResultSet(queFatConRset);
            }

            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codServRelacionadoNatISS});
            iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
            iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
            iteVO.setProperty("VLRTOT", BigDecimal.ZERO);
            iteVO.setProperty("VLRCUS", BigDecimal.ZERO);

            itensNotaList.add(iteVO);
        }

        // The ratio scales each row's value in the default branch. For example, valor 150 against
        // valorOriginal 100 gives 1.5. A zero original keeps 1 to avoid dividing by zero.
        double indice = 1;
        if ((valor.doubleValue() != valorOriginal.doubleValue()) && (valorOriginal.doubleValue() != 0)) {
            indice = valor.doubleValue() / valorOriginal.doubleValue();
        }

        ResultSet queFatConRset = null;
        FaturamentoProRataHelpper proRataHelpper = null;
        try {
            queFatConRset = queFatCon.executeQuery();
            double vlrDesc = 0.0;
            NativeSql queTCSSD = null;

            if (paramBilFaixa) {
                queTCSSD = new NativeSql(jdbcWrapper);
                queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
                queTCSSD.setReuseStatements(true);
            }

            boolean isFaturamentoProRata = cont.asBoolean("FATURPRORATA");
            if (isFaturamentoProRata) {
                proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
            }

            while (queFatConRset.next()) {
                // Reset for each row, so a discount released for one product is never applied to
                // the next.
                vlrDesc = 0.0;

                if (paramBilFaixa) {
                    queTCSSD.setNamedParameter("NUMCONTRATO", contPaiVO.asBigDecimal("NUMCONTRATO"));
                    queTCSSD.setNamedParameter("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
                    queTCSSD.setNamedParameter("DTREF", cfg.dtIni);

                    ResultSet rset = null;
                    try {
                        rset = queTCSSD.executeQuery();
                        boolean isEmpty = !rset.next();
                        // No approval row, or a rejected one, means no discount. A released row
                        // subtracts VLRLIBERADO. Any other state skips the item, and the finally
                        // block still releases the query.
                        if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
                            vlrDesc = 0.0;
                        } else if (!isEmpty && "S".equals(rset.getString("LIBERADO"))) {
                            vlrDesc = rset.getDouble("VLRLIBERADO");
                        } else {
                            // neither rejected nor released: the item is not billed
                            continue;
                        }
                    } finally {
                        NativeSql.releaseResources(queTCSSD);
                        JdbcUtils.closeResultSet(rset);
                    }
                }

                DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                inicializaIte(iteVO);

                iteVO.setProperty("NUNOTA", nuNota);
                iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
                iteVO.setProperty("CODPROD", queFatConRset.getBigDecimal("CODPROD"));

                setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));

                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                double vlrItem = 0;

                iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
                // A zero contract value yields a zero item, whatever pro-rata or partial rules are
                // active.
                if (queFatConRset.getDouble("VALOR") == 0.0) {
                    vlrItem = 0;
                } else if (cfg.proRata) {
                    DadosProRata dadosProRota = calcularProRata(contPaiVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD"));
                    vlrItem += dadosProRota.vlrTotal;

                    StringBuffer obs = new StringBuffer();
                    if (dadosProRota.contCompleto != 0) {
                        obs.append("Instalados at\u00e9 o per\u00edodo anterior: ").append(dadosProRota.contCompleto);
                    }

                    if (dadosProRota.contInstal != 0) {
                        if (obs.length() > 0) {
                            obs.append("\n");
                        }

                        obs.append("Instalados no per\u00edodo: ").append(dadosProRota.contInstal);
                    }

                    if (dadosProRota.contDesinstal != 0) {
                        if (obs.length() > 0) {
                            obs.append("\n");
                        }

                        obs.append("Desinstalados no per\u00edodo: ").append(dadosProRota.contDesinstal);
                    }

                    if (obs.length() != 0) {
                        StringUtils.replaceAccentuatedChars(obs);
                        iteVO.setProperty("OBSERVACAO", obs.toString());
                    }

                } else if (isFaturamentoProRata) {
                    FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), cont.asString("TIPO"), cont.asString("TIPPAG"));

                    FaturamentoProRataHelpper.ItemProRata itemProRata = proRataHelpper.calcularValorProRataItem(cont.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD"), intervalo.dtIni, intervalo.dtFim);

                    // A non-positive pro-rata value leaves the item at zero, and the discount is
                    // only subtracted from a positive value.
                    if (itemProRata.valor.doubleValue() > 0)
                        vlrItem += (itemProRata.valor.doubleValue() - vlrDesc);

                    iteVO.setProperty("OBSERVACAO", itemProRata.obs.toString());

                    if (paramGrupoFaturamentoContrato) {
                        iteVO.setProperty("NUMCONTRATO", nroCont);
                    }
                } else if (fatParcial) {
                    // Partial billing assumes a 30-day month. For example, VALOR 300, no discount
                    // and 10 days gives 100.00.
                    vlrItem = (BigDecimalUtil.getRoundedDouble(((queFatConRset.getDouble("VALOR") - vlrDesc) / 30) * diasFatParcial, 2));
                } else {
                    vlrItem = ((queFatConRset.getDouble("VALOR") - vlrDesc) * indice);
                }

                BigDecimal vlrItemBD = BigDecimal.valueOf(vlrItem);
                iteVO.setProperty("VLRUNIT", vlrItemBD);
                // A missing QTDNEG counts as zero, giving a zero total.
                iteVO.setProperty("VLRTOT", iteVO.asBigDecimalOrZero("QTDNEG").multiply(vlrItemBD));
                iteVO.setProperty("VLRCUS", vlrItemBD);

                if (paramMetodo && cfg.agruparContratos && queObsMetodo != null) {
                    queObsMetodo.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
                    ResultSet rset = queObsMetodo.executeQuery();
                    if (rset.next()) {
                        if (StringUtils.getEmptyAsNull(rset.getString("OBSERVACAO")) != null) {
                            iteVO.setProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
                        }

                        // When QTD is not 1, the quantity is replaced and the unit value is split
                        // across it. For example, 100 over 3 gives 33.33. VLRTOT is not recomputed
                        // here.
                        if (queFatConRset.getInt("QTD") != 1) {
                            iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(queFatConRset.getBigDecimal("QTD")));
                            iteVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrItem / queFatConRset.getInt("QTD"), 2));
                        }
                    }
                } else if (cfg.copiarObsItensContrato) {
                    try {
                        // findColumn throws SQLException when the query has no OBSERVACAO column.
                        // In that case the observation comes from the invoice contract's product
                        // row instead.
                        queFatConRset.findColumn("OBSERVACAO");
                        iteVO.setProperty("OBSERVACAO", queFatConRset.getString("OBSERVACAO"));
                    } catch (SQLException e) {

                        // asInt gives 0 when the header has no contract, which skips the lookup.
                        if (cabVO.asInt("NUMCONTRATO") != 0) {
                            try {
                                DynamicVO produtosServicosContratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoServicoContrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD")});
                                if (StringUtils.getEmptyAsNull(produtosServicosContratoVO.asString("OBSERVACAO")) != null) {
                                    iteVO.setProperty("OBSERVACAO", produtosServicosContratoVO.asString("OBSERVACAO"));
                                }
                            } catch (FinderException ex1) {
                                // ignora
                            }
                        }
                    }
                }

                // Copied again because the QTD branch above may have changed VLRUNIT.
                iteVO.setProperty("VLRCUS", iteVO.asBigDecimalOrZero("VLRUNIT"));

                itensNotaList.add(iteVO);
            }
        } finally {
            FaturamentoProRataHelpper.releaseResources(proRataHelpper);
            NativeSql.releaseResources(queFatCon);
            JdbcUtils.closeResultSet(queFatConRset);
        }

        // For agreements, one item is built per product returned for the partner, priced from the
        // price table in force today.
        if (cfg.convenio) {
            NativeSql queFatContrUsu = new NativeSql(jdbcWrapper);
            queFatContrUsu.loadSql(getClass(), "queFatContrUsu.sql");
            queFatContrUsu.setNamedParameter("CODPARC", contPaiVO.asBigDecimalOrZero("CODPARC"));

            ResultSet rset = null;
            try {
                rset = queFatContrUsu.executeQuery();

                Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
                BigDecimal numTab = getNuTab(dtPreco);

                while (rset.next()) {
                    // obtem o preco
                    BigDecimal preco = ComercialUtils.obtemPreco2(numTab, rset.getBigDecimal("CODPROD"), dtPreco);
                    preco = BigDecimalUtil.getValueOrZero(preco);

                    if (fatParcial) {
                        // Same 30-day proration as above. For example, a price of 90 for 15 days
                        // gives 45.00.
                        preco = BigDecimalUtil.getRounded(((preco.doubleValue() / 30) * diasFatParcial), 2);
                    }

                    // Done after proration, so a price that rounds to zero is also skipped.
                    if (preco.doubleValue() == 0) {
                        continue;
                    }

                    DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                    inicializaIte(iteVO);

                    iteVO.setProperty("NUNOTA", nuNota);
                    iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
                    iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

                    ResultSet queFatConRset2 = null;
                    try {
                        queFatConRset2 = queFatCon.executeQuery();
                        if (queFatConRset2.next()) {
                            setQtdNegByParams(iteVO, queFatConRset2.getBigDecimal("NUMUSUARIOS"));
                        }
                    } finally {
                        NativeSql.releaseResources(queFatCon);
                        JdbcUtils.closeResultSet(queFatConRset2);
                    }

                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                    iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));

                    // QTD from the partner query replaces the quantity set above.
                    iteVO.setProperty("QTDNEG", rset.getBigDecimal("QTD"));
                    iteVO.setProperty("VLRUNIT", preco);
                    iteVO.setProperty("VLRTOT", preco.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
                    iteVO.setProperty("VLRCUS", preco);

                    itensNotaList.add(iteVO);
                }
            } finally {
                NativeSql.releaseResources(queFatContrUsu);
                JdbcUtils.closeResultSet(rset);
            }
        }

        DynamicVO topFaturaVO = cabVO.asDymamicVO("TipoOperacao");
        // The items are grouped by CNAE, LST code and municipal tax code. Every item needs these
        // three values non-null, because equals and compareTo are called on them. The list must
        // also hold at least one item for get(0).
        if ("N".equals(topFaturaVO.asString("NFSE")) && !topFaturaVO.asBoolean("NFSEPORNAT")) {
            // Quando a nota não é NFS-e, ordena os itens e abre uma nova nota sempre que o CNAE, o código LST ou o código de tributação municipal mudam
            List<Item> itensList = getItensOrdenadosPorCNAE(jdbcWrapper, itensNotaList);

            BigDecimal newNuNota = nuNota;
            // The first group stays on the original nuNota. Only later key changes open a new
            // header.
            BigDecimal cnaeAnt = itensList.get(0).cnae;
            BigDecimal codLstAnt = itensList.get(0).codLst;
            String codTribMunissAnt = itensList.get(0).codTribMuniss;

            for (Item item : itensList) {
                // The items are sorted, so each key change starts a new group and no group is ever
                // split across two headers.
                if ((!item.cnae.equals(cnaeAnt)) || (!item.codLst.equals(codLstAnt)) || (!item.codTribMuniss.equalsIgnoreCase(codTribMunissAnt))) {
                    // The new header receives the same contract and value as the original invoice.
                    newNuNota = gravaCab(numContratoFaturamento, numContratoFaturamento, valor, jdbcWrapper);
                    nuNotaList.add(newNuNota);
                }

                item.getItemVO().setProperty("NUNOTA", newNuNota);
                criaItemNota(item.getItemVO(), cont);

                cnaeAnt = item.cnae;
                codLstAnt = item.codLst;
                codTribMunissAnt = item.codTribMuniss;
            }

            // Totals are recalculated only in this branch, and cover the original invoice plus
            // every header opened above.
            for (BigDecimal nunota : nuNotaList) {
                recalculaTotalNota(nunota);
            }
        } else {
            for (DynamicVO itemNotaVO : itensNotaList) {
                criaItemNota(itemNotaVO, cont);
            }
        }

        // IRF and ISS are computed on each header and written back through its entity.
        if (cfg.calculaISSPeloContrato) {

            for (BigDecimal nunota : nuNotaList) {
                PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nunota});
                DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

                this.calculaIRF(cabecalhoVO, cont);
                this.calculaISS(cabecalhoVO, cont);

                cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
            }
        }

        return nuNotaList;
    }

    private void recalculaTotalNota(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        impostosHelper.setMeldaria(false);
        impostosHelper.carregarNota(nuNota, true);
        BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
        // A zero or null total leaves the stored VLRNOTA as it was.
        if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
            impostosHelper.getNotaVO().setProperty("VLRNOTA", totalNota);
            cabEntity.setValueObject(impostosHelper.getNotaVO());
        }
    }

    /**
     * Items whose product has no TGFPRO row are left out of the result, so the caller never
     * creates them.
     */
    private List<FaturamentoContratosServicosHelper.Item> getItensOrdenadosPorCNAE(JdbcWrapper jdbcWrapper, List<DynamicVO> itensNotaList) throws Exception {
        List<FaturamentoContratosServicosHelper.Item> itensList = new ArrayList<FaturamentoContratosServicosHelper.Item>();

        NativeSql queProd = new NativeSql(jdbcWrapper);
        try {
            queProd.setReuseStatements(true);
            queProd.appendSql(" SELECT ");
            // The per-company TGFSEM value overrides the product's own CNAE, LST code and
            // municipal tax code.
            queProd.appendSql("   nullValue(SEM.CNAE, PRO.CNAE) AS CNAE, ");
            queProd.appendSql("   nullValue(SEM.CODLST, PRO.CODLST) AS CODLST, ");
            queProd.appendSql("   nullValue(SEM.CODTRIBMUNISS, PRO.CODTRIBMUNISS) AS CODTRIBMUNISS ");
            queProd.appendSql(" FROM ");
            queProd.appendSql("\t  TGFPRO PRO ");
            queProd.appendSql("\t  LEFT JOIN TGFSEM SEM ON (SEM.CODPROD = PRO.CODPROD AND SEM.CODEMP = :CODEMP) ");
            queProd.appendSql(" WHERE ");
            queProd.appendSql("   PRO.CODPROD = :CODPROD");

            for (DynamicVO itemNotaVO : itensNotaList) {
                queProd.setNamedParameter("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
                queProd.setNamedParameter("CODEMP", itemNotaVO.asBigDecimal("CODEMP"));

                ResultSet rsetProd = null;
                try {
                    rsetProd = queProd.executeQuery();
                    if (rsetProd.next()) {
                        FaturamentoContratosServicosHelper.Item item = new FaturamentoContratosServicosHelper.Item(itemNotaVO.asBigDecimal("CODPROD"), rsetProd.getBigDecimal("CNAE"), rsetProd.getBigDecimal("CODLST"), rsetProd.getString("CODTRIBMUNISS"), itemNotaVO);
                        itensList.add(item);
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetProd);
                }
            }
            // Collections.sort is stable, so items with equal keys keep the order in which they
            // were built.
            Collections.sort(itensList, new Comparator<FaturamentoContratosServicosHelper.Item>() {
                public int compare(Item o1, Item o2) {
                    int c = o1.cnae.compareTo(o2.cnae);
                    if (c != 0) {
                        return c;
                    }
                    c = o1.codLst.compareTo(o2.codLst);
                    if (c != 0) {
                        return c;
                    }
                    return o1.codTribMuniss.compareToIgnoreCase(o2.codTribMuniss);
                }
            });
        } finally {
            NativeSql.releaseResources(queProd);
        }

        return itensList;
    }

    /**
     * Consulta os itens cadastrados para a parcela adicional do contrato e gera um item na nota para cada um.
     */
    private void gravaIteParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, NativeSql queFatCon, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
        // Items for the additional installment are created directly with createEntity, with ISS
        // data filled in per item.
        NativeSql queTCSPIT = new NativeSql(jdbcWrapper);
        queTCSPIT.loadSql(getClass(), "queTCSPIT.sql");
        queTCSPIT.setNamedParameter("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
        queTCSPIT.setNamedParameter("SEQUENCIA", parcelaVO.asBigDecimal("SEQUENCIA"));
        queTCSPIT.setNamedParameter("DTREFERENCIA", cfg.dtRef);

        ResultSet rset = null;
        try {
            rset = queTCSPIT.executeQuery();
            while (rset.next()) {
                // The installment value is rounded to 2 decimals before it is used as the unit
                // price.
                BigDecimal preco = BigDecimalUtil.getRounded(rset.getDouble("VALOR"), 2);

                //Criando item da nota para parcelas adicionais
                DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                inicializaIte(iteVO, true, false);

                iteVO.setProperty("NUNOTA", nuNota);
                iteVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
                iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
                iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QUANTIDADE")));
                iteVO.setProperty("VLRUNIT", preco);
                // QTDNEG was already defaulted to zero, so the multiplication never sees null and
                // a missing quantity gives a zero total.
                iteVO.setProperty("VLRTOT", preco.multiply(iteVO.asBigDecimal("QTDNEG")));
                iteVO.setProperty("VLRCUS", preco);
                calculaDadosISSItem(iteVO, parcelaVO.asDymamicVO("Contrato"), true);

                dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteVO);
            }
        } finally {
            NativeSql.releaseResources(queTCSPIT);
            JdbcUtils.closeResultSet(rset);
        }
    }
}
