/*
 * Guards project baseline records: every insert, update and delete first passes
 * ControleAcessoProjetoUtils.validarAcaoProjeto with a message for that action. Before a baseline
 * is deleted, its dependent requirement-step, requirement and step baseline rows for the project's
 * current sequence are removed too. Any failure is rethrown through PersistenceException.throwMe.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class LinhaBaseProjetoListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem remover a Linha de Base do Projeto.");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal nuFAP = vo.asBigDecimal("NUFAP");
			// The current sequence is looked up from NUFAP through the event's JDBC wrapper, so
			// the three deletes below only match rows carrying that sequence number.
			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, false, event.getJdbcWrapper());
			// Requirement-step rows are removed first, then requirement rows, then step rows. The
			// step entity keeps its sequence in SEQLIBASE rather than SEQUENCIA.
			FinderWrapper finderLinhaBaseRequisitoEtapa = new FinderWrapper("LinhaBaseRequisitoEtapa","this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
			dwfEntityFacade.removeByCriteria(finderLinhaBaseRequisitoEtapa);
			FinderWrapper finderLinhaBaseRequisito = new FinderWrapper("LinhaBaseRequisito","this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
			dwfEntityFacade.removeByCriteria(finderLinhaBaseRequisito);
			FinderWrapper finderLinhaBaseEtapa = new FinderWrapper("LinhaBaseEtapa","this.NUFAP = ? and this.SEQLIBASE = ?", new Object[] { nuFAP, seq });
			dwfEntityFacade.removeByCriteria(finderLinhaBaseEtapa);
		} catch (Exception e) {
			// A failed access check or removal ends up here, so the exception leaves beforeDelete
			// through PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		}
	}
	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem salvar a Linha de Base do Projeto.");
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem atualizar a Linha de Base do Projeto.");
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
}
