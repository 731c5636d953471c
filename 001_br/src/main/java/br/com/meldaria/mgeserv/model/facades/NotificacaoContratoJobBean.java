/*
 * Scheduled job that, when a system parameter enables it, queues one e-mail per responsible user
 * listing the contracts whose end date falls in a window. onSchedule takes the window start from a
 * stored parameter record, creating it one month back on the first run. It runs a SQL resource for
 * contracts ending between that start and the start plus the configured warning days, and groups
 * the formatted rows by responsible user code. enviarEmails writes those groups as queued
 * messages, after which the stored date moves to today and each listed contract gets today as its
 * send date. Any failure marks the container transaction rollback-only through the stored session
 * context, so setSessionContext must run before onSchedule.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class NotificacaoContratoJobBean implements SessionBean {
    /**
     * Set by the container in setSessionContext and read only when onSchedule fails, to mark the
     * transaction for rollback.
     */
    private SessionContext context;
    
    public void ejbActivate() throws EJBException, RemoteException {
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
    }
    
    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            // Both the Jape session and the JDBC session are released in the finally block,
            // including on the early return below; jdbc is still null at that point, so only the
            // handle is really closed.
            hnd = JapeSession.open();
            boolean paramEmailNotificacoes = (Boolean) MGECoreParameter.getParameter("os.ativa.email.contratos.vencer");
            if (!paramEmailNotificacoes)
                return;
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            // A blank or missing label falls back to a fixed word; these labels become the
            // captions of the equipment and environment fields in every contract entry.
            String tituloEquipamento = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.os.atendimento.descrequipamento"));
            if (tituloEquipamento == null)
                tituloEquipamento = "Equipamento";
            String tituloAmbiente = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.os.atendimento.descrambiente"));
            if (tituloAmbiente == null)
                tituloAmbiente = "Ambiente";
            
            Timestamp hoje = new Timestamp(TimeUtils.getToday());
            // A missing parameter counts as zero days, so the window then ends at the close of the
            // start day.
            int paramDiasAviso = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.dias.aviso.termino.contrato")).intValue();
            PersistentLocalEntity entity = null;
            DynamicVO paramsVO = null;
            Timestamp dtInicio = null;
            
            try {
                // The last notification date is kept as a system parameter keyed by name plus user
                // code zero, and becomes the start of this run's window.
                entity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "DTULTNOTIFICCON", BigDecimal.ZERO });
                paramsVO = (DynamicVO) entity.getValueObject();
                dtInicio = (Timestamp) paramsVO.getProperty("DATA");
            } catch (FinderException e) {//inicializa
                // First run: create the record with a start one month before today, e.g. today
                // 15/03 gives 15/02; entity must point at the new record because its date is
                // updated later.
                paramsVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
                paramsVO.setProperty("CHAVE", "DTULTNOTIFICCON");
                paramsVO.setProperty("DESCRICAO", "Data de \u00faltima nofitica\u00e7\u00e3o de Contratos a vencer");
                paramsVO.setProperty("CODUSU", BigDecimal.ZERO);
                paramsVO.setProperty("TIPO", "D");
                paramsVO.setProperty("MODULO", "S");
                paramsVO.setProperty("LOGICO", "N");
                dtInicio = new Timestamp(TimeUtils.add(hoje.getTime(), -1, Calendar.MONTH));
                paramsVO.setProperty("DATA", dtInicio);
                entity = dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramsVO);
            }
            
            // Window end is the start date at midnight plus the warning days, taken to the end of
            // that day; e.g. start 10/05 14:30 with 7 days gives 17/05 at day end.
            Timestamp dtFinal = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(TimeUtils.clearTime(dtInicio.getTime()), paramDiasAviso, Calendar.DAY_OF_MONTH)));
            
            NativeSql sql = new NativeSql(jdbc);
            // The query text is a resource next to this class; it must accept DATAINICIAL and
            // DATAFINAL and return every column read in the loop below.
            sql.loadSql(getClass(), "queNotificacaoContrato.sql");
            sql.setNamedParameter("DATAINICIAL", dtInicio);
            sql.setNamedParameter("DATAFINAL", dtFinal);
            
            rs = sql.executeQuery();
            
            // Keyed by responsible user code; each buffer collects the text of all contracts for
            // that user and becomes one message body.
            Map<BigDecimal, StringBuffer> emailsPorResponsavel = new HashMap<BigDecimal, StringBuffer>();
            Collection<BigDecimal> numContratos = new ArrayList<BigDecimal>();
            SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                // Rows with a zero or SQL NULL responsible code (getInt gives 0 for NULL) are left
                // out of both the e-mails and the contracts stamped later.
                if (rs.getInt("CODMONSANKHYA") == 0)
                    continue;
                BigDecimal codResponsavel = rs.getBigDecimal("CODMONSANKHYA");
                StringBuffer textEmail = emailsPorResponsavel.get(codResponsavel);
                if (textEmail == null) {
                    textEmail = new StringBuffer();
                    emailsPorResponsavel.put(codResponsavel, textEmail);
                }
                // A contract number is added once per row, so a number returned in several rows is
                // loaded and stamped once per row below.
                numContratos.add(rs.getBigDecimal("NUMCONTRATO"));
                // The separator goes only between entries, never before the first one of a user.
                if (textEmail.length() > 0)
                    textEmail.append("\n--------------------------------------\n");
                textEmail.append("Empresa: ").append(rs.getString("RAZAOSOCIAL")).append("\n");
                textEmail.append("Nro.Contrato: ").append(rs.getBigDecimal("NUMCONTRATO")).append("   ");
                textEmail.append("Dt. Término: ").append(dfm.format(rs.getTimestamp("DTTERMINO"))).append("\n");
                textEmail.append(tituloEquipamento).append(": ").append(StringUtils.getNullAsEmpty(rs.getString("EQUIPAMENTO"))).append("   ");
                textEmail.append(tituloAmbiente).append(": ").append(StringUtils.getNullAsEmpty(rs.getString("AMBIENTE"))).append("\n");
                textEmail.append("Parceiro: ").append(rs.getString("NOMEPARC")).append("\n");
                textEmail.append("Telefone: ").append(StringUtils.getNullAsEmpty(rs.getString("TELEFONE"))).append("\n");
                textEmail.append("Contato: ").append(rs.getString("NOMECONTATO")).append("\n");
            }
            
            // The subject repeats the window dates so every recipient sees which period the list
            // covers.
            StringBuffer sbAssunto = new StringBuffer("Contratos com data de término entre").append(" ").append(dfm.format(dtInicio)).append(" e ").append(dfm.format(dtFinal));
            enviarEmails(emailsPorResponsavel, dwfEntityFacade, hnd, sbAssunto.toString());
            
            // The stored date moves to today only after the messages are queued, so the next run's
            // window starts where this one was taken; it is saved in the same transaction as the
            // queued messages.
            paramsVO.setProperty("DATA", hoje);
            entity.setValueObject((EntityVO) paramsVO);
            Iterator ite = numContratos.iterator();
            while (ite.hasNext()) {
                BigDecimal numContrato = (BigDecimal) ite.next();
                PersistentLocalEntity entityContratos = dwfEntityFacade.findEntityByPrimaryKey("Contrato", numContrato);
                DynamicVO contratoVO = (DynamicVO) entityContratos.getValueObject();
                contratoVO.setProperty("DTENVIOEMAIL", hoje);
                // The session's logged user is set from each contract's own CODUSU just before
                // that contract is saved.
                JapeSessionContext.putProperty("usuario_logado", contratoVO.asBigDecimal("CODUSU"));
                entityContratos.setValueObject((EntityVO) contratoVO);
            }
            
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            // The statement behind the result set is closed too; errors here are swallowed so the
            // sessions below are still closed.
            if (rs != null) {
                try {
                    Statement st = rs.getStatement();
                    rs.close();
                    if (st != null)
                        st.close();
                } catch (Exception ignored) {
                }
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
    
    /**
     * Each map key is looked up as a user; each user that passes the access date and e-mail checks
     * gets one queued message holding that user's collected text.
     */
    private void enviarEmails(Map emails, EntityFacade dwfEntityFacade, JapeSession.SessionHandle hnd, String assunto) throws Exception {
        Iterator ite = emails.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { entry.getKey() });

            // A user with no access limit date is always mailed; one with a limit date is mailed
            // only when compareOnlyDates ranks that date after today.
            if (usuVO.getProperty("DTLIMACESSO") == null || (TimeUtils.compareOnlyDates(usuVO.asTimestamp("DTLIMACESSO"), new Timestamp(System.currentTimeMillis())) > 0)) {
                String email = StringUtils.getEmptyAsNull(usuVO.asString("EMAIL"));
                // An e-mail that is blank or has no '@' makes the user be skipped silently, with
                // nothing queued.
                if (email != null && email.indexOf((int) '@') >= 0) {
                    char[] msgBody = entry.getValue().toString().toCharArray();
                    
                    MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                    filaVO.setCODCON(BigDecimal.ZERO);
                    filaVO.setEMAIL(email);
                    filaVO.setCODMSG(null);
                    filaVO.setSTATUS("Pendente");
                    filaVO.setTIPOENVIO("E");
                    // Each message is queued as pending, of type E, with up to 3 send attempts.
                    filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                    filaVO.setMENSAGEM(msgBody);
                    filaVO.setASSUNTO(assunto);
                    dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
                }
            }
        }
    }
    
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        // Rollback is marked before rethrowing, so the parameter record, queued messages and
        // contract stamps of this run are all undone together.
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
    
}
