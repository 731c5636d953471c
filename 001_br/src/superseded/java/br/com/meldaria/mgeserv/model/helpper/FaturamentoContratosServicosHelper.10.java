package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class FaturamentoContratosServicosHelper {
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ConfiguracaoFaturamento cfg;
    private int paramQtdMesProvFatC;
    private boolean paramUtilizaAutorizacaoSubOS;

    /** Dados de uma OS que não deve ser faturada */
    public static class DadosNaoFaturar {
        private BigDecimal numOS;
        private BigDecimal numItem;

        public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
            this.numOS = numOS;
            this.numItem = numItem;
        }

        public BigDecimal getNumItem() {
            return this.numItem;
        }

        public BigDecimal getNumOS() {
            return this.numOS;
        }

        public void setNumItem(BigDecimal numItem) {
            this.numItem = numItem;
        }

        public void setNumOS(BigDecimal numOS) {
            this.numOS = numOS;
        }
    }

    /**
     * Monta o objeto com os dados usados para executar a renegociação.
     *
     * @param titulosOrigem
     *            Lista de entidades financeiras sendo negociadas
     * @param tipoPagVencido
     *            <code>true</code> para usar o vencimento como data de negociação do título gerado
     * @return Objeto para executar a renegociação
     */
    private DadosRenegociacao montaDadosRenegociacao(Collection<PersistentLocalEntity> titulosOrigem,
            boolean tipoPagVencido) throws Exception {
        DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
        dadosRenegociacao.setNureneg(BigDecimal.ZERO);
        dadosRenegociacao.setDescontoMultasJuros(2);
        dadosRenegociacao.setManterNossoNumero(false);
        dadosRenegociacao.setRenegContatoDif(false);
        dadosRenegociacao.setAtualizaMetas(false);
        dadosRenegociacao.setCopiarRateio(false);
        BigDecimal VLRDESDOB = BigDecimal.ZERO;

        // The first origin title is the template for the generated one. An empty collection throws
        // NoSuchElementException here.
        DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();

        for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
            BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
            // VLRDESDOB is summed over all origin titles, for example 100.00 + 250.50 = 350.50.
            // Unlike interest and fine, it is not defaulted to zero.
            VLRDESDOB = VLRDESDOB.add(financeiroVO.asBigDecimal("VLRDESDOB"));
            dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin,
                    financeiroVO.asBigDecimalOrZero("VLRJURO"), financeiroVO.asBigDecimalOrZero("VLRMULTA")));
        }

        // The clone loses its key, settlement, bank slip and renegotiation fields so it is saved
        // as a new open title.
        DynamicVO tituloGeradoVO = tituloOrigemVO.buildClone();
        int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();

        tituloGeradoVO.setPrimaryKey(null);
        tituloGeradoVO.setProperty("NUFIN", null);
        tituloGeradoVO.setProperty("DHBAIXA", null);
        tituloGeradoVO.setProperty("CODTIPOPERBAIXA", null);
        tituloGeradoVO.setProperty("DHTIPOPERBAIXA", null);
        tituloGeradoVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRDESC", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRMULTA", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRJURO", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("NUFTC", null);
        tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
        // tipoPagVencido takes the negotiation date from the first origin title's due date instead
        // of today.
        tituloGeradoVO.setProperty("DTNEG",
                tipoPagVencido ? tituloGeradoVO.asTimestamp("DTVENC") : new Timestamp(TimeUtils.getToday()));
        tituloGeradoVO.setProperty("NOSSONUM", null);
        tituloGeradoVO.setProperty("CODBARRA", null);
        tituloGeradoVO.setProperty("CODIGOBARRA", null);
        tituloGeradoVO.setProperty("LINHADIGITAVEL", null);
        tituloGeradoVO.setProperty("VLRDESDOB", VLRDESDOB);
        tituloGeradoVO.setProperty("NURENEG", null);
        tituloGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
        tituloGeradoVO.setProperty("CODUSU", codUsu);

        BigDecimal codContaPadrao = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro", codUsu));
        // A zero or absent default account parameter keeps the bank fields cloned from the origin
        // title.
        if (codContaPadrao.intValue() > 0)
            try {
                DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                        .findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
                tituloGeradoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
                tituloGeradoVO.setProperty("CODCTABCOINT", codContaPadrao);
            } catch (Exception ignored) {
            }
        dadosRenegociacao.addTitParcelado(tituloGeradoVO);
        return dadosRenegociacao;
    }

    /**
     * Groups contracts into one billing. Every contract must share partner, payment day, DIAUTIL
     * and apportionment criterion with the first one, and none may have a pending readjustment, or
     * an exception aborts before anything is written.
     */
    private void agruparContratosSemFaturar(Collection<DynamicVO> contratos) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            int codParc = -1;
            int diaPag = -1;
            int criterioRat = -1;
            String diaUtil = null;
            FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper();
            FinalWrapper<BigDecimal> qtdeProvisao = new FinalWrapper();
            FinalWrapper<BigDecimal> nroCont = new FinalWrapper();
            FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper();
            FinalWrapper<BigDecimal> codCriterio = new FinalWrapper();
            vlrContrato.setWrapperReference(BigDecimal.ZERO);
            for (DynamicVO contratoVO : contratos) {
                BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
                // -1 and null mean "not read yet", so the reference values always come from the
                // first contract.
                if (codParc < 0)
                    codParc = contratoVO.asInt("CODPARC");
                if (diaPag < 0)
                    diaPag = contratoVO.asInt("DIAPAG");
                if (criterioRat < 0)
                    criterioRat = contratoVO.asInt("CODCRITERIO");
                if (diaUtil == null)
                    diaUtil = contratoVO.asString("DIAUTIL");
                // The due date and criterion are taken from the first contract only.
                if (nroCont.getWrapperReference() == null) {
                    nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
                    if ("L".equals(contratoVO.asString("TIPO"))) {
                        dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
                    } else {
                        dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"),
                                contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"),
                                contratoVO.asString("DIAUTIL")));
                    }
                    codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
                }
                if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), this.cfg.dtFim,
                        contratoVO.asInt("FREQREAJ")))
                    throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
                if (codParc != contratoVO.asInt("CODPARC"))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar parceiros diferentes.");
                if (diaPag != contratoVO.asInt("DIAPAG"))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar dias de pagamento diferentes.");
                if (!diaUtil.equals(contratoVO.asString("DIAUTIL")))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar dias uteis diferentes.");
                if (criterioRat != contratoVO.asInt("CODCRITERIO"))
                    throw new Exception(
                            "Programa n\u00e3o est\u00e1 preparado para juntar crit\u00e9rio de rateio diferentes.");
                if (((BigDecimal) nroCont.getWrapperReference()).compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0)
                    if ("L".endsWith(contratoVO.asString("TIPO"))) {
                        dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
                    } else {
                        dtVctoContrato
                                .setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"),
                                        contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"),
                                        contratoVO.asString("DIAUTIL")));
                    }
            }
            // The deletions and the single insertion run in one transaction, so a failure leaves
            // the old provisions in place.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // An empty collection passes the checks above but fails here, since next()
                    // throws NoSuchElementException.
                    DynamicVO conFatVO = (DynamicVO) contratos.iterator().next();
                    BigDecimal numContratoFaturamento = conFatVO.asBigDecimal("NUMCONTRATO");
                    String tipoFat = conFatVO.asString("TIPO");
                    JdbcWrapper jdbcWrapper = null;
                    try {
                        jdbcWrapper = FaturamentoContratosServicosHelper.this.dwfEntityFacade.getJdbcWrapper();
                        jdbcWrapper.openSession();
                        for (DynamicVO contratoVO : contratos) {
                            // nroCont keeps the lowest contract number seen so far, so both calls
                            // receive the running minimum, not each contract's own number. With
                            // contracts 30, 12 and 20 they receive 30, 12 and 12.
                            nroCont.setWrapperReference(((BigDecimal) nroCont.getWrapperReference())
                                    .min(contratoVO.asBigDecimal("NUMCONTRATO")));
                            FaturamentoContratosServicosHelper.this
                                    .naturezaServicoISS((BigDecimal) nroCont.getWrapperReference(), jdbcWrapper);
                            vlrContrato.setWrapperReference(((BigDecimal) vlrContrato.getWrapperReference())
                                    .add(contratoVO.asBigDecimalOrZero("VALOR")));
                            FaturamentoContratosServicosHelper.this.excluirProvisoes(
                                    (BigDecimal) nroCont.getWrapperReference(),
                                    (Timestamp) dtVctoContrato.getWrapperReference(),
                                    FaturamentoContratosServicosHelper.this.getQtdProvisao(
                                            FaturamentoContratosServicosHelper.this.paramQtdMesProvFatC,
                                            contratoVO.asBigDecimalOrZero("QTDPROVISAO")));
                            // Only the last contract's QTDPROVISAO survives the loop and is used
                            // for the grouped provisions.
                            qtdeProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
                        }
                        // The whole group gets one set of provisions under the lowest contract
                        // number. It uses the summed VALOR and the first contract's number and
                        // TIPO.
                        FaturamentoContratosServicosHelper.this.incluirProvisoes(
                                (BigDecimal) nroCont.getWrapperReference(), numContratoFaturamento, tipoFat,
                                (BigDecimal) vlrContrato.getWrapperReference(),
                                (Timestamp) dtVctoContrato.getWrapperReference(),
                                (BigDecimal) codCriterio.getWrapperReference(),
                                FaturamentoContratosServicosHelper.this.cfg.codTipTit,
                                FaturamentoContratosServicosHelper.this.getQtdProvisao(
                                        FaturamentoContratosServicosHelper.this.paramQtdMesProvFatC,
                                        (BigDecimal) qtdeProvisao.getWrapperReference()));
                    } finally {
                        JdbcWrapper.closeSession(jdbcWrapper);
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Every matching row gets the same QTDATENDIDA. No row matching changes nothing.
     */
    private void alteraTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtdNeg) throws Exception {
        Collection<?> vars = this.dwfEntityFacade.findByDynamicFinder((new FinderWrapper("CompraVendavariosPedido",
                "this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[] { nuNota, sequencia })));
        Iterator<?> iterator = vars.iterator();
        while (iterator.hasNext()) {
            PersistentLocalEntity varEntity = (PersistentLocalEntity) iterator.next();
            DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
            varVO.setProperty("QTDATENDIDA", qtdNeg);
            varEntity.setValueObject((EntityVO) varVO);
        }
    }

    /**
     * Items of each note with VLRUNIT = 0 stop being pending.
     */
    private void atualizaItensPedidoEmp(Collection<BigDecimal> notas) throws Exception {
        for (BigDecimal nuNota : notas) {
            Collection<?> itensEntities = this.dwfEntityFacade.findByDynamicFinder((new FinderWrapper("ItemNota",
                    "this.NUNOTA = ? and this.VLRUNIT = 0", new Object[] { nuNota })));
            Iterator<?> iterator = itensEntities.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                itemVO.setProperty("PENDENTE", "N");
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
    }

    private void atualizaItensPedidoMed(Collection<BigDecimal> numOSs, Collection<BigDecimal> notas,
            Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
        // Zero-priced items are cleared of pending before the priced ones are recalculated.
        atualizaItensPedidoEmp(notas);
        NativeSql queSomaTCSITE = new NativeSql(jdbcWrapper);
        queSomaTCSITE.loadSql(getClass(), "queSomaTCSITE.sql");
        // With chkOSExecPed the COBRAR filter is removed from the query.
        if (this.cfg.chkOSExecPed)
            StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queSomaTCSITE.getSqlBuf(), true);
        // The search strings must match the text of queSomaTCSITE.sql exactly, otherwise the
        // replacement has no effect.
        if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
            StringUtils.replaceString("mod(nullValue(ITE.QTDHORABONIF,0), 100)",
                    "(CAST(nullValue(ITE.QTDHORABONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
            StringUtils.replaceString("mod(nullValue(ITE.QTDHORAEXTBONIF,0), 100)",
                    "(CAST(nullValue(ITE.QTDHORAEXTBONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(),
                    true);
        }
        StringBuffer numOSsBuffer = new StringBuffer();
        // With no OS there is nothing to sum. The message differs when the sub-OS authorization
        // parameter is on.
        if (numOSs.isEmpty()) {
            if (this.paramUtilizaAutorizacaoSubOS)
                throw new Exception(
                        "N\u00e3o foram encontradas ordens de servi\u00e7os com autoriza\u00e7\u00e3o para faturamento.");
            throw new Exception("N\u00e3o foram encontradas ordens de servi\u00e7os para faturamento.");
        }
        // The placeholder is replaced textually, so NUMOS is never bound. For example, [5] gives
        // "WHERE OSE.NUMOS = 5 " and [5, 7, 9] gives "WHERE OSE.NUMOS IN(5,7,9) ".
        if (numOSs.size() == 1) {
            numOSsBuffer.append("WHERE OSE.NUMOS = ").append(numOSs.iterator().next()).append(" ");
        } else {
            numOSsBuffer.append("WHERE OSE.NUMOS IN(");
            Iterator<BigDecimal> iterator = numOSs.iterator();
            while (iterator.hasNext()) {
                BigDecimal numOS = iterator.next();
                numOSsBuffer.append(numOS);
                if (iterator.hasNext())
                    numOSsBuffer.append(",");
            }
            numOSsBuffer.append(") ");
        }
        StringUtils.replaceString("WHERE OSE.NUMOS = :NUMOS", numOSsBuffer.toString(), queSomaTCSITE.getSqlBuf(), true);
        queSomaTCSITE.setNamedParameter("DATINI", this.cfg.dtIni);
        queSomaTCSITE.setNamedParameter("DATFIM", this.cfg.dtFim);
        // Each pending priced item starts from QTDNEG − QTDENTREGUE (10 − 2 = 8). The loop below
        // then subtracts the hours actually spent.
        if (!notas.isEmpty()) {
            Collection<?> itensEntities = this.dwfEntityFacade
                    .findByDynamicFinder((new FinderWrapper("ItemNota",
                            "this.NUNOTA inCollection[0] and this.PENDENTE = 'S' and this.VLRUNIT > 0",
                            new Object[] { notas })));
            Iterator<?> iterator = itensEntities.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                itemVO.setProperty("QTDCONFERIDA",
                        itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")));
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
        // Only OS items with an authorized TCSAFO row are summed.
        if (this.paramUtilizaAutorizacaoSubOS) {
            String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
            StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queSomaTCSITE.getSqlBuf(),
                    true);
        }
        if (naoFaturar != null && !naoFaturar.isEmpty())
            adicionarCriterioNaoFaturar(queSomaTCSITE, naoFaturar, "ITE");
        int tempo = 0;
        ResultSet rset = queSomaTCSITE.executeQuery();
        if (rset.next()) {
            int antNuNota = 0, antCodServ = 0;
            boolean eof = false;
            // Control-break loop. The rows must come ordered by NUNOTA and CODSERV, because
            // TEMPOGASTO is summed until either key changes and the total is applied to that note
            // and service. For example, rows of 90 and 45 minutes give 135, which is 2.25 after
            // the division by 60 and rounding to 2 places.
            do {
                antNuNota = rset.getInt("NUNOTA");
                antCodServ = rset.getInt("CODSERV");
                tempo += rset.getInt("TEMPOGASTO");
                // When this was the last row, eof is true and the || below short-circuits, so the
                // exhausted ResultSet is never read.
                eof = !rset.next();
                if (eof || antNuNota != rset.getInt("NUNOTA") || antCodServ != rset.getInt("CODSERV")) {
                    // A CODSERV of 0 makes "? = 0" true, so every pending priced item of the note
                    // matches, and qtdRealizada is zero for them.
                    Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(
                            (new FinderWrapper("ItemNota",
                                    "this.NUNOTA = ? AND ((this.CODPROD = ?) OR (? = 0)) AND this.PENDENTE = 'S' AND this.VLRUNIT > 0",
                                    new Object[] { BigDecimal.valueOf(antNuNota), BigDecimal.valueOf(antCodServ),
                                            BigDecimal.valueOf(antCodServ) })));
                    Iterator<?> iterator = itens.iterator();
                    while (iterator.hasNext()) {
                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                        BigDecimal qtdRealizada = (antCodServ == 0) ? BigDecimal.ZERO
                                : BigDecimalUtil.getRounded(tempo / 60.0D, 2);
                        itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG")
                                .subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(qtdRealizada));
                        itemEntity.setValueObject((EntityVO) itemVO);
                    }
                    // o tempo gasto é somado por nota e serviço
                    tempo = 0;
                }
            } while (!eof);
        }
    }

    /**
     * Links each conformity OS item to the note, with zero quantities.
     */
    private void atualizaTCSFAT(BigDecimal nuNota, Collection<DynamicVO> conformidades, JdbcWrapper jdbcWrapper)
            throws Exception {
        for (DynamicVO itemOsVO : conformidades)
            incluiTCSFAT(itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), BigDecimal.ZERO,
                    BigDecimal.ZERO, nuNota, jdbcWrapper);
    }

    /**
     * The note's earliest-due title supplies DESDOBRAMENTO and DTNEG. The order's titles with that
     * installment are settled in full on that date, with the note number as NUMDUPL. A note
     * without financial titles changes nothing.
     */
    private void baixaPedido(BigDecimal nuPedido, BigDecimal nuNota) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota });
        finder.setOrderBy("this.DTVENC");
        Collection<?> itens = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!itens.isEmpty()) {
            DynamicVO finVO = (DynamicVO) itens.iterator().next();
            String desdobramento = finVO.asString("DESDOBRAMENTO");
            Timestamp dtNeg = finVO.asTimestamp("DTNEG");
            Collection<?> financeirosAtualizar = this.dwfEntityFacade
                    .findByDynamicFinder((new FinderWrapper("Financeiro",
                            "this.NUNOTA = ? AND this.DESDOBRAMENTO = ?", new Object[] { nuPedido, desdobramento })));
            Iterator<?> iterator = financeirosAtualizar.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO finAtualizarVO = (DynamicVO) finEntity.getValueObject();
                finAtualizarVO.setProperty("DHBAIXA", dtNeg);
                finAtualizarVO.setProperty("VLRBAIXA", finAtualizarVO.asBigDecimal("VLRDESDOB"));
                finAtualizarVO.setProperty("NUMDUPL", nuNota);
                finEntity.setValueObject((EntityVO) finAtualizarVO);
            }
        }
    }
}
