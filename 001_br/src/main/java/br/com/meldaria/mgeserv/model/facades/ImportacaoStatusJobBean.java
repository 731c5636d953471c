/*
 * Reads status files from a mailbox, stages each sample's receipt status as a StatusAmostra row,
 * then copies the staged statuses onto matching ColetaAmostra records and mails a per-project HTML
 * summary. onSchedule runs in two phases. First, in one transaction, Pop3JobHelpper hands each
 * received file to parseArquivoStatus and then to gravaStatus; processed mails are removed only if
 * that transaction commits. Second, atualizaStatus runs in its own transaction, applies every
 * staged row it can match, and deletes those rows. A session id generated per run is stamped on
 * the staged rows and is used to clean up ResultadoAnalise rows when the second phase fails.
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
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

import org.jdom.Element;

public abstract class ImportacaoStatusJobBean implements SessionBean {
    private SessionContext ctx;

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * The Jape session is opened only because the helper reads a parameter. The method returns the
     * five-wildcard cron expression (every minute) when that parameter is on, and null otherwise.
     */
    public String getScheduleConfig() throws Exception {
        JapeSession.SessionHandle hnd = null;

        String scheduleConfig;
        try {
            hnd = JapeSession.open();
            scheduleConfig = Pop3JobHelpper.isParametroApontamentoBrain() ? "* * * * *" : null;
        } finally {
            JapeSession.close(hnd);
        }

        return scheduleConfig;
    }

    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        // The id is generated once per run and shared by the anonymous processor below and by
        // atualizaStatus, so all rows staged in this run carry the same IDSESSAO.
        final String sessionId = UIDGenerator.getNextID();
        Pop3JobHelpper pop3JobHelpper = null;
        Transaction tx = null;
        boolean committed = false;
        // The helper is created before the try block so that the catch and finally blocks can use
        // it to mail errors and close the mailbox.
        pop3JobHelpper = new Pop3JobHelpper(0);

        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            // Every file is processed inside the same transaction. An exception from any file,
            // including a parse error or an unknown project, rolls back the rows already staged
            // from earlier files.
            pop3JobHelpper.verificaEmails(new Pop3JobHelpper.FileMailProcessor() {
                public void process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception {
                    Collection results = ImportacaoStatusJobBean.this.parseArquivoStatus(input);
                    ImportacaoStatusJobBean.this.gravaStatus(results, sessionId, receivedDate);
                }
            });

            tx.commit();
            committed = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (tx != null) {
                try {
                    tx.rollback();
                } catch (Exception ignored) {
                    ;
                }
            }

            // The error is mailed but not rethrown, so the second phase below still runs after a
            // failed import and applies any rows staged by earlier runs.
            pop3JobHelpper.enviaEmailErro(e);
        } finally {
            // Processed mails are removed only when the transaction committed; the mailbox is
            // closed either way.
            JapeSession.close(hnd);
            if (pop3JobHelpper != null) {
                if (committed) {
                    pop3JobHelpper.removeEmailProcessados();
                }
                pop3JobHelpper.closeInbox();
                pop3JobHelpper.pop3ServiceClose();
            }

        }

        // This phase starts only after the mailbox is closed and uses its own session. The map it
        // fills is keyed by project code, and the notification is sent only when at least one
        // sample was applied.
        try {
            Map resultadoStatus = new HashMap();
            this.atualizaStatus(resultadoStatus, sessionId, pop3JobHelpper);
            if (resultadoStatus.size() > 0) {
                pop3JobHelpper.enviaEmailNotificacao(resultadoStatus);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable, errors included, is rethrown wrapped as the cause of a plain
            // Exception.
            Exception error = new Exception();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Returns null for null. For example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private String escapeHtml(String text) {
        if (text == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Appends to the project's existing list, or starts a new one. For example, two calls for
     * project 10 leave {10=[rowA, rowB]}. The put also stores the list when it was just created.
     */
    private void adicionaIdAmostra(Map projetos, BigDecimal codProj, String idAmostra) {
        Collection amostras = (Collection)projetos.get(codProj);
        if (amostras == null) {
            amostras = new ArrayList();
        }

        amostras.add(idAmostra);
        projetos.put(codProj, amostras);
    }

    /**
     * Applies every row currently in TAPSAM, not only this run's rows. Each applied row updates
     * ColetaAmostra, adds an HTML row to the map and is then deleted. On failure, the map is
     * cleared so the caller sends no notification.
     */
    private void atualizaStatus(Map statusAmostraPorProjeto, String sessionId, Pop3JobHelpper pop3JobHelpper) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Exception exceptionError = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;

        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append(" SELECT");
            sqlBuf.append(" SAM.CODPROJ,");
            sqlBuf.append(" SAM.IDAMOSTRA,");
            sqlBuf.append(" SAM.STATUS,");
            sqlBuf.append(" SAM.OBSREC,");
            sqlBuf.append(" (");
            sqlBuf.append("     SELECT");
            sqlBuf.append("     MAX(CAM.NUAMOSTRA)");
            sqlBuf.append("\t    FROM TAPCAM CAM");
            sqlBuf.append("\t    INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = CAM.NUAPONTA)");
            sqlBuf.append("\t    WHERE");
            sqlBuf.append("\t    UPPER(CAM.IDAMOSTRA) = UPPER(SAM.IDAMOSTRA) AND");
            sqlBuf.append("\t    MAP.CODPROJ = SAM.CODPROJ");
            sqlBuf.append(" ) AS NUAMOSTRA ");
            sqlBuf.append(" FROM TAPSAM SAM ");
            NativeSql sql = new NativeSql(jdbcWrapper);
            // For each staged row, the subquery finds the highest NUAMOSTRA among collections
            // whose sample id matches case-insensitively and whose apontamento belongs to the same
            // project.
            ResultSet rset = sql.executeQuery(sqlBuf.toString());
            Collection statusPksToRemove = new ArrayList();

            String status;
            StringBuffer bufTextoAmostra;
            while(rset.next()) {
                BigDecimal codProj = rset.getBigDecimal(1);
                String idAmostra = rset.getString(2);
                status = rset.getString(3);
                String obsRecebimento = StringUtils.getEmptyAsNull(rset.getString(4));
                BigDecimal nuAmostra = rset.getBigDecimal(5);
                // A row with no matching collection is skipped and is not deleted, so it stays
                // staged and is retried on the next run.
                if (nuAmostra == null) {
                    continue;
                }

                PersistentLocalEntity entityProxy = entityFacade.findEntityByPrimaryKey("ColetaAmostra", nuAmostra);
                DynamicVO coletaAmostraVO = (DynamicVO)entityProxy.getValueObject();
                coletaAmostraVO.setProperty("STATUSREC", status);
                coletaAmostraVO.setProperty("OBSREC", obsRecebimento);
                entityProxy.setValueObject(coletaAmostraVO);
                bufTextoAmostra = new StringBuffer();
                bufTextoAmostra.append("<td>");
                bufTextoAmostra.append(this.escapeHtml(idAmostra));
                bufTextoAmostra.append("</td><td>");
                // Only the exact value "C" is shown as conforming. Any other status value,
                // including lower-case "c", is shown as not conforming.
                if ("C".equals(status)) {
                    bufTextoAmostra.append(" Conforme ");
                } else {
                    bufTextoAmostra.append(" N\u00e3o Conforme ");
                }

                bufTextoAmostra.append("</td><td>");
                // An empty observation is written as "&nbsp" so the table cell is not left empty.
                bufTextoAmostra.append(obsRecebimento == null ? "&nbsp" : this.escapeHtml(obsRecebimento));
                bufTextoAmostra.append("</td></tr>");
                this.adicionaIdAmostra(statusAmostraPorProjeto, codProj, bufTextoAmostra.toString());
                // The keys are only collected here. Staged rows are deleted after the result set
                // has been fully read, in the same transaction as the updates.
                statusPksToRemove.add(EntityPrimaryKey.getInstance(new Object[]{codProj, idAmostra}));
            }

            Iterator iter = statusPksToRemove.iterator();

            while(iter.hasNext()) {
                EntityPrimaryKey pk = (EntityPrimaryKey)iter.next();
                entityFacade.removeEntity("StatusAmostra", pk);
            }

            jdbcWrapper.closeSession();
            tx.commit();
        } catch (Exception e) {
            e.printStackTrace();
            if (tx != null) {
                try {
                    tx.rollback();
                } catch (Exception ignored) {
                    ;
                }
            }

            exceptionError = e;
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

        // After a rollback, a separate transaction deletes the ResultadoAnalise rows that carry
        // this run's session id. Any failure of that cleanup is swallowed, and the original error
        // is the one mailed.
        if (exceptionError != null) {
            try {
                hnd = JapeSession.open();
                tx = hnd.beginTransaction();
                entityFacade.removeByCriteria(new FinderWrapper("ResultadoAnalise", "this.IDSESSAO = ?", sessionId));
                tx.commit();
            } catch (Exception e) {
                if (tx != null) {
                    try {
                        tx.rollback();
                    } catch (Exception ignored) {
                        ;
                    }
                }
            } finally {
                JapeSession.close(hnd);
            }

            pop3JobHelpper.enviaEmailErro(exceptionError);
            statusAmostraPorProjeto.clear();
        }

    }

    /**
     * This method opens no transaction of its own, so it runs inside onSchedule's transaction. The
     * project code is resolved from the sample id and project abbreviation. An unknown
     * abbreviation throws, which aborts the whole import.
     */
    private void gravaStatus(Collection status, String sessionId, Timestamp receivedDate) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            EntityDAO dao = entityFacade.getDAOInstance("StatusAmostra");
            PersistentLocalEntity entityProxy = null;
            Iterator iter = status.iterator();

            // The outer loop returns as soon as the iterator is exhausted, so it runs only once.
            while(true) {
                while(iter.hasNext()) {
                    ImportacaoStatusJobBean.StatusRecebimento statusRecebimento = (ImportacaoStatusJobBean.StatusRecebimento)iter.next();
                    BigDecimal codProj = Pop3JobHelpper.getCodigoProjeto(statusRecebimento.idAmostra, statusRecebimento.abreviacaoProjeto, jdbcWrapper, entityFacade);
                    if (codProj == null) {
                        throw new Exception("Projeto n\u00e3o existe: " + statusRecebimento.abreviacaoProjeto);
                    }

                    DynamicVO voStatusAmostra = null;

                    try {
                        // Any existing row with the same (project, sample) key is deleted before
                        // the new row is inserted. A sample repeated in one run or across runs
                        // therefore keeps only its latest status. A FinderException just means no
                        // prior row existed.
                        entityProxy = entityFacade.findEntityByPrimaryKey("StatusAmostra", new Object[]{codProj, statusRecebimento.idAmostra});
                        entityProxy.remove();
                    } catch (FinderException ignored) {
                        ;
                    }

                    voStatusAmostra = (DynamicVO)dao.getDefaultValueObjectInstance();
                    voStatusAmostra.setProperty("CODPROJ", codProj);
                    voStatusAmostra.setProperty("IDAMOSTRA", statusRecebimento.idAmostra);
                    voStatusAmostra.setProperty("STATUS", statusRecebimento.status);
                    // The mail's received timestamp, not the current time, is recorded as the
                    // inclusion time.
                    voStatusAmostra.setProperty("DHINC", receivedDate);
                    voStatusAmostra.setProperty("OBSREC", statusRecebimento.obsRec);
                    voStatusAmostra.setProperty("IDSESSAO", sessionId);
                    entityProxy = entityFacade.createEntity("StatusAmostra", (EntityVO)voStatusAmostra);
                }

                return;
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }
    }

    /**
     * Expects a recebimento root holding projeto elements with an id attribute. Each projeto holds
     * amostra elements with id and status attributes, and the element text is the observation.
     * Example: <projeto id="ABC"><amostra id="S1" status="C">ok</amostra></projeto> gives one
     * entry (ABC, S1, C, "ok"). A missing or empty attribute, or an empty list, rejects the whole
     * file.
     */
    private Collection parseArquivoStatus(InputStream input) throws Exception {
        Collection result = new ArrayList();
        Element recebimento = Pop3JobHelpper.getElementRoot(input, "recebimento");
        List projetos = recebimento.getChildren("projeto");
        if (projetos.size() == 0) {
            throw new Exception("Elemento 'projeto' n\u00e3o encontrado no xml ou esta vazio");
        } else {
            Iterator iter = projetos.iterator();

            while(iter.hasNext()) {
                Element projetoElem = (Element)iter.next();
                String abreviatura = StringUtils.getEmptyAsNull(projetoElem.getAttributeValue("id"));
                if (abreviatura == null) {
                    throw new Exception("Abreviatura do projeto n\u00e3o informada no arquivo.");
                }

                List amostras = projetoElem.getChildren("amostra");
                if (amostras.size() == 0) {
                    throw new Exception("O xml n\u00e3o cont\u00e9m elementos 'amostra'");
                }

                Iterator iterator = amostras.iterator();

                while(iterator.hasNext()) {
                    Element amostraElem = (Element)iterator.next();
                    ImportacaoStatusJobBean.StatusRecebimento status = this.new StatusRecebimento();
                    status.abreviacaoProjeto = abreviatura;
                    status.idAmostra = StringUtils.getEmptyAsNull(amostraElem.getAttributeValue("id"));
                    if (status.idAmostra == null) {
                        throw new Exception("ID da amostra n\u00e3o informado.");
                    }

                    status.status = StringUtils.getEmptyAsNull(amostraElem.getAttributeValue("status"));
                    if (status.status == null) {
                        throw new Exception("Status da amostra n\u00e3o informado.");
                    }

                    String obsRec = StringUtils.getEmptyAsNull(amostraElem.getText());
                    // Observations are cut to their first 256 characters. A 300-character note
                    // keeps characters 0 to 255, and shorter text is kept whole.
                    if (obsRec != null && obsRec.length() > 256) {
                        obsRec = obsRec.substring(0, 256);
                    }

                    status.obsRec = obsRec;
                    result.add(status);
                }
            }

            return result;
        }
    }

    /**
     * Holds one parsed amostra entry. It is a non-static inner class, so each instance is created
     * through this.new.
     */
    private class StatusRecebimento {
        BigDecimal codProj;
        String abreviacaoProjeto;
        String idAmostra;
        String obsRec;
        String status;
    }
}
