/*
 * Service-order back end exposed as a session bean. Nearly every public method opens a Jape
 * session, works through the inherited dwfEntityFacade or raw SQL on a JdbcWrapper, and closes
 * everything in finally, turning failures into MGEModelException, many through the rolling-back
 * helpers. Order saving runs incluirAlterarOrdemServico, then incluirAlterarCabOS, then
 * incluirAlterarItemOS, which also covers forwarding, closing and SLA recalculation. The pre-sale
 * path clones a model sales note and adds items to it. User relationships are edited through three
 * virtual datasources opened in ejbCreate. Their observers write RelacionamentoUsuario rows for
 * the user that populateDsvRelUsuarios stored in the model session, so that call must come before
 * any insert or remove.
 */
package br.com.meldaria.mgeserv.model.facades;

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
import br.com.meldaria.mgeserv.model.helpper.ErroReclassificarOS;
import br.com.meldaria.mgeserv.model.sla.SLAHelpper;
import br.com.meldaria.mgeserv.model.sla.SLAUtil;
import br.com.meldaria.mgeserv.model.utils.AgendamentoHelper;
import br.com.meldaria.mgeserv.model.utils.FiltroAgendamento;
import br.com.meldaria.mgeserv.model.utils.ListaAgendamento;
import br.com.meldaria.mgeserv.model.utils.PedidoUtil;
import br.com.meldaria.mgeserv.model.utils.TipoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Declared abstract and implementing SessionBean. It relies on dwfEntityFacade, authInfo and ctx,
 * which are not declared in this class, and on helpers such as setupContext, initialize and
 * getUsuarioVO. Each public method manages its own JapeSession handle, so the methods can be
 * called independently.
 */
public abstract class OrdemServicoFacadeBean extends AbstractMGEFacade implements SessionBean {

    /**
     * Opened once per bean instance in ejbCreate, keyed by the authentication id.
     * populateDsvRelUsuarios clears and refills it. UsuariosGerenciadosVDSObserver writes its
     * edits back.
     */
    private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvUsuariosGerenciados;
    /**
     * Holds rows where the edited user is CODUSUREL with TIPO 'G'. Edits are written back by
     * UsuariosGerentesVDSObserver.
     */
    private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvUsuariosGerentes;
    /**
     * Holds rows where the edited user is CODUSU with TIPO 'F'. Edits are written back by
     * UsuariosMembrosFilaVDSObserver.
     */
    private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvUsuariosMembrosFila;

    /**
     * Writes a new DTVAL onto each given CabecalhoNota VO and saves it through the entity found by
     * the VO's own primary key. Items are handled one by one. The first one that fails, including
     * a null dtValidade, is handed to throwMGEModelExceptionRollingBack inside the loop.
     */
    public void alterarDataValidade(Collection itens, Timestamp dtValidade) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Iterator ite = itens.iterator();
            while (ite.hasNext()) {
                DynamicVO vo = (DynamicVO) ite.next();
                try {
                    // The timestamp is passed through TimeUtils.clearTime before it is stored, so
                    // every item in the batch gets the same normalized value.
                    vo.setProperty("DTVAL", new Timestamp(TimeUtils.clearTime(dtValidade.getTime())));
                    // The VO is written back through a freshly found entity. The item must
                    // therefore carry a valid EntityPrimaryKey, or the lookup fails and the batch
                    // ends there.
                    PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", (EntityPrimaryKey) vo.getPrimaryKey());
                    entity.setValueObject((EntityVO) vo);
                } catch (Exception e) {
                    throwMGEModelExceptionRollingBack(e);
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a summary map for one sales note from three sources: the latest execution among its
     * OS items, the summed time spent, and the negotiated service time. Each key is put only when
     * its source yields something. A note with no OS items gives a map with at most a null
     * "tempoGasto" and possibly "tempoTotalNeg".
     */
    public Map calcularResultadoOSPedido(BigDecimal nuNota) throws MGEModelException {
        Map result = new HashMap();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // Grouping by user, OS and item and then ordering by MAX(INICEXEC) descending makes
            // the first row the most recently started item. Only that row is read below.
            StringBuffer buf = new StringBuffer("SELECT MAX(ITE.INICEXEC), ITE.NUMOS, ITE.NUMITEM, USU.NOMEUSU FROM TCSITE ITE INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU) ");
            buf.append("INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
            buf.append("WHERE OSE.NUNOTA = ? GROUP BY USU.NOMEUSU, ITE.NUMOS, ITE.NUMITEM ORDER BY 1 DESC ");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, nuNota);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result.put("ultDtExec", rs.getTimestamp(1));
                result.put("ultNumOS", rs.getBigDecimal(2));
                result.put("ultItem", rs.getBigDecimal(3));
                result.put("ultExecutante", rs.getString(4));
            }

            // SUM over no matching rows still returns one row with a null value, so "tempoGasto"
            // can be present but null.
            ps = jdbcWrapper.getPreparedStatement("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) WHERE OSE.NUNOTA = ? ");
            ps.setBigDecimal(1, nuNota);
            rs = ps.executeQuery();
            if (rs.next()) {
                result.put("tempoGasto", rs.getBigDecimal(1));
            }

            // Two system parameters feed PedidoUtil. A null "grupo.servicos.software" would fail
            // on intValue and reach the catch as a model exception.
            String paramVolumeServico = (String) ParameterAdapter.getParameter("volume.referencial.servico");
            BigDecimal grupoServicos = (BigDecimal) ParameterAdapter.getParameter("grupo.servicos.software");
            int tempo = PedidoUtil.getTotalServicosNegociado(nuNota.intValue(), grupoServicos.intValue(), paramVolumeServico);
            // Zero or a negative total leaves "tempoTotalNeg" absent. A positive minute count, say
            // 90, goes through minutes2Time and is stored only in displayable form.
            if (tempo > 0) {
                result.put("tempoTotalNeg", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempo)));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * True only when the contract row exists and its NUSLA is filled. A missing contract and a
     * null NUSLA both give false.
     */
    public boolean contratoTemSLA(BigDecimal numContrato) throws MGEModelException {
        JdbcWrapper jdbcWrapper = null;
        boolean result = false;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT NUSLA FROM TCSCON WHERE NUMCONTRATO = ?");
            ps.setBigDecimal(1, numContrato);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal(1) != null;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Copies a registered partner, with address parts read through the relation paths Endereco,
     * Bairro and Cidade, into a new ParceiroProspect. It also turns every partner contact into a
     * ContatoProspect nested under it. The generated CODPAP is returned. The trailing null return
     * is reached only if the rollback helper returns without throwing.
     */
    public BigDecimal criarParceiroProspect(BigDecimal codParc) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
            // The explicit check gives a readable message for a null lookup result. It is thrown
            // as IllegalStateException inside the try, so it reaches the caller through the
            // rollback helper.
            if (parceiroVO == null) {
                throw new IllegalStateException("Parceiro de código '" + codParc + "' não existe.");
            }

            DynamicVO newParceiroProspectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");
            newParceiroProspectVO.setProperty("NOMEPAP", parceiroVO.getProperty("NOMEPARC"));
            newParceiroProspectVO.setProperty("RAZAOSOCIAL", parceiroVO.getProperty("RAZAOSOCIAL"));
            newParceiroProspectVO.setProperty("CODPARC", parceiroVO.getProperty("CODPARC"));
            newParceiroProspectVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
            newParceiroProspectVO.setProperty("TIPPESSOA", parceiroVO.asString("TIPPESSOA"));
            newParceiroProspectVO.setProperty("CGC_CPF", parceiroVO.getProperty("CGC_CPF"));
            // DTCAD is the moment of conversion, not the partner's own registration date.
            newParceiroProspectVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));
            newParceiroProspectVO.setProperty("ENDERECO", parceiroVO.getProperty("Endereco.NOMEEND"));
            newParceiroProspectVO.setProperty("NUMEND", parceiroVO.getProperty("NUMEND"));
            newParceiroProspectVO.setProperty("COMPLEMENTO", parceiroVO.getProperty("COMPLEMENTO"));
            newParceiroProspectVO.setProperty("NOMEBAI", parceiroVO.getProperty("Bairro.NOMEBAI"));
            newParceiroProspectVO.setProperty("NOMECID", parceiroVO.getProperty("Cidade.NOMECID"));
            newParceiroProspectVO.setProperty("CODUF", parceiroVO.getProperty("Cidade.UF"));
            newParceiroProspectVO.setProperty("TELEFONE", parceiroVO.getProperty("TELEFONE"));

            // Contacts come from the partner VO's "Contato" relation. Each one is rebuilt from a
            // default ContatoProspect instance, so fields not copied here keep the entity's
            // defaults.
            Collection contatosVOs = (Collection) parceiroVO.getProperty("Contato");
            Collection newContatosProspectVOs = new ArrayList();
            Iterator ite = contatosVOs.iterator();
            while (ite.hasNext()) {
                DynamicVO contatoVO = (DynamicVO) ite.next();
                DynamicVO newContatoProspectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContatoProspect");
                newContatoProspectVO.setProperty("NOMECONTATO", contatoVO.getProperty("NOMECONTATO"));
                newContatoProspectVO.setProperty("APELIDO", contatoVO.getProperty("APELIDO"));
                newContatoProspectVO.setProperty("CARGO", contatoVO.getProperty("CARGO"));
                newContatoProspectVO.setProperty("EMAIL", contatoVO.getProperty("EMAIL"));
                newContatoProspectVO.setProperty("TELEFONE", contatoVO.getProperty("TELEFONE"));

                BigDecimal ramal = (BigDecimal) contatoVO.getProperty("RAMAL");
                // The prospect stores RAMAL as text. A numeric 12 becomes "12", and a missing
                // extension becomes "" rather than null.
                newContatoProspectVO.setProperty("RAMAL", ramal != null ? ramal.toString() : "");

                newContatoProspectVO.setProperty("CELULAR", contatoVO.getProperty("CELULAR"));
                newContatosProspectVOs.add(newContatoProspectVO);
            }
            // Nesting the contact list under "ContatoProspect" lets the single createEntity call
            // below persist header and contacts together.
            newParceiroProspectVO.setProperty("ContatoProspect", newContatosProspectVOs);

            PersistentLocalEntity entity = dwfEntityFacade.createEntity("ParceiroProspect", (EntityVO) newParceiroProspectVO);
            DynamicVO parceiroProspectVO = (DynamicVO) entity.getValueObject();
            return (BigDecimal) parceiroProspectVO.getProperty("CODPAP");
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Thin wrapper that gives RelacionamentoUsuarioUtils.ehGerenteServicos an open Jape session.
     * The trailing false is reached only if throwMe returns normally.
     */
    public boolean ehGerenteServicos(BigDecimal codUsu) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return RelacionamentoUsuarioUtils.ehGerenteServicos(codUsu);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return false;
    }

    /**
     * Bean creation. The steps must stay in this order. initialize(authInfo) runs before the
     * observers are built because each observer reads authInfo when it is constructed to fetch its
     * ModelSession. All three datasources are opened before any observer is attached. Any failure
     * becomes a CreateException through throwCreationException.
     */
    public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            initialize(authInfo);
            DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
            // The datasources are opened per authentication id, so each logged-in session edits
            // its own copy of the relationship lists.
            dsvUsuariosMembrosFila = dsv.open("dsvFilaUsuariosMembros", authInfo.getAuthenticationID());
            dsvUsuariosGerentes = dsv.open("dsvUsuariosGerentes", authInfo.getAuthenticationID());
            dsvUsuariosGerenciados = dsv.open("dsvUsuariosGerenciados", authInfo.getAuthenticationID());
            dsv.setDatasourceObserver(dsvUsuariosMembrosFila, new UsuariosMembrosFilaVDSObserver());
            dsv.setDatasourceObserver(dsvUsuariosGerentes, new UsuariosGerentesVDSObserver());
            dsv.setDatasourceObserver(dsvUsuariosGerenciados, new UsuariosGerenciadosVDSObserver());
        } catch (Exception e) {
            throwCreationException(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * setupContext runs before AgendamentoHelper is built so the helper works inside the prepared
     * context. The helper receives this bean's authInfo and does the actual search.
     */
    public ListaAgendamento getAgendamentos(FiltroAgendamento filtro) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext();
            AgendamentoHelper helper = new AgendamentoHelper(authInfo);
            return helper.buscaAgendamentos(filtro);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Turns a batch of notification keys into a ';'-joined list of distinct sound file names. A
     * notification is consumed (removed) only when the logged user executes its OS item. When the
     * executor is a queue the user can access, the file is returned but the row is kept. Keys
     * whose notification or item no longer exist are skipped silently.
     */
    public String getArquivosNotificacao(Collection chaves) throws MGEModelException {
        StringBuffer arquivosNotificacao = new StringBuffer();
        JapeSession.SessionHandle hnd = null;
        // A LinkedHashMap with null values serves as an insertion-ordered set. Keys a.wav, b.wav,
        // a.wav produce "a.wav;b.wav".
        Map arquivosSons = new LinkedHashMap();
        try {
            hnd = JapeSession.open();
            PersistentLocalEntity entity = null;
            Iterator ite = chaves.iterator();
            while (ite.hasNext()) {
                EntityPrimaryKey pk = (EntityPrimaryKey) ite.next();
                try {
                    entity = dwfEntityFacade.findEntityByPrimaryKey("NotificacaoSonora", pk);

                    DynamicVO vo = (DynamicVO) entity.getValueObject();
                    String arquivo = (String) vo.getProperty("ARQSOM");

                    // The same primary key is used for both NotificacaoSonora and
                    // ItemOrdemServico, so a notification shares its key shape with the OS item it
                    // belongs to.
                    DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", pk);
                    int codExecutante = ((BigDecimal) itemVO.getProperty("CODUSU")).intValue();
                    int codUsuLogado = getUsuarioVO().getCODUSU().intValue();

                    if (codExecutante == codUsuLogado) {
                        dwfEntityFacade.removeEntity("NotificacaoSonora", pk);
                        arquivosSons.put(arquivo, null);
                    } else if (RelacionamentoUsuarioUtils.ehUmaFila(codExecutante) && RelacionamentoUsuarioUtils.temAcessoEmFila(codExecutante, codUsuLogado)) {
                        arquivosSons.put(arquivo, null);
                    }
                } catch (FinderException ignored) {
                }
            }

            Iterator iter = arquivosSons.keySet().iterator();
            while (iter.hasNext()) {
                String nomeArquivo = (String) iter.next();
                arquivosNotificacao.append(nomeArquivo);
                // The separator is appended only between names, so a single file has no trailing
                // ';' and an empty batch gives "".
                if (iter.hasNext()) {
                    arquivosNotificacao.append(';');
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, not just Exception, so errors raised inside the entity layer
            // also go through the rolling-back helper.
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return arquivosNotificacao.toString();
    }


    /**
     * Returns every OcorrenciaOS row as VOs. A finder with a null condition applies no filter.
     */
    public Collection getMotivos() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection result = new ArrayList();
        try {
            hnd = JapeSession.open();
            FinderWrapper finder = new FinderWrapper("OcorrenciaOS", null);
            result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Flattens getMotivosServico into code-to-description pairs. The LinkedHashMap keeps the
     * query's ORDER BY DESCROCOROS. A repeated code would keep the last description.
     */
    public Map<String, String> getMotivosServicoAsMap(BigDecimal codServico) throws MGEModelException {
        Map<String, String> motivosMap = new LinkedHashMap<String, String>();

        Collection motivos = getMotivosServico(codServico);
        Iterator ite = motivos.iterator();
        while (ite.hasNext()) {
            Map<String, String> motivo = (Map) ite.next();
            motivosMap.put(motivo.get("CODOCOROS"), motivo.get("DESCROCOROS"));
        }

        return motivosMap;
    }

    /**
     * Lists the motives allowed for a product. With a null code every TCSOOS row comes back.
     * Otherwise the product's MOTIVOINCEXC decides: null or 'N' allows all, 'I' allows only
     * motives listed for it in TCSSEM, and 'E' allows all except those listed. An unknown product
     * makes the outer EXISTS fail and returns an empty list.
     */
    public Collection getMotivosServico(BigDecimal codServico) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        Collection motivos = new ArrayList();
        StringBuffer select = new StringBuffer("");
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            if (null == codServico) {
                select.append(" SELECT OOS.CODOCOROS, OOS.DESCROCOROS FROM TCSOOS OOS ");
            } else {
                select.append(" SELECT OOS.CODOCOROS, OOS.DESCROCOROS FROM TCSOOS OOS WHERE ");
                // The single '?' exists only in this branch. That is why the parameter below is
                // bound only when codServico is not null.
                select.append(" EXISTS(  SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = ?  AND ");
                select.append(" ( (PRO.MOTIVOINCEXC IS NULL OR PRO.MOTIVOINCEXC = 'N') OR ((PRO.MOTIVOINCEXC = 'I' AND ");
                select.append(" EXISTS( SELECT 1 FROM TCSSEM SEM2 WHERE SEM2.CODPROD = PRO.CODPROD ");
                select.append(" AND SEM2.CODOCOROS = OOS.CODOCOROS))OR ( PRO.MOTIVOINCEXC = 'E' AND ");
                select.append(" NOT EXISTS( SELECT 1 FROM TCSSEM SEM2 WHERE SEM2.CODPROD = PRO.CODPROD ");
                select.append(" AND  SEM2.CODOCOROS = OOS.CODOCOROS)))) ) ");
            }

            // ORDER BY is appended after either branch, so both variants come out sorted by
            // description.
            select.append(" ORDER BY OOS.DESCROCOROS");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(select.toString());

            if (null != codServico) {
                pstm.setBigDecimal(1, codServico);
            }

            ResultSet rset = pstm.executeQuery();
            while (rset.next()) {
                // Each row becomes a small map keyed CODOCOROS and DESCROCOROS.
                // getMotivosServicoAsMap reads exactly these keys.
                Map result = new HashMap();
                result.put("CODOCOROS", rset.getString(1));
                result.put("DESCROCOROS", rset.getString(2));
                motivos.add(result);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return motivos;
    }


    /**
     * Reads the user's INTEIRO values for four fixed TSIPAR keys into a map keyed by CHAVE. A key
     * with no row for this user is absent rather than null. A non-null PARCF2 additionally
     * resolves the partner and adds its name as "NOMEPARCEIRO".
     */
    public Map getParametrosUsuario(BigDecimal codUsuario) throws MGEModelException {
        Map parans = new HashMap();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            String select = "SELECT CHAVE, INTEIRO FROM TSIPAR WHERE CHAVE IN " + "('PARCF2','DIASFUTURO','DIASRETROACAO','LOCALPADRAO') AND " + "CODUSU = ?";
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(select);

            pstm.setBigDecimal(1, codUsuario);
            ResultSet rset = pstm.executeQuery();
            while (rset.next()) {
                String chave = rset.getString(1);
                BigDecimal valor = rset.getBigDecimal(2);

                parans.put(chave, valor);

                if ("PARCF2".equals(chave) && valor != null) {
                    // The partner lookup sits inside the result loop. A PARCF2 value pointing to a
                    // missing partner aborts the whole read through the catch, even after other
                    // keys were collected.
                    ParceiroVO vo = (ParceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", valor, ParceiroVO.class);
                    parans.put("NOMEPARCEIRO", vo.getNOMEPARC());
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return parans;
    }



    /**
     * Returns every SituacaoSubOs row reduced to a map with CODSIT and DESCRICAO. Callers get
     * plain maps instead of VOs.
     */
    public Collection getSituacaoSubOs() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection result = new ArrayList();
        try {
            hnd = JapeSession.open();
            FinderWrapper finder = new FinderWrapper("SituacaoSubOs", null);

            Collection collectionSituacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            Iterator iter = collectionSituacao.iterator();
            DynamicVO vo;
            while (iter.hasNext()) {
                vo = (DynamicVO) iter.next();
                Map situacao = new HashMap();
                situacao.put("CODSIT", vo.getProperty("CODSIT"));
                situacao.put("DESCRICAO", vo.getProperty("DESCRICAO"));
                result.add(situacao);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Same flattening as getMotivosServicoAsMap, applied to status rows. It keys on "CODITS", the
     * name getStatusServico uses for the CODSIT column.
     */
    public Map<String, String> getStatusServicoAsMap(BigDecimal codServico) throws MGEModelException {
        Map<String, String> statusMap = new LinkedHashMap<String, String>();

        Collection statusList = getStatusServico(codServico);

        Iterator ite = statusList.iterator();
        while (ite.hasNext()) {
            Map<String, String> status = (Map) ite.next();
            statusMap.put(status.get("CODITS"), status.get("DESCRICAO"));
        }

        return statusMap;
    }

    /**
     * Status counterpart of getMotivosServico, using TCSITS, the product's STATUSINCEXC flag and
     * TCSSES with the same null/'N', 'I' and 'E' rules. The selected CODSIT column is stored under
     * the map key "CODITS".
     */
    public Collection getStatusServico(BigDecimal codServico) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        Collection motivos = new ArrayList();
        StringBuffer select = new StringBuffer("");
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            if (null == codServico) {
                select.append(" SELECT ITS.CODSIT, ITS.DESCRICAO FROM TCSITS ITS ");
            } else {
                select.append(" SELECT ITS.CODSIT, ITS.DESCRICAO FROM TCSITS ITS WHERE ");
                select.append(" EXISTS(  SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = ?  AND ");
                select.append(" ( (PRO.STATUSINCEXC IS NULL OR PRO.STATUSINCEXC = 'N') OR ((PRO.STATUSINCEXC = 'I' AND ");
                select.append(" EXISTS( SELECT 1 FROM TCSSES SES2 WHERE SES2.CODPROD = PRO.CODPROD ");
                select.append(" AND SES2.CODSIT = ITS.CODSIT)) OR ( PRO.STATUSINCEXC = 'E' AND ");
                select.append(" NOT EXISTS( SELECT 1 FROM TCSSES SES2 WHERE SES2.CODPROD = PRO.CODPROD ");
                select.append(" AND  SES2.CODSIT = ITS.CODSIT)))) ) ");
            }

            select.append(" ORDER BY ITS.DESCRICAO");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(select.toString());

            if (null != codServico) {
                pstm.setBigDecimal(1, codServico);
            }

            ResultSet rset = pstm.executeQuery();
            while (rset.next()) {
                Map result = new HashMap();
                // Callers must read the status code as "CODITS", not "CODSIT".
                result.put("CODITS", rset.getString(1));
                result.put("DESCRICAO", rset.getString(2));
                motivos.add(result);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return motivos;
    }

    /**
     * Maps a product's TIPCONTEST code to a TipoControle with the code, a display description and,
     * for 'S', the selectable values. 'O' is rejected with an exception. Any other code, including
     * null, leaves the description null.
     */
    public TipoControle getTipoControlePorProduto(BigDecimal codProd) throws MGEModelException {
        TipoControle tpControle = new TipoControle();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext();

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
            String tipContest = (String) produtoVO.getProperty("TIPCONTEST");
            tpControle.setTipo(tipContest);
            // Default description used by the 'I', 'N' and 'E' branches. For 'I' and 'E' it
            // applies only when TITCONTEST is empty.
            String titulo = "Controle";
            String descricao = null;
            if ("I".equals(tipContest)) {
                String titControle = StringUtils.getEmptyAsNull((String) produtoVO.getProperty("TITCONTEST"));
                if (titControle != null) {
                    descricao = titControle;
                } else {
                    descricao = titulo;
                }
            } else if ("L".equals(tipContest)) {
                descricao = "Lote";
            } else if ("N".equals(tipContest)) {
                descricao = titulo;
            } else if ("P".equals(tipContest)) {
                descricao = "Parceiros";
            } else if ("S".equals(tipContest)) {
                // For 'S' the description is TITCONTEST with no fallback, so an empty title yields
                // a null description.
                descricao = StringUtils.getEmptyAsNull((String) produtoVO.getProperty("TITCONTEST"));
                String lisContest = StringUtils.getEmptyAsNull((String) produtoVO.getProperty("LISCONTEST"));
                if (lisContest != null) {
                    // LISCONTEST holds one value per line. "A\nB" becomes the list [A, B]. A
                    // "\r\n" line end would leave the '\r' on each value.
                    String[] lista = lisContest.split("\n");
                    tpControle.setLista(Arrays.asList(lista));
                }
            } else if ("V".equals(tipContest)) {
                descricao = "Data";
            } else if ("E".equals(tipContest)) {
                String titControle = StringUtils.getEmptyAsNull((String) produtoVO.getProperty("TITCONTEST"));
                if (titControle != null) {
                    descricao = titControle;
                } else {
                    descricao = titulo;
                }
            } else if ("O".equals(tipContest)) {
                throw new IllegalArgumentException("Tipo 'Ótica' não implementado");
            }
            tpControle.setDescricao(descricao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return tpControle;
    }

    /**
     * Builds the salesperson tree rooted at the logged user's salesperson, optionally filtered by
     * cost center. The parameter is read before the try, so a failure there escapes unwrapped as a
     * plain Exception. Both SQL variants take a single parameter, the parent's CODVEND, which
     * ArvoreVendedores binds once per node.
     */
    public DefaultTreeNode getTreeVendedores(BigDecimal codigoCentroCusto) throws MGEModelException, Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        DefaultTreeNode rootNode = null;

        boolean utilizaUsuarioPrevenda = (Boolean) MGECoreParameter.getParameter("os.utiliza.relacionamento.usuario.prevenda");

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // When the user has no linked salesperson this is zero, and the tree is rooted at code
            // 0.
            BigDecimal codigoVendedor = getVendedorUsuLogado();

            StringBuffer sqlBuf;
            // With the pre-sale parameter on, children are found through TCSRUS rows of TIPO 'G'
            // linking the parent's user to related users, without ordering. Otherwise they are the
            // active salespeople whose CODGER equals the parent, ordered by code.
            if (utilizaUsuarioPrevenda) {
                sqlBuf = new StringBuffer();
                sqlBuf.append(" SELECT ");
                sqlBuf.append(" VENREL.CODVEND, ");
                sqlBuf.append(" VENREL.APELIDO, ");
                sqlBuf.append(" VENREL.CODCENCUSPAD, ");
                sqlBuf.append(" CUS.DESCRCENCUS ");
                sqlBuf.append(" FROM ");
                sqlBuf.append(" TGFVEN VENGER ");
                sqlBuf.append(" INNER JOIN TSIUSU USUGER ON (USUGER.CODPARC = VENGER.CODPARC) ");
                sqlBuf.append(" INNER JOIN TCSRUS RUS ON (RUS.CODUSU = USUGER.CODUSU) ");
                sqlBuf.append(" INNER JOIN TSIUSU USUREL ON (USUREL.CODUSU = RUS.CODUSUREL) ");
                sqlBuf.append(" INNER JOIN TGFVEN VENREL ON (VENREL.CODPARC = USUREL.CODPARC) ");
                sqlBuf.append(" INNER JOIN TSICUS CUS ON (VENREL.CODCENCUSPAD = CUS.CODCENCUS) ");
                sqlBuf.append(" WHERE  ");
                sqlBuf.append(" RUS.TIPO = 'G' AND ");
                sqlBuf.append(" VENGER.CODVEND = ? AND ");
                sqlBuf.append(" USUGER.CODPARC > 0 AND ");
                sqlBuf.append(" VENGER.ATIVO = 'S' ");
            } else {
                sqlBuf = new StringBuffer();
                sqlBuf.append(" SELECT VEN.CODVEND, VEN.APELIDO, VEN.CODCENCUSPAD, CUS.DESCRCENCUS");
                sqlBuf.append(" FROM TGFVEN VEN, TSICUS CUS");
                sqlBuf.append(" WHERE VEN.CODCENCUSPAD = CUS.CODCENCUS AND");
                sqlBuf.append(" VEN.CODGER = ? AND ");
                sqlBuf.append(" VEN.ATIVO = 'S' ");
                sqlBuf.append(" ORDER BY VEN.CODVEND");
            }

            rootNode = new ArvoreVendedores(codigoVendedor, codigoCentroCusto, jdbc, sqlBuf.toString()).montaArvore();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
        return rootNode;
    }

    /**
     * Saves only an item, not the header, after converting the raw extra-data map with
     * buildDadosAdicionaisOS. incluirAlterarItemOS chooses create or update by NUMITEM, and the
     * returned number may belong to a forwarded item.
     */
    public BigDecimal incluirAlterarItemOrdemServico(Map dadosItem, Map dadosAdicionaisMap) throws MGEModelException {
        BigDecimal numItem = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext();
            DadosAdicionaisOS dadosAdicionais = buildDadosAdicionaisOS(dadosAdicionaisMap);
            numItem = incluirAlterarItemOS(dadosItem, dadosAdicionais);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return numItem;
    }

    /**
     * Convenience overload. Null extra data becomes a DadosAdicionaisOS with every flag false and
     * no forwarding.
     */
    public Map incluirAlterarOrdemServico(Map cabOS, Map item) throws MGEModelException {
        return incluirAlterarOrdemServico(cabOS, item, null);
    }

    /**
     * Saves header and item as the three-argument overload does, then, when a diagnosis flow code
     * is given, creates a FluxoDiagnosticoOS link to the resulting NUMOS. The link is created only
     * after the OS exists, so a new OS already has its number.
     */
    public Map incluirAlterarOrdemServico(Map dadosOS, Map item, Map dadosAdicionais, BigDecimal codFluxoDiagnostico) throws MGEModelException {
        Map result = new HashMap();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext();

            result = incluirAlterarOrdemServico(dadosOS, item, dadosAdicionais);

            if (codFluxoDiagnostico != null) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO fluxoOrdemServicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("FluxoDiagnosticoOS");
                fluxoOrdemServicoVO.setProperty("NUMOS", result.get("NUMOS"));
                fluxoOrdemServicoVO.setProperty("CODFLD", codFluxoDiagnostico);
                dwfFacade.createEntity("FluxoDiagnosticoOS", (EntityVO) fluxoOrdemServicoVO);
            }
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Creates or updates the OS header and then one item. For an existing OS,
     * processaCamposAlterados compares the incoming item with the database first.
     * processaCamposUltimoEstadoItemOS then resets every item key to its stored value, and only
     * the changed fields are laid back on top. A field sent as 1.00 while the database holds 1.0
     * compares equal, so the stored 1.0 is what gets written back.
     */
    public Map incluirAlterarOrdemServico(Map dadosOS, Map item, Map dadosAdicionais) throws MGEModelException {
        Map result = new HashMap();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext();
            DadosAdicionaisOS adicionaisOS = buildDadosAdicionaisOS(dadosAdicionais);
            Map itemUpd = Collections.EMPTY_MAP;
            if (dadosOS.get("NUMOS") != null) {
                // NUMOS is copied into the item before the comparison so processaCamposAlterados
                // can find the stored item by its full key.
                item.put("NUMOS", dadosOS.get("NUMOS"));
                itemUpd = processaCamposAlterados(item);
            }

            // The header is saved before the item. A new OS gets its generated NUMOS here, and
            // that number is written into the item below.
            BigDecimal numOs = incluirAlterarCabOS(dadosOS);
            item.put("NUMOS", numOs);

            processaCamposUltimoEstadoItemOS(item);
            // This putAll must follow the reset. Reversing the two would overwrite the incoming
            // changes with stored values.
            item.putAll(itemUpd);
            BigDecimal numItem = incluirAlterarItemOS(item, adicionaisOS);

            result.put("NUMOS", numOs);
            result.put("NUMITEM", numItem);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Adds or updates one product line on the pre-sale sales note of an OS. When params has no
     * NUNOTA, a new note is first cloned from the model note named by NOTAMODPREVENDA, after
     * checking that its operation type is inert. The new number is written back into params, so a
     * caller reusing the same map adds later lines to the same note. Failures go to
     * SPBeanUtils.throwExceptionRollingBack with the session context.
     */
    public BigDecimal incluirAlterarProdutosPreVenda(Map mapItemNota, Map params) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        BigDecimal nuNota = (BigDecimal) params.get("NUNOTA");

        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            PersistentLocalEntity persistentCab;
            PersistentLocalEntity persistentITE;

            DynamicVO cabVO = null;

            if (nuNota == null) {
                try {
                    cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", (BigDecimal) params.get("NOTAMODPREVENDA"));
                } catch (FinderException e) {
                    // A missing model note is reported with a message that points to the pre-sale
                    // methodology setting. The original FinderException is not kept.
                    throw new Exception("O Pedido a ser utilizado como modelo para a negociação de produtos na Pré Venda não existe, verifique o número único informado na Metodologia Pré venda.");
                }

                DynamicVO topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));

                // Each check below rejects a model whose operation type would post books, stock,
                // assets or finance, or would print. Each flag must hold its neutral value: "N",
                // 0, or "P" for EMITENOTA.
                if (!"N".equals(topVO.asString("ATUALLIVFIS"))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode estar configurado para atualizar livro ICMS");
                }
                if (!"N".equals(topVO.asString("ATUALLIVISS"))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode estar configurado para atualizar livro de ISS ");
                }
                if (!"N".equals(topVO.asString("ATUALBEM"))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode estar configurado para atualizar bem");
                }
                if (topVO.asInt("ATUALESTMP") != 0) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode estar configurado para nenhum tipo de alteração de estoque de matéria prima");
                }
                if (!"N".equals(topVO.asString("ATUALEST"))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode estar configurado para nenhum tipo de alteração de estoque");
                }
                if (!(topVO.asBigDecimalOrZero("ATUALFIN").intValue() == 0)) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota deve estar configurada para \"não atualizar\" financeiro.");
                }
                if (!"P".equals(topVO.asString("EMITENOTA"))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode usar configuração de impressão.");
                }
                // Because && binds tighter than ||, this fails when NFE is non-empty and not "M",
                // or NFSE is non-empty and not "M". NFE "M" with NFSE empty passes. NFE "S" fails.
                if ((StringUtils.getEmptyAsNull(topVO.asString("NFE")) != null && (!("M".equals(topVO.asString("NFE")))) || StringUtils.getEmptyAsNull(topVO.asString("NFSE")) != null && (!("M".equals(topVO.asString("NFSE")))))) {
                    throw new IllegalStateException("Tipo de Operação(TOP) do modelo de Pedido/Nota não pode ser NF-e ou NFS-e.");
                }

                // The clone is edited instead of the VO read from the model. Clearing the primary
                // key and NUNOTA makes createEntity insert a new header, whose number is read back
                // at the lines further down.
                cabVO = cabVO.buildClone();
                cabVO.setPrimaryKey(null);
                cabVO.setProperty("NUNOTA", null);
                cabVO.setProperty("NUMOS", params.get("NUMOS"));
                cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
                // The operation type is stored together with its DHALTER so the note points to the
                // exact version that was validated above.
                cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));

                // Movement and negotiation dates both get the same value, today as returned by
                // TimeUtils.getToday.
                Timestamp today = new Timestamp(TimeUtils.getToday());
                cabVO.setProperty("DTMOV", today);
                cabVO.setProperty("DTNEG", today);
                cabVO.setProperty("CODPARC", params.get("CODPARC"));
                cabVO.setProperty("PENDENTE", "N");

                if (params.containsKey("OBSERVACAOCAB")) {
                    cabVO.setProperty("OBSERVACAO", (String) params.get("OBSERVACAOCAB"));
                }

                DynamicVO usuarioVO = (DynamicVO) authInfo.getUsuVO();
                DynamicVO vendedorVO = usuarioVO.asDymamicVO("Vendedor");
                if (vendedorVO != null) {
                    cabVO.setProperty("CODVEND", vendedorVO.asBigDecimal("CODVEND"));
                    // CODEMP is copied from the salesperson only when it is positive. A zero keeps
                    // the company inherited from the model note.
                    int empAutomatica = vendedorVO.asInt("CODEMP");
                    if (empAutomatica > 0) {
                        cabVO.setProperty("CODEMP", vendedorVO.asBigDecimal("CODEMP"));
                    }
                }

                // Picks the partner's suggested outgoing sale type from TGFCPL, and for it the
                // version with the greatest DHALTER in TGFTPV. The result fills CODTIPVENDA and
                // DHTIPVENDA. If there is no suggestion the note cannot be created and an
                // explanatory error is thrown.
                NativeSql nSql = new NativeSql(jdbc);
                nSql.appendSql(" SELECT  ");
                nSql.appendSql("   V.CODTIPVENDA, ");
                nSql.appendSql("   V.DHALTER  ");
                nSql.appendSql(" FROM  ");
                nSql.appendSql("   TGFCPL C ");
                nSql.appendSql(" INNER JOIN ");
                nSql.appendSql("   TGFTPV V ON(V.CODTIPVENDA = C.SUGTIPNEGSAID) ");
                nSql.appendSql(" WHERE  ");
                nSql.appendSql("   CODPARC = ? ");
                nSql.appendSql("   AND V.DHALTER = (  ");
                nSql.appendSql(" \t\t\tSELECT  ");
                nSql.appendSql(" \t\t\t  MAX(T.DHALTER) ");
                nSql.appendSql(" \t\t\tFROM  ");
                nSql.appendSql(" \t\t\t   TGFTPV T ");
                nSql.appendSql(" \t\t\tWHERE  ");
                nSql.appendSql(" \t\t\t    T.CODTIPVENDA = V.CODTIPVENDA ");
                nSql.appendSql(" \t\t) ");

                nSql.addParameter(params.get("CODPARC"));
                ResultSet rs = null;
                try {
                    rs = nSql.executeQuery();
                    if (rs.next()) {
                        cabVO.setProperty("CODTIPVENDA", rs.getBigDecimal(1));
                        cabVO.setProperty("DHTIPVENDA", rs.getTimestamp(2));
                    } else {
                        throw new IllegalStateException("É necessário definir no complemento do parceiro o campo 'Sugestão Saída', este campo será usado como 'Tipo Negociação' do pedido.");
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

                persistentCab = entityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
                // The value object is re-read from the created entity because NUNOTA is assigned
                // on creation.
                cabVO = (DynamicVO) persistentCab.getValueObject();
                nuNota = cabVO.asBigDecimal("NUNOTA");
                params.put("NUNOTA", nuNota);
            }
            try {
                // An item without SEQUENCIA, or whose SEQUENCIA is not found, is routed to the
                // create branch through a FinderException. The catch below therefore handles both
                // "no key" and "key not found".
                BigDecimal itemSequencia = (BigDecimal) mapItemNota.get("SEQUENCIA");
                if (itemSequencia == null) {
                    throw new FinderException("Temos que criar, o item não existe!");
                }
                persistentITE = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {nuNota, itemSequencia});
                DynamicVO itemVO = (DynamicVO) persistentITE.getValueObject();
                fillItemVO(itemVO, mapItemNota);
                persistentITE.setValueObject((EntityVO) itemVO);
            } catch (FinderException fe) {
                DynamicVO itemVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItemNota");
                fillItemVO(itemVO, mapItemNota);
                // NUNOTA is set after fillItemVO so the new line belongs to the current note
                // whatever the item map carried.
                itemVO.setProperty("NUNOTA", nuNota);
                entityFacade.createEntity("ItemNota", (EntityVO) itemVO);
            }

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, ctx);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return nuNota;
    }

    /**
     * Copies the item fields from the map onto an ItemNota VO. It fixes CONTROLE to " " and
     * ATUALESTOQUE to zero. When the chosen unit differs from the product's default unit, unit
     * price and quantity are converted to the registered unit through the product's alternate-unit
     * definition.
     */
    private void fillItemVO(DynamicVO itemVO, Map mapItemNota) throws Exception {
        itemVO.setProperty("CODPROD", mapItemNota.get("CODPROD"));
        itemVO.setProperty("CODVOL", mapItemNota.get("CODVOL"));
        // CONTROLE must be set before the alternate-unit lookup below, because that lookup reads
        // it from the VO.
        itemVO.setProperty("CONTROLE", " ");
        itemVO.setProperty("VLRUNIT", mapItemNota.get("VLRUNIT"));
        itemVO.setProperty("QTDNEG", mapItemNota.get("QTDNEG"));
        itemVO.setProperty("OBSERVACAO", mapItemNota.get("OBSERVACAO"));
        itemVO.setProperty("VLRTOT", mapItemNota.get("VLRTOT"));
        itemVO.setProperty("CODLOCALORIG", mapItemNota.get("CODLOCALORIG"));
        itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", (BigDecimal) mapItemNota.get("CODPROD"));

        // The comparison calls equals on the product's unit. A product without CODVOL would throw
        // here, while an item with a null CODVOL simply counts as non-default.
        boolean isVolumePadrao = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

        if (!isVolumePadrao) {

            DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));

            BigDecimal valorCadastro = UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO);
            itemVO.setProperty("VLRUNIT", valorCadastro);

            BigDecimal quantidadeCadastro = UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO);
            itemVO.setProperty("QTDNEG", quantidadeCadastro);
        }
    }


    /**
     * Overwrites every value in the item map with the stored value of the same property, so the
     * map mirrors the item's current database state. A missing item, or a map without NUMOS or
     * NUMITEM, leaves the map untouched.
     */
    private void processaCamposUltimoEstadoItemOS(Map item) throws Exception {
        BigDecimal numOs = (BigDecimal) item.get("NUMOS");
        BigDecimal numItem = (BigDecimal) item.get("NUMITEM");

        try {
            if (numOs != null && numItem != null) {
                // The session cache is cleared so the lookup reads current data, which may have
                // changed during the header save just before.
                dwfEntityFacade.clearSessionCache("ItemOrdemServico");
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] {numOs, numItem});
                DynamicVO voBD = (DynamicVO) entity.getValueObject();

                Iterator it = item.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    entry.setValue(voBD.getProperty((String) entry.getKey()));
                }
            }
        } catch (FinderException ignored) {
        }

    }


    /**
     * Returns a copy of the item map holding only the fields whose values differ from the stored
     * item, plus NUMOS and NUMITEM, which are always kept. Values must be Comparable. Example:
     * incoming SOLUCAO "x" and HRFINAL null against stored "x" and 1200 keep HRFINAL null and drop
     * SOLUCAO. A missing item returns the full copy.
     */
    private Map processaCamposAlterados(Map item) throws Exception {
        Map itemUpt = ValueObjectManager.getSingleton().cloneValueObjectMap(item);
        BigDecimal numOs = (BigDecimal) item.get("NUMOS");
        BigDecimal numItem = (BigDecimal) item.get("NUMITEM");

        try {
            if (numOs != null && numItem != null) {
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] {numOs, numItem});
                DynamicVO voAntigo = (DynamicVO) entity.getValueObject();

                Iterator it = itemUpt.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();

                    // Key fields are skipped so they survive in the result even though they always
                    // match.
                    if (entry.getKey().equals("NUMOS") || entry.getKey().equals("NUMITEM")) {
                        continue;
                    }

                    Comparable oldValue = (Comparable) voAntigo.getProperty((String) entry.getKey());
                    Comparable newValue = (Comparable) entry.getValue();

                    // compareTo is used instead of equals, so BigDecimal 5 and 5.00 count as
                    // unchanged. A null on only one side counts as a change.
                    if (newValue != null && oldValue != null && newValue.compareTo(oldValue) == 0) {
                        it.remove();
                    } else if (newValue == null && oldValue == null) {
                        it.remove();
                    }
                }
            }
        } catch (FinderException ignored) {
        }
        return itemUpt;
    }

    /**
     * Sets PENDENTE to "N" on the given sales notes and saves each one. When the parameter list of
     * operation types is empty, every note is changed. Otherwise only notes whose CODTIPOPER is in
     * the list are changed. Others are skipped silently.
     */
    public void marcarPedidosComoNaoPendentes(Collection itens) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            String listaString = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.lista.tops.podem.marcar.como.nao.pendente"));
            Collection listaTopsPendentes = null;
            if (listaString != null) {
                listaTopsPendentes = ListBuilder.buildNumericListFromParameter(listaString);
            }

            Iterator ite = itens.iterator();
            while (ite.hasNext()) {
                DynamicVO vo = (DynamicVO) ite.next();
                // Unlike topAlteraPedidoParaNaoPendente, an empty parameter here means no
                // restriction at all.
                if (listaTopsPendentes == null || listaTopsPendentes.contains(vo.getProperty("CODTIPOPER"))) {
                    vo.setProperty("PENDENTE", "N");
                    PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", (EntityPrimaryKey) vo.getPrimaryKey());
                    entity.setValueObject((EntityVO) vo);
                }
            }
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Delegates to SLAHelpper.temRegraSLA with an open JDBC session. The trailing false is reached
     * only if throwMe returns normally.
     */
    public boolean ordemServicoTemSLA(BigDecimal numOS) throws MGEModelException {
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;
        boolean result = false;

        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            result = SLAHelpper.temRegraSLA(numOS, jdbcWrapper);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return result;
    }


    public void pingModule() {
    }

    /**
     * Makes codUsu the user being edited. The code is stored in the model session, where the
     * datasource observers read it. The three datasources are then emptied and refilled: TIPO 'F'
     * rows with CODUSU = codUsu, TIPO 'G' rows with CODUSUREL = codUsu, and TIPO 'G' rows with
     * CODUSU = codUsu. A null codUsu leaves all three empty, and later observer edits then fail in
     * getCodUsuarioEmEdicao.
     */
    public void populateDsvRelUsuarios(BigDecimal codUsu) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());
            // The attribute is written before the null check, so a null call also clears the
            // previously edited user.
            session.putAttribute("codUsuarioAbaRelacionamento", codUsu);

            DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
            dsv.clear(dsvUsuariosMembrosFila);
            dsv.clear(dsvUsuariosGerentes);
            dsv.clear(dsvUsuariosGerenciados);

            if (codUsu == null) {
                return;
            }

            FinderWrapper finder = null;

            finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO='F'", new Object[] {codUsu});
            Collection dadosFila = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            dsv.initialize(dsvUsuariosMembrosFila, dadosFila);

            finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSUREL = ? and this.TIPO='G'", new Object[] {codUsu});
            Collection dadosGerente = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            dsv.initialize(dsvUsuariosGerentes, dadosGerente);

            finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO='G'", new Object[] {codUsu});
            Collection dadosSubordinados = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            dsv.initialize(dsvUsuariosGerenciados, dadosSubordinados);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reopens an OS through one of its items. The caller must be the services manager of the
     * item's executor. For a limit of N days the execution start plus N days must not have passed.
     * The header goes to SITUACAO "P", a note of the previous execution is prepended to SOLUCAO,
     * and the item's execution fields are cleared so the item counts as open again. The
     * "subos.sendo.reaberta" flag is put into the Jape session before these writes.
     */
    public void reabrirOrdemServico(BigDecimal numOS, BigDecimal numItem) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("subos.sendo.reaberta", Boolean.TRUE);

            PersistentLocalEntity entityOS = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOS);
            DynamicVO cabVO = (DynamicVO) entityOS.getValueObject();

            PersistentLocalEntity entityItem = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] {numOS, numItem});
            DynamicVO itemVO = (DynamicVO) entityItem.getValueObject();

            BigDecimal codUsuarioLogado = authInfo.getUserID();
            DynamicVO executanteVO = (DynamicVO) itemVO.getProperty("Executante");
            if (!RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuarioLogado, (BigDecimal) itemVO.getProperty("CODUSU"))) {
                throw new IllegalStateException("Operação requer Gerente de Serviços do usuário '" + (String) executanteVO.getProperty("NOMEUSU") + "'.");
            }

            int diasRetroativo = 0;
            // Action-plan OS (TIPO "A") read their own limit parameter. Every other type uses the
            // general retroactive-days limit.
            if (!"A".equals(cabVO.asString("TIPO"))) {
                diasRetroativo = ((BigDecimal) ParameterAdapter.getParameter("os.dias.lcto.retroativo")).intValue();
            } else {
                diasRetroativo = ((BigDecimal) ParameterAdapter.getParameter("os.dias.lcto.retroativo.plano.acao")).intValue();
            }

            Timestamp inicExec = (Timestamp) itemVO.getProperty("INICEXEC");
            // A limit of zero or less disables the date check. In that case a null INICEXEC is
            // allowed and only prints as empty in the note.
            if (diasRetroativo > 0) {
                if (inicExec == null) {
                    throw new IllegalStateException("Início da execução não definido, impossível calcular data limite de reabertura da OS.");
                }

                // Example: INICEXEC 01/03 with a limit of 5 days gives a deadline of 06/03. Today
                // being 07/03 is after it and raises the error, while 06/03 itself still passes.
                long prazoMaximo = TimeUtils.add(inicExec.getTime(), diasRetroativo, Calendar.DATE);
                Timestamp hoje = new Timestamp(TimeUtils.getToday());

                if (hoje.after(new Timestamp(prazoMaximo))) {
                    throw new IllegalStateException("Limite de data para reabertura de OS excedido.");
                }
            }

            cabVO.setProperty("SITUACAO", "P");
            entityOS.setValueObject((EntityVO) cabVO);

            String solucao = (String) itemVO.getProperty("SOLUCAO");
            int qtdCaracterSolucao = solucao != null ? solucao.length() : 0;

            BigDecimal hrInicial = (BigDecimal) itemVO.getProperty("HRINICIAL");
            BigDecimal hrFinal = (BigDecimal) itemVO.getProperty("HRFINAL");
            BigDecimal intervalo = (BigDecimal) itemVO.getProperty("INTERVALO");

            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

            // The note records the date and the displayable start, end and interval times,
            // followed by a separator line. It is placed before the existing solution text.
            StringBuffer buf = new StringBuffer("Ordem de Serviço reaberta por este item:\n");
            buf.append("Dt. execução: ");
            buf.append(inicExec != null ? df.format(inicExec) : "").append('\n');
            buf.append(" Hr. inicial: ").append(hrInicial != null ? TimeUtils.getDisplayableTime(hrInicial.intValue()) : "").append('\n');
            buf.append("   Hr. final: ").append(hrFinal != null ? TimeUtils.getDisplayableTime(hrFinal.intValue()) : "").append('\n');
            buf.append("   Intervalo: ").append(intervalo != null ? TimeUtils.getDisplayableTime(intervalo.intValue()) : "").append('\n');
            buf.append("*****************************************\n");
            // The note is added only when note plus existing text fit in 4000 characters. A
            // 3900-character solution plus a note of about 150 exceeds that, so SOLUCAO stays
            // unchanged while the execution fields are still cleared.
            qtdCaracterSolucao += buf.length();
            if (qtdCaracterSolucao <= 4000) {
                buf.append(solucao != null ? solucao : "");
                solucao = buf.toString();
            }

            itemVO.setProperty("SOLUCAO", solucao);
            itemVO.setProperty("INICEXEC", null);
            itemVO.setProperty("HRINICIAL", null);
            itemVO.setProperty("HRFINAL", null);
            itemVO.setProperty("INTERVALO", null);
            itemVO.setProperty("TEMPGASTO", null);
            entityItem.setValueObject((EntityVO) itemVO);
        } catch (Throwable e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Applies a motive and classification to each given OS item and collects the items that could
     * not be updated as ErroReclassificarOS entries instead of aborting. Only failures outside the
     * per-item save, such as a missing service, reach the rollback helper. An item must pass
     * isServicoMotivo and then validarClassificacaoSubOS.
     */
    public Collection reclassificarItensOS(Collection itens, BigDecimal motivo, String classificacao) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection naoAtualizados = new ArrayList();
        try {
            hnd = JapeSession.open();
            List topsServComplementar = ListBuilder.buildNumericListFromParameter((String) ParameterAdapter.getParameter("tops.servico.complementar"));
            Iterator ite = itens.iterator();
            while (ite.hasNext()) {
                DynamicVO vo = (DynamicVO) ite.next();

                BigDecimal codServico = (BigDecimal) vo.getProperty("CODSERV");
                if (isServicoMotivo(codServico, motivo)) {

                    if (validarClassificacaoSubOS(classificacao, vo, topsServComplementar)) {
                        vo.setProperty("CODOCOROS", motivo);

                        // Only an exact "N" keeps classification "N". Any other value, including
                        // null, is stored as "S".
                        if ("N".equals(classificacao)) {
                            vo.setProperty("CLASSIFICACAO", "N");
                        } else {
                            vo.setProperty("CLASSIFICACAO", "S");
                        }

                        try {
                            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", (EntityPrimaryKey) vo.getPrimaryKey());
                            entity.setValueObject((EntityVO) vo);
                        } catch (Exception e) {
                            ErroReclassificarOS erro = new ErroReclassificarOS();
                            erro.setType(ErroReclassificarOS.TOP);
                            StringBuffer buf = new StringBuffer("O.S. Nr ");
                            buf.append(vo.getProperty("NUMOS")).append(" ");
                            buf.append(ExceptionNavigator.getLastNotEmptyMessage(e));
                            erro.setMsg(buf.toString());
                            naoAtualizados.add(erro);
                            continue;
                        }
                    } else {
                        ErroReclassificarOS erro = new ErroReclassificarOS();
                        erro.setType(ErroReclassificarOS.TOP);
                        // The message reads the note's operation type through the relation path
                        // OrdemServico.CabecalhoNota, which is the same path
                        // validarClassificacaoSubOS checks.
                        BigDecimal topPedido = (BigDecimal) vo.getProperty("OrdemServico.CabecalhoNota.CODTIPOPER");
                        StringBuffer buf = new StringBuffer("TOP Nr ");
                        buf.append(topPedido);
                        buf.append("da  O.S. Nr ");
                        buf.append(vo.getProperty("NUMOS"));
                        buf.append(" Não consta na lista de TOPs para Serviços Complementares");
                        erro.setMsg(buf.toString());
                        naoAtualizados.add(erro);
                    }
                } else {
                    ErroReclassificarOS erro = new ErroReclassificarOS();
                    erro.setType(ErroReclassificarOS.MOTIVO_SERVICO);
                    StringBuffer buf = new StringBuffer("O.S. Nr ");
                    buf.append(vo.getProperty("NUMOS"));
                    buf.append(" Item ").append(vo.getProperty("NUMITEM"));
                    buf.append(" não pode ser alterada porque o motivo não pode ser incluído com esse serviço!");
                    erro.setMsg(buf.toString());
                    naoAtualizados.add(erro);
                }
            }
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return naoAtualizados;
    }

    /**
     * Deletes a pre-sale OS (TIPO "P") with native SQL: first its dependent rows, then the TCSOSE
     * header, then its TSIATA rows with TIPO 'O'. Any other type is refused before anything is
     * deleted.
     */
    public void removerOrdemServicoPreVenda(BigDecimal numOs) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            DynamicVO voOS = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] {numOs});
            if (!"P".equals(voOS.getProperty("TIPO"))) {
                throw new IllegalStateException("Erro interno: Somente OS do tipo Pré-Venda podem ser excluídas.");
            }

            jdbcWrapper.openSession();
            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            // The single bound parameter is reused by every DELETE. Each statement has exactly one
            // '?', which is numOs.
            nativeSql.addParameter(numOs);
            nativeSql.executeUpdate("DELETE TCSRSI WHERE NUMOS = ?");
            nativeSql.executeUpdate("DELETE TCSSNS WHERE NUMOS = ?");
            nativeSql.executeUpdate("DELETE TCSSNI WHERE NUMOS = ?");
            nativeSql.executeUpdate("DELETE TCSITE WHERE NUMOS = ?");
            nativeSql.executeUpdate("DELETE TCSOSE WHERE NUMOS = ?");
            nativeSql.executeUpdate("DELETE TSIATA WHERE CODATA = ? AND TIPO = 'O'");

        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }


    /**
     * Stores the user's values for the four supported keys, creating or updating each through
     * insertParametro. A key is accepted when it occurs anywhere inside the dash-joined string.
     * "DIASFUTURO" is found. "XYZ" returns -1 and is skipped. Keys must be Strings and values
     * BigDecimal or null.
     */
    public void setParametrosUsuario(Map parans, BigDecimal codUsuario) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            String chave;
            BigDecimal valor;
            Iterator ite = parans.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry entry = (Map.Entry) ite.next();
                if ("PARCF2-DIASFUTURO-DIASRETROACAO-LOCALPADRAO".indexOf(((String) entry.getKey())) > -1) {
                    chave = (String) entry.getKey();
                    valor = (BigDecimal) entry.getValue();
                    insertParametro(codUsuario, chave, valor, jdbcWrapper);
                }
            }
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * Keeps the session context. incluirAlterarProdutosPreVenda hands it to SPBeanUtils when
     * rolling back.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException {
        this.ctx = ctx;
    }

    /**
     * True when the OS has at least one item with no HRFINAL. Passing numItem excludes that item,
     * so a caller can ask whether any other item is still open.
     */
    public boolean temSubOSAberta(BigDecimal numOS, BigDecimal numItem) throws MGEModelException {
        boolean result = false;
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql nativeSql = new NativeSql(jdbcWrapper);

            StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSITE ITE WHERE ITE.HRFINAL IS NULL AND ITE.NUMOS = ? ");
            nativeSql.addParameter(numOS);
            if (numItem != null) {
                buf.append(" AND ITE.NUMITEM <> ?");
                nativeSql.addParameter(numItem);
            }

            ResultSet rs = nativeSql.executeQuery(buf);
            result = rs.next();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * True only when the parameter list is non-empty and contains codTipOper. An empty parameter
     * gives false here, whereas marcarPedidosComoNaoPendentes treats it as allowing every type.
     */
    public boolean topAlteraPedidoParaNaoPendente(BigDecimal codTipOper) throws MGEModelException {
        boolean result = false;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            String listaString = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.lista.tops.podem.marcar.como.nao.pendente"));
            Collection listaTopsPendentes = null;
            if (listaString != null) {
                listaTopsPendentes = ListBuilder.buildNumericListFromParameter(listaString);
                result = listaTopsPendentes != null && listaTopsPendentes.contains(codTipOper);
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Returns normally when the change of account manager is allowed and throws otherwise. It is
     * allowed when the OS has no current salesperson (null or 0), when the new code equals the
     * current one, or when the logged user is the current salesperson's user or that user's
     * services manager. A refusal names the user, and the manager if a TIPO 'G' relationship
     * exists.
     */
    public void validaAlteracaoGerenteConta(BigDecimal numOS, BigDecimal codVend) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            BigDecimal codVendAntigo = null;
            PreparedStatement psVendAntigo = jdbcWrapper.getPreparedStatement("SELECT CODVEND FROM TCSOSE WHERE NUMOS = ?");
            psVendAntigo.setBigDecimal(1, numOS);
            ResultSet rsVendAntigo = psVendAntigo.executeQuery();
            if (rsVendAntigo.next()) {
                codVendAntigo = rsVendAntigo.getBigDecimal("CODVEND");
            }

            if (codVendAntigo == null || codVendAntigo.intValue() == 0) {
                return;
            }

            if (codVend.equals(codVendAntigo)) {
                return;
            }

            // The current salesperson must map to a user through the shared partner code. A
            // salesperson without a linked user blocks any change with its own message.
            PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT USU.CODUSU FROM TGFVEN VEN INNER JOIN TSIUSU USU ON (USU.CODPARC = VEN.CODPARC) WHERE VEN.CODVEND = ? AND VEN.CODPARC <> 0");
            ps.setBigDecimal(1, codVendAntigo);

            BigDecimal codUsuVendAntigo = null;
            BigDecimal codUsuLogado = authInfo.getUserID();
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                codUsuVendAntigo = rs.getBigDecimal("CODUSU");
            } else {
                throw new IllegalArgumentException("O vendedor atual desta negociação (" + codVendAntigo + ") não está associado a um usuário. A associação é feita através do Parceiro, verifique.");
            }

            if (codUsuLogado.intValue() == codUsuVendAntigo.intValue() || RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuVendAntigo)) {
                return;
            }

            Collection gerentes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("RelacionamentoUsuario", "this.TIPO = 'G' AND this.CODUSUREL = ?", new Object[] {codUsuVendAntigo}));

            DynamicVO usuAntigoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {codUsuVendAntigo});
            if (!gerentes.isEmpty()) {
                // Only the first TIPO 'G' relationship found is named in the message, even if the
                // user has several.
                DynamicVO rusVO = (DynamicVO) gerentes.iterator().next();
                DynamicVO usuGerenteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {rusVO.getProperty("CODUSU")});
                throw new IllegalArgumentException("O gerente de contas desta negociação pode ser alterado pelo usuário " + usuAntigoVO.getProperty("NOMEUSU") + ", ou por seu gerente de serviços " + usuGerenteVO.getProperty("NOMEUSU"));
            }

            throw new IllegalArgumentException("O gerente de contas desta negociação só pode ser alterado pelo usuário " + usuAntigoVO.getProperty("NOMEUSU"));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }

    }

    /**
     * Converts the loosely typed extra-data map. The flags arrive as Strings and go through
     * Boolean.valueOf, so "true" in any case is true and anything else, including null, is false.
     * A null map yields all flags false and no forwarding data.
     */
    private DadosAdicionaisOS buildDadosAdicionaisOS(Map dadosAdicionaisMap) {
        DadosAdicionaisOS dados = new DadosAdicionaisOS();

        if (dadosAdicionaisMap != null) {
            dados.setAbrindoOS(Boolean.valueOf((String) dadosAdicionaisMap.get("abrindoOS")));
            dados.setFechar(Boolean.valueOf((String) dadosAdicionaisMap.get("fechar")));
            dados.setDadosEncaminhamento((Map) dadosAdicionaisMap.get("encaminhamento"));
        }

        return dados;
    }

    /**
     * Reads the user selected by populateDsvRelUsuarios from the model session. Observer writes
     * cannot proceed without it, so a missing value raises an error instead of writing rows for no
     * user.
     */
    private BigDecimal getCodUsuarioEmEdicao(ModelSessionManager.ModelSession session) {
        BigDecimal codUsu = (BigDecimal) session.getAttribute("codUsuarioAbaRelacionamento");
        if (codUsu == null) {
            throw new IllegalArgumentException("Erro interno: Não existe um usuário em edição.");
        }

        return codUsu;
    }

    /**
     * Finds the salesperson linked to the logged user through the user's partner code. Users
     * without a partner (CODPARC not above 0) or without a linked salesperson get zero instead of
     * null.
     */
    private BigDecimal getVendedorUsuLogado() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codVend = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            BigDecimal codUsu = getUsuarioVO().getCODUSU();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(codUsu);
            StringBuffer buf = new StringBuffer("SELECT VEN.CODVEND FROM TSIUSU USU");
            buf.append(" INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC) WHERE USU.CODUSU = ? AND USU.CODPARC > 0");
            ResultSet rs = sql.executeQuery(buf);
            if (rs.next()) {
                codVend = rs.getBigDecimal(1);
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }

        return codVend != null ? codVend : BigDecimalUtil.ZERO_VALUE;
    }

    /**
     * Creates the OS header when dadosOS has no NUMOS, otherwise updates the stored header with
     * the map's values. On creation the contract comes from a parameter chosen by TIPO. It must
     * exist, and its number is written into dadosOS together with POSSUISLA "S" when it has an
     * SLA. The caller's map is therefore changed.
     */
    private BigDecimal incluirAlterarCabOS(Map dadosOS) throws Exception {
        BigDecimal numOs = (BigDecimal) dadosOS.get("NUMOS");
        if (numOs == null) {
            BigDecimal numContrato;
            String tipoContrato;
            // Action-plan OS (TIPO "A") use the action-plan contract parameter. Every other type
            // uses the default pre-sale contract.
            if ("A".equals(dadosOS.get("TIPO"))) {
                try {
                    tipoContrato = "Contrato para plano de ação";
                    numContrato = (BigDecimal) MGECoreParameter.getParameter("gi.contrato.para.plano.acao");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Erro interno: Não foi possível carregar o parâmetro 'Contrato para plano de ação'.");
                }
            } else {
                try {
                    tipoContrato = "Contrato Pré-venda";
                    numContrato = (BigDecimal) MGECoreParameter.getParameter("serv.os.prevenda.contratopadrao");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Erro interno: Não foi possível carregar o parâmetro 'Contrato Pré-venda'.");
                }
            }

            try {
                DynamicVO voContrato = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {numContrato});
                dadosOS.put("NUMCONTRATO", numContrato);
                // POSSUISLA is only ever set to "S" here. Without an SLA the key is left to the
                // default VO value or to whatever dadosOS already held.
                if (voContrato.getProperty("NUSLA") != null) {
                    dadosOS.put("POSSUISLA", "S");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("O contrato determinado como '" + tipoContrato + "' não foi encontrado.");
            }

            DynamicVO cabOsVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemServico");
            ValueObjectManager.getSingleton().updateValueObject(cabOsVO, dadosOS);

            PersistentLocalEntity entity = dwfEntityFacade.createEntity("OrdemServico", (EntityVO) cabOsVO);
            numOs = (BigDecimal) ((DynamicVO) entity.getValueObject()).getProperty("NUMOS");
        } else {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOs);
            DynamicVO voAntigo = (DynamicVO) entity.getValueObject();
            ValueObjectManager.getSingleton().updateValueObject(voAntigo, dadosOS);
            entity.setValueObject((EntityVO) voAntigo);
        }
        return numOs;
    }

    /**
     * Creates or updates an OS item, then applies the follow-up steps. First it checks that
     * earlier mandatory methodology steps exist. SLA rules are recomputed for a new item, or when
     * CODSERV, CODOCOROS or CODPROD changed. Unless an OS is being opened, it enforces that an OS
     * with no open items is closed or forwarded, creates the forwarded item and closes the OS on
     * request. SLA deadlines are refreshed for SLA orders. The returned number is the forwarded
     * item's when forwarding happened.
     */
    private BigDecimal incluirAlterarItemOS(Map item, DadosAdicionaisOS dadosAdicionais) throws Exception {
        BigDecimal numItem = (BigDecimal) item.get("NUMITEM");
        BigDecimal numOs = (BigDecimal) item.get("NUMOS");

        verificaSequenciaMetodologia((BigDecimal) item.get("CODSERV"), (BigDecimal) item.get("NUMOS"));

        if (numItem == null) {
            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemOrdemServico");
            ValueObjectManager.getSingleton().updateValueObject(itemVO, item);
            PersistentLocalEntity entity = dwfEntityFacade.createEntity("ItemOrdemServico", (EntityVO) itemVO);
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            numItem = (BigDecimal) vo.getProperty("NUMITEM");
            SLAHelpper.combinaRegraSLA(numOs, numItem);
        } else {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] {numOs, numItem});
            DynamicVO voAntigo = (DynamicVO) entity.getValueObject();
            // The clone captures the values before the update so isDifferent can compare the SLA
            // keys against the state prior to this save.
            DynamicVO voOriginal = voAntigo.buildClone();
            ValueObjectManager.getSingleton().updateValueObject(voAntigo, item);
            entity.setValueObject((EntityVO) voAntigo);

            Map chavesSla = new HashMap();
            chavesSla.put("CODSERV", item.get("CODSERV"));
            chavesSla.put("CODOCOROS", item.get("CODOCOROS"));
            chavesSla.put("CODPROD", item.get("CODPROD"));
            if (isDifferent(voOriginal, chavesSla)) {
                SLAHelpper.combinaRegraSLA(numOs, numItem);
            }
        }

        if (!dadosAdicionais.isAbrindoOS()) {
            // Open items are those with no HRFINAL. The query runs after the save, so the item
            // just written counts if it is still open.
            FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND this.HRFINAL IS NULL", item.get("NUMOS"));
            Collection itensAbertos = dwfEntityFacade.findByDynamicFinder(finder);
            boolean encaminhamento = dadosAdicionais.isEncaminhamento();
            // Example: after finishing the last open item, with fechar false and no forwarding
            // data, the save is refused. The same save with fechar true closes the OS instead.
            if (itensAbertos.isEmpty() && dadosAdicionais.isFechar() == false && encaminhamento == false) {
                throw new IllegalStateException("Esta Ordem de Serviço não possui mais itens abertos, ela deve ser fechada ou encaminhada!");
            }

            if (encaminhamento && dadosAdicionais.isFechar() == false) {
                // Forwarding data overrides the item's fields. NUMITEM is cleared so the recursive
                // call creates a new item instead of updating this one.
                item.putAll(dadosAdicionais.getDadosEncaminhamento());
                item.put("NUMITEM", null);

                // Execution fields are cleared so the forwarded item starts open and unexecuted.
                item.put("INICEXEC", null);
                item.put("HRINICIAL", null);
                item.put("HRFINAL", null);
                item.put("INTERVALO", null);
                item.put("TEMPGASTO", null);
                item.put("TERMEXEC", null);

                Timestamp dhPrevista = (Timestamp) item.get("DHPREVISTA");
                Timestamp tempPrevisto = (Timestamp) item.get("TEMPPREVISTO");
                // Planned dates already in the past are moved to today while keeping their time of
                // day, through verificaDataPrevistaItem.
                if (dhPrevista != null) {
                    item.put("DHPREVISTA", verificaDataPrevistaItem(dhPrevista));
                }
                if (tempPrevisto != null) {
                    item.put("TEMPPREVISTO", verificaDataPrevistaItem(tempPrevisto));
                }

                // The recursion uses default extra data (not opening, not closing, no forwarding).
                // It therefore runs the open-items check once more, which the new open item
                // satisfies, and it never forwards again.
                numItem = incluirAlterarItemOS(item, new DadosAdicionaisOS());
            }

            // Closing happens after any forwarding, so a save that both forwards and closes skips
            // the forwarding above and only closes.
            if (dadosAdicionais.isFechar()) {
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOs);
                DynamicVO voOS = (DynamicVO) entity.getValueObject();

                // When pre-sale product negotiation is enabled, closing also copies the negotiated
                // prices into the partner's price table.
                if (MGECoreParameter.getParameterAsBoolean("usa.produto.negociacao.prevenda")) {
                    atualizarTabelaPreco(voOS);
                }
                voOS.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));
                voOS.setProperty("CODUSUFECH", getUsuarioVO().getCODUSU());
                voOS.setProperty("SITUACAO", "F");
                entity.setValueObject((EntityVO) voOS);
            }
        }

        if (SLAUtil.ehOsDeSLA(numOs)) {
            // The previous value of "subos.aplica.validacoes" is saved and restored in finally.
            // The SLA updates run with it set to FALSE, and whatever the caller had set is back in
            // place afterwards, even on failure.
            Object valState = JapeSessionContext.getProperty("subos.aplica.validacoes");
            try {
                JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);

                SLAHelpper.atualizaDataLimiteTempoSlaOSeItem(numOs);
                SLAHelpper.setDataPrevistaCabOs(numOs);
            } finally {
                JapeSessionContext.putProperty("subos.aplica.validacoes", valState);
            }

        }

        return numItem;
    }

    /**
     * Copies the unit prices of the OS's pre-sale note into the partner's price table as
     * per-product exceptions. Only the first sales note linked to the OS is used, and an OS
     * without a note does nothing. Missing pieces are created on the way: a price-table name for
     * the partner, and a table effective today.
     */
    private void atualizarTabelaPreco(DynamicVO voOS) throws Exception {
        FinderWrapper finderCab = new FinderWrapper("CabecalhoNota", "this.NUMOS=?", voOS.asBigDecimal("NUMOS"));
        Collection cabs = dwfEntityFacade.findByDynamicFinderAsVO(finderCab);
        DynamicVO cabVO;
        DynamicVO itemNotaVO;
        DynamicVO parcVO;
        Iterator tabIterator;
        Iterator cabIte = cabs.iterator();
        if (!cabIte.hasNext()) {
            return;
        }

        cabVO = (DynamicVO) cabIte.next();
        PersistentLocalEntity parcEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new EntityPrimaryKey(new Object[] {cabVO.asBigDecimal("CODPARC")}));
        parcVO = (DynamicVO) parcEntity.getValueObject();

        Timestamp today = new Timestamp(TimeUtils.getToday());

        BigDecimal codNomeTabParc = parcVO.asBigDecimal("CODTAB");

        if (codNomeTabParc == null) {
            DynamicVO nomeTabelasPrecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NomeTabelasPreco");
            StringBuilder nometab = new StringBuilder();

            // The new table name is "CODPARC_NOMEPARC" fitted to 40 characters. setLength pads a
            // shorter value with '\0' characters, which trim then removes. "123_ACME" stays
            // "123_ACME", and a longer name is cut at 40.
            nometab.append(parcVO.asBigDecimal("CODPARC"));
            nometab.append("_");
            nometab.append(parcVO.asString("NOMEPARC"));
            nometab.setLength(40);

            nomeTabelasPrecoVO.setProperty("NOMETAB", nometab.toString().trim());
            nomeTabelasPrecoVO.setProperty("DECVENDA", BigDecimal.valueOf(2));

            nomeTabelasPrecoVO = (DynamicVO) dwfEntityFacade.createEntity("NomeTabelasPreco", (EntityVO) nomeTabelasPrecoVO).getValueObject();
            codNomeTabParc = nomeTabelasPrecoVO.asBigDecimal("CODTAB");

            // The new table code is saved on the partner so later closings reuse the same price
            // table.
            parcVO.setProperty("CODTAB", codNomeTabParc);
            parcEntity.setValueObject((EntityVO) parcVO);
        }

        BigDecimal nuTab = null;
        try {
            // Only a table whose DTVIGOR equals today is reused. Otherwise a new one starting
            // today is created, so each closing day can add a table.
            FinderWrapper finder = new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = ? ", new Object[] {codNomeTabParc, today});
            Collection tabelasPreco = dwfEntityFacade.findByDynamicFinder(finder);
            tabIterator = tabelasPreco.iterator();
            if (!tabIterator.hasNext()) {
                throw new FinderException("Não encontrada uma tabela vigente para hoje");
            }

            PersistentLocalEntity tabEntity = (PersistentLocalEntity) tabIterator.next();
            DynamicVO tabPrecoVO = (DynamicVO) tabEntity.getValueObject();
            nuTab = tabPrecoVO.asBigDecimal("NUTAB");
        } catch (FinderException fe) {
            DynamicVO tabPrecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");

            tabPrecoVO.setProperty("DTALTER", today);
            tabPrecoVO.setProperty("DTVIGOR", today);

            tabPrecoVO.setProperty("CODTABORIG", codNomeTabParc);
            tabPrecoVO.setProperty("CODTAB", codNomeTabParc);

            tabPrecoVO = (DynamicVO) dwfEntityFacade.createEntity("TabelaPreco", (EntityVO) tabPrecoVO).getValueObject();
            nuTab = tabPrecoVO.asBigDecimal("NUTAB");
        }

        FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] {cabVO.asBigDecimal("NUNOTA")});
        Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        PersistentLocalEntity excecaoEntity;
        DynamicVO itemTabVO = null;
        Iterator itemNotaIterator;
        BigDecimal codProd = null;

        itemNotaIterator = itens.iterator();
        while (itemNotaIterator.hasNext()) {
            itemNotaVO = (DynamicVO) itemNotaIterator.next();
            codProd = itemNotaVO.asBigDecimal("CODPROD");
            try {
                // The exception key is table, product, local 0 and control " ". The new-row branch
                // uses the same values, so the next closing for that product updates the row
                // instead of duplicating it.
                excecaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Excecao", new EntityPrimaryKey(new Object[] {nuTab, codProd, BigDecimal.ZERO, " "}));
                itemTabVO = (DynamicVO) excecaoEntity.getValueObject();
                itemTabVO.setProperty("VLRVENDA", itemNotaVO.asBigDecimal("VLRUNIT"));
                excecaoEntity.setValueObject((EntityVO) itemTabVO);
            } catch (FinderException fe) {
                itemTabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
                itemTabVO.setProperty("NUTAB", nuTab);
                itemTabVO.setProperty("CODPROD", codProd);
                itemTabVO.setProperty("VLRVENDA", itemNotaVO.asBigDecimal("VLRUNIT"));
                itemTabVO.setProperty("CONTROLE", " ");
                itemTabVO.setProperty("CODLOCAL", BigDecimal.ZERO);
                dwfEntityFacade.createEntity("Excecao", (EntityVO) itemTabVO);
            }
        }

    }

    /**
     * Saves one user-specific parameter. An existing row for this user just gets its INTEIRO
     * replaced. Otherwise a new row is created that copies description, type, boolean value, tab,
     * module and class from the row of the same key for user 0, with this user's INTEIRO. The
     * user-0 row must exist for the creation to work.
     */
    private void insertParametro(BigDecimal codUsuario, String chave, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
        try {
            PersistentLocalEntity entity = null;
            try {
                entity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {chave, codUsuario});
                DynamicVO vo = (DynamicVO) entity.getValueObject();
                vo.setProperty("INTEIRO", valor);
                entity.setValueObject((EntityVO) vo);
            } catch (FinderException e) {
                ParametroSistemaVO voSup = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {chave, BigDecimalUtil.ZERO_VALUE}, ParametroSistemaVO.class);
                ParametroSistemaVO vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema", ParametroSistemaVO.class);
                vo.setCHAVE(chave);
                vo.setDESCRICAO(voSup.getDESCRICAO());
                vo.setCODUSU(codUsuario);
                vo.setTIPO(voSup.getTIPO());
                vo.setLOGICO(voSup.getLOGICO());
                vo.setINTEIRO(valor);
                vo.setABA(voSup.getABA());
                vo.setMODULO(voSup.getMODULO());
                vo.setCLASSE(voSup.getCLASSE());
                dwfEntityFacade.createEntity("ParametroSistema", vo);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * True when any non-null value in the map differs, by equals, from the VO property of the same
     * name that the VO contains. Null values and unknown keys never count. BigDecimal equals is
     * scale-sensitive, so 5 against 5.0 counts as different.
     */
    private boolean isDifferent(DynamicVO vo, Map values) {
        Iterator ite = values.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            if (entry.getValue() != null && vo.containsProperty((String) entry.getKey()) && !entry.getValue().equals(vo.getProperty((String) entry.getKey()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether a motive may be used with a service, following the same MOTIVOINCEXC rules
     * as the getMotivosServico SQL. Null or "N" allows everything. "I" requires a TCSSEM row for
     * the pair. Any other value requires its absence. A missing service raises an error.
     */
    private boolean isServicoMotivo(BigDecimal codServico, BigDecimal codMotivo) throws MGEModelException {
        JdbcWrapper jdbcWrapper = null;
        boolean result = false;
        StringBuffer select = new StringBuffer("");
        try {
            DynamicVO servicoVO = null;
            try {
                // Lookup errors are swallowed so that the null check below reports every missing
                // service with the same message.
                servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", codServico);
            } catch (Exception ignored) {
            }

            if (servicoVO == null) {
                throw new IllegalArgumentException("Serviço não encontrado pelo código: " + codServico);
            }

            String motivoIncExc = (String) servicoVO.getProperty("MOTIVOINCEXC");
            if (motivoIncExc == null || "N".equals(motivoIncExc)) {
                result = true;
            } else {
                select.append(" SELECT 1 FROM TCSSEM SEM WHERE SEM.CODPROD = ? AND SEM.CODOCOROS = ?");
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();

                PreparedStatement pstm = jdbcWrapper.getPreparedStatement(select.toString());
                pstm.setBigDecimal(1, codServico);
                pstm.setBigDecimal(2, codMotivo);

                ResultSet rset = pstm.executeQuery();
                boolean exist = rset.next();

                // Only "I" is tested explicitly. Every value other than null, "N" and "I" falls
                // into the exclusion rule.
                if ("I".equals(motivoIncExc)) {
                    result = exist;
                } else {
                    result = !exist;
                }
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }

        return result;
    }

    /**
     * Allows classification "S" on an item attached to a sales note only when that note's
     * operation type is in the complementary-services list. With an empty list, another
     * classification, or no NUNOTA, the item always passes.
     */
    private boolean validarClassificacaoSubOS(String classificacao, DynamicVO vo, List topsServComplementar) throws Exception {
        boolean result = true;
        if (!topsServComplementar.isEmpty() && "S".equals(classificacao) && vo.getProperty("NUNOTA") != null) {
            BigDecimal topPedido = (BigDecimal) vo.getProperty("OrdemServico.CabecalhoNota.CODTIPOPER");
            if (!topsServComplementar.contains(topPedido)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Moves a planned date that lies before now to today while keeping its time of day. 10/01
     * 14:30 checked on 15/01 at 09:00 becomes 15/01 14:30. A time earlier than now, such as 08:00,
     * still gives a moment before now. A parse failure returns the date unchanged.
     */
    private Timestamp verificaDataPrevistaItem(Timestamp dataPrevista) {
        Timestamp retDat = dataPrevista;
        Date hoje = new Date();

        if (dataPrevista.before(hoje)) {
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            String date = dtFormat.format(hoje);

            // The pattern is switched on the same formatter to take the time part, milliseconds
            // included, from the original date. The combined pattern below then parses date and
            // time back together.
            dtFormat.applyPattern("HH:mm:ss:SSS");
            String time = dtFormat.format(dataPrevista);

            dtFormat.applyPattern("dd/MM/yyyy HH:mm:ss:SSS");

            try {
                hoje = dtFormat.parse(date + " " + time);
                retDat = new Timestamp(hoje.getTime());
            } catch (Exception ignored) {
            }
        }
        return retDat;
    }

    /**
     * Rejects an item whose service is a step of the pre-sale methodology when an earlier
     * mandatory step has no item on this OS yet. "Earlier" means a NUMSEQ below the smallest
     * NUMSEQ of the current step. The first missing step by NUMSEQ is named in the error. A
     * service that is not a step makes MIN return null, so nothing matches and the check passes.
     */
    private void verificaSequenciaMetodologia(BigDecimal codEtapaAtual, BigDecimal numOs) throws Exception {
        BigDecimal codMetodologia;

        try {
            codMetodologia = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Erro interno: Não foi possível carregar o parâmetro 'Metodologia p/ Pré-Venda'.");
        }

        StringBuffer bufWhere = new StringBuffer();
        bufWhere.append("this.OBRIGATORIA = 'S' AND ");
        bufWhere.append("this.CODMETOD = ? AND ");
        bufWhere.append("this.NUMSEQ < (SELECT MIN(M.NUMSEQ) FROM TCSMOD M WHERE M.CODMETOD = this.CODMETOD AND M.CODPROD = ?) AND ");
        bufWhere.append("NOT EXISTS(SELECT 1 FROM TCSITE WHERE NUMOS = ? AND CODSERV = this.CODPROD)");
        FinderWrapper finderEtapas = new FinderWrapper("ModeloEtapa", bufWhere.toString(), new Object[] {codMetodologia, codEtapaAtual, numOs});
        finderEtapas.setOrderBy("NUMSEQ");
        Collection etapas = dwfEntityFacade.findByDynamicFinderAsVO(finderEtapas);

        if (!etapas.isEmpty()) {
            DynamicVO etapaVO = (DynamicVO) etapas.iterator().next();
            throw new IllegalStateException("A etapa '" + etapaVO.getProperty("DESCRICAO") + "' é obrigatória.");
        }
    }

    /**
     * Builds the salesperson tree depth-first, reusing one prepared statement for every node. The
     * map of processed codes makes each salesperson expand at most once, which also stops cycles
     * in the hierarchy.
     */
    private static class ArvoreVendedores {
        private BigDecimal codcencus;
        private BigDecimal vendedorBase;
        private Map vendedoresProcessados;

        private PreparedStatement pstm;

        private ArvoreVendedores(BigDecimal vendedorBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql) throws Exception {
            pstm = jdbc.getPreparedStatementForSearch(sql);
            this.vendedorBase = vendedorBase;
            this.codcencus = codcencus;
            vendedoresProcessados = new HashMap();
        }

        private DefaultTreeNode montaArvore() throws Exception {
            VendedorNode rootNode = new VendedorNode(vendedorBase, vendedorBase, null);
            rootNode.setNodeInfo("Todos");
            rootNode.setCodigoCentroCusto(0);
            processaVendedor(rootNode);
            return rootNode;
        }

        /**
         * Queries the children of a node, recurses into each one, and attaches those that pass the
         * cost-center filter. All rows are read and the result set is closed before recursing,
         * because the recursion re-executes the same statement.
         */
        private void processaVendedor(DefaultTreeNode parent) throws Exception {
            if (vendedoresProcessados.containsKey(parent.getNodeId())) {
                return;
            }

            pstm.setBigDecimal(1, (BigDecimal) parent.getNodeId());
            ResultSet rset = pstm.executeQuery();
            Collection v = new ArrayList();
            while (rset.next()) {
                BigDecimal codVend = rset.getBigDecimal(1);
                String apelido = rset.getString(2);
                int codCenCus = rset.getInt(3);
                String descrCenCus = rset.getString(4);
                VendedorNode node = new VendedorNode(vendedorBase, codVend, (BigDecimal) parent.getNodeId());
                node.setNodeInfo(apelido + " [" + descrCenCus + "]");
                node.setCodigoCentroCusto(codCenCus);
                v.add(node);
            }
            rset.close();

            int filtroCentroCusto = BigDecimalUtil.getValueOrZero(codcencus).intValue();
            // The node is marked before its children are expanded. A cycle back to it then stops
            // at the check above instead of recursing forever.
            vendedoresProcessados.put(parent.getNodeId(), null);
            for (Iterator iterator = v.iterator(); iterator.hasNext();) {
                VendedorNode node = (VendedorNode) iterator.next();
                processaVendedor(node);

                // With a positive filter, a child is kept when its cost center matches or when it
                // kept any children. Example: A has child B (center 5), and B has child C (center
                // 7). Filter 7 keeps C under B and, since B now has a child, B under A. Filter 9
                // keeps neither.
                if (filtroCentroCusto > 0) {
                    if (node.getCodigoCentroCusto() == filtroCentroCusto || !node.getChildren().isEmpty()) {
                        parent.addChild(node);
                    }
                } else {
                    parent.addChild(node);
                }
            }
        }
    }

    /**
     * Tree node that also carries the salesperson's default cost center, read by the filter in
     * processaVendedor.
     */
    private static class VendedorNode extends DefaultTreeNode {
        private int codigoCentroCusto;

        public VendedorNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
            super(treeId, nodeId, parentNodeId);
        }

        public int getCodigoCentroCusto() {
            return codigoCentroCusto;
        }

        public void setCodigoCentroCusto(int codigoCentroCusto) {
            this.codigoCentroCusto = codigoCentroCusto;
        }
    }

    /**
     * Writes edits of dsvUsuariosGerenciados back to RelacionamentoUsuario rows of TIPO 'G' whose
     * CODUSU is the user being edited. Rows cannot be updated in place: a change means removing
     * and inserting.
     */
    private class UsuariosGerenciadosVDSObserver implements DWFVirtualDatasource.DatasourceObserver {

        private static final String TIPO = "G";
        /**
         * The model session is looked up once, when the observer is built in ejbCreate. Later
         * calls read the edited user from that same session object.
         */
        ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());

        /**
         * The edited user and TIPO are filled in and the row is created only when one of CODUSU,
         * TIPO or CODUSUREL is missing. A VO that already has all three is not persisted here.
         */
        public void beforeInsert(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            DynamicVO vo = (DynamicVO) event.getVo();
            if (vo.getProperty("CODUSU") == null || vo.getProperty("TIPO") == null || vo.getProperty("CODUSUREL") == null) {
                BigDecimal codUsu = getCodUsuarioEmEdicao(session);
                vo.setProperty("CODUSU", codUsu);
                vo.setProperty("TIPO", TIPO);
                dwfEntityFacade.createEntity("RelacionamentoUsuario", (EntityVO) vo);
            }
        }

        /**
         * The key is rebuilt as edited user, TIPO and the row's CODUSUREL, so removal always
         * targets the edited user's own relationship.
         */
        public void beforeRemove(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            BigDecimal codUsu = getCodUsuarioEmEdicao(session);
            BigDecimal codUsuRel = (BigDecimal) event.getVo().getProperty("CODUSUREL");
            dwfEntityFacade.removeEntity("RelacionamentoUsuario", new Object[] {codUsu, TIPO, codUsuRel});
        }

        public void beforeUpdate(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
        }
    }

    /**
     * Writes edits of dsvUsuariosGerentes back. Here the edited user is the CODUSUREL side of TIPO
     * 'G' rows, so inserts set CODUSUREL instead of CODUSU.
     */
    private class UsuariosGerentesVDSObserver implements DWFVirtualDatasource.DatasourceObserver {
        private static final String TIPO = "G";
        ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());

        public void beforeInsert(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            DynamicVO vo = (DynamicVO) event.getVo();
            if (vo.getProperty("CODUSU") == null || vo.getProperty("TIPO") == null || vo.getProperty("CODUSUREL") == null) {
                BigDecimal codUsu = getCodUsuarioEmEdicao(session);
                vo.setProperty("CODUSUREL", codUsu);
                vo.setProperty("TIPO", TIPO);
                dwfEntityFacade.createEntity("RelacionamentoUsuario", (EntityVO) vo);
            }
        }

        /**
         * Both user codes come from the removed row itself. The key is CODUSU, TIPO and CODUSUREL.
         */
        public void beforeRemove(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            BigDecimal codUsu = (BigDecimal) event.getVo().getProperty("CODUSU");
            BigDecimal codUsuRel = (BigDecimal) event.getVo().getProperty("CODUSUREL");
            dwfEntityFacade.removeEntity("RelacionamentoUsuario", new Object[] {codUsu, TIPO, codUsuRel});
        }

        public void beforeUpdate(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
        }
    }

    /**
     * Writes edits of dsvUsuariosMembrosFila back as TIPO 'F' rows whose CODUSU is the edited
     * user. It follows the same insert and remove rules as the 'G' observer for managed users.
     */
    private class UsuariosMembrosFilaVDSObserver implements DWFVirtualDatasource.DatasourceObserver {
        private static final String TIPO = "F";
        ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());

        public void beforeInsert(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            DynamicVO vo = (DynamicVO) event.getVo();
            if (vo.getProperty("CODUSU") == null || vo.getProperty("TIPO") == null || vo.getProperty("CODUSUREL") == null) {
                BigDecimal codUsu = getCodUsuarioEmEdicao(session);
                vo.setProperty("CODUSU", codUsu);
                vo.setProperty("TIPO", TIPO);
                dwfEntityFacade.createEntity("RelacionamentoUsuario", (EntityVO) vo);
            }
        }

        public void beforeRemove(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            BigDecimal codUsu = getCodUsuarioEmEdicao(session);
            BigDecimal codUsuRel = (BigDecimal) event.getVo().getProperty("CODUSUREL");
            dwfEntityFacade.removeEntity("RelacionamentoUsuario", new Object[] {codUsu, TIPO, codUsuRel});
        }

        public void beforeUpdate(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
        }
    }

    /**
     * Holds the extra instructions for an item save, built by buildDadosAdicionaisOS. The flags
     * are whether an OS is being opened and whether to close it, plus optional forwarding field
     * values. A new instance has both flags false and no forwarding data, which
     * incluirAlterarItemOS relies on in its recursive call.
     */
    private class DadosAdicionaisOS {

        private Map dadosEncaminhamento;
        private boolean abrindoOS;
        private boolean fechar;

        public Map getDadosEncaminhamento() {
            return dadosEncaminhamento;
        }

        public boolean isAbrindoOS() {
            return abrindoOS;
        }

        /**
         * Forwarding is requested only by a non-null, non-empty map. An empty map behaves like no
         * forwarding.
         */
        public boolean isEncaminhamento() {
            return dadosEncaminhamento != null && !dadosEncaminhamento.isEmpty();
        }

        public boolean isFechar() {
            return fechar;
        }

        public void setAbrindoOS(boolean abrir) {
            this.abrindoOS = abrir;
        }

        public void setDadosEncaminhamento(Map dadosEncaminhamento) {
            this.dadosEncaminhamento = dadosEncaminhamento;
        }

        public void setFechar(boolean fechar) {
            this.fechar = fechar;
        }
    }
}
