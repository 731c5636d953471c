package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.mgeserv.model.sla.SLAUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

/**
 * Serviço de recalculo do tempo gasto de SLA da OS.
 * O serviço recebe no XML a tag 'criterio', que pode ter o atributo 'somenteSemTempoGasto' (S/N).
 * Quando vier com 'S' efetuará o recalculo somente das O.S. que não possuem o tempo gasto.
 * Caso contrário, executará o recalculo de todas as O.S. com SLA finalizado (possuindo tempo gasto ou não).
 *
 * Essa classe não efetua inclusão alguma, apenas efetua a atualização do tempo gasto de SLA da OS.
 *
 */
public class RecalculoTempoSlaSPBean implements SessionBean {
	private SessionContext context;
	
    /**
     * Works in two phases. It first reads the list of OS in one session and closes it. Then it
     * updates each OS in its own session and transaction, so a failure in one OS does not undo the
     * others.
     */
    public void recalcular(ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
    	NativeSql sqlOs = null;
    	Collection<OsSla> listaOs = null;
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	try {
    		Element criterio = ctx.getRequestBody().getChild("criterio");
    		if (criterio == null) {
    			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"SVC_E00815", new IllegalArgumentException("É necessário informar a tag 'criterio'."));
    		}
    		boolean somenteSemTempoGasto = XMLUtils.getAttributeAsBoolean(criterio, "somenteSemTempoGasto");
    		hnd = JapeSession.open();
    		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sqlOs = new NativeSql(jdbcWrapper);

			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append("SELECT OSE.NUMOS, OSE.DHFECHAMENTOSLA ");
			sqlBuf.append("FROM TCSOSE OSE ");
			sqlBuf.append("INNER JOIN TCSCON CON ON(OSE.NUMCONTRATO = CON.NUMCONTRATO) ");
			sqlBuf.append("WHERE OSE.NUMCONTRATO IS NOT NULL AND "); //// Servicos com contrato?
			sqlBuf.append("  CON.NUSLA IS NOT NULL AND ");//// O contrato possui SLA?
			sqlBuf.append("OSE.POSSUISLA = 'S' ");////A OS possui SLA?
			sqlBuf.append("  AND OSE.DHFECHAMENTOSLA IS NOT NULL ");//// A OS já está finalizada SLA.
			// When the attribute is true, only OS with a null TEMPOGASTOSLA are selected.
			// Otherwise every OS with DHFECHAMENTOSLA filled is recalculated again.
			if (somenteSemTempoGasto) {/// Apenas OS sem o tempo gasto  ///somente se o atributo da tag for igual a S, então somente sem tempo gasto. 
				sqlBuf.append("  AND OSE.TEMPOGASTOSLA IS NULL ");
			}
			// Ordering by NUMOS makes the processing order, and so the log order, repeatable
			// between runs.
			sqlBuf.append(" ORDER BY NUMOS");
			ResultSet rset = sqlOs.executeQuery(sqlBuf.toString());
			listaOs = new ArrayList<OsSla>();

			while (rset.next()) {
				listaOs.add(new OsSla(rset.getBigDecimal(1), rset.getTimestamp(2)));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The list is already fully read into memory here, so this session and connection can
			// be closed before the long update loop.
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			NativeSql.releaseResources(sqlOs);
		}
    	
    	// TreeMap keeps the error list sorted by OS number in the response.
    	Map<BigDecimal, String> errosPorOs = new TreeMap<BigDecimal, String>();
    	// osProcessadas counts every selected OS, failed ones included. osAtualizadas counts those
    	// whose update was committed.
    	int osProcessadas = listaOs.size();
    	int osAtualizadas = 0;
    	
    	boolean resourcesReleased = false;
    	Transaction tx = null;
    	try {
			BigDecimal numOs = null;
			for (OsSla osSla : listaOs) {
	    		try {
	    			// Each OS is updated at low priority with its own transaction. A failure is
	    			// rolled back and recorded, and the loop goes on to the next OS.
	    			// numOs is set before the update and cleared after commit, so the catch block
	    			// records the OS that failed.
	    			numOs = osSla.numOS;
	    			tx = null;
	    			hnd = JapeSession.open();
	    			
	    			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
	    			tx = hnd.beginTransaction();
	    			// Desativa os validadores e permite alteração de OS fechada
	    			JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);
	    			JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", Boolean.TRUE);
	    			SLAUtil.atualizaTempoGastoSlaOs(osSla.numOS, osSla.dataFechamentoSLA);
	    			tx.commit();
	    			osAtualizadas++;
	    			numOs = null;
	    		} catch (Exception e) {
	    			e.printStackTrace();
					if (tx != null) {
						tx.rollback();
					}
					// An empty message is replaced by fixed text, so each error entry always has a
					// msgErro.
					String msg = StringUtils.getEmptyAsNull(e.getMessage());
					if (msg == null) {
						msg = "Sem mensagem de erro. Verifique o arquivo de log.";
					}
					errosPorOs.put(numOs, msg);
	    		} finally {
	    			JapeSession.close(hnd);
	    			// The flags are restored in finally so the disabled validators and the
	    			// permission to change closed OS do not carry over to later work, even when
	    			// the update fails.
	    			JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.TRUE);
	    			JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", null);
	    		}
				/*
				 * pausa entre uma OS e outra
				 */
	    		Thread.sleep(100L);
	    	}
			
			Element result = new Element("result");
			result.setAttribute("osProcessadas", Integer.toString(osProcessadas));
			result.setAttribute("osAtualizadas", Integer.toString(osAtualizadas));
			result.setAttribute("erros", Integer.toString(errosPorOs.size()));
			// The 'erros' element is only added when at least one OS failed. The 'erros' attribute
			// is always present, with 0 when none failed.
			if (errosPorOs.size() > 0) {
				Element errosOsElem = new Element("erros");
				Iterator<Map.Entry<BigDecimal, String>> iterator = errosPorOs.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<BigDecimal, String> entry = iterator.next();
					Element osElem = new Element("os");
					osElem.setAttribute("numOs", entry.getKey().toString());
					osElem.setAttribute("msgErro", entry.getValue());
					errosOsElem.addContent(osElem);
				}
				result.addContent(errosOsElem);
			}
			ctx.getBodyElement().addContent(result);
    	} catch (Exception e) {
    		e.printStackTrace();
    		MGEModelException.throwMe(e);
    	}
    }

	/**
	 * Holds the key and the SLA closing time read in the first phase, so the update phase needs no
	 * extra query.
	 */
	private static class OsSla {
    	BigDecimal numOS;
    	Timestamp dataFechamentoSLA;
    	
    	OsSla(BigDecimal numOS, Timestamp dataFechamentoSLA) {
    		this.numOS = numOS;
    		this.dataFechamentoSLA = dataFechamentoSLA;
    	}
    }

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    	this.context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
}
