/*
 * Recalculates the SLA time spent on service orders (OS) whose SLA is closed, in two phases.
 * First, a single session selects the OS numbers and SLA closing times and is closed. Then each OS
 * is recalculated through SLAUtil in its own low-priority session and transaction with validations
 * turned off, so a failure rolls back only that OS and is recorded. The response reports how many
 * OSs were processed, updated and failed, with a message per failed OS.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.mgeserv.model.sla.SLAUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

import org.jdom.Element;

public class RecalculoTempoSlaSPBean implements SessionBean {
	private SessionContext context;
	
	/**
	 * Requires a criterio element; its somenteSemTempoGasto attribute limits the run to OSs with
	 * no TEMPOGASTOSLA yet. listaOs is filled in phase one and is the only state carried into
	 * phase two.
	 */
	public void recalcular(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlOs = null;
		Collection<OsSla> listaOs = null;
		// A sessão usada na seleção das OSs é encerrada antes do recálculo.
		try {
			// 1. Ler parâmetros do XML recebido.
			Element criterio = ctx.getRequestBody().getChild("criterio");
			// A missing criterio is reported through throwMe like any other failure.
			if (criterio == null)
				throw new IllegalArgumentException("É necessário informar a tag 'criterio'.");
			boolean somenteSemTempoGasto = XMLUtils.getAttributeAsBoolean(criterio, "somenteSemTempoGasto");
			
			// 2. Selecionar OSs que atendem ao critério. 
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sqlOs = new NativeSql(jdbcWrapper);
				
			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append("SELECT OSE.NUMOS, OSE.DHFECHAMENTOSLA ");
			sqlBuf.append("FROM TCSOSE OSE ");
			sqlBuf.append("INNER JOIN TCSCON CON ON(OSE.NUMCONTRATO = CON.NUMCONTRATO) ");
			sqlBuf.append("WHERE OSE.NUMCONTRATO IS NOT NULL AND ");
			// Selected OSs have a contract, that contract has an SLA, POSSUISLA is S and
			// DHFECHAMENTOSLA is set, which the recalculation needs as input.
			sqlBuf.append("  CON.NUSLA IS NOT NULL AND "); // As OSs precisam ter algum SLA no contrato.
			sqlBuf.append("OSE.POSSUISLA = 'S' ");
			sqlBuf.append("  AND OSE.DHFECHAMENTOSLA IS NOT NULL ");
			if (somenteSemTempoGasto)
				sqlBuf.append("  AND OSE.TEMPOGASTOSLA IS NULL ");
			sqlBuf.append(" ORDER BY NUMOS"); 
			ResultSet rset = sqlOs.executeQuery(sqlBuf.toString());
			listaOs = new ArrayList<>();
			while (rset.next())
				listaOs.add(new OsSla(rset.getBigDecimal(1), rset.getTimestamp(2)));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			// All selection resources are released before the loop, so no connection is held
			// during the long per-OS phase.
			JapeSession.close(hnd);
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
			NativeSql.releaseResources(sqlOs);
		}
		
		// 3. Percorrer OSs, atualizando tempos gastos de SLAs. Em caso de erro, registrar mensagem e seguir para a próxima OS numa outra sessão.
		Map<BigDecimal, String> errosPorOs = new TreeMap<>();
		// osProcessadas counts every selected OS, failed or not. For example, 10 selected with 2
		// failures gives osProcessadas 10, osAtualizadas 8 and erros 2.
		int osProcessadas = listaOs.size();
		int osAtualizadas = 0;
		boolean resourcesReleased = false;
		Transaction tx = null;
		try {
			BigDecimal numOs = null;
			for (Iterator ite = listaOs.iterator(); ite.hasNext();) {
				OsSla osSla = (OsSla)ite.next(); 
				// numOs holds the current OS so that the error entry is recorded
				// under the OS that failed.
				numOs = osSla.numOS;
				try {
					// Objetivos:
					// - obter conexão de prioridade baixa;
					// - desligar validações.
					hnd = JapeSession.open();
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					tx = hnd.beginTransaction();
					// Both flags are set in the session context before the recalculation and
					// restored in finally, even on failure, so work after this OS runs with
					// validations on and no permission to change closed-SLA OSs.
					JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);
					JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", Boolean.TRUE);
					SLAUtil.atualizaTempoGastoSlaOs(osSla.numOS, osSla.dataFechamentoSLA);
					tx.commit();
					osAtualizadas++;
					numOs = null;
				}
				catch (Exception e) {
					// The OS's changes are rolled back, and an empty exception message is replaced
					// by a fixed text so every failed OS still has a msgErro.
					e.printStackTrace();
					if (tx != null)
						tx.rollback();
					String msg = StringUtils.getEmptyAsNull(e.getMessage());
					if (msg == null)
						msg = "Sem mensagem de erro. Verifique o arquivo de log.";
					errosPorOs.put(numOs, msg);
				}
				finally {
					JapeSession.close(hnd);
					JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.TRUE);
					JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", null);
				}
				// Pauses 100 ms after each OS, so 50 OSs add at least 5 seconds to the run.
				Thread.sleep(100);
			}
			
			// Bom, então vamos mandar de volta o resultado da operação.
			Element result = new Element("result");
			result.setAttribute("osProcessadas", Integer.toString(osProcessadas));
			result.setAttribute("osAtualizadas", Integer.toString(osAtualizadas));			
			result.setAttribute("erros", Integer.toString(errosPorOs.size()));			
			// ...e os erros.
			if (errosPorOs.size() > 0) {
				Element errosOsElem = new Element("erros");
				for (Iterator ite = errosPorOs.entrySet().iterator(); ite.hasNext();) {
					Map.Entry entry = (Map.Entry)ite.next();
					Element osElem = new Element("os");
					osElem.setAttribute("numOs", entry.getKey().toString());
					osElem.setAttribute("msgErro", (String)entry.getValue());
					errosOsElem.addContent(osElem);
				}
				result.addContent(errosOsElem);
			}
			// Por fim, atribuiremos isso ao resultado do processo.
			ctx.getBodyElement().addContent(result);
		}
		catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * OsSla holds one selected row: the OS number and the SLA closing time passed to SLAUtil.
	 */
	private static class OsSla {
		BigDecimal numOS;
		Timestamp dataFechamentoSLA;
		OsSla(BigDecimal numOS, Timestamp dataFechamentoSLA) {
			this.numOS = numOS;
			this.dataFechamentoSLA = dataFechamentoSLA;
		}
	}
}
