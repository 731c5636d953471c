/*
 * Checks equipment-to-project allocations before they are saved. On insert it loads the referenced
 * project and rejects it when ANALITICO is "S". It then checks that the dates are in order and
 * searches existing allocations that overlap the new one. An overlap only pushes a warning message
 * and does not abort the insert. On update only the date order is checked.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class EquipamentoProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
        // The project is looked up by CODPROJ before any date logic, so a project with ANALITICO
        // "S" fails with SVC_E00035 before the range or availability checks run.
        DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", new Object[] { vo.getProperty("CODPROJ") });
        if("S".equals(projetoVO.getProperty("ANALITICO"))) {
            throw SKError.registry(TSLevel.ERROR, 	"SVC_E00035" , new PersistenceException("O projeto deve ser sintético.") );
        }
		// The range check runs before the availability search, so an inverted period raises
		// SVC_E00036 instead of being used to build an overlap query.
		checkDateRange(vo);
		verificaDisponibilidadeEquipamento(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		checkDateRange(vo);
	}
    
	/**
	 * Builds an EquipamentoProjeto query from whichever of CODPROD, CODBEM and DHINICIAL are
	 * non-null, joining the conditions with AND. If all three are null, the where string is empty
	 * and no filter is applied. Each value is added to par in the same order as its placeholder.
	 */
	private FinderWrapper buildFinder(DynamicVO vo) {
		Collection par = new ArrayList();
        StringBuffer where = new StringBuffer();
        
        BigDecimal codProd = (BigDecimal)vo.getProperty("CODPROD");
        if(codProd != null) {
        	where.append( 	(where.length() > 0 ? " AND " : "") ).append("this.CODPROD = ? ");
        	par.add(codProd);
        }
        
        String codBem = (String)vo.getProperty("CODBEM");
        if(codBem != null) {
        	where.append( 	(where.length() > 0 ? " AND " : "") ).append("this.CODBEM = ? ");
        	par.add(codBem);
        }
        
        Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
        // Matches existing rows that overlap the new period. Take a new period from the 10th to
        // the 20th: an existing 5th–12th row matches the first branch, an open-ended row from the
        // 5th matches the second, and a row starting on the 15th matches the third. A row starting
        // on the 25th matches none of them. The outer parentheses keep the ORs grouped under the
        // preceding ANDs.
        if(dhInicial != null) {
        	where.append( 	(	(where.length() > 0 ? " AND " : "") ))
        		.append("(( this.DHINICIAL <= ? AND this.DHFINAL >= ?)");
        	where.append(" OR ").append("(this.DHINICIAL <= ? AND this.DHFINAL IS NULL)");
        	
        	// Three DHINICIAL values fill the first two branches' placeholders. The final branch
        	// adds two more when DHFINAL is set and one when it is not.
        	par.add(dhInicial);
        	par.add(dhInicial);
        	par.add(dhInicial);
        	
        	if(dhFinal != null) {
        		where.append(" OR ").append("(this.DHINICIAL > ? AND this.DHINICIAL <= ?))");
        		par.add(dhInicial);
        		par.add(dhFinal);
        	} else {
        		where.append(" OR ").append("(this.DHINICIAL > ?))");
        		par.add(dhInicial);
        	}
        }
        return new FinderWrapper("EquipamentoProjeto", where.toString(), par.toArray());
	}
	
	/**
	 * Fails only when both dates are present and the end is strictly earlier than the start. Equal
	 * timestamps pass, and a missing date skips the check.
	 */
	private void checkDateRange(DynamicVO vo) throws Exception {
		Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
        if(dhInicial != null
        	&& dhFinal != null
        	&& dhFinal.getTime() < dhInicial.getTime()) {
            throw  (Exception) SKError.registry(TSLevel.ERROR, 	"SVC_E00036" , new Exception("A data Final deve ser maior ou igual a data Inicial.") );
        }
	}
	
	/**
	 * Runs the overlap query and reports only the first match it finds, as a non-blocking message
	 * under key "EquipamentoProjeto.multiplaAlocacao".
	 */
	private void verificaDisponibilidadeEquipamento(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection equipamentosProjeto = entityFacade.findByDynamicFinderAsVO(buildFinder(vo));
		
		if(equipamentosProjeto.size() > 0) {
			DynamicVO equipamentoProjetoVO = (DynamicVO)(( equipamentosProjeto.iterator().hasNext() ? equipamentosProjeto.iterator().next() : null));
			if (equipamentoProjetoVO != null) {
				StringBuffer msg = new StringBuffer();
				
				DynamicVO imobilizadoVO = (DynamicVO) equipamentoProjetoVO.getProperty("Imobilizado");
				DynamicVO projetoVO = (DynamicVO) equipamentoProjetoVO.getProperty("Projeto");
				Timestamp dtInicio = (Timestamp)equipamentoProjetoVO.getProperty("DHINICIAL");
				Timestamp dtFim = (Timestamp)equipamentoProjetoVO.getProperty("DHFINAL");
				
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
				// When there is no Imobilizado or it has no DESCRBEM, the message falls back to
				// the generic "Este equipamento".
				String descrBem = imobilizadoVO == null ? null : (String)imobilizadoVO.getProperty("DESCRBEM");
				if ( descrBem == null ) {
					msg.append("Este equipamento");
				} else {
					msg.append("O equipamento '" + descrBem + "'");
				}

				msg.append(" está vinculado ao projeto '");
				msg.append((String)projetoVO.getProperty("ABREVIATURA"));
				
				// The tail of the message has three forms: no start date just closes the quote;
				// start and end give "de dd/MM/yyyy à dd/MM/yyyy"; a start alone gives "a partir
				// de dd/MM/yyyy".
				if (dtInicio == null) {
					msg.append("'.");
				} else if(dtFim!=null) {
					msg.append("' de ").append(format.format(dtInicio));
					msg.append(" à ").append(format.format(dtFim)).append(".");
				} else {
					msg.append("' a partir de ").append(format.format(dtInicio));
					msg.append(".");
				}
				
				PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
				// The message is queued rather than thrown, so the insert goes ahead despite the
				// overlap.
				tierMessages.pushMessage( new PersistenceTierMessages.Message(msg.toString(),"EquipamentoProjeto.multiplaAlocacao"));
			}
		}
	}

}
