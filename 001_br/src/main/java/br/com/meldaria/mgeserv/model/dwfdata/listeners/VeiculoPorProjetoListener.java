/*
 * Validates vehicle allocations to projects. Inserts require a project whose ANALITICO flag is not
 * "S" and a start no later than the end. They then look for allocations of the same vehicle whose
 * period overlaps the new one. An overlap does not stop the insert: the first one found is
 * reported as a message pushed on PersistenceTierMessages. Updates only repeat the date-order
 * check. buildFinder turns the row's vehicle and dates into the dynamic finder that
 * verificaDisponibilidadeVeiculo runs.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class VeiculoPorProjetoListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
	DynamicVO vo = (DynamicVO) event.getVo();
	DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", new Object[] { vo.getProperty("CODPROJ") });
	// The project type is checked before the dates, so a wrong project type is reported first.
	if ("S".equals(projetoVO.getProperty("ANALITICO"))) {
	    throw new PersistenceException("O projeto deve ser sintético.");
	}
	checkDateRange(vo);
	verificaDisponibilidadeVeiculo(vo);
    }

    /**
     * Updates skip the project-type and overlap checks, so changed dates on an existing allocation
     * are never compared with other allocations.
     */
    public void beforeUpdate(PersistenceEvent event) throws Exception {
	DynamicVO vo = (DynamicVO) event.getVo();
	checkDateRange(vo);
    }

    /**
     * Conditions are joined with AND only after a previous condition exists, and parameters are
     * added in the same order as their placeholders. Given a start date, the clause matches
     * allocations that contain the new start. It also matches open-ended allocations that began on
     * or before the new start. Finally it matches allocations beginning after the new start but no
     * later than the new end, or any later start when the new end is null. Example: a new period
     * 10/03 to 20/03 matches 15/03 to 25/03 through the last clause, but not 01/03 to 05/03.
     */
    private FinderWrapper buildFinder(DynamicVO vo) {
	Collection par = new ArrayList();
	StringBuffer where = new StringBuffer();
	BigDecimal codVeiculo = (BigDecimal) vo.getProperty("CODVEICULO");
	if (codVeiculo != null) {
	    where.append(where.length() > 0 ? " AND " : "").append("this.CODVEICULO = ? ");
	    par.add(codVeiculo);
	}
	Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
	Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
	if (dhInicial != null) {
	    where.append(where.length() > 0 ? " AND " : "").append("(( this.DHINICIAL <= ? AND this.DHFINAL >= ?)");
	    where.append(" OR ").append("(this.DHINICIAL <= ? AND this.DHFINAL IS NULL)");
	    par.add(dhInicial);
	    par.add(dhInicial);
	    par.add(dhInicial);
	    if (dhFinal != null) {
		where.append(" OR ").append("(this.DHINICIAL > ? AND this.DHINICIAL <= ?))");
		par.add(dhInicial);
		par.add(dhFinal);
	    } else {
		where.append(" OR ").append("(this.DHINICIAL > ?))");
		par.add(dhInicial);
	    }
	}
	return new FinderWrapper("VeiculoPorProjeto", where.toString(), par.toArray());
    }

    /**
     * Equal start and end dates are allowed, and the check is skipped if either date is null. It
     * throws a plain Exception, not a PersistenceException.
     */
    private void checkDateRange(DynamicVO vo) throws Exception {
	Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
	Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
	if ((dhInicial != null && dhFinal != null) && ( dhFinal.getTime() < dhInicial.getTime() )) {
	    throw new Exception("A data Final deve ser maior ou igual a data Inicial.");
	}
    }

    /**
     * Only the first match is reported. The message is pushed rather than thrown, so the insert
     * still goes ahead when the vehicle is allocated elsewhere.
     */
    private void verificaDisponibilidadeVeiculo(DynamicVO vo) throws Exception {
	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	Collection veiculosProjeto = entityFacade.findByDynamicFinderAsVO(buildFinder(vo));
	if (veiculosProjeto.size() > 0) {
	    DynamicVO veiculoProjetoVO = (DynamicVO) (veiculosProjeto.iterator().hasNext() ? veiculosProjeto.iterator().next() : null);
	    if (veiculoProjetoVO != null) {
			StringBuffer msg = new StringBuffer();
			DynamicVO veiculoVO = (DynamicVO) veiculoProjetoVO.getProperty("Veiculo");
			DynamicVO projetoVO = (DynamicVO) veiculoProjetoVO.getProperty("Projeto");
			Timestamp dtInicio = (Timestamp) veiculoProjetoVO.getProperty("DHINICIAL");
			Timestamp dtFim = (Timestamp) veiculoProjetoVO.getProperty("DHFINAL");
			// Dates are shown as day/month/year. An allocation with no end date is described as
			// running from its start date onward.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			msg.append("O veículo '");
			msg.append((String) veiculoVO.getProperty("MARCAMODELO")).append("' está vinculado ao projeto '");
			msg.append((String) projetoVO.getProperty("ABREVIATURA"));
			if (dtFim != null) {
				msg.append("' de ").append(format.format(dtInicio));
				msg.append(" à ").append(format.format(dtFim)).append(".");
			} else {
				msg.append("' a partir de ").append(format.format(dtInicio));
				msg.append(".");
			}
			PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
			tierMessages.pushMessage(new PersistenceTierMessages.Message(msg.toString(), "VeiculoPorProjeto.multiplaAlocacao"));
	    }
	}
    }
}
