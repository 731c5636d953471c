package br.com.meldaria.mgeserv.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean for project services. Each public method opens its own JapeSession and closes it in
 * its finally block, so nothing stays open between calls.
 */
public class ProjetoSPBean implements SessionBean {


    /**
     * Retorna a síntese das etapas - o realizado
     */
    public Collection getSinteseEtapas(BigDecimal codProjeto) throws MGEModelException {
        // Builds one synthesis per project stage from the stage tree, with executed time taken
        // from service order items whose order has NUFAP equal to codProjeto. The result is sorted
        // before it is returned.
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper("ItemOrdemServico");
            // Lets the nullValue(...) macro in the query below be translated for the database in
            // use.
            jdbcWrapper.setTranslateMacros(true);

            NativeSql nativeSql = new NativeSql(jdbcWrapper);

            // @formatter:off
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ITE.NUMETAPA, ");
            sql.append("MIN(ITE.INICEXEC) AS INICIO_REAL,");
            sql.append("MAX(ITE.INICEXEC) AS FIM_REAL,");
            // Items with both COBRAR = 'S' and RETRABALHO = 'S' fall into none of the three sums.
            // A null TEMPGASTO counts as zero.
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_CONFORMIDADE,");
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'S' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_COMPLEMENTAR,");
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'S' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_NAO_CONFORMIDADE");
            sql.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
            sql.append(" WHERE ");
            sql.append(" OSE.NUFAP = ? ");
            sql.append(" GROUP BY ITE.NUMETAPA ");
            // @formatter:on

            nativeSql.addParameter(codProjeto);
            ResultSet rset = nativeSql.executeQuery(sql);

            // Keyed by NUMETAPA. GROUP BY gives one row per stage, so no entry is overwritten.
            Map realizadoPorEtapa = new HashMap();

            /*
             * Leitura do resultado da query do realizado
             */
            while (rset.next()) {
                RealizadoEtapa realizadoEtapa = new RealizadoEtapa();
                realizadoEtapa.setInicioRealizado(rset.getTimestamp("INICIO_REAL"));
                realizadoEtapa.setFimRealizado(rset.getTimestamp("FIM_REAL"));
                realizadoEtapa.setTotalConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_CONFORMIDADE")));
                realizadoEtapa.setTotalComplementar(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_COMPLEMENTAR")));
                realizadoEtapa.setTotalNaoConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_NAO_CONFORMIDADE")));

                BigDecimal numEtapa = rset.getBigDecimal("NUMETAPA");

                realizadoEtapa.setNumEtapa(numEtapa);
                /* Coleta realizado por etapa */
                realizadoPorEtapa.put(numEtapa, realizadoEtapa);
            }

            /*
             * Montagem da árvore de etapas (definição)
             */
            DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(codProjeto, 1);

            final List listaEtapas = new ArrayList();

            /*
             * Utilizando TreeNavigator para navegar na árvore de etapas do projeto
             */
            TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
                // pais maps the node id of each non-leaf already visited to its synthesis. A leaf
                // can only add into ancestors already stored here, so parents must be visited
                // before their children.
                SinteseEtapaProjeto sinteseCorrente;
                Map pais = new HashMap();

                public void visitNode(DefaultTreeNode node, List path, int nivel) {
                    // ignora no criado artificialmente
                    if (node.getNodeId().intValue() == 99999)
                        return;

                    EtapaProjetoVO etapaVo = (EtapaProjetoVO) node.getNodeVO();

                    boolean isLeaf = (node.getChildren().isEmpty()) ? true : false;

                    sinteseCorrente = new SinteseEtapaProjeto();

                    sinteseCorrente.setNumeroEtapa(etapaVo.getNUMETAPA());
                    sinteseCorrente.setDescricao(etapaVo.getDESCRICAO());
                    sinteseCorrente.setSequencia(etapaVo.getNUMSEQ());
                    sinteseCorrente.setNumeroEtapaPai(node.getParentNodeId());

                    sinteseCorrente.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
                    sinteseCorrente.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);
                    sinteseCorrente.setTotalNaoConformidade(BigDecimalUtil.ZERO_VALUE);
                    // The budget in minutes is VALOR, plus the supplement received when
                    // SUPLEMENTADO = 'S', minus the supplement given away when SUPLEMENTA = 'S'.
                    // Example: 90 + 30 - 20 = 100 minutes. The result can go negative.
                    int minutosEtapa = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVALOR())).intValue();

                    if ("S".equals(etapaVo.getSUPLEMENTADO())) {
                        minutosEtapa += TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue();
                    }

                    if ("S".equals(etapaVo.getSUPLEMENTA())) {
                        minutosEtapa -= TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue();
                    }


                    // Valor holds the budget converted back to time format. Saldo holds plain
                    // minutes and starts as the full budget.
                    sinteseCorrente.setValor(TimeUtils.minutes2Time(minutosEtapa));
                    sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa));

                    sinteseCorrente.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());
                    sinteseCorrente.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());

                    sinteseCorrente.setConcluida(getConclusaoEtapa(node));

                    listaEtapas.add(sinteseCorrente);

                    // obtem o path sequencial
                    StringBuffer pathBuf = new StringBuffer();
                    Iterator iter = path.iterator();
                    while (iter.hasNext()) {
                        DefaultTreeNode element = (DefaultTreeNode) iter.next();
                        EtapaProjetoVO vo = (EtapaProjetoVO) element.getNodeVO();
                        if (vo != null) {
                            if (pathBuf.length() > 0)
                                pathBuf.append(".");
                            pathBuf.append(vo.getNUMSEQ().toString());
                        }
                    }
                    sinteseCorrente.setPath(pathBuf.toString());
                    sinteseCorrente.setNivel(new Integer(nivel));

                    BigDecimal numEtapa = etapaVo.getNUMETAPA();
                    RealizadoEtapa realizadoEtapa = (RealizadoEtapa) realizadoPorEtapa.get(numEtapa);

                    // A stage with no executed items keeps zero totals, has no realized dates, and
                    // keeps its whole budget as saldo.
                    if (realizadoEtapa != null) {
                        sinteseCorrente.setInicioRealizado(realizadoEtapa.getInicioRealizado());
                        // S/ data fim se a etapa nao estiver concluida
                        if ("S".equals(sinteseCorrente.getConcluida())) {
                            sinteseCorrente.setFimRealizado(realizadoEtapa.getFimRealizado());
                        }
                        sinteseCorrente.setTotalConformidade(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalConformidade()));
                        sinteseCorrente.setTotalComplementar(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalComplementar()));
                        sinteseCorrente.setTotalNaoConformidade(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalNaoConformidade()));

                        // Only conformity time reduces the balance. intValue drops any fraction.
                        // Example: 100 budget minutes - 40 = 60.
                        sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa - sinteseCorrente.getTotalConformidade().intValue()));
                    }

                    // Only leaves push values upward. A non-leaf is stored just so its descendants
                    // can find it, and its own totals are never passed to its parents from here.
                    if (!isLeaf) {
                        pais.put(node.getNodeId(), sinteseCorrente);
                    } else {
                        // acumula o valor da folha em todos os ancestrais
                        SinteseEtapaProjeto sintesePai = sinteseCorrente;
                        // Each step looks up the current synthesis's parent node id, so the leaf
                        // is added into every stored ancestor up to the first one missing from
                        // pais.
                        while ((sintesePai = (SinteseEtapaProjeto) pais.get(sintesePai.getNumeroEtapaPai())) != null) {
                            acumulaEtapas(sintesePai, sinteseCorrente, etapaVo);
                        }
                    }

                }

            });

            treeNavigator.navigate(noRaiz);

            // The final order comes from SinteseEtapaProjeto's own ordering, not from the order of
            // the tree walk.
            Collections.sort(listaEtapas);

            return listaEtapas;
        } catch (Exception e) {
            MGEModelException.throwMe(e); // esta operação sempre lança uma exception
        } finally {
            // The null check covers failures that happen before the wrapper is obtained. The
            // wrapper is closed before the session.
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();

            JapeSession.close(hnd);
        }

        // Not reached, because throwMe always throws. Java still requires a return after the
        // catch.
        return null;
    }


    /**
     * Status das ordens de serviço
     */
    public void getStatusOS(ServiceContext ctx) throws Exception {
        // Writes every SituacaoSubOs found by a finder with a null criteria argument as <status
        // cod desc/> under <statusOS>. Null fields leave their attribute out. No rows give an
        // empty <statusOS>.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("SituacaoSubOs", null);
            Collection<DynamicVO> statusOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element statusOSElement = new Element("statusOS");

            for (DynamicVO statusDynVO : statusOS) {
                BigDecimal cod = (BigDecimal) statusDynVO.getProperty("CODSIT");
                String desc = (String) statusDynVO.getProperty("DESCRICAO");

                Element statusElement = new Element("status");

                if (cod != null) {
                    statusElement.setAttribute("cod", cod.toString());
                }

                if (desc != null) {
                    statusElement.setAttribute("desc", desc);
                }

                statusOSElement.addContent(statusElement);
            }

            ctx.getBodyElement().addContent(statusOSElement);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Informa o tempo disponível para um pedido de venda informado
     */
    public void getTempoDisponivelPedido(ServiceContext ctx) throws Exception {
        // The request is read before the session is opened.
        Element pedidoElement = ctx.getRequestBody().getChild("pedido");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(pedidoElement, "nuNota");
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            int tempo = ProjetoUtils.getTempoDisponivelPedido(nuNota);

            Element tempoElement = new Element("tempoDisponivel");
            // The available time is sent as a plain integer string.
            tempoElement.setAttribute("valor", String.valueOf(tempo));

            ctx.getBodyElement().addContent(tempoElement);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Adiciona um Projeto, e se necessário os produtos do projeto
     *
     * @param dados
     * @param produtos
     * @param projectXML            (JDom Document) Documento XML contendo a definição do projeto a ser importada
     * @return Retorna o NUFAP recém criado
     */
    public BigDecimal incluirProjeto(AuthenticationInfo authenticationInfo, Map<String, Object> dados, Collection<BigDecimal> produtos, Document projectXML) throws Exception {
        // Creates the project together with its products, its stage tree and the predecessor
        // links, and returns the new NUFAP.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Stage and predecessor validation are turned off for this session before anything is
            // created. Predecessor records are only created after the project exists.
            JapeSessionContext.putProperty("validar.etapas.projeto", Boolean.FALSE);
            JapeSession.putProperty("validar.etapas.predecessoras.projeto", Boolean.FALSE);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            setupContext(authenticationInfo);

            //
            // Processa os produtos do projeto, se houver
            //
            Collection<DynamicVO> produtosVO = null;
            DynamicVO prodVO = null;
            // A null collection leaves the products null and sets LIMITAPROD to 'N'. An empty
            // collection gives an empty list and sets LIMITAPROD to 'S'.
            if (produtos != null) {
                produtosVO = new ArrayList<DynamicVO>();
                for (BigDecimal codProd : produtos) {
                    prodVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProdutoProjeto");
                    prodVO.setProperty("CODPROD", codProd);
                    produtosVO.add(prodVO);
                }
            }

            //
            // Processa a árvore de etapas, se houver
            //


            // Ciclo de vida: Preenchendo a parte das Etapas do Projeto, logo antes da persistência
            // Os dados são de projectXML

            DefaultTreeNode defaultTreeNode = null;


            // Without XML the tree is null, and the null is still set as the transient property.
            if (projectXML != null) {
                defaultTreeNode = montaArvoreEtapaProjeto(projectXML);
            }

            // FIM: Lendo a definição da estrutura de etapas

            //
            // Cria o Projeto
            //
            ProjetoServicoVO vo = (ProjetoServicoVO) dwfEntityFacade.getDefaultValueObjectInstance("ProjetoServico", ProjetoServicoVO.class);
            // Values in dados override the defaults.
            ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, dados);

            vo.setProdutoProjeto(produtosVO);

            // This runs after updateValueObject, so a LIMITAPROD passed in dados is always
            // overwritten.
            if (produtos == null) {
                vo.setLIMITAPROD("N");
            } else {
                vo.setLIMITAPROD("S");
            }

            // Estrutura que conterá todas as as etapas do projeto
            ((DynamicVO) vo).setAceptTransientProperties(true);
            ((DynamicVO) vo).setProperty("defaultTreeNode", defaultTreeNode);

            //  Cria o projeto com a árvore de etapas informada
            PersistentLocalEntity novoProjeto = dwfEntityFacade.createEntity("ProjetoServico", vo);

            // Obtem as etapas predecessoras e as vincula ao projeto criado
            Collection etapasPredecessoras = TreeBuilder.getEtapasPredecessoras();
            if (etapasPredecessoras != null) {
                DynamicVO novoProjetoVO = (DynamicVO) novoProjeto.getValueObject();
                Iterator ite = ((Collection) etapasPredecessoras).iterator();
                DynamicVO predecessoraVO;
                while (ite.hasNext()) {
                    predecessoraVO = ((DynamicVO) ite.next());
                    // Each predecessor is given the new project's NUFAP before it is created.
                    predecessoraVO.setProperty("NUFAP", novoProjetoVO.getProperty("NUFAP"));
                    dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO) predecessoraVO);
                }
            }

            EntityPrimaryKey projetoPK = (EntityPrimaryKey) novoProjeto.getPrimaryKey();
            // NUFAP is taken as the first value of the primary key.
            BigDecimal nuFAP = (BigDecimal) projetoPK.getValues()[0];

            return nuFAP;
        } catch (Exception e) {
            throwMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

        return null;
    }


    /**
     * Lanca uma OS para uma equipe FAP
     */
    public void lancarOSEquipeFAP(ServiceContext ctx) throws Exception {
        // Opens an OS for the FAP from the osParam attributes. codProjeto, dtLimite,
        // numOSRelacionada, codCenCus, descricao and codReq are optional. The attendant is always
        // the logged-in user, never a request value.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element osParamElement = ctx.getRequestBody().getChild("osParam");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codParc");
            BigDecimal codContato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codContato");
            BigDecimal codAtendente = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codMotivo");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codProd");
            BigDecimal codProjeto = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codProjeto");
            BigDecimal codResponsavel = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codResponsavel");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codServ");
            BigDecimal codSit = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codSit");
            BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codUsuario");
            BigDecimal nuEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuEtapa");
            BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuFap");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuNota");
            String classificacao = XMLUtils.getRequiredAttributeAsString(osParamElement, "classificacao");
            Timestamp dtLimite = XMLUtils.getAttributeAsTimestamp(osParamElement, "dtLimite");
            BigDecimal numOSRelacionada = XMLUtils.getAttributeAsBigDecimal(osParamElement, "numOSRelacionada");
            BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codCenCus");

            // Valida o pedido informado para o parceiro e o projeto
            ProjetoUtils.validarPedidos(nuNota, codParc, nuFap);

            // Without a cost center in the request, it falls back to the pedido's header. It can
            // still end up null.
            if (codCenCus == null) {
                codCenCus = getCodCenCusByPedido(nuFap, nuNota);
            }

            String descricao = XMLUtils.getContentChildAsString(osParamElement, "descricao");
            BigDecimal codReq = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codReq");

            Timestamp dtPrevista = XMLUtils.getRequiredAttributeAsTimestamp(osParamElement, "dtPrevista");
            BigDecimal horaIniPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaIniPrevista");

            // Only MINUTE is set, to the full minute count of the start time. The lenient Calendar
            // carries the excess into the hours. On a midnight date, 570 minutes gives 09:30. The
            // hour, seconds and millis already in dtPrevista are kept.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dtPrevista.getTime());
            cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaIniPrevista).intValue());
            Timestamp dhPrevista = new Timestamp(cal.getTimeInMillis());

            BigDecimal horaFimPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaFimPrevista");
            // The calendar is reset to the date first, so the end time is not stacked on top of
            // the start time.
            cal.setTimeInMillis(dtPrevista.getTime());
            cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaFimPrevista).intValue());
            Timestamp tempoPrevisto = new Timestamp(cal.getTimeInMillis());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("codParc", codParc);
            params.put("codContato", codContato);
            params.put("codAtendente", codAtendente);
            params.put("codMotivo", codMotivo);
            params.put("codProd", codProd);
            params.put("codProjeto", codProjeto);
            params.put("codResponsavel", codResponsavel);
            params.put("codServ", codServ);
            params.put("codSit", codSit);
            params.put("codUsuario", codUsuario);
            params.put("nuEtapa", nuEtapa);
            params.put("nuFap", nuFap);
            params.put("nuNota", nuNota);
            params.put("classificacao", classificacao);
            params.put("descricao", descricao);
            params.put("dtLimite", dtLimite);
            params.put("numOSRelacionada", numOSRelacionada);
            params.put("dhPrevista", dhPrevista);
            // The "temPrevisto" value is a timestamp: the date at horaFimPrevista, not a duration.
            params.put("temPrevisto", tempoPrevisto);
            params.put("codReq", codReq);
            params.put("codCenCus", codCenCus);

            // The caller must have stored the OS facade handle under "osFacade".
            Handle handle = (Handle) ctx.getAttribute("osFacade");
            OrdemServicoSF osFacade = (OrdemServicoSF) handle.getEJBObject();

            osFacade.incluirOrdemDeServico(params);

            // Must follow incluirOrdemDeServico on the same facade to read the OS just created.
            CabecalhoVO voOS = osFacade.getCabecalhoCorrente();

            BigDecimal numOS = voOS.numos.getData();
            String nomeContato = voOS.nomeContato;

            Element osLancadaElement = new Element("osLancada");
            osLancadaElement.setAttribute("nuOS", numOS.toString());
            osLancadaElement.setAttribute("codContato", codContato.toString());
            osLancadaElement.setAttribute("nomeContato", nomeContato);

            ctx.getBodyElement().addContent(osLancadaElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e); // esta operação sempre lança uma exception
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The PedidoProjeto key order is (nuFap, nuNota). Any exception during the lookup, not only a
     * missing pedido, yields null.
     */
    private BigDecimal getCodCenCusByPedido(BigDecimal nuFap, BigDecimal nuNota){
        BigDecimal codCenCus = null;
        try {
            DynamicVO fapVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PedidoProjeto",
                    new Object[]{nuFap, nuNota});
            DynamicVO cabecalhoNotaVO = fapVO.asDymamicVO("CabecalhoNota");
            codCenCus = cabecalhoNotaVO.asBigDecimal("CODCENCUS");

        } catch (Exception e) {
            // sem pedido vinculado, o centro de resultado fica nulo
        }
        return codCenCus;
    }
}
