/*
 * Imports results received as XML mail attachments and turns them into report headers and items in
 * two transactions. First Pop3JobHelpper reads the inbox and passes each attachment to
 * parseArquivoResultado, and gravaResultados stages the parsed samples as ResultadoAnalise rows
 * tagged with the run's session id. Then atualizaResultados reads all staged rows from TAPRAM and
 * groups them by resolved sample number. It writes CabecalhoLaudo and ItemLaudo entities, links
 * each Amostra to its header and deletes the consumed staging rows. Sample ids it touches are
 * collected per project code into a map that drives the notification email, and failures in either
 * phase are reported through the helper's error email.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.Pop3JobHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Holds no per-run state: onSchedule passes the session id and the mail helper explicitly to the
 * methods it calls, and the only field is the context handed in by setSessionContext.
 */
public abstract class ImportacaoResultadoJobBean implements SessionBean {

    private SessionContext ctx;

    /**
     * Opens a JapeSession only for the parameter lookup and closes it in finally even when the
     * lookup throws. Returns a cron-style expression with all five fields wildcarded when
     * Pop3JobHelpper.isParametroApontamentoBrain() is true, and null otherwise.
     */
    public String getScheduleConfig() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            return (Pop3JobHelpper.isParametroApontamentoBrain()) ? "* * * * *" : null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Staging and updating use separate transactions, so parsed mail already committed to staging
     * survives a failure in the update phase. The update phase runs whenever the helper was
     * created, even after a failed staging phase, and it also picks up rows left by earlier runs.
     * Any Throwable from that phase is wrapped as the cause of a plain Exception and rethrown.
     */
    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        // One id per run. Every staged ResultadoAnalise row written by this run carries it in
        // IDSESSAO, so a failure in atualizaResultados deletes only this run's rows.
        final String sessionId = UIDGenerator.getNextID();
        Pop3JobHelpper pop3JobHelpper = null;
        Transaction tx = null;
        boolean stagingCommitted = false;
        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            // The helper is built inside the try, so if its construction fails it stays null: no
            // error email is sent, the finally skips the inbox cleanup, and the method returns
            // before the update phase.
            pop3JobHelpper = new Pop3JobHelpper(1);

            pop3JobHelpper.verificaEmails(new Pop3JobHelpper.FileMailProcessor() {
                // Parses one attachment and stages its samples with this run's sessionId and the
                // message's received date, which later becomes DHANALISE of the report header.
                public void process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception {
                    Collection results = parseArquivoResultado(input);
                    gravaResultados(results, sessionId, receivedDate);
                }
            });

            tx.commit();
            stagingCommitted = true;
        } catch (Exception e) {
            // A failure while reading or staging, including a failed commit, rolls back the whole
            // staging transaction, so attachments staged earlier in this run are undone as well;
            // the error is mailed only when the helper exists.
            e.printStackTrace();
            if (tx != null) {
                try {
                    // A rollback failure is ignored so that the error email below is still
                    // attempted.
                    tx.rollback();
                } catch (Exception ee) {
                }
            }
            if (pop3JobHelpper != null)
                pop3JobHelpper.enviaEmailErro(e);
        } finally {
            // The session is closed before the inbox is touched, and closeInbox and
            // pop3ServiceClose run whatever the staging outcome.
            JapeSession.close(hnd);
            if (pop3JobHelpper != null) {
                // Processed messages are removed only when staging committed; otherwise they stay
                // in the inbox for a later run.
                if (stagingCommitted)
                    pop3JobHelpper.removeEmailProcessados();
                pop3JobHelpper.closeInbox();
                pop3JobHelpper.pop3ServiceClose();
            }
        }

        // Without a mail helper no notification or error email can be sent; staged rows stay in
        // TAPRAM for a later run.
        if (pop3JobHelpper == null) {
            return;
        }

        try {
            // Filled by atualizaResultados with one HTML fragment per distinct sample, keyed by
            // project code; that method empties it after a failure, so a failed update sends no
            // notification.
            Map resultadoAnalisePorProjeto = new HashMap();
            atualizaResultados(resultadoAnalisePorProjeto, sessionId, pop3JobHelpper);

            if (resultadoAnalisePorProjeto.size() > 0) {
                pop3JobHelpper.enviaEmailNotificacao(resultadoAnalisePorProjeto);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
            // Wrapping in a new Exception lets Errors as well as checked exceptions leave through
            // the declared throws Exception clause.
            Exception error = new Exception();
            error.initCause(e1);
            throw error;
        }
    }

    /**
     * Busca o codclc de acordo com a sigla.
     *
     * @param sigla
     * @param entityFacade
     * @return
     */
    private BigDecimal getCodigoSigla(String sigla, EntityFacade entityFacade) throws Exception {

        // Only the first match is used when several CaracteristicaAnalisavel rows share the SIGLA.
        // With none it returns null, which atualizaResultados later turns into a 'Composto não
        // encontrado' exception that rolls back the whole update. It is called once per staged row
        // with no caching, so a repeated sigla is looked up again.
        Collection result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("CaracteristicaAnalisavel", "this.SIGLA = ?", new Object[] { sigla }));

        if (result.size() > 0) {
            DynamicVO vo = (DynamicVO) result.iterator().next();
            return (BigDecimal) vo.getProperty("CODCLC");
        }
        return null;
    }

    /**
     * Replaces the five characters significant in HTML with entities before a sample id is put
     * into the notification markup. A null argument becomes the text null through String.valueOf.
     * Example: A<1&'b' becomes A&lt;1&amp;&#39;b&#39;.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            case '\'':
                buf.append("&#39;");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Appends the fragment to the list stored under codProj, creating the list on the first call
     * for that project; duplicates are kept and order follows the calls. Putting the list back
     * matters only for a newly created one, since an existing list is changed in place.
     */
    private void adicionaIdAmostra(Map projetos, BigDecimal codProj, String idAmostra) {
        Collection amostras = (Collection) projetos.get(codProj);
        if (amostras == null) {
            amostras = new ArrayList();
        }

        amostras.add(idAmostra);

        projetos.put(codProj, amostras);
    }

    /**
     * Atualiza os resultados de analise.
     *
     * @param resultadoAnalisePorProjeto
     *            - ids das amostras agrupados pelo codigo do projeto
     * @throws Exception
     */
    private void atualizaResultados(Map resultadoAnalisePorProjeto, String sessionId, Pop3JobHelpper pop3JobHelpper) throws Exception {
        // Reading the staged rows, writing headers, items and Amostra links, and deleting the
        // consumed rows all share one transaction that is rolled back as a unit on any failure.
        JdbcWrapper jdbcWrapper = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Exception exceptionError = null;
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;

        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            jdbcWrapper = entityFacade.getJdbcWrapper();

            StringBuffer sqlBuf = new StringBuffer();

            // Selects every staged row with no filter on session, project or date. The subquery
            // resolves each row to a sample number by matching IDAMOSTRA case-insensitively among
            // samples whose TAPMAP entry has the same project. It takes the highest NUAMOSTRA when
            // several match and yields null when none does.
            sqlBuf.append("SELECT ");
            sqlBuf.append("RAM.CODPROJ,");

            sqlBuf.append("(");
            sqlBuf.append("   SELECT ");
            sqlBuf.append("   MAX(CAM.NUAMOSTRA) ");
            sqlBuf.append("   FROM TAPCAM CAM ");
            sqlBuf.append("	  INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = CAM.NUAPONTA)");
            sqlBuf.append("	  WHERE");
            sqlBuf.append("	  UPPER(CAM.IDAMOSTRA) = UPPER(RAM.IDAMOSTRA) AND");
            sqlBuf.append("	  MAP.CODPROJ = RAM.CODPROJ");
            sqlBuf.append(") AS NUAMOSTRA,");

            sqlBuf.append("RAM.SIGLA,");
            sqlBuf.append("RAM.VALOR,");
            sqlBuf.append("RAM.IDAMOSTRA, ");
            sqlBuf.append("RAM.DHINC ");
            sqlBuf.append(" FROM TAPRAM RAM");

            NativeSql sql = new NativeSql(jdbcWrapper);
            ResultSet rset = sql.executeQuery(sqlBuf.toString());

            // Keys (CODPROJ, IDAMOSTRA, SIGLA) of the rows consumed here; deletion waits until
            // every header is written, so a failure leaves them in place.
            Collection resultadoPksToRemove = new ArrayList();
            // Keyed by resolved sample number, so staged rows whose ids differ only in letter case
            // and resolve to the same NUAMOSTRA share one header.
            Map resultadoAmostras = new HashMap();
            while (rset.next()) {

                BigDecimal codProj = rset.getBigDecimal(1);
                BigDecimal nuAmostra = rset.getBigDecimal(2);

                // Rows whose sample cannot be resolved are skipped and never enter the removal
                // list, so they stay staged and are tried again on each later run.
                if (nuAmostra == null) continue;

                String sigla = rset.getString(3);
                String valor = rset.getString(4);
                String idAmostra = rset.getString(5);
                Timestamp dhRecebimento = rset.getTimestamp(6);

                CabecalhoLaudo cab = (CabecalhoLaudo) resultadoAmostras.get(nuAmostra);
                // The first row seen for a sample fixes its project and received date and adds its
                // single notification entry; the query has no ORDER BY, so which row comes first
                // depends on the database.
                if (cab == null) {
                    cab = new CabecalhoLaudo(codProj, nuAmostra, dhRecebimento);
                    resultadoAmostras.put(nuAmostra, cab);

                    // Salva o id da amostra de acordo com o codigo do projeto
                    adicionaIdAmostra(resultadoAnalisePorProjeto, codProj, "<td>" + escapeHtml(idAmostra) + "</td></tr>");

                }

                ResultadoComposto res = new ResultadoComposto();
                // Resolved per row; a null code is not rejected here but when the items are built
                // below.
                res.codSigla = getCodigoSigla(sigla, entityFacade);
                res.sigla = sigla;
                res.valor = valor;

                cab.itens.add(res);
                // Monta uma lista de primary keys para serem removidas ao final
                // do processamento
                resultadoPksToRemove.add(EntityPrimaryKey.getInstance(new Object[] { codProj, idAmostra, sigla }));
            }

            for (Iterator iter = resultadoAmostras.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                CabecalhoLaudo cabecalhoLaudo = (CabecalhoLaudo) entry.getValue();

                // Reuses the first existing header for this project and sample, otherwise creates
                // one from default values. In both cases NUCLL is read from the value object of
                // the entity proxy, not from the defaults.
                Collection cabecalho = entityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoLaudo", "this.CODPROJ = ? AND this.NUAMOSTRA = ?",
                        new Object[] { cabecalhoLaudo.codProj, cabecalhoLaudo.nuAmostra }));

                PersistentLocalEntity entityProxy;
                DynamicVO voCabecalhoLaudo;

                if (cabecalho.size() > 0) {
                    entityProxy = (PersistentLocalEntity) cabecalho.iterator().next();
                    voCabecalhoLaudo = (DynamicVO) entityProxy.getValueObject();
                } else {
                    voCabecalhoLaudo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("CabecalhoLaudo");
                    voCabecalhoLaudo.setProperty("CODPROJ", cabecalhoLaudo.codProj);
                    voCabecalhoLaudo.setProperty("NUAMOSTRA", cabecalhoLaudo.nuAmostra);
                    entityProxy = entityFacade.createEntity("CabecalhoLaudo", (EntityVO) voCabecalhoLaudo);
                    voCabecalhoLaudo = (DynamicVO) entityProxy.getValueObject();
                }

                BigDecimal nuCll = (BigDecimal) voCabecalhoLaudo.getProperty("NUCLL");

                // Atualiza campo NUCLL na Amostra
                PersistentLocalEntity amostra = entityFacade.findEntityByPrimaryKey("Amostra", new Object[] { cabecalhoLaudo.nuAmostra });
                // Links the sample to this header by copying NUCLL into Amostra and writing the
                // value object back.
                EntityVO voAmostra = amostra.getValueObject();
                ((DynamicVO) voAmostra).setProperty("NUCLL", nuCll);
                amostra.setValueObject(voAmostra);

                Collection itens = new ArrayList();

                for (Iterator iterator = cabecalhoLaudo.itens.iterator(); iterator.hasNext();) {
                    ResultadoComposto composto = (ResultadoComposto) iterator.next();

                    DynamicVO voItem = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItemLaudo");

                    // An unknown sigla aborts the whole update, not just this sample: the
                    // exception reaches the outer catch, every header and Amostra change is rolled
                    // back, and this run's staged rows are then deleted.
                    if (composto.codSigla == null) {
                        throw new Exception("Composto não encontrado: " + composto.sigla);
                    }

                    voItem.setProperty("NUCLL", voCabecalhoLaudo.getProperty("NUCLL"));
                    voItem.setProperty("CODCLC", composto.codSigla);

                    processaValorResultado(composto.valor, voItem);

                    itens.add(voItem);
                }

                // DHANALISE comes from the staged DHINC, which gravaResultados sets to the email's
                // received date.
                voCabecalhoLaudo.setProperty("DHANALISE", cabecalhoLaudo.dhRecebimento);
                voCabecalhoLaudo.setProperty("ItemLaudo", itens);
                entityProxy.setValueObject((EntityVO) voCabecalhoLaudo);
            }

            // Deletes exactly the rows grouped above, by their full key; skipped rows are
            // untouched.
            Iterator iter = resultadoPksToRemove.iterator();

            while (iter.hasNext()) {
                EntityPrimaryKey pk = (EntityPrimaryKey) iter.next();
                entityFacade.removeEntity("ResultadoAnalise", pk);
            }

            // The JDBC session is closed before commit, and the finally block closes it again on
            // this success path as well.
            jdbcWrapper.closeSession();
            tx.commit();

        } catch (Exception e) {
            // tx is still null when opening the session or transaction failed; the
            // NullPointerException from rollback is caught below, and both branches keep the
            // original error rather than the rollback failure.
            try {
                tx.rollback();
                exceptionError = e;
            } catch (Exception ee) {
                exceptionError = e;
            }
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();

        }

        // Recovery needs a new session and transaction because the first was rolled back and
        // closed. Deleting by IDSESSAO removes only this run's staged rows; if that delete fails
        // it is logged and rolled back, and the error email is still sent.
        if (exceptionError != null) {
            tx = null;
            try {
                hnd = JapeSession.open();
                tx = hnd.beginTransaction();
                entityFacade.removeByCriteria(new FinderWrapper("ResultadoAnalise", "this.IDSESSAO = ?", sessionId));
                tx.commit();
            } catch (Exception e) {
                e.printStackTrace();
                if (tx != null) {
                    try {
                        tx.rollback();
                    } catch (Exception ee) {

                    }
                }
            } finally {
                JapeSession.close(hnd);
            }

            pop3JobHelpper.enviaEmailErro(exceptionError);
            // The error is reported here instead of being rethrown; clearing the map makes
            // onSchedule skip the notification email.
            resultadoAnalisePorProjeto.clear();
        }
    }

    /**
     * Stages parsed samples as ResultadoAnalise rows, one per compound, keyed by project code,
     * sample id and sigla. It opens no transaction of its own and runs between beginTransaction
     * and commit in onSchedule. Samples whose project code Pop3JobHelpper.getCodigoProjeto cannot
     * resolve are dropped without error.
     */
    private void gravaResultados(Collection resultAmostras, String sessionId, Timestamp receivedDate) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            EntityDAO dao = entityFacade.getDAOInstance("ResultadoAnalise");

            PersistentLocalEntity entityProxy = null;
            Iterator iter = resultAmostras.iterator();
            while (iter.hasNext()) {
                ResultadoAmostra resultAmostra = (ResultadoAmostra) iter.next();
                BigDecimal codProj = Pop3JobHelpper.getCodigoProjeto(resultAmostra.idAmostra, resultAmostra.abreviacaoProjeto, jdbcWrapper, entityFacade);
                if (codProj != null) {
                    for (Iterator iterator = resultAmostra.compostos.iterator(); iterator.hasNext();) {
                        ResultadoComposto composto = (ResultadoComposto) iterator.next();
                        // Remove o ResultadoAnalise se existe um ja cadastrado.
                        try {
                            // Any exception from the lookup or removal is swallowed, so a key with
                            // no staged row goes straight to the insert. A row with the same key,
                            // from an earlier run or earlier in this one, is replaced and takes
                            // this run's session id.
                            entityProxy = entityFacade.findEntityByPrimaryKey("ResultadoAnalise", new Object[] { codProj, resultAmostra.idAmostra, composto.sigla });
                            entityProxy.remove();
                        } catch (Exception e) {
                        }

                        // Default values come from the ResultadoAnalise DAO; only the six fields
                        // below are set explicitly.
                        DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
                        vo.setProperty("CODPROJ", codProj);
                        vo.setProperty("IDAMOSTRA", resultAmostra.idAmostra);
                        vo.setProperty("SIGLA", composto.sigla);
                        vo.setProperty("VALOR", composto.valor);
                        vo.setProperty("DHINC", receivedDate);
                        vo.setProperty("IDSESSAO", sessionId);

                        entityProxy = entityFacade.createEntity("ResultadoAnalise", (EntityVO) vo);
                    }
                }
            }
        } finally {
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    /**
     * Parses one attachment into ResultadoAmostra objects, one per sample element, each carrying
     * its project's id attribute and its compounds. Validation is all-or-nothing: the first
     * missing project id, sample id or sigla, or an empty project, sample or compound list, throws
     * and nothing from the attachment is returned. Example: a projeto with id P holding two
     * samples yields two entries whose abreviacaoProjeto is P.
     */
    private Collection parseArquivoResultado(InputStream input) throws Exception {
        Collection result = new ArrayList();

        Element resultado = Pop3JobHelpper.getElementRoot(input, "resultado");

        List projetos = resultado.getChildren("projeto");

        if (projetos.size() == 0) {
            throw new Exception("Elemento 'projeto' não encontrado no xml ou esta vazio");
        }

        Iterator iter = projetos.iterator();
        while (iter.hasNext()) {
            Element projetoElem = (Element) iter.next();

            String abreviaturaProj = StringUtils.getEmptyAsNull(projetoElem.getAttributeValue("id"));
            if (abreviaturaProj == null) {
                throw new Exception("Abreviatura do projeto não informada no arquivo.");
            }

            // All child elements of projeto are taken as samples, whatever their element name.
            List amostras = projetoElem.getChildren();

            if (amostras.size() == 0) {
                throw new Exception("O xml não contém elementos 'amostra'");
            }

            Iterator iteAmostras = amostras.iterator();
            while (iteAmostras.hasNext()) {
                Element amostraElem = (Element) iteAmostras.next();

                String idAmostra = StringUtils.getEmptyAsNull(amostraElem.getAttributeValue("id"));
                if (idAmostra == null) {
                    throw new Exception("ID da amostra não informado.");
                }

                // Only children named composto count; a sample without any aborts the parse.
                List compostosElem = amostraElem.getChildren("composto");

                if (compostosElem.size() == 0) {
                    throw new Exception("Lista de compostos não existe no arquivo.");
                }

                ResultadoAmostra amostra = new ResultadoAmostra();
                amostra.idAmostra = idAmostra;
                amostra.abreviacaoProjeto = abreviaturaProj;

                Collection compostos = new ArrayList();
                Iterator iteComposto = compostosElem.iterator();
                while (iteComposto.hasNext()) {
                    Element compostoElem = (Element) iteComposto.next();

                    String sigla = StringUtils.getEmptyAsNull(compostoElem.getAttributeValue("sigla"));
                    if (sigla == null) {
                        throw new Exception("Sigla do composto não informada.");
                    }

                    // A valor attribute wins even when empty and is kept as given; only without it
                    // is the element text used, passed through StringUtils.getEmptyAsNull.
                    // Example: a composto with sigla X and text 12,5 yields valor 12,5, converted
                    // later by processaValorResultado.
                    Attribute valorAttribute = compostoElem.getAttribute("valor");
                    String valor = null;
                    if (valorAttribute != null) {
                        valor = valorAttribute.getValue();
                    } else {
                        valor = StringUtils.getEmptyAsNull(compostoElem.getText());
                    }

                    ResultadoComposto r = new ResultadoComposto();
                    r.sigla = sigla;
                    r.valor = valor;

                    compostos.add(r);
                }

                amostra.compostos = compostos;

                result.add(amostra);
            }
        }

        return result;
    }

    /**
     * Per-sample grouping built by atualizaResultados: resolved project and sample number, the
     * received date of its first row, and the ResultadoComposto entries of all its rows.
     */
    private class CabecalhoLaudo {
        BigDecimal codProj;
        BigDecimal nuAmostra;
        Collection itens;
        Timestamp dhRecebimento;

        public CabecalhoLaudo(BigDecimal codProj, BigDecimal nuAmostra, Timestamp dhRecebimento) {
            super();
            this.codProj = codProj;
            this.nuAmostra = nuAmostra;
            itens = new ArrayList();
            this.dhRecebimento = dhRecebimento;
        }

    }

    /**
     * One parsed sample element; its compostos hold ResultadoComposto entries whose codSigla is
     * still null.
     */
    private class ResultadoAmostra {
        Collection compostos;
        String abreviacaoProjeto;
        String idAmostra;
    }

    /**
     * Shared by parsing and updating; codSigla is filled only in atualizaResultados, from
     * getCodigoSigla.
     */
    private class ResultadoComposto {
        BigDecimal codSigla;
        String sigla;
        String valor;
    }

    /**
     * Processa o valor do resultado, separando do texto e atribuindo para o
     * campo DESCONTAR caso o valor presente exista "menor que" ou "maior que".
     * Exemplo:
     * Entrada: ">100"
     * Saida: RESULTADO = 100, DESCONTAR=1
     * Entrada: "<100"
     * Saida: RESULTADO = 100, DESCONTAR=-1
     * Entrada: "100"
     * Saida: RESULTADO = 100, DESCONTAR=0
     *
     * @param valor
     * @param itemLaudoVO
     * @throws Exception
     */
    private void processaValorResultado(String valor, DynamicVO itemLaudoVO) throws Exception {

        // The markers are searched anywhere in the text, not only at its start; when both appear,
        // '<' wins and DESCONTAR becomes -1.
        boolean limiteInferior = valor != null && valor.indexOf("<") > -1;
        boolean limiteSuperior = valor != null && valor.indexOf(">") > -1;

        String originalValue = valor;

        // All three fields are reset first, so a null value leaves RESULTADO and OBSERVACAO null
        // and DESCONTAR zero.
        itemLaudoVO.setProperty("RESULTADO", null);
        itemLaudoVO.setProperty("DESCONTAR", BigDecimalUtil.ZERO_VALUE);
        itemLaudoVO.setProperty("OBSERVACAO", null);

        if (valor == null) {
            return;
        }

        // Markers are removed, a decimal comma becomes a point and outer spaces are trimmed before
        // parsing; none of these characters is special in a regular expression, so replaceAll
        // treats them literally. Example: "< 0,05" becomes "0.05", giving RESULTADO 0.05 and
        // DESCONTAR -1.
        valor = valor.replaceAll("<", "");

        valor = valor.replaceAll(">", "");

        // Substitui as virgulas por pontos
        valor = valor.replaceAll(",", ".").trim();

        BigDecimal valueAsNumber = null;

        // A parse failure is swallowed and handled like a null result.
        try {
            valueAsNumber = BigDecimalUtil.valueOf(valor);
        } catch (Exception e) {

        }

        if (valueAsNumber != null) {
            itemLaudoVO.setProperty("RESULTADO", valueAsNumber);
            itemLaudoVO.setProperty("DESCONTAR", limiteInferior ? BigDecimalUtil.valueOf(-1L) : (limiteSuperior ? BigDecimalUtil.valueOf(1L) : BigDecimalUtil.ZERO_VALUE));
        } else {
            // Text that does not parse is kept unchanged in OBSERVACAO, markers and comma
            // included, with RESULTADO null and DESCONTAR zero.
            itemLaudoVO.setProperty("OBSERVACAO", originalValue);
        }
    }
}
