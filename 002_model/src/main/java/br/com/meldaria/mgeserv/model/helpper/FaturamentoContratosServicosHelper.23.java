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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Divisions use 32 significant digits so a non-terminating quotient is rounded instead of
	 * throwing. Results are then rounded to 2 places.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<String> mensagens;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper impostosHelper;

	private int quantidadeNFSeCriadas;

	/**
	 * Only notes with STATUSNOTA "L" are handled. They are split into NFe to batch, NFe with
	 * TPEMISNFE 2 or 4, and NFSe. Prints and messages go into impressoesSolicitadas and mensagens,
	 * which must be set before the call.
	 */
	private void processaNFSE(Collection nuNotas){
        // Returns early, so the finder is never run with an empty collection.
        if (nuNotas.isEmpty()){
            return;
        }

        try {
            Collection<?> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0]", new Object[] {nuNotas}));
            Collection<DynamicVO> notasNfeGerarLote = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeGerarLote = new ArrayList<BigDecimal>();
            Collection<DynamicVO> notasNfeDanfe = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeDanfe = new ArrayList<BigDecimal>();
            Collection<DynamicVO> notasNfse = new ArrayList<DynamicVO>();

            for (Iterator<?> ite = notas.iterator(); ite.hasNext();){
                DynamicVO cabVO = (DynamicVO) ite.next();

                //se nota nao foi liberada nao processa
                if (!"L".equals(cabVO.asString("STATUSNOTA"))){
                    continue;
                }

                if (ComercialUtils.ehNFE(cabVO)) {
                    // Notes with TPEMISNFE 2 or 4 are not batched; they go to marcarDanfeSeguranca
                    // below.
                    if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
                        notasNfeGerarLote.add(cabVO);
                        nuNotasNfeGerarLote.add(cabVO.asBigDecimal("NUNOTA"));
                    } else {
                        notasNfeDanfe.add(cabVO);
                        nuNotasNfeDanfe.add(cabVO.asBigDecimal("NUNOTA"));
                    }
				}else if( ComercialUtils.ehNFSE( cabVO ) ){
                    notasNfse.add(cabVO);
                }
            }

            // Agrupa as notas por empresa e envia cada pacote
            NFSeHelpper helper = new NFSeHelpper();

            // Notes are grouped per company, and each company may yield several packages. Each
            // package is sent and then printed.
            for(Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotasNfseEntry : ServicosNFeHelper.agrupaNotasPorEmpresa( notasNfse ).entrySet()){  
				
                for( Collection<BigDecimal> pacoteParcialNotasNfse : pacotesNotasNfseEntry.getValue() ){

                    helper.enviarLoteNFSe(pacoteParcialNotasNfse);

                    ImpressaoNotaHelpper impressaoHelper = helper.imprimeNFSe(pacoteParcialNotasNfse);

                    impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
                }

            }

            // Read after every package, so this is the helper's total across all companies.
            quantidadeNFSeCriadas = helper.getQtdNFSeCriadas();

            // Messages are added only when at least one NFSe was authorized.
            if(helper.getQtdNFSeCriadas() > 0) {
                mensagens.add("Quantidade de NFSe Autorizadas: " + helper.getQtdNFSeCriadas() + ".");
                mensagens.add("Quantidade de RPS: " + helper.getQtdRPSGerados() + ".");
            }

            if (!notasNfeGerarLote.isEmpty()) {
                ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
                nfeHelper.gerarLotes(nuNotasNfeGerarLote);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = nfeHelper.getRelatorioServicos();
                mensagens.addAll(relatorioServico.getAvisos().values());
                impressoesSolicitadas.addAll(relatorioServico.getImpressoesSolicitadas());
            }

            // Runs even when nuNotasNfeDanfe is empty, and its prints and warnings are always
            // merged.
            ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();

            nfeHelper.marcarDanfeSeguranca(nuNotasNfeDanfe);

            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = nfeHelper.getRelatorioServicos();

            impressoesSolicitadas.addAll(relatorioServicos.getImpressoesSolicitadas());
            mensagens.addAll(relatorioServicos.getAvisos().values());

        } catch (Exception e) {
            // Any failure skips the remaining steps. Prints and messages gathered before it are
            // kept, and the error becomes a message instead of propagating.
            e.printStackTrace();

            // Falls back to the exception class name when there is no message, so mensagens never
            // receives null.
            String msg = e.getMessage() == null ? "Erro interno no processamento NFSE: " + e.getClass().getSimpleName() : e.getMessage();

            mensagens.add(msg);
        }
    }

    private boolean usaServicoUnico(DynamicVO cabVO) throws Exception{
		return ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade);
	}

    /**
     * Collapses all items of the note into one new item. Taxes are summed and zeroed on the
     * original items, the new item carries the totals, each original is linked to it, and the tax
     * rows are moved to its sequence. Throws if two items carry different non-null CODTRIBISS.
     */
    private void gravaIteServicoUnico(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception{
        Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?" ,new Object[] {cabVO.asBigDecimal("NUNOTA")}));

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

        // Min starts at 100 and max at 0, and zero rates are skipped. Min equals max only when
        // every non-zero rate is the same; with no non-zero rate, max stays 0 and the rate is
        // derived.
        BigDecimal minAliqISS = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqISS = BigDecimal.ZERO;

        BigDecimal minAliqICMS = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqICMS = BigDecimal.ZERO;

        BigDecimal minAliqIPI = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqIPI = BigDecimal.ZERO;

        BigDecimal codTribIss = null;

        for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
            PersistentLocalEntity persistentItemNota = (PersistentLocalEntity) ite.next();
            DynamicVO itemVO = (DynamicVO) persistentItemNota.getValueObject();
            itemVO.setProperty("USOPROD", "D");

            // Items without CODTRIBISS skip this check. If none has one, the new item gets zero.
            if (itemVO.asBigDecimal("CODTRIBISS") != null) {
                if (codTribIss == null) {
                    codTribIss = itemVO.asBigDecimal("CODTRIBISS");
                } else if (codTribIss.compareTo(itemVO.asBigDecimal("CODTRIBISS")) != 0){
                    throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00335", new Exception("O agrupamento em um serviço único não suporta itens com tributações de ISS diferentes."));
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

            // Rates are compared as doubles, but the stored min and max keep the item's
            // BigDecimal.
            if (itemVO.asDouble("ALIQISS") != 0D && itemVO.asDouble("ALIQISS") < minAliqISS.doubleValue()){
                minAliqISS = itemVO.asBigDecimal("ALIQISS");
            }

            if (itemVO.asDouble("ALIQISS") != 0D && itemVO.asDouble("ALIQISS") > maxAliqISS.doubleValue()){
                maxAliqISS = itemVO.asBigDecimal("ALIQISS");
            }

            if (itemVO.asDouble("ALIQICMS") != 0D && itemVO.asDouble("ALIQICMS") < minAliqICMS.doubleValue()){
                minAliqICMS = itemVO.asBigDecimal("ALIQICMS");
            }

            if (itemVO.asDouble("ALIQICMS") != 0D && itemVO.asDouble("ALIQICMS") > maxAliqICMS.doubleValue()){
                maxAliqICMS = itemVO.asBigDecimal("ALIQICMS");
            }

            if (itemVO.asDouble("ALIQIPI") != 0D && itemVO.asDouble("ALIQIPI") < minAliqIPI.doubleValue()){
                minAliqIPI = itemVO.asBigDecimal("ALIQIPI");
            }

            if (itemVO.asDouble("ALIQIPI") != 0D && itemVO.asDouble("ALIQIPI") > maxAliqIPI.doubleValue()){
                maxAliqIPI = itemVO.asBigDecimal("ALIQIPI");
            }

            //zeraItem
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

            // VLRTOT is summed but never zeroed, so the original items keep their own totals.
            vlrTotItens = vlrTotItens.add(itemVO.asBigDecimalOrZero("VLRTOT"));

            // Writes the zeroed tax fields and USOPROD back to each original item.
            persistentItemNota.setValueObject((EntityVO) itemVO);
        }

        //vai criar um item
        DynamicVO itemVO = this.inicializaItemVO(cabVO);

        itemVO.setProperty("VLRUNIT", vlrTotItens);
        itemVO.setProperty("VLRTOT", vlrTotItens);
        itemVO.setProperty("CODTRIB", BigDecimal.valueOf(41L));
        // Only one ISS tribution can reach this point, because mixed values throw inside the loop.
        itemVO.setProperty("CODTRIBISS", BigDecimalUtil.getValueOrZero(codTribIss));

        //joga os impostos de volta
        itemVO.setProperty("BASEICMS", baseIcms);
        itemVO.setProperty("BASEIPI", baseIpi);
        itemVO.setProperty("BASEISS", baseIss);
        itemVO.setProperty("BASESUBSTIT", baseSt);
        itemVO.setProperty("BASESUBSTSEMRED", baseStSemRed);
        itemVO.setProperty("VLRICMS", vlrIcms);
        itemVO.setProperty("VLRIPI", vlrIpi);
        itemVO.setProperty("VLRISS", vlrIss);
        itemVO.setProperty("VLRSUBST", vlrSt);

        // A note-level rate is set only when its base is positive, which also keeps the division
        // below from dividing by zero. If every non-zero item rate was the same, that rate is
        // kept. Otherwise it is derived as |value| * 100 / base, rounded to 2 places. For example,
        // items at 12% on base 100 and 18% on base 50 give 21 over 150, so 14.00.
        if (baseIcms.doubleValue() > 0D){
            if (maxAliqICMS.compareTo(BigDecimal.ZERO) > 0
                    && minAliqICMS.compareTo(maxAliqICMS) == 0){
                itemVO.setProperty("ALIQICMS", maxAliqICMS);
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(vlrIcms.multiply(BigDecimal.valueOf(100)).abs().divide(baseIcms, mathCtx), 2));
            }
        }

        if (baseIpi.doubleValue() > 0D){
            if (maxAliqIPI.compareTo(BigDecimal.ZERO) > 0
                    && minAliqIPI.compareTo(maxAliqIPI) == 0){
                itemVO.setProperty("ALIQIPI", maxAliqIPI);
            } else {
                itemVO.setProperty("ALIQIPI",  BigDecimalUtil.getRounded(vlrIpi.multiply(BigDecimal.valueOf(100)).abs().divide(baseIpi, mathCtx), 2));
            }
        }

        if (baseIss.doubleValue() > 0D){
            if (maxAliqISS.compareTo(BigDecimal.ZERO) > 0
                    && minAliqISS.compareTo(maxAliqISS) == 0){
                itemVO.setProperty("ALIQISS", maxAliqISS);
            } else {
                itemVO.setProperty("ALIQISS",  BigDecimalUtil.getRounded(vlrIss.multiply(BigDecimal.valueOf(100)).abs().divide(baseIss, mathCtx), 2));
            }
        }

        // Discount is carried only when both the discount and the total are positive. For example,
        // 15 off 300 gives PERCDESC 5.00.
        if (vlrDescItens.doubleValue() > 0D && vlrTotItens.doubleValue() > 0D){
            itemVO.setProperty("VLRDESC", vlrDescItens);
            itemVO.setProperty("PERCDESC",  BigDecimalUtil.getRounded(vlrDescItens.divide(vlrTotItens, mathCtx).multiply(BigDecimalUtil.CEM_VALUE), 2));
        }

        // CFO is set before creation so the stored item already carries it.
        this.impostosHelper.atualizaCFO((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class));

        PersistentLocalEntity persistentItemNota = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
        // SEQUENCIA is taken from the created entity's value object, not from the one built above,
        // so the links and tax rows point at the stored row.
        itemVO = (DynamicVO) persistentItemNota.getValueObject();

        //marca os itens gerados
        for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
            persistentItemNota = (PersistentLocalEntity) ite.next();
            DynamicVO compoenenteItemVO = (DynamicVO) persistentItemNota.getValueObject();

            this.incruirTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), compoenenteItemVO.asBigDecimal("SEQUENCIA"));
        }

        // Must run after the new item exists, because both moves write rows under its SEQUENCIA.
        // Each move deletes the rows of every other sequence only after its aggregate query has
        // been read.
        this.moveImpostosItemServicoUnico(cabVO, itemVO, jdbc);
        this.moveOutrosImpostosItemServicoUnico(cabVO, itemVO, jdbc);
	}

    private void moveImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queSomaImpostosDin = new NativeSql(jdbc);
        queSomaImpostosDin.loadSql(FaturamentoContratosServicosHelper.class, "queSomaImpostosDin.sql");

        queSomaImpostosDin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rs = null;

        try {
            rs =  queSomaImpostosDin.executeQuery();
            while(rs.next()){
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = itemVO.asBigDecimal("SEQUENCIA");

                dadosImposto.tipoImposto = rs.getInt("CODIMP");
                dadosImposto.tipoIncidencia = rs.getInt("CODINC");

                dadosImposto.setBase(rs.getBigDecimal("SOMABASE"));

                dadosImposto.CST = rs.getInt("CST");
                // The accounting value is the new item's total minus its discount.
                dadosImposto.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBaseReduzida(rs.getBigDecimal("SOMABASERED"));
                dadosImposto.setValor(rs.getBigDecimal("SOMAVALOR"));

                // A single shared rate is kept as is. Mixed rates become |value| * 100 / base,
                // rounded to 2 places.
                if (rs.getDouble("MINALIQUOTA") == rs.getDouble("MAXALIQUOTA")){
                    dadosImposto.setAliquota(rs.getBigDecimal("MINALIQUOTA"));
                } else {
                    dadosImposto.setAliquota( BigDecimalUtil.getRounded(dadosImposto.getValor().multiply(BigDecimal.valueOf(100)).abs().divide(dadosImposto.getBase(), mathCtx), 2));
                }

                this.impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, itemVO);
            }
        } finally {
            NativeSql.releaseResources(queSomaImpostosDin);
            JdbcUtils.closeResultSet(rs);
        }

        FinderWrapper finderImpostosServicos = new FinderWrapper("ImpostoItemNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[] {itemVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderImpostosServicos.setMaxResults(-1);

        dwfEntityFacade.removeByCriteria(finderImpostosServicos);
    }

    /**
     * Note-level tax rows are rebuilt on the new item's sequence, then the rows of all other
     * sequences are removed.
     */
    private void moveOutrosImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queSomaOutrosImpostos = new NativeSql(jdbc);
        queSomaOutrosImpostos.loadSql(FaturamentoContratosServicosHelper.class, "queOutrosImpostos.sql");

        queSomaOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rs = null;

        try {
            rs =  queSomaOutrosImpostos.executeQuery();
            while (rs.next()){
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
            NativeSql.releaseResources(queSomaOutrosImpostos);
            JdbcUtils.closeResultSet(rs);
        }

        FinderWrapper finderOutrosImpostosServicos = new FinderWrapper("ImpostoNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[] {itemVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderOutrosImpostosServicos.setMaxResults(-1);

        dwfEntityFacade.removeByCriteria(finderOutrosImpostosServicos);
    }
}
