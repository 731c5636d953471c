/*
 * Validates allocations of a team to a project. Insert rejects projects flagged ANALITICO = "S"
 * and checks that the end date is not before the start date. It then searches for existing
 * allocations of the same team whose period overlaps the new one. A hit pushes a warning message
 * describing the first conflicting allocation instead of throwing. Update only repeats the date
 * order check.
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

public class EquipePorProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();

		// Verifica se projeto é sintético.
		final DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto",
				new Object[] { vo.getProperty("CODPROJ") });
		if ("S".equals(projetoVO.getProperty("ANALITICO"))) {
			throw new PersistenceException("O projeto deve ser sintético.");
		}

		this.verificaIntervaloData(vo);
		this.verificaDisponibilidadeEquipe(vo);
		
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();

		this.verificaIntervaloData(vo);
	}

	/**
	 * Builds the overlap filter from the new row's NUEQUIPE and dates. Each null field drops its
	 * clause, so with both NUEQUIPE and DHINICIAL null the filter text is empty. The filter does
	 * not restrict by project, so allocations of the team to any project are considered.
	 */
	private FinderWrapper buildFinder(final DynamicVO vo) {
		final Collection par = new ArrayList();
		final StringBuffer where = new StringBuffer();

		final BigDecimal nuEquipe = (BigDecimal) vo.getProperty("NUEQUIPE");
		final Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
		final Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");

		if (nuEquipe != null) {
			where.append(where.length() > 0 ? " AND " : "").append("this.NUEQUIPE = ? ");
			par.add(nuEquipe);
		}

		// With start S and end E, the clause matches rows that start on or before S and end on or
		// after it. It also matches rows that start on or before S with no end, and rows that
		// start after S and no later than E. For example, S=10 and E=20 match a row running 5 to
		// 12, an open row from 8, and a row starting at 15. Without E, any row starting after S
		// matches.
		if (dhInicial != null) {
			where.append(where.length() > 0 ? " AND " : "").append("(( this.DHINICIAL <= ? AND this.DHFINAL >= ?)");
			where.append(" OR ").append("(this.DHINICIAL <= ? AND this.DHFINAL IS NULL)");
			par.add(dhInicial);
			par.add(dhInicial);
			par.add(dhInicial);
			// The parameter list grows with the branch taken: five values when an end date exists,
			// four without it, each bound in placeholder order.
			if (dhFinal != null) {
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

	private void verificaIntervaloData(final DynamicVO vo) throws Exception {
		final Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
		final Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");
		// Equal start and end dates are accepted, and a missing date on either side skips the
		// check.
		if (dhInicial != null && dhFinal != null && dhFinal.getTime() < dhInicial.getTime()) {
			throw new Exception("A data Final deve ser maior ou igual a data Inicial.");
		}
	}

	private void verificaDisponibilidadeEquipe(final DynamicVO vo) throws Exception {
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final Collection equipesPorProjeto = entityFacade.findByDynamicFinderAsVO(this.buildFinder(vo));

		if (equipesPorProjeto.size() > 0) {
			final StringBuffer msg = new StringBuffer();
			// Only the first allocation returned is described, even when several overlap.
			final DynamicVO equipePorProjetoVO = (DynamicVO) (equipesPorProjeto.iterator().hasNext() ? equipesPorProjeto.iterator().next() : null);
			if (equipePorProjetoVO != null) {
				final DynamicVO equipeVO = (DynamicVO) equipePorProjetoVO.getProperty("Equipe");
				final DynamicVO projetoVO = (DynamicVO) equipePorProjetoVO.getProperty("Projeto");
				final Timestamp dtInicio = (Timestamp) equipePorProjetoVO.getProperty("DHINICIAL");
				final Timestamp dtFim = (Timestamp) equipePorProjetoVO.getProperty("DHFINAL");

				final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

				msg.append("A equipe '");
				msg.append((String) equipeVO.getProperty("NOME"));
				msg.append("' está vinculada ao projeto '");
				msg.append((String) projetoVO.getProperty("ABREVIATURA"));
				// The message has three forms. With no start date it gives just the team and
				// project names. A closed period adds "de dd/MM/yyyy à dd/MM/yyyy", and an open
				// one adds "a partir de" with the start date.
				if (dtInicio == null) {
					msg.append("'.");
				} else if (dtFim != null) {
					msg.append("' de ").append(format.format(dtInicio));
					msg.append(" à ").append(format.format(dtFim)).append(".");
				} else {
					msg.append("' a partir de ").append(format.format(dtInicio));
					msg.append(".");
				}
				
				// The warning is queued under the key EquipePorProjeto.multiplaAlocacao rather
				// than thrown here.
				PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
                tierMessages.pushMessage(new PersistenceTierMessages.Message(msg.toString(), "EquipePorProjeto.multiplaAlocacao"));
			}
		}

	}

}
