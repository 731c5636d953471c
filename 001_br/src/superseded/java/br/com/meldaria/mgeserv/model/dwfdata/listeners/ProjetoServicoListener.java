/*
 * Runs as a persistence listener on the service project (FAP) entity and enforces its rules before
 * each insert, update and delete. Before insert it checks access and the order's hours, copies the
 * cost center from the order, and builds the project's step tree, team and hour split from a
 * supplied tree or from a project model. After insert it links the project to its order, writes
 * the first status history entry and creates step predecessors from the model. Updates check
 * status moves, hour changes and partner changes, and log status and OBSERVACAO changes.
 * beforeInsert and afterInsert share the JapeSession property "fap.ligacao.modelo_etapa", so the
 * insert hooks depend on each other.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOValidator;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.TotalizadorTempoEtapas;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps no state of its own; what the hooks share goes through JapeSession properties and the
 * database reached through each event's JdbcWrapper.
 */
public class ProjetoServicoListener extends PersistenceEventAdapter {

    /**
     * Runs once the FAP row exists, so NUFAP is now set and can be written into child rows. Any
     * failure in the order link or status history is passed to PersistenceException.throwMe, which
     * aborts the insert. The predecessor step runs only for a model-based project with a non-empty
     * step mapping.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The event VO still holds the transient collections that beforeInsert filled, such as
        // EtapaProjeto, which are read again below.
        DynamicVO projetoVO = (DynamicVO) event.getVo();
        BigDecimal nuFap = (BigDecimal) projetoVO.getProperty("NUFAP");

        try {
            BigDecimal nuNota = (BigDecimal) projetoVO.getProperty("NUNOTA");
            BigDecimal qtdHoras = (BigDecimal) projetoVO.getProperty("QTDHORAS");

            // Cria o dynamic vo do pedido do projeto
            DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoProjeto");
            // The PedidoProjeto row ties this FAP to the sales order NUNOTA and records the hours
            // drawn from that order.
            vo.setProperty("NUFAP", nuFap);
            vo.setProperty("NUNOTA", nuNota);
            vo.setProperty("QTDHORAS", qtdHoras);

            // Insere o pedido que referenciado ao FAP
            dwfEntityFacade.createEntity("PedidoProjeto", (EntityVO) vo);

            // Atualiza o histórico de status
            salvaHistoricoStatus(event);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

        // Without a project model there are no model predecessors to copy, so the method stops
        // here.
        BigDecimal codMetod = projetoVO.asBigDecimal("CODMETOD");
        if (codMetod == null) {
            return;
        }

        // Map from project step number to model step number, put into the session by beforeInsert.
        // processaEtapasPredecessoras looks it up by NUMETAPA.
        Map ligacaoEtapaModelo = (Map) JapeSession.getProperty("fap.ligacao.modelo_etapa");
        if (!ligacaoEtapaModelo.isEmpty()) {
            Map etapaPorModelo = new HashMap();
            // Builds the inverse map, model step number to project step number, so a model
            // predecessor (NUMMODELOPRED) can be turned into the matching project step number. If
            // two project steps share a model number, the later entry wins.
            for (Iterator ite = ligacaoEtapaModelo.entrySet().iterator(); ite.hasNext();) {
                Map.Entry entry = (Map.Entry) ite.next();
                etapaPorModelo.put(entry.getValue(), entry.getKey());
            }

            // Starts at the top-level steps; processaEtapasPredecessoras walks down into the
            // sub-steps itself.
            Collection etapas = projetoVO.asCollection("EtapaProjeto");
            processaEtapasPredecessoras(etapas, ligacaoEtapaModelo, etapaPorModelo, nuFap, codMetod, dwfEntityFacade);
        }
    }

    /**
     * Runs on every update, so salvaHistoricoStatus has to ignore updates that leave STATUS as it
     * was.
     */
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        try {
            // Atualiza o histórico de status
            salvaHistoricoStatus(event);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Rejects the delete unless the current user passes the coordinator/manager check, the project
     * is not in status C, and no service order (TCSOSE row) refers to this NUFAP.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        try {
            // While the checks run, the JapeSession holds "fap.delete" as TRUE. The finally block
            // sets it back to FALSE whether the checks pass or throw.
            JapeSession.putProperty("fap.delete", Boolean.TRUE);
            ProjetoServicoVO vo = (ProjetoServicoVO) ((DynamicVO) event.getVo()).wrapInterface(ProjetoServicoVO.class);
            // CODCOORD is the coordinator handed to ControleAcessoProjetoUtils.validarAcaoProjeto,
            // which decides whether the logged user may act on this project.
            BigDecimal codCoord = vo.getCODCOORD();

            // Verifica se o usuário é o coordenador/gerente
            ControleAcessoProjetoUtils.validarAcaoProjeto(codCoord, "Somente o Coordenador ou seu Gerente de Servi\u00e7os podem excluir o Projeto.");

            // Verifica se o projeto está concluido
            if ("C".equals(vo.getSTATUS())) {
                throw new PersistenceException("Projeto j\u00e1 conclu\u00eddo, n\u00e3o pode ser removido.");
            }

            NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());
            // One existing service order for the FAP is enough to block the delete, so the query
            // only asks whether any row exists.
            nativeSQL.appendSql("SELECT 1 FROM TCSOSE WHERE NUFAP = ?");
            nativeSQL.addParameter(vo.getNUFAP());
            ResultSet rset = nativeSQL.executeQuery();
            if (rset.next()) {
                throw new PersistenceException("Impossivel remover Projeto, j\u00e1 existe Ordem de Servico lan\u00e7ada.");
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JapeSession.putProperty("fap.delete", Boolean.FALSE);
        }
    }

    /**
     * Order matters here: the access check and required fields come first, then the step tree is
     * chosen, then the hour checks use that tree, and only then are steps and team built. Any
     * exception goes through PersistenceException.throwMe and cancels the insert.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        try {
            // Verifica permissao para INSERIR na tabela
            checaControleAcesso("I", "Usu\u00e1rio logado sem permiss\u00e3o de inclus\u00e3o.");

            // wrapInterface puts typed getters and setters over the same DynamicVO, so setters
            // such as setSTATUS change the record about to be inserted.
            ProjetoServicoVO projetoVO = (ProjetoServicoVO) ((DynamicVO) event.getVo()).wrapInterface(ProjetoServicoVO.class);

            // Valida os campos obrigatorios
            DynamicVOValidator.checkNotNull((DynamicVO) projetoVO, new String[]{"NUNOTA", "CODPARC", "CODCONTATO", "QTDHORAS"});

            // Every new project starts in status NC, whatever the caller sent.
            projetoVO.setSTATUS("NC");

            // Atualiza o campo CODCENCUS da FAP com o centro de resultado do pedido
            DynamicVO centroResultadoVO = getCentroResultadoVO(projetoVO.getNUNOTA());
            // The cost center is read from the order's CentroResultado relation, so CODCENCUS
            // always follows the order's value and not a user-entered one.
            projetoVO.setCODCENCUS(centroResultadoVO.asBigDecimal("CODCENCUS"));

            // Obtem a arvore de etapas informada, se houver
            DefaultTreeNode nodeRoot = null;
            DefaultTreeNode etapaRaizModelo = null;
            // A caller may put a ready-made step tree in the transient "defaultTreeNode" property.
            // Any exception while reading it is swallowed, so an absent property simply leaves
            // nodeRoot null.
            try {
                nodeRoot = (DefaultTreeNode) ((DynamicVO) projetoVO).getProperty("defaultTreeNode");
            } catch (Exception ignored) {
            }

            // Verifica o tipo da arvore
            boolean project = false;
            // Choosing the tree: a supplied tree wins and marks the build as project-based;
            // otherwise, if CODMETOD is set, the tree comes from the project model. With neither,
            // etapaRaizModelo stays null and no steps are built.
            if (nodeRoot != null) {
                etapaRaizModelo = nodeRoot;
                project = true;
            } else if (projetoVO.getCODMETOD() != null) {
                ModeloProjetoVO modeloProjetoVO = (ModeloProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ModeloProjeto", projetoVO.getCODMETOD(), ModeloProjetoVO.class);
                // The second argument to ArvoreEtapa.montaArvore is 0 here, with the model code as
                // key; beforeUpdate calls it with 1 and the FAP number.
                etapaRaizModelo = ArvoreEtapa.montaArvore(projetoVO.getCODMETOD(), 0);
                // A model with no steps is refused, and the model's DESCRMETOD is named in the
                // message.
                if (etapaRaizModelo.getChildren().isEmpty()) {
                    throw new PersistenceException("Modelo de projeto n\u00e3o possui etapas: " + modeloProjetoVO.getDESCRMETOD());
                }
            }

            // Verifica se as horas alocadas no projeto n\u00e3o ultrapassam a qtd de horas disponiveis no pedido
            checaDisponibilidadePedido(event);

            // Verifica se o tempo alocado no projeto é suficiente para as etapas
            checarTempoAlocado((DynamicVO) projetoVO, etapaRaizModelo);

            // Verifica se foram definidos produtos para o projeto
            Collection produtos = projetoVO.getProdutoProjeto();

            // A project with LIMITAPROD = "S" must carry at least one ProdutoProjeto row. A null
            // collection and an empty one are treated alike.
            if ((produtos == null || produtos.size() == 0) && "S".equals(projetoVO.getLIMITAPROD())) {
                throw new PersistenceException("N\u00e3o foram definidos produtos para este Projeto.");
            }

            // Montando os valores para cada etapa
            int totalMinutosAlocadosProjeto = projetoVO.getQTDHORAS().intValue() * 60;
            if (etapaRaizModelo != null) {
                // ProcessadorEtapas builds the step VOs and the team from the tree; the results
                // become the EtapaProjeto and EquipeProjeto collections inserted with the project.
                // Just after that an empty HashMap is put under "fap.ligacao.modelo_etapa" for
                // afterInsert to read.
                ProcessadorEtapas processadorEtapas = new ProcessadorEtapas(etapaRaizModelo, totalMinutosAlocadosProjeto);
                processadorEtapas.setProject(project);
                processadorEtapas.processar();
                projetoVO.setEtapaProjeto(processadorEtapas.etapas);
                projetoVO.setEquipeProjeto(new ArrayList(processadorEtapas.equipeProjeto.values()));

                // Inicializa o mapeamento de etapas de projeto --> modelo, usado no
                // afterInsert()
                JapeSession.putProperty("fap.ligacao.modelo_etapa", new HashMap());
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Checks run in this order: required fields, coordinator rights, status move, hour change,
     * partner change, and finally the OBSERVACAO history entry. Any failure is passed to
     * PersistenceException.throwMe and the update is cancelled.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        try {
            DynamicVO projetoVO = (DynamicVO) event.getVo();
            // QTDHORAS and STATUS must both be set, because the hour and status checks below read
            // them without null tests.
            DynamicVOValidator.checkNotNull(projetoVO, new String[]{"QTDHORAS", "STATUS"});

            ModifingFields modifiedFields = event.getModifingFields();

            // The old CODCOORD is checked, so the coordinator the project had before this update
            // (or that coordinator's manager) must approve the change, including a change of
            // coordinator.
            BigDecimal codCoord = (BigDecimal) modifiedFields.getOldValue("CODCOORD");
            ControleAcessoProjetoUtils.validarAcaoProjeto(codCoord, "Somente o Coordenador ou seu Gerente de Servi\u00e7os podem alterar o Projeto.");

            // checarStatusFap only runs when STATUS itself changes, and gets both old and new
            // values.
            if (modifiedFields.isModifing("STATUS")) {
                checarStatusFap((String) modifiedFields.getOldValue("STATUS"), (String) modifiedFields.getNewValue("STATUS"), event);
            }

            // Lowering hours has to fit both the hours the steps already need and the time already
            // recorded; raising them (or keeping them equal) only has to fit the order's free
            // hours.
            if (modifiedFields.isModifing("QTDHORAS")) {
                BigDecimal oldQtd = (BigDecimal) modifiedFields.getOldValue("QTDHORAS");
                BigDecimal newQtd = (BigDecimal) modifiedFields.getNewValue("QTDHORAS");

                if (newQtd.compareTo(oldQtd) < 0) {
                    // Here the tree is built from the saved project steps (key NUFAP, second
                    // argument 1), unlike beforeInsert, which builds it from the model.
                    DefaultTreeNode etapaRaizProjeto = ArvoreEtapa.montaArvore((BigDecimal) projetoVO.getProperty("NUFAP"), 1);
                    // Verifica se o tempo alocado no projeto é suficiente para as etapas
                    checarTempoAlocado(projetoVO, etapaRaizProjeto);
                    // Verifica se o tempo realizado é maior que o tempo alocado
                    checarTempoRealizado((BigDecimal) projetoVO.getProperty("NUFAP"), newQtd, event.getJdbcWrapper());
                } else {
                    // Verifica se as horas alocadas no projeto n\u00e3o ultrapassam a qtd de
                    // horas disponiveis no pedido
                    checaDisponibilidadePedido(event);
                }
            }

            // Changing the partner is only accepted when the new CODPARC matches the partner on
            // the linked order.
            if (modifiedFields.isModifing("CODPARC")) {
                validaAlteracaoParceiro(projetoVO);
            }

            // Salva no histórico do projeto
            salvaHistorico(event);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Shifts every planned step date of the FAP that falls after the suspension date forward by
     * the time between the suspension and now. For example, suspended on day 10 and resumed on day
     * 13 gives a three-day interval, so a planned start on day 12 moves to day 15; a start on day
     * 8 is left alone. Each shifted value goes through TimeUtils.clearTime before it is stored.
     */
    private void atualizarCronograma(BigDecimal nuFAP, Timestamp dataSuspensao) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // Opens its own JapeSession for the loads and writes, and the finally block closes the
            // handle even if an update throws.
            hnd = JapeSession.open();

            long now = System.currentTimeMillis();
            // Measured in milliseconds from the suspension time read from the status history up to
            // the current system time.
            long interval = now - dataSuspensao.getTime();

            FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", nuFAP);
            Collection<PersistentLocalEntity> etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
            for (PersistentLocalEntity etapaEntity : etapas) {
                DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();
                Timestamp dtCedoIniPrev = etapaVO.asTimestamp("DTCEDOINIPREV");
                Timestamp dtCedoFimPrev = etapaVO.asTimestamp("DTCEDOFIMPREV");
                Timestamp dtTardeIniPrev = etapaVO.asTimestamp("DTTARDEINIPREV");
                Timestamp dtTardeFimPrev = etapaVO.asTimestamp("DTTARDEFIMPREV");

                // se o dia da suspensão for anterior a data prevista inicial, entao atualiza
                // essa data
                // com a diferença de tempo da suspensão, caso contrário
                // significa que o início da etapa se deu antes da suspensão
                // e, portanto não deve ser corrigida
                if (dtCedoIniPrev != null && dataSuspensao.before(dtCedoIniPrev)) {
                    // The same rule applies on its own to each of the four dates (early/late start
                    // and end). A null date, or one on or before the suspension, keeps its value.
                    etapaVO.setProperty("DTCEDOINIPREV", new Timestamp(TimeUtils.clearTime(dtCedoIniPrev.getTime() + interval)));
                }

                if (dtCedoFimPrev != null && dataSuspensao.before(dtCedoFimPrev)) {
                    etapaVO.setProperty("DTCEDOFIMPREV", new Timestamp(TimeUtils.clearTime(dtCedoFimPrev.getTime() + interval)));
                }

                if (dtTardeIniPrev != null && dataSuspensao.before(dtTardeIniPrev)) {
                    etapaVO.setProperty("DTTARDEINIPREV", new Timestamp(TimeUtils.clearTime(dtTardeIniPrev.getTime() + interval)));
                }

                if (dtTardeFimPrev != null && dataSuspensao.before(dtTardeFimPrev)) {
                    etapaVO.setProperty("DTTARDEFIMPREV", new Timestamp(TimeUtils.clearTime(dtTardeFimPrev.getTime() + interval)));
                }

                // Writes the changed VO back through the entity so the new dates are persisted.
                etapaEntity.setValueObject((EntityVO) etapaVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads the logged user from the session's "authInfo" and asks the authorization manager
     * whether that user holds the given right (such as "I") on the new-project resource. If not,
     * an IllegalStateException with the given message is thrown.
     */
    private void checaControleAcesso(String sigla, String errorMsg) throws Exception {
        AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
        MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.os.cad.novoProjeto", authInfo.getUserID());
        if (!authorization.hasAuthorization(sigla)) {
            throw new IllegalStateException(errorMsg);
        }
    }

    /**
     * Compares the project's whole hours (fraction dropped) with the hours ProjetoUtils reports as
     * free on the order for this FAP. For example, QTDHORAS 10.5 is compared as 10, so 10 free
     * hours still pass.
     */
    private void checaDisponibilidadePedido(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        int horasDisponiveis = ProjetoUtils.getTempoDisponivelPedido((BigDecimal) vo.getProperty("NUNOTA"), (BigDecimal) vo.getProperty("NUFAP"));

        // The message includes the number of hours available so the user can see the limit.
        if (((BigDecimal) vo.getProperty("QTDHORAS")).intValue() > horasDisponiveis) {
            throw new PersistenceException("Horas alocadas maior que o dispon\u00edvel no Pedido: " + horasDisponiveis);
        }
    }

    /**
     * Validates a status move against the database through the event's connection. New status C, S
     * or E (any status found inside the string "C-S-E") needs all service orders closed; C also
     * needs at least one service order and no pending leaf step. New status P needs a team, steps
     * and requirement weights of 0 or 100 in total. Leaving P for any status outside that list is
     * blocked once a service order exists.
     */
    private void checarStatusFap(String oldStatus, String newStatus, PersistenceEvent event) throws Exception {
        BigDecimal codProjeto = (BigDecimal) ((DynamicVO) event.getVo()).getProperty("NUFAP");
        NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());
        ResultSet rset = null;

        // The NUFAP parameter is bound once here and stays bound for the step count query below,
        // which uses the same single placeholder. That is why cleanParameters is not called in
        // this branch.
        if ("C-S-E".indexOf(newStatus) > -1) {
            nativeSQL.addParameter(codProjeto);
            rset = nativeSQL.executeQuery("SELECT SITUACAO,NUMOS FROM TCSOSE WHERE NUFAP = ?");
            if (rset.next()) {
                // Counts service orders whose SITUACAO is not "F"; a null SITUACAO counts as open,
                // since "F".equals(null) is false.
                int naoConcluidas = 0;
                do {
                    if (!"F".equals(rset.getString(1))) {
                        naoConcluidas++;
                    }
                } while (rset.next());

                if (naoConcluidas > 0) {
                    throw new PersistenceException("Projeto ainda possui " + naoConcluidas + " Ordens de Servi\u00e7o em aberto, verifique.");
                }
            } else if (newStatus.equals("C")) {
                throw new PersistenceException("N\u00e3o existem Ordens de Servi\u00e7o para este Projeto. Ao inv\u00e9s de concluir, voc\u00ea pode deve cancelar o projeto.");
            }

            // Conclusion needs one more check on the steps, after the service order checks have
            // passed.
            if (newStatus.equals("C")) {
                StringBuffer sql = new StringBuffer();

                // Conta o número de etapas pendentes (não concluídas), considerando
                // apenas aquelas que não têm
                // etapas filhas.
                // Poderíamos verificar somente etapas do último nível, mas usando essa
                // abordagem estamos robustos a situações em que existem etapas intermediárias
                // com campo CONCLUIDA setado como N, mas com filhas concluídas.
                sql.append(" SELECT COUNT(1) FROM TCSFET FET WHERE FET.NUFAP = ? AND ");
                // A null CONCLUIDA is read as 'N', so a step with no value counts as pending.
                sql.append("nullValue(FET.CONCLUIDA,'N') <> 'S' AND");
                sql.append(" NOT EXISTS(SELECT 1 FROM TCSFET FET2 WHERE FET2.NUFAP = FET.NUFAP AND FET2.NUMETAPAPAI = FET.NUMETAPA)");

                // COUNT always returns one row, so rset.next() is true and the count may be 0.
                rset = nativeSQL.executeQuery(sql.toString());
                if (rset.next()) {
                    int etapasPendentes = rset.getInt(1);
                    if (etapasPendentes > 0) {
                        throw new PersistenceException("Projeto ainda possui " + etapasPendentes + " etapas pendentes, elas devem ser marcadas como Conclu\u00eddas antes de concluir o projeto.");
                    }
                }
            }
        } else if (newStatus.equals("P")) {
            // The P checks run one after another on the same NativeSql: team rows in TCSFEQ, then
            // step rows in TCSFET, then requirement weights in TCSREQ.
            nativeSQL.addParameter(codProjeto);
            rset = nativeSQL.executeQuery("SELECT 1 FROM TCSFEQ WHERE NUFAP = ?");
            if (!rset.next()) {
                throw new PersistenceException("Equipe do Projeto ainda n\u00e3o foi definida.");
            }

            // The parameters have to be cleared before rebinding, or the next query would get the
            // NUFAP value twice for one placeholder.
            nativeSQL.cleanParameters();
            nativeSQL.addParameter(codProjeto);
            rset = nativeSQL.executeQuery("SELECT 1 FROM TCSFET WHERE NUFAP = ?");
            if (!rset.next()) {
                throw new PersistenceException("Projeto n\u00e3o possui etapas definidas.");
            }

            nativeSQL.cleanParameters();
            nativeSQL.addParameter(codProjeto);
            // SUM over no rows, or over null weights, gives SQL NULL, which getFloat reads as 0
            // and so passes.
            rset = nativeSQL.executeQuery("SELECT SUM(PESO) FROM TCSREQ WHERE NUFAP = ?");
            if (rset.next()) {
                float somaPesos = rset.getFloat(1);
                // The weights must total exactly 0 or 100. For example, 60 + 30 = 90 is refused
                // with "90,00%" in the message; the check compares float values exactly, not
                // rounded.
                if ((somaPesos > 0) && (somaPesos != 100)) {
                    DecimalFormat dFormat = new DecimalFormat("###,##0.00");
                    throw new PersistenceException("A somat\u00f3ria dos pesos dos requisitos \u00e9 " + dFormat.format(somaPesos) + "% e a mesma deve ser igual a 0% ou 100%.");
                }
            }
        } else if (oldStatus.equals("P")) {
            // Reached when the old status is P and the new one is outside C-S-E and is not P; any
            // service order blocks the move.
            nativeSQL.addParameter(codProjeto);
            rset = nativeSQL.executeQuery("SELECT 1 FROM TCSOSE WHERE NUFAP = ?");
            if (rset.next()) {
                throw new PersistenceException("J\u00e1 existe Ordem de Servi\u00e7o lan\u00e7ada para este Projeto.");
            }
        }
    }

    /**
     * Sums the step times of the tree with TotalizadorTempoEtapas, using the project's whole hours
     * in minutes. For example, QTDHORAS 12 gives 720 minutes, and a total of 750 step minutes is
     * refused. The totalizer also receives the 720, so percentage steps can be turned into
     * minutes.
     */
    private void checarTempoAlocado(DynamicVO vo, DefaultTreeNode etapaRaizModelo) throws Exception {
        int totalMinutosAlocadosProjeto = ((BigDecimal) vo.getProperty("QTDHORAS")).intValue() * 60;
        TotalizadorTempoEtapas totalizadorTempoModeloEtapas = new TotalizadorTempoEtapas(etapaRaizModelo, totalMinutosAlocadosProjeto);
        if (totalizadorTempoModeloEtapas.getTotalMinutosEtapas() > totalMinutosAlocadosProjeto) {
            throw new PersistenceException("O tempo alocado para o Projeto n\u00e3o \u00e9 suficiente para todas as Etapas.");
        }
    }

    /**
     * Blocks lowering hours below the time already recorded on the project. For example, new
     * QTDHORAS 8 (480 minutes) against 500 recorded minutes is refused, and the message shows both
     * values as displayable times.
     */
    private void checarTempoRealizado(BigDecimal codProjeto, BigDecimal qtdHoras, JdbcWrapper jdbcWrapper) throws Exception {
        // ProjetoUtils.getTempoGastoProjetoEtapa is called with null as the step argument, over
        // the event's connection, and returns minutes.
        int totalMinutosRealizados = ProjetoUtils.getTempoGastoProjetoEtapa(codProjeto, null, jdbcWrapper);

        int totalMinutosProjeto = qtdHoras.intValue() * 60;
        if (totalMinutosRealizados > totalMinutosProjeto) {
            BigDecimal horasRealizadas = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(totalMinutosRealizados));
            BigDecimal horasFap = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(totalMinutosProjeto));

            throw new PersistenceException("Tempo alocado para o Projeto \u00e9 menor que o total de horas de conformidade j\u00e1 realizado (" + TimeUtils.getDisplayableTime(horasFap) + " < " + TimeUtils.getDisplayableTime(horasRealizadas) + ").");
        }
    }

    /**
     * Walks the inserted step tree depth-first, children before their parent, and creates an
     * EtapaPredecessora row for each predecessor the step's model step lists. Both step numbers in
     * each row are project step numbers: NUMETAPA is the step, NUMETAPAPRED comes from the model
     * predecessor through the inverse map.
     */
    private void processaEtapasPredecessoras(Collection etapas, Map ligacaoEtapaModelo, Map etapaPorModelo, BigDecimal nuFap, BigDecimal codMetod, EntityFacade dwfEntityFacade) throws Exception {
        for (Iterator ite = etapas.iterator(); ite.hasNext();) {
            DynamicVO etapaVO = (DynamicVO) ite.next();

            // Sub-steps are processed first, before this step's own predecessors.
            Collection subEtapas = etapaVO.asCollection("EtapaProjeto");
            if (!subEtapas.isEmpty()) {
                processaEtapasPredecessoras(subEtapas, ligacaoEtapaModelo, etapaPorModelo, nuFap, codMetod, dwfEntityFacade);
            }

            BigDecimal numEtapa = etapaVO.asBigDecimal("NUMETAPA");
            // Finds the model step this project step came from, using the step-to-model map.
            BigDecimal numModelo = (BigDecimal) ligacaoEtapaModelo.get(numEtapa);

            // ModeloEtapa has a composite key of method code and model step number.
            DynamicVO modeloEtapaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEtapa", new Object[]{codMetod, numModelo});
            Collection modelosEtapasPredecessoras = modeloEtapaVO.asCollection("ModeloEtapaPredecessora");
            if (modelosEtapasPredecessoras != null) {
                for (Iterator ite2 = modelosEtapasPredecessoras.iterator(); ite2.hasNext();) {
                    DynamicVO modeloEtapaPredecessoraVO = (DynamicVO) ite2.next();

                    DynamicVO etapaPredecessoraVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPredecessora");
                    // Properties are copied from the model predecessor first, and the FAP and step
                    // fields are then overwritten with project values, so no model key is kept in
                    // those fields.
                    modeloEtapaPredecessoraVO.copyPersistentPropertiesTo(etapaPredecessoraVO);
                    etapaPredecessoraVO.setProperty("NUFAP", nuFap);
                    etapaPredecessoraVO.setProperty("NUMETAPA", numEtapa);
                    // Turns the model predecessor number into the project step built from it. If
                    // no project step came from that model step, the lookup returns null.
                    etapaPredecessoraVO.setProperty("NUMETAPAPRED", etapaPorModelo.get(modeloEtapaPredecessoraVO.asBigDecimal("NUMMODELOPRED")));
                    dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO) etapaPredecessoraVO);
                }
            }
        }
    }

    /**
     * Keeps a history row of the text being replaced whenever OBSERVACAO changes.
     */
    private void salvaHistorico(PersistenceEvent event) throws Exception {
        // Only acts for event type 4 and only when OBSERVACAO is among the modified fields.
        if ((event.getType() == 4) && (event.getModifingFields().isModifing("OBSERVACAO"))) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal nuFAP = ((DynamicVO) event.getVo()).asBigDecimal("NUFAP");
            AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
            BigDecimal codUsu = authInfo.getUserID();
            Timestamp now = new Timestamp(System.currentTimeMillis());

            DynamicVO historicoAlteracaoProjetoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoAlteracaoFAP");
            historicoAlteracaoProjetoVO.setProperty("NUFAP", nuFAP);
            historicoAlteracaoProjetoVO.setProperty("DHALTER", now);
            historicoAlteracaoProjetoVO.setProperty("CODUSU", codUsu);
            // The stored OBSERVACAO is taken from the old VO, so each history row holds the
            // previous text, with the user and time of the change.
            historicoAlteracaoProjetoVO.setProperty("OBSERVACAO", ((DynamicVO) event.getOldVO()).asString("OBSERVACAO"));
            dwfEntityFacade.createEntity("HistoricoAlteracaoFAP", (EntityVO) historicoAlteracaoProjetoVO);
        }
    }

    /**
     * Adds a HistoricoStatusProjeto row when the project's STATUS differs from the latest logged
     * status. On the first insert no row exists yet, so the first status is always logged. A move
     * from S to P also shifts the schedule by the length of the suspension.
     */
    private void salvaHistoricoStatus(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        BigDecimal nuFAP = vo.asBigDecimal("NUFAP");
        String newStatus = vo.asString("STATUS");

        NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
        nativeSql.appendSql("SELECT STATUS, DHALTER");
        nativeSql.appendSql(" FROM TCSFHS");
        nativeSql.appendSql(" WHERE NUFAP = :nuFAP");
        // The :nuFAP named parameter is used both in the main filter and in the subquery that
        // finds the newest DHALTER for this FAP.
        nativeSql.appendSql(" AND DHALTER = (SELECT MAX(DHALTER) FROM TCSFHS WHERE NUFAP = :nuFAP)");
        nativeSql.setNamedParameter("nuFAP", nuFAP);

        ResultSet rset = nativeSql.executeQuery();
        String oldStatus = null;
        Timestamp dhAlter = null;

        // If several rows share the newest DHALTER, only the first one returned is used.
        if (rset.next()) {
            oldStatus = rset.getString(1);
            dhAlter = rset.getTimestamp(2);

            // Same status as the last entry means nothing is logged. This matters because
            // afterUpdate calls this method on every update, whatever fields changed.
            if (newStatus.equals(oldStatus)) {
                return;
            }
        }

        // The user comes from the session's required "authInfo" property, and the timestamp from
        // the system clock.
        AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
        BigDecimal codUsu = authInfo.getUserID();
        Timestamp now = new Timestamp(System.currentTimeMillis());

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO historicoStatusProjetoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoStatusProjeto");
        historicoStatusProjetoVO.setProperty("NUFAP", nuFAP);
        historicoStatusProjetoVO.setProperty("DHALTER", now);
        historicoStatusProjetoVO.setProperty("CODUSU", codUsu);
        historicoStatusProjetoVO.setProperty("STATUS", newStatus);
        dwfEntityFacade.createEntity("HistoricoStatusProjeto", (EntityVO) historicoStatusProjetoVO);

        // dhAlter is the time of the previous entry with status S, so atualizarCronograma shifts
        // dates by the time between that entry and now.
        if ("S".equals(oldStatus) && "P".equals(newStatus)) {
            atualizarCronograma(nuFAP, dhAlter);
        }
    }

    /**
     * Turns a step tree (model or supplied) into EtapaProjeto VOs with services, inputs and team,
     * and splits the project's minutes among the steps. A new instance is built per insert;
     * processar fills the etapas and equipeProjeto fields, which beforeInsert then reads.
     */
    private class ProcessadorEtapas {
        Collection etapas;
        /**
         * Keys are the model steps of leaf steps whose value is a percentage, and values are the
         * matching project steps. It is only filled when the hours-remaining parameter is on.
         */
        Map etapasComValorPercentualPorModelo;
        DefaultTreeNode etapaRaizModelo;
        EntityFacade dwfEntityFacade;
        /**
         * Project team keyed by an EntityPrimaryKey of (CODUSU, CODTIPFUNCAO), so one user with
         * one role appears once even if several steps list it.
         */
        Map equipeProjeto;
        /**
         * True when the tree came from the caller and not from a model; montaEtapa then also
         * copies numbering, dates and predecessors from the nodes.
         */
        boolean project;
        int totalMinutosAlocadosProjeto;
        int valorEmMinutosHoraProj;
        int valorEmMinutosPercProj;
        /**
         * Read from the parameter "serv.calcula.percentual.sobre.horas.restantes.projeto". When
         * true, percentage steps are computed on the minutes left after the fixed-hour steps; when
         * false, on the whole project time.
         */
        boolean calcHorasRestanteProj;

        public ProcessadorEtapas(DefaultTreeNode etapaRaizModelo, int totalMinutosAlocadosProjeto) throws Exception {
            this.etapaRaizModelo = etapaRaizModelo;
            this.totalMinutosAlocadosProjeto = totalMinutosAlocadosProjeto;

            equipeProjeto = new HashMap();
            etapas = new ArrayList();

            // Mantem a lista de etapas por modelo que possuem percentual preenchido,
            // para ratear a sobra de horas
            etapasComValorPercentualPorModelo = new TreeMap(new Comparator() {
                // Sorts by VALOR from largest to smallest. When two values are equal it returns 1
                // rather than 0, so the TreeMap keeps both entries and new ties land after older
                // ones. For example, inserting 30, 50, 30 iterates as 50, 30, 30. Because it never
                // returns 0, lookups by key do not find entries; the map is only iterated.
                @Override
                public int compare(Object o1, Object o2) {
                    ModeloEtapaVO m1 = (ModeloEtapaVO) o1;
                    ModeloEtapaVO m2 = (ModeloEtapaVO) o2;

                    int comparacaoDesc = m2.getVALOR().compareTo(m1.getVALOR());

                    return comparacaoDesc == 0 ? 1 : comparacaoDesc;
                }
            });

            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // These two counters are filled while montaEtapa and calculaValoresEtapaPercentual run
            // and read when the leftover minutes are split.
            valorEmMinutosHoraProj = 0;
            valorEmMinutosPercProj = 0;

            // Verifica se o valor vai ser calculado com base em "horas restante" ou o total
            calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
        }

        public boolean isProject() {
            return project;
        }

        /**
         * Clears the previous results, then builds the steps and then allocates time. All leaf
         * steps must be built before the percentage values are worked out, because only then is
         * valorEmMinutosHoraProj complete. With an empty percentage map both totals stay 0 and
         * nothing is shared out.
         */
        public void processar() throws Exception {
            etapas.clear();
            etapasComValorPercentualPorModelo.clear();
            equipeProjeto.clear();

            // Monta as etapas a partir do modelo
            for (Iterator ite = etapaRaizModelo.getChildren().iterator(); ite.hasNext();) {
                // Only the root's children become top-level steps; the root itself produces no
                // step.
                etapas.add(montaEtapa((DefaultTreeNode) ite.next()));
            }

            // Calcula o somatório dos percentuais associados a cada etapa
            // e usa o total (TPT) para realizar o cálculo do total de minutos das etapas
            double totalPerc = 0;
            // Works out each percentage step, largest VALOR first, and sums their percentages into
            // totalPerc.
            for (Iterator ite = etapasComValorPercentualPorModelo.entrySet().iterator(); ite.hasNext();) {
                Map.Entry etapaPorModelo = (Map.Entry) ite.next();
                ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) etapaPorModelo.getKey();
                EtapaProjetoVO etapaVO = (EtapaProjetoVO) etapaPorModelo.getValue();
                calculaValoresEtapaPercentual(modeloEtapaVO, etapaVO);
                totalPerc += modeloEtapaVO.getVALOR().doubleValue();
            }

            // Calcula TPT descontando o tempo cujo cálculo (TPC) foi baseado
            // em uma porcentagem do tempo total alocado
            int minutosRestantes = (int) ((totalPerc * (totalMinutosAlocadosProjeto - valorEmMinutosHoraProj) / 100d)) - valorEmMinutosPercProj;
            // Minutes lost to truncation are handed out here. For example, 1009 minutes and three
            // 10% steps: each gets (int)100.9 = 100, so 300 in total, while (int)(30 * 1009 / 100)
            // = 302, leaving 2 minutes.
            if (minutosRestantes > 0) {
                // Se existe saldo, então ratearemos com base na porcentagem representada
                // por cada etapa em relação ao TPT.
                for (Iterator ite = etapasComValorPercentualPorModelo.entrySet().iterator(); ite.hasNext();) {
                    Map.Entry etapaPorModelo = (Map.Entry) ite.next();
                    ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) etapaPorModelo.getKey();
                    EtapaProjetoVO etapaVO = (EtapaProjetoVO) etapaPorModelo.getValue();

                    // Each step's share is rounded up, so in the example ceil(2 * 10 / 100) = 1
                    // minute goes to the first step and 1 to the second, and the third gets none.
                    int minutosADistribuir = (int) Math.ceil(minutosRestantes * modeloEtapaVO.getVALOR().doubleValue() / 100d);

                    // If the rounded share is more than what is left, the step gets only what is
                    // left, so the minutes handed out never exceed minutosRestantes.
                    if ((minutosRestantes - minutosADistribuir) >= 0) {
                        BigDecimal valorMinutos = TimeUtils.time2Minutes(etapaVO.getVALOR().intValue()).add(BigDecimal.valueOf(minutosADistribuir));
                        etapaVO.setVALOR(TimeUtils.minutes2Time(valorMinutos));
                        minutosRestantes -= minutosADistribuir;
                    } else if (minutosRestantes > 0) {
                        BigDecimal valorMinutos = TimeUtils.time2Minutes(etapaVO.getVALOR().intValue()).add(BigDecimal.valueOf(minutosRestantes));
                        etapaVO.setVALOR(TimeUtils.minutes2Time(valorMinutos));
                        minutosRestantes = 0;
                    }

                    // Stops as soon as no whole minute is left, so later steps in the order keep
                    // their computed value.
                    if (minutosRestantes < 1) {
                        return;
                    }
                }
            }
        }

        public void setProject(boolean project) {
            this.project = project;
        }

        /**
         * Monta a instancia de EtapaProjeto a partir do modelo de etapa
         */
        private EtapaProjetoVO montaEtapa(DefaultTreeNode noEtapa) throws Exception {
            // Builds one EtapaProjeto from a tree node and, through recursion, all of its
            // sub-steps. Model properties are copied first, and the model number is kept in the
            // transient ETAPA_MODELO and NUMMODELO properties. Leaf steps carry the time value,
            // services, inputs and team; parent steps get VALOR zero and no supplements.
            ModeloEtapaVO modeloEtapaVO = (ModeloEtapaVO) noEtapa.getNodeVO();
            EtapaProjetoVO etapaVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("EtapaProjeto", EtapaProjetoVO.class);
            ((DynamicVO) modeloEtapaVO).copyPersistentPropertiesTo((DynamicVO) etapaVO);

            ((DynamicVO) etapaVO).setAceptTransientProperties(true);
            ((DynamicVO) etapaVO).setProperty("ETAPA_MODELO", modeloEtapaVO.getNUMMODELO());
            ((DynamicVO) etapaVO).setProperty("NUMMODELO", modeloEtapaVO.getNUMMODELO());

            // A supplied tree already has its own numbering and planned dates, so they are kept; a
            // model-based step gets its number from the defaults or from later insert handling.
            if (project) {
                etapaVO.setNUMETAPA(modeloEtapaVO.getNUMMODELO());
                etapaVO.setNUMETAPAPAI(modeloEtapaVO.getNUMMODELOPAI());

                DynamicVO voModelo = (DynamicVO) modeloEtapaVO;

                etapaVO.setDTCEDOINIPREV((Timestamp) voModelo.getProperty("DTCEDOINIPREV"));
                etapaVO.setDTTARDEINIPREV((Timestamp) voModelo.getProperty("DTTARDEINIPREV"));
                etapaVO.setDTCEDOFIMPREV((Timestamp) voModelo.getProperty("DTCEDOFIMPREV"));
                etapaVO.setDTTARDEFIMPREV((Timestamp) voModelo.getProperty("DTTARDEFIMPREV"));
                etapaVO.setCHAVEIMP((BigDecimal) voModelo.getProperty("CHAVEIMP"));
                etapaVO.setOBSERVACAO(voModelo.asString("OBSERVACAO"));
                etapaVO.setEtapaPredecessora((Collection) voModelo.getProperty("predecessoras"));
            }

            // Only leaf steps hold time and resources, so only they count toward the time split.
            if (noEtapa.getChildren().isEmpty()) {
                // With the hours-remaining setting, percentage steps are queued for processar, and
                // hour steps only add their minutes to the fixed total, whose size the percentage
                // base depends on.
                if (calcHorasRestanteProj) {
                    // Calcula a porcentagem quando houver esse valor e não soma ela na hora.
                    if ("P".equals(modeloEtapaVO.getTIPVALOR())) {
                        etapasComValorPercentualPorModelo.put(modeloEtapaVO, etapaVO);
                    } else {
                        // Em face de precisões aritméticas verificadas com divisão de horas não inteiras (por exemplo, horas fracionadas)
                        // vamos trabalhar com minutos para o cáclulo dos percentuais de cada etapa.
                        valorEmMinutosHoraProj += TimeUtils.time2Minutes(modeloEtapaVO.getVALOR()).intValue();
                    }
                } else {
                    // Without that setting, a percentage leaf is converted right away on the whole
                    // project time. For example, 25% of 6000 minutes gives 1500 minutes, and with
                    // VLRSUPLEMENTA 10 the supplement cap is 150 minutes.
                    if ("P".equals(modeloEtapaVO.getTIPVALOR())) {
                        // Converte percentual do total de horas do projeto em minutos
                        int valorEmMinutosEtapa = (int) (totalMinutosAlocadosProjeto * modeloEtapaVO.getVALOR().doubleValue() / 100d);

                        // Converte e atribui minutos em horas e minutos
                        ((DynamicVO) etapaVO).setProperty("VALOR", TimeUtils.minutes2Time(valorEmMinutosEtapa));

                        // Conforme o percentual de horas efetivamente preenchidas na etapa
                        // as horas suplementares podem variar dentro desse intervalo.
                        if ("S".equals(modeloEtapaVO.getSUPLEMENTA())) {
                            // A null supplement percentage counts as zero, which gives a zero cap.
                            double percentualSuplementa = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTA()).doubleValue();
                            int maximoSuplementaEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementa / 100d);
                            ((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTA", TimeUtils.minutes2Time(maximoSuplementaEmMinutos));
                        }

                        if ("S".equals(modeloEtapaVO.getSUPLEMENTADO())) {
                            double percentualSuplementado = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTADO()).doubleValue();
                            int maximoSuplementadoEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementado / 100d);
                            ((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTADO", TimeUtils.minutes2Time(maximoSuplementadoEmMinutos));
                        }
                    }
                }

                // Services, inputs and team are copied from the model step into new child VOs of
                // this project step.
                Collection servicos = new ArrayList();
                Collection equipe = new ArrayList();

                // Insumo da etapa, para controle de integracao com sistema de
                // estoque.
                Collection insumos = new ArrayList();

                // Servicos
                Collection servicosAdicionais = modeloEtapaVO.getServicoModEtapa();
                if (servicosAdicionais != null) {
                    for (Iterator ite = servicosAdicionais.iterator(); ite.hasNext();) {
                        DynamicVO servModVO = (DynamicVO) ite.next();
                        DynamicVO servVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ServicoEtapa");
                        servModVO.copyPersistentPropertiesTo(servVO);
                        servicos.add(servVO);
                    }
                }
                etapaVO.setServicoEtapa(servicos);

                // Copia insumos do modelo.
                Collection insumosModeloEtapa = modeloEtapaVO.getInsumoModeloEtapa();
                if (insumosModeloEtapa != null) {
                    for (Iterator ite = insumosModeloEtapa.iterator(); ite.hasNext();) {
                        DynamicVO insumoModeloEtapaVO = (DynamicVO) ite.next();
                        DynamicVO insumoEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InsumoEtapa");
                        insumoModeloEtapaVO.copyPersistentPropertiesTo(insumoEtapaVO);
                        // SEQUENCIA and the primary key are cleared so each copied input carries
                        // no key from the model row.
                        insumoEtapaVO.setProperty("SEQUENCIA", null);
                        insumoEtapaVO.setPrimaryKey(null);

                        insumos.add(insumoEtapaVO);
                    }
                }
                etapaVO.setInsumoEtapa(insumos);

                // Recursos/Equipe
                Collection recursos = modeloEtapaVO.getRecursoModEtapa();
                if (recursos != null) {
                    for (Iterator ite = recursos.iterator(); ite.hasNext();) {
                        DynamicVO recModVO = (DynamicVO) ite.next();

                        // Only resource types that name a CODUSU become team members; role-only
                        // resources without a user are skipped.
                        DynamicVO tipoFuncaoVO = (DynamicVO) recModVO.getProperty("TipoRecurso");
                        BigDecimal codUsu = (BigDecimal) tipoFuncaoVO.getProperty("CODUSU");
                        // Each user with a role goes onto this step's team. The first time a
                        // (CODUSU, CODTIPFUNCAO) pair appears, it is also added to the project
                        // team.
                        if (codUsu != null) {
                            DynamicVO equipeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
                            recModVO.copyPersistentPropertiesTo(equipeVO);
                            equipeVO.setProperty("CODUSU", tipoFuncaoVO.getProperty("CODUSU"));
                            equipe.add(equipeVO);

                            EntityPrimaryKey membroEquipeProjeto = new EntityPrimaryKey(new Object[]{
                                    equipeVO.getProperty("CODUSU"),
                                    equipeVO.getProperty("CODTIPFUNCAO")});

                            // Later steps with the same user and role do not replace the first
                            // EquipeProjeto entry.
                            if (!equipeProjeto.containsKey(membroEquipeProjeto)) {
                                DynamicVO equipeProjetoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeProjeto");
                                equipeVO.copyPersistentPropertiesTo(equipeProjetoVO);

                                equipeProjeto.put(membroEquipeProjeto, equipeProjetoVO);
                            }
                        }
                    }
                }
                etapaVO.setEquipeEtapa(equipe);
            } else {
                // A parent step takes its time from its children, so its own value is zero and
                // supplements are off.
                etapaVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
                etapaVO.setSUPLEMENTA("N");
                etapaVO.setSUPLEMENTADO("N");
            }

            // Sub-etapas
            Collection subEtapas = new ArrayList();
            // Builds the sub-steps depth-first in the node's child order.
            for (Iterator ite = noEtapa.getChildren().iterator(); ite.hasNext();) {
                subEtapas.add(montaEtapa((DefaultTreeNode) ite.next()));
            }

            etapaVO.setEtapaProjeto(subEtapas);

            return etapaVO;
        }

        /**
         * Sets a percentage step's minutes on the base left after fixed-hour steps and adds them
         * to valorEmMinutosPercProj. For example, 6000 project minutes with 1200 in hour steps
         * leaves 4800, and 25% gives (int)1200.0 = 1200 minutes. Truncation here is what leaves
         * the minutes that processar later shares out.
         */
        private void calculaValoresEtapaPercentual(ModeloEtapaVO modeloEtapaVO, EtapaProjetoVO etapaVO) {
            // Converte percentual do total de horas do projeto em minutos, considerando a diferenca de valores de etapas calculadas por horas.
            int valorEmMinutosEtapa = (int) ((totalMinutosAlocadosProjeto - valorEmMinutosHoraProj) * modeloEtapaVO.getVALOR().doubleValue() / 100d);

            // Vamos acumulando o tempo destinado as etapas preenchidas com %, para depois usar esse valor nas contas de tempo e rateio
            valorEmMinutosPercProj += valorEmMinutosEtapa;

            // Converte e atribui minutos em horas e minutos
            ((DynamicVO) etapaVO).setProperty("VALOR", TimeUtils.minutes2Time(valorEmMinutosEtapa));

            // Conforme o percentual de horas efetivamente preenchidas na etapa
            // as horas suplementares podem variar dentro desse intervalo.
            if ("S".equals(modeloEtapaVO.getSUPLEMENTA())) {
                // Supplement caps are percentages of this step's minutes; in the example,
                // VLRSUPLEMENTA 10 gives 120 minutes, and a null value counts as zero.
                double percentualSuplementa = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTA()).doubleValue();
                int maximoSuplementaEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementa / 100d);
                ((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTA", TimeUtils.minutes2Time(maximoSuplementaEmMinutos));
            }

            if ("S".equals(modeloEtapaVO.getSUPLEMENTADO())) {
                double percentualSuplementado = BigDecimalUtil.getValueOrZero(modeloEtapaVO.getVLRSUPLEMENTADO()).doubleValue();
                int maximoSuplementadoEmMinutos = (int) (valorEmMinutosEtapa * percentualSuplementado / 100d);
                ((DynamicVO) etapaVO).setProperty("VLRSUPLEMENTADO", TimeUtils.minutes2Time(maximoSuplementadoEmMinutos));
            }
        }
    }

    /**
     * Loads the order header (CabecalhoNota) by NUNOTA and returns its related CentroResultado VO,
     * whose CODCENCUS beforeInsert copies into the project.
     */
    private DynamicVO getCentroResultadoVO(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        return notaVO.asDymamicVO("CentroResultado");
    }

    /**
     * Checks the new partner only against the first linked order (PedidoProjeto); with no linked
     * order it accepts any partner. A different CODPARC on that order's header is refused, and
     * both partner codes are shown in the message.
     */
    private void validaAlteracaoParceiro(DynamicVO projetoVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            BigDecimal nuNota = null;

            // The loop breaks after its first pass, so only the first order in iteration order is
            // used.
            Collection<DynamicVO> pedidosFap = projetoVO.asCollection("PedidoProjeto");
            if ((pedidosFap != null) && (!pedidosFap.isEmpty())) {
                for (Iterator pedidosIterator = pedidosFap.iterator(); pedidosIterator.hasNext(); ) {
                    DynamicVO pedFapVO = (DynamicVO) pedidosIterator.next();
                    nuNota = (BigDecimal) pedFapVO.asBigDecimal("NUNOTA");
                    break;
                }
            }

            if (nuNota != null) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                // compareTo compares numeric value regardless of scale, so 10 and 10.0 are treated
                // as the same partner.
                if (cabVO.asBigDecimal("CODPARC").compareTo(projetoVO.asBigDecimal("CODPARC")) != 0) {
                    throw new Exception("Parceiro do FAP (" + projetoVO.asBigDecimal("CODPARC") + ") diferente do parceiro dos pedidos (" + cabVO.asBigDecimal("CODPARC") + ").");
                }
            }
        } catch (Exception e) {
            // Any failure, including the mismatch above, is rethrown as a plain Exception that
            // carries only the message, which beforeUpdate then passes to
            // PersistenceException.throwMe.
            throw new Exception(e.getMessage());
        }
    }
}
