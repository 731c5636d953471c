/*
 * Checks team-to-project allocations before they are saved. On insert it rejects projects whose
 * ANALITICO is "S" and checks the date order. It then looks for existing allocations of the same
 * team with an overlapping period and pushes a warning rather than failing. On update only the
 * date order is checked.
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

public class EquipePorProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The project is looked up by CODPROJ first, so an analytic project fails with SVC_E00031
		// before any date work.
		DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto", new Object[] { vo.getProperty("CODPROJ") });
		if ("S".equals(projetoVO.getProperty("ANALITICO"))) {
		    throw SKError.registry(TSLevel.ERROR, 	"SVC_E00031" , new PersistenceException("O projeto deve ser sintético.") );
		}
		
		// The date order is checked before the overlap search, so an inverted range fails with
		// SVC_E00032 instead of producing a query.
		verificaIntervaloData(vo);
		verificaDisponibilidadeEquipe(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        verificaIntervaloData(vo);
	}
	
	/**
	 * Filters EquipePorProjeto by NUEQUIPE when it is present and by period overlap when DHINICIAL
	 * is present. With neither, the where string is empty and no filter is applied.
	 */
	private FinderWrapper buildFinder(DynamicVO vo) {
		Collection par = new ArrayList();
        StringBuffer where = new StringBuffer();
        
        BigDecimal nuEquipe = (BigDecimal) vo.getProperty("NUEQUIPE");
        Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
        if(nuEquipe != null) {
        	where.append( 	(where.length() > 0 ? " AND " : "") ).append("this.NUEQUIPE = ? ");
        	par.add(nuEquipe);
        }
        // A row overlaps if it covers the new start, or is open-ended and began on or before it,
        // or begins after the new start and on or before the new end. For example, with a new
        // period from the 1st to the 10th, a row starting on the 8th matches. When the new period
        // has no end, any later start matches.
        if(dhInicial != null) {
        	where.append( 	(	(where.length() > 0 ? " AND " : "") ))
        		.append("(( this.DHINICIAL <= ? AND this.DHFINAL >= ?)");
        	where.append(" OR ").append("(this.DHINICIAL <= ? AND this.DHFINAL IS NULL)");
        	
        	// The order of the parameters must follow the placeholders: three start values, then
        	// start and end, or start alone.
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
        
        return new FinderWrapper("EquipePorProjeto", where.toString(), par.toArray());
	}
	
	/**
	 * Equal start and end timestamps are accepted. If either date is null, the check does nothing.
	 */
	private void verificaIntervaloData(DynamicVO vo) throws Exception {
		Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");

        if(dhInicial != null
        	&& dhFinal != null
        	&& dhFinal.getTime() < dhInicial.getTime()) {
            throw  (Exception) SKError.registry(TSLevel.ERROR, 	"SVC_E00032" , new Exception("A data Final deve ser maior ou igual a data Inicial.") );
        }
	}
	
	/**
	 * Only the first overlapping allocation goes into the message, which is queued under
	 * "EquipePorProjeto.multiplaAlocacao" and does not stop the insert.
	 */
	private void verificaDisponibilidadeEquipe(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection equipesPorProjeto = entityFacade.findByDynamicFinderAsVO(buildFinder(vo));
		
		if(equipesPorProjeto.size() > 0) {
			StringBuffer msg = new StringBuffer();
			
			DynamicVO equipePorProjetoVO = (DynamicVO)(( equipesPorProjeto.iterator().hasNext() ? equipesPorProjeto.iterator().next() : null));
			if(equipePorProjetoVO != null) {
				DynamicVO equipeVO = (DynamicVO) equipePorProjetoVO.getProperty("Equipe");
				DynamicVO projetoVO = (DynamicVO) equipePorProjetoVO.getProperty("Projeto");
				Timestamp dtInicio = (Timestamp)equipePorProjetoVO.getProperty("DHINICIAL");
				Timestamp dtFim = (Timestamp)equipePorProjetoVO.getProperty("DHFINAL");
				
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
				msg.append("A equipe '");
				// The team NOME and the project ABREVIATURA come from the related VOs of the
				// allocation that was found.
				msg.append((String)equipeVO.getProperty("NOME"));
				msg.append("' está vinculada ao projeto '");
				msg.append((String)projetoVO.getProperty("ABREVIATURA"));
				
				// No start closes the quote; start plus end gives "de … à …"; start alone gives "a
				// partir de …", all in dd/MM/yyyy.
				if (dtInicio == null) {
					msg.append("'.");
				} else if(dtFim!=null) {
					msg.append("' de ").append(format.format(dtInicio));
					msg.append(" à ").append(format.format(dtFim))
					.append(".");
				} else {
					msg.append("' a partir de ").append(format.format(dtInicio));
					msg.append(".");
				}
				
				PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
				tierMessages.pushMessage( new PersistenceTierMessages.Message(msg.toString(),"EquipePorProjeto.multiplaAlocacao"));
			}
		}
	}
}
