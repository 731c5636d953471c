/*
 * Scheduled job that reads contract product rows from a packaged SQL query bound to today's date
 * and copies each row's SITPROD onto the matching ProdutoServicoContrato entity. Each row is
 * written in its own transaction, so one failing row does not stop the others. Their error texts
 * are gathered in a list that enviaNotificacoes turns into one e-mail body, queued once per
 * address in the mge.email.notificacoes.gerais parameter. The session handle and JDBC wrapper
 * opened in onSchedule are shared by both steps and closed in its finally block.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Implementa os metodos chamados pelo container
 */
public class OcorrenciaContratoJobBean
        implements SessionBean
{
	
    private SessionContext   context;

    // EJB activate from a passivate state
    public void ejbActivate()
            throws EJBException, RemoteException
    {
    }

    // EJB passivate from an activate state
    public void ejbPassivate()
            throws EJBException, RemoteException
    {
    }

    // EJB remove
    public void ejbRemove()
            throws EJBException, RemoteException
    {
    }

    /**
     * Any failure outside the per-row loop, such as loading or running the query or queuing the
     * e-mails, is passed to MGEModelException.throwMe.
     */
    public void onSchedule() throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
				
		try
		{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
						
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queOcorrenciasContrato.sql");
			final Timestamp hoje = new Timestamp(TimeUtils.getToday());
			sql.setNamedParameter("DATA", hoje);
			final ResultSet rs = sql.executeQuery();					
			// Holds one String per failed row, in result-set order, and is read only by
			// enviaNotificacoes.
			final Collection erros = new ArrayList();
			while (rs.next()) {
				try {
					// The anonymous block reads the outer result set, so it works on whatever row
					// the cursor is on when execWithTX runs it.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// The key is the pair NUMCONTRATO and CODPROD from the current row; a
							// lookup or update failure lands in the catch below and the loop moves
							// to the next row.
							PersistentLocalEntity prodServContratoEntity = dwfEntityFacade.findEntityByPrimaryKey("ProdutoServicoContrato",new Object[] {
											rs.getBigDecimal("NUMCONTRATO"),
											rs.getBigDecimal("CODPROD") });
							DynamicVO voPSC = (DynamicVO) prodServContratoEntity
										.getValueObject();
							voPSC.setProperty("SITPROD",
										rs.getString("SITPROD"));
							prodServContratoEntity.setValueObject((EntityVO) voPSC);
						}
					});

				} catch (Exception e) {
					// Errors that carry a message are collected for the notification e-mail.
					// Errors with a null or empty message are printed and collected by their
					// description, so they also reach the e-mail.
					String msg = StringUtils.getEmptyAsNull(e.getMessage());
					if (msg != null) {
						erros.add(msg);
					} else {
						e.printStackTrace();
						erros.add(e.toString());
					}
				}
			}
			// Called even when every row succeeded; with an empty list nothing is queued.
			enviaNotificacoes(erros, hnd, dwfEntityFacade);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// Runs on success and failure alike, closing the JDBC session before the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Builds a single message body from the collected errors and creates one MSDFilaMensagem
     * record per configured address, each in its own transaction.
     */
    private void enviaNotificacoes(Collection erros, final JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade) throws Exception {
		String paramEmailNotificacoes = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.email.notificacoes.gerais"));
		// An empty error list, or a parameter that is null or empty, skips all work.
		if ((!erros.isEmpty()) && (paramEmailNotificacoes != null)) {
			// For example, "a@x, b@y" splits into two entries, and the trim below removes the
			// space before the second one.
			String[] emails = paramEmailNotificacoes.split(",");

			final StringBuffer textEmail = new StringBuffer();

			textEmail.append("A tarefa de atualiza\u00E7\u00E3o autom\u00E1tica de situa\u00E7\u00E3o de produtos/servi\u00E7os de contratos apresentou os seguintes problemas:\n\n");

			// The 80-dash separator goes only between messages: two errors give "\nmsg1\n" +
			// dashes + "\nmsg2", with no separator after the last.
			Iterator ite = erros.iterator();
			while (ite.hasNext()) {
				String msg = (String) ite.next();
				textEmail.append('\n').append(msg);
				if (ite.hasNext()) {
					textEmail.append('\n').append(StringUtils.replicate("-", 80));
				}
			}

			textEmail.append("\n\nAs causas dos problemas listados devem ser corrigidas para que os contratos sejam corretamente atualizados.");

			// Encoding to ISO-8859-1 and decoding back turns any character outside that charset
			// into '?', so the stored body holds only Latin-1 characters.
			final char[] msgBody = (new String(textEmail.toString().getBytes("ISO-8859-1"),"ISO-8859-1")).toCharArray();

			for (int i = 0; i < emails.length; i++) {
				final String email = emails[i].trim();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem",MSDFilaMensagemVO.class);

						// Every queued record gets the same fixed values for contact, status, send
						// type, attempt limit and subject; only EMAIL differs.
						filaVO.setCODCON(BigDecimal.ZERO);
						filaVO.setEMAIL(email);
						filaVO.setCODMSG(null);
						filaVO.setSTATUS("Pendente");
						filaVO.setTIPOENVIO("E");

						filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));

						filaVO.setMENSAGEM(msgBody);
						filaVO.setASSUNTO("MeldariaW - Notifica\u00E7\u00E3o do sistema");
						dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
					}
				});
			}
		}
	}

    /**
     * The stored context is not read by any other method in this class.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        this.context = ctx;
    }
}
