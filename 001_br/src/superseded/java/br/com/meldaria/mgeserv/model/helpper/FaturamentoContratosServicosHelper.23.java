package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FaturamentoContratosServicosHelper {

    /**
     * Shared by every division here, so non-terminating quotients such as 1/3 are cut at 32
     * significant digits (HALF_UP) rather than making BigDecimal.divide throw ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);

    private Collection<ImpressaoSolicitada> impressoesSolicitadas = null;
    private Collection<String> mensagens = null;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelper = null;
    private int quantidadeNFSeCriadas;

    /**
     * Método para gerar os lotes de NFSES e NFES.
     *
     * @param nuNotas - Lista de números únicos das NFSE e NFE emitidas.
     */
    private void processaNFSE(Collection nuNotas) {
        // An empty collection returns before any query, leaving quantidadeNFSeCriadas and the
        // messages untouched.
        if (nuNotas.isEmpty()) {
            return;
        }
        try {
            Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0]", new Object[]{nuNotas}));
            //NFe em emissão normal: geração de lotes
            Collection<DynamicVO> notasNfeGerarLote = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeGerarLote = new ArrayList<BigDecimal>();
            //NFe em contingência (TPEMISNFE 2 ou 4): apenas marca a DANFE de segurança
            Collection<DynamicVO> notasNfeDanfe = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeDanfe = new ArrayList<BigDecimal>();
            //NFSe: envio de lotes por empresa
            Collection<DynamicVO> notasNfse = new ArrayList<DynamicVO>();
            Iterator<DynamicVO> ite = notas.iterator();
            while (ite.hasNext()) {
                DynamicVO cabVO = ite.next();
                // Only notes with STATUSNOTA "L" go on; any other status is skipped without a
                // message.
                if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                    continue;
                }
                // A note that is neither NFe nor NFSe falls through both branches and is not sent
                // anywhere.
                if (ComercialUtils.ehNFE(cabVO)) {
                    if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2)) {
                        notasNfeGerarLote.add(cabVO);
                        nuNotasNfeGerarLote.add(cabVO.asBigDecimal("NUNOTA"));
                    } else {
                        notasNfeDanfe.add(cabVO);
                        nuNotasNfeDanfe.add(cabVO.asBigDecimal("NUNOTA"));
                    }
                } else if (ComercialUtils.ehNFSE(cabVO)) {
                    notasNfse.add(cabVO);
                }
            }
            // One helper serves every company and batch, so the counters read after the loops are
            // totals for the whole call.
            NFSeHelpper helper = new NFSeHelpper();
            Iterator<Map.Entry<BigDecimal, List<Collection<BigDecimal>>>> entradaPacotesNotaNfse = ServicosNFeHelper.agrupaNotasPorEmpresa(notasNfse).entrySet().iterator();
            while (entradaPacotesNotaNfse.hasNext()) { //considerando cada mapa de notas por empresa
                Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotaNfseEntry = entradaPacotesNotaNfse.next();
                // Each company maps to a list of batches, and every batch is sent and then printed
                // before the next one starts.
                Iterator<Collection<BigDecimal>> itePacotesParcias = pacotesNotaNfseEntry.getValue().iterator();
                while (itePacotesParcias.hasNext()) { //recuperando as notas por lote
                    Collection<BigDecimal> pacoteParcialNotasNfse = itePacotesParcias.next();
                    helper.enviarLoteNFSe(pacoteParcialNotasNfse);
                    ImpressaoNotaHelpper impressaoHelper = helper.imprimeNFSe(pacoteParcialNotasNfse);
                    this.impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
                }
            }
            //mensagem
            this.quantidadeNFSeCriadas = helper.getQtdNFSeCriadas();
            if (helper.getQtdNFSeCriadas() > 0) {
                this.mensagens.add("Quantidade de NFSe Autorizadas: " + helper.getQtdNFSeCriadas() + ".");
                this.mensagens.add("Quantidade de RPS: " + helper.getQtdRPSGerados() + ".");
            }
            if (!notasNfeGerarLote.isEmpty()) {
                ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
                nfeHelper.gerarLotes(nuNotasNfeGerarLote);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = nfeHelper.getRelatorioServicos();
                this.mensagens.addAll(relatorioServico.getAvisos().values());
                this.impressoesSolicitadas.addAll(relatorioServico.getImpressoesSolicitadas());
            }
            // This runs even when no note is in contingency, so the empty list still reaches
            // marcarDanfeSeguranca.
            ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
            nfeHelper.marcarDanfeSeguranca(nuNotasNfeDanfe);
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = nfeHelper.getRelatorioServicos();
            this.impressoesSolicitadas.addAll(relatorioServicos.getImpressoesSolicitadas());
            this.mensagens.addAll(relatorioServicos.getAvisos().values());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = (e.getMessage() == null) ? "Erro interno no processamento NFSE: " + e.getClass().getSimpleName() : e.getMessage();
            this.mensagens.add(msg);
        }
    }

    /**
     * Avalia se deve-se ou não considerar o cabeçalho como um serviço único.
     */
    private boolean usaServicoUnico(DynamicVO cabVO) throws Exception {
        return ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade);
    }

    /**
     * Neste método, deve-se criar um item (serviço unico) e mover os itens de
     * nota para tal item.
     */
    private void gravaIteServicoUnico(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        BigDecimal vlrTotItens = BigDecimal.ZERO;
        BigDecimal baseIcms = BigDecimal.ZERO;
        BigDecimal baseIpi = BigDecimal.ZERO;
        BigDecimal baseIss = BigDecimal.ZERO;
        BigDecimal baseSt = BigDecimal.ZERO;
        BigDecimal baseStSemRed = BigDecimal.ZERO;
        BigDecimal vlrIcms = BigDecimal.ZERO;
        BigDecimal vlrIpi = BigDecimal.ZERO;
        BigDecimal vlrIss = BigDecimal.ZERO;
        BigDecimal vlrSt = BigDecimal.ZERO;
        BigDecimal vlrDescItens = BigDecimal.ZERO;
        BigDecimal codTribIss = null;
        Iterator<PersistentLocalEntity> ite = itensNota.iterator();
        //Calculando os totais e marcando os itens atuais com USOPROD "D", zerando seus impostos
        while (ite.hasNext()) {
            PersistentLocalEntity persistentItemNota = ite.next();
            DynamicVO itemVO = (DynamicVO) persistentItemNota.getValueObject();
            itemVO.setProperty("USOPROD", "D");
            // Items with no CODTRIBISS are ignored here. Any two non-null codes must be equal by
            // compareTo, so 2 and 2.00 count as the same code.
            if (itemVO.asBigDecimal("CODTRIBISS") != null) {
                if (codTribIss == null) {
                    codTribIss = itemVO.asBigDecimal("CODTRIBISS");
                } else if (codTribIss.compareTo(itemVO.asBigDecimal("CODTRIBISS")) != 0) {
                    // Items met earlier in this loop have already been marked "D" and zeroed on
                    // their value objects when this is thrown.
                    throw new Exception("O agrupamento em um serviço único não suporta itens com tributações de ISS diferentes.");
                }
            }
            baseIcms = baseIcms.add(itemVO.asBigDecimalOrZero("BASEICMS"));
            baseIpi = baseIpi.add(itemVO.asBigDecimalOrZero("BASEIPI"));
            baseIss = baseIss.add(itemVO.asBigDecimalOrZero("BASEISS"));
            baseSt = baseSt.add(itemVO.asBigDecimalOrZero("BASESUBSTIT"));
            baseStSemRed = baseStSemRed.add(itemVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
            vlrIcms = vlrIcms.add(itemVO.asBigDecimalOrZero("VLRICMS"));
            vlrIpi = vlrIpi.add(itemVO.asBigDecimalOrZero("VLRIPI"));
            vlrIss = vlrIss.add(itemVO.asBigDecimalOrZero("VLRISS"));
            vlrSt = vlrSt.add(itemVO.asBigDecimalOrZero("VLRSUBST"));
            vlrDescItens = vlrDescItens.add(itemVO.asBigDecimalOrZero("VLRDESC"));
            itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
            itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
            itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
            itemVO.setProperty("BASEISS", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTSEMRED", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            itemVO.setProperty("VLRISS", BigDecimal.ZERO);
            itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
            vlrTotItens = vlrTotItens.add(itemVO.asBigDecimalOrZero("VLRTOT"));
            persistentItemNota.setValueObject((EntityVO) itemVO);
        }
        //Criando o item de serviço único com os totais
        DynamicVO itemVO = inicializaItemVO(cabVO);
        // VLRUNIT equals VLRTOT because the new item always has QTDNEG 1; items of 100 and 200
        // give 300 for both.
        itemVO.setProperty("VLRUNIT", vlrTotItens);
        itemVO.setProperty("VLRTOT", vlrTotItens);
        itemVO.setProperty("CODTRIB", BigDecimal.valueOf(41));
        // When no item had CODTRIBISS, the new item gets zero.
        itemVO.setProperty("CODTRIBISS", BigDecimalUtil.getValueOrZero(codTribIss));
        itemVO.setProperty("BASEICMS", baseIcms);
        itemVO.setProperty("BASEIPI", baseIpi);
        itemVO.setProperty("BASEISS", baseIss);
        itemVO.setProperty("BASESUBSTIT", baseSt);
        itemVO.setProperty("BASESUBSTSEMRED", baseStSemRed);
        itemVO.setProperty("VLRICMS", vlrIcms);
        itemVO.setProperty("VLRIPI", vlrIpi);
        itemVO.setProperty("VLRISS", vlrIss);
        itemVO.setProperty("VLRSUBST", vlrSt);
        // A rate is computed only for a positive base, which avoids dividing by zero. Example:
        // VLRICMS 18 over BASEICMS 100 gives 18 * 100 / 100 = 18.00. abs() keeps the rate positive
        // when the value is negative.
        if (baseIcms.doubleValue() > 0) {
            itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(vlrIcms.multiply(BigDecimal.valueOf(100)).abs().divide(baseIcms, mathCtx), 2));
        }
        if (baseIpi.doubleValue() > 0) {
            itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(vlrIpi.multiply(BigDecimal.valueOf(100)).abs().divide(baseIpi, mathCtx), 2));
        }
        if (baseIss.doubleValue() > 0) {
            itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(vlrIss.multiply(BigDecimal.valueOf(100)).abs().divide(baseIss, mathCtx), 2));
        }
        // Discount and PERCDESC are set only when both sums are positive, otherwise VLRDESC stays
        // at the zero from inicializaItemVO. Example: 15 off a 300 total gives 15 / 300 * 100 =
        // 5.00.
        if ((vlrDescItens.doubleValue() > 0) && (vlrTotItens.doubleValue() > 0)) {
            itemVO.setProperty("VLRDESC", vlrDescItens);
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(vlrDescItens.divide(vlrTotItens, mathCtx).multiply(BigDecimalUtil.CEM_VALUE), 2));
        }
        //inicializar CFOP
        impostosHelper.atualizaCFO((br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO) itemVO.wrapInterface(
                ItemNotaVO.class));
        // The built value object never sets SEQUENCIA, so the new item's sequence is taken from
        // the created entity that follows.
        PersistentLocalEntity persistentItemNota = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
        //Registrando na TGFVAR a origem de cada item agrupado
        itemVO = (DynamicVO) persistentItemNota.getValueObject();
        ite = itensNota.iterator();
        while (ite.hasNext()) {
            persistentItemNota = ite.next();
            DynamicVO compoenenteItemVO = (DynamicVO) persistentItemNota.getValueObject();
            // Links the new item's sequence to each original item's sequence within the same note.
            incruirTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), compoenenteItemVO.asBigDecimal("SEQUENCIA"));
        }
        //somar todos os impostos dos itens.
        moveImpostosItemServicoUnico(cabVO, itemVO, jdbc);
        //Somar os demais impostos da nota
        moveOutrosImpostosItemServicoUnico(cabVO, itemVO, jdbc);
    }

    /**
     * Writes one tax row per result of the summing query onto the single service item, then
     * removes every ImpostoItemNota row of the note under any other sequence.
     */
    private void moveImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaImpostosDin = new NativeSql(jdbc);
        queSomaImpostosDin.loadSql(FaturamentoContratosServicosHelper.class, "queSomaImpostosDin.sql");
        queSomaImpostosDin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rs = null;
        try {
            rs = queSomaImpostosDin.executeQuery();
            while (rs.next()) {
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = itemVO.asBigDecimal("SEQUENCIA");
                dadosImposto.tipoImposto = rs.getInt("CODIMP");
                dadosImposto.tipoIncidencia = rs.getInt("CODINC");
                dadosImposto.setBase(rs.getBigDecimal("SOMABASE"));
                dadosImposto.CST = rs.getInt("CST");
                // The accounting value is the item total minus its discount, for example 300 - 15
                // = 285.
                dadosImposto.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBaseReduzida(rs.getBigDecimal("SOMABASERED"));
                dadosImposto.setValor(rs.getBigDecimal("SOMAVALOR"));
                // The rate is value * 100 / base, rounded to 2 places. Example: 50 over 1000 gives
                // 5.00.
                dadosImposto.setAliquota(BigDecimalUtil.getRounded(dadosImposto.getValor().multiply(BigDecimal.valueOf(100)).abs().divide(dadosImposto.getBase(), mathCtx),
                        2));
                impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, itemVO);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        //Excluir qualquer imposto de outro item
        FinderWrapper finderImpostosServicos = new FinderWrapper("ImpostoItemNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[]{itemVO.asBigDecimal(
                "SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderImpostosServicos.setMaxResults(-1);
        dwfEntityFacade.removeByCriteria(finderImpostosServicos);
    }

    /**
     * Works like moveImpostosItemServicoUnico, but on ImpostoNota: rate and TIPIMP come straight
     * from the query instead of being recomputed.
     */
    private void moveOutrosImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaOutrosImpostos = new NativeSql(jdbc);
        queSomaOutrosImpostos.loadSql(FaturamentoContratosServicosHelper.class, "queOutrosImpostos.sql");
        queSomaOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rs = null;
        try {
            rs = queSomaOutrosImpostos.executeQuery();
            while (rs.next()) {
                DynamicVO imnVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota");
                imnVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                imnVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                imnVO.setProperty("CODIMP", rs.getBigDecimal("CODIMP"));
                imnVO.setProperty("BASE", rs.getBigDecimal("SOMABASE"));
                imnVO.setProperty("VALOR", rs.getBigDecimal("SOMAVALOR"));
                imnVO.setProperty("ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
                imnVO.setProperty("TIPIMP", rs.getBigDecimal("TIPIMP"));
                dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) imnVO);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        //Excluir qualquer imposto de outro item
        FinderWrapper finderOutrosImpostosServicos = new FinderWrapper("ImpostoNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[]{itemVO.asBigDecimal(
                "SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderOutrosImpostosServicos.setMaxResults(-1);
        dwfEntityFacade.removeByCriteria(finderOutrosImpostosServicos);
    }

    /**
     * The service product and its unit come from the note's Natureza and that Natureza's Servico,
     * so both must be present. Quantity is fixed at 1 and taxes start at zero for the caller to
     * fill in.
     */
    private DynamicVO inicializaItemVO(DynamicVO cabVO) throws Exception {
        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        DynamicVO servicoVO = naturezaVO.asDymamicVO("Servico");
        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
        itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
        itemVO.setProperty("USOPROD", "S");
        itemVO.setProperty("CODCFO", BigDecimal.ZERO);
        itemVO.setProperty("QTDNEG", BigDecimal.ONE);
        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
        itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
        itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
        itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
        itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
        itemVO.setProperty("PENDENTE", "N");
        itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        itemVO.setProperty("RESERVA", "N");
        itemVO.setProperty("STATUSNOTA", "A");
        itemVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        //Dados de servicos
        itemVO.setProperty("CODPROD", servicoVO.asBigDecimal("CODPROD"));
        itemVO.setProperty("CODVOL", servicoVO.asString("CODVOL"));
        itemVO.setProperty("QTDNEG", BigDecimal.ONE);
        itemVO.setProperty("VLRCUS", BigDecimal.ZERO);
        return itemVO;
    }

    /**
     * NUNOTA and NUNOTAORIG are always the same note, because grouping never crosses notes. Status
     * "A" and zeroed quantities match the new item.
     */
    private void incruirTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal sequenciaOrig) throws Exception {
        DynamicVO variosPedidosVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        variosPedidosVO.setProperty("NUNOTA", nuNota);
        variosPedidosVO.setProperty("NUNOTAORIG", nuNota);
        variosPedidosVO.setProperty("SEQUENCIA", sequencia);
        variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
        variosPedidosVO.setProperty("STATUSNOTA", "A");
        variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
        variosPedidosVO.setProperty("CUSATEND", BigDecimal.ZERO);
        variosPedidosVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
        this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
    }

    /**
     * Returns MAX(SEQUENCIA) + 1 for the note. With no items MAX is null, is read as zero, and the
     * result is 1; a maximum of 7 gives 8.
     */
    private BigDecimal proximaSequenciaIte(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        BigDecimal seq = BigDecimal.ONE;
        NativeSql queMaxSeq = null;
        try {
            queMaxSeq = new NativeSql(jdbcWrapper);
            queMaxSeq.appendSql("SELECT ");
            queMaxSeq.appendSql("  MAX(SEQUENCIA) AS SEQUENCIA ");
            queMaxSeq.appendSql("FROM TGFITE ");
            queMaxSeq.appendSql("WHERE NUNOTA = :NUNOTA ");
            queMaxSeq.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queMaxSeq.executeQuery();
            if (rset.next()) {
                seq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")).add(seq);
            }
        } finally {
            // Releases the query's resources even when the query fails.
            NativeSql.releaseResources(queMaxSeq);
        }
        return seq;
    }
}
