/*
 * Copies the stages of another project model into a newly inserted one when the JapeSession holds
 * a source model code above zero under modelo.projeto.old.codMetod. The key defaults to "0", so
 * nothing is copied when it is absent. Each stage found for the source code is moved to the new
 * record's CODMETOD. Its RecursoModEtapa and ServicoModEtapa children have their primary key and
 * CODMETOD cleared. The stage is then created through the DWF facade.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ModeloProjetoListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent e) throws Exception {
		BigDecimal oldCodMetod = BigDecimalUtil
				.valueOf((String) JapeSession.getProperty("modelo.projeto.old.codMetod", "0"));

		// The value is truncated by intValue, so a code such as 0.5 becomes 0 and is skipped like
		// an absent one.
		if (oldCodMetod.intValue() > 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = (DynamicVO) e.getVo();
			BigDecimal codMetod = vo.asBigDecimal("CODMETOD");
			Collection<?> etapasVO = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ModeloEtapa", "this.CODMETOD = ? ", oldCodMetod));

			for (Iterator<?> ite = etapasVO.iterator(); ite.hasNext();) {
				DynamicVO etapaVO = (DynamicVO) ite.next();
				etapaVO.setProperty("CODMETOD", codMetod);

				Collection<?> recursoModEtapasVO = (Collection<?>) etapaVO.getProperty("RecursoModEtapa");
				for (Iterator<?> recursoIte = recursoModEtapasVO.iterator(); recursoIte.hasNext();) {
					DynamicVO recursoVO = (DynamicVO) recursoIte.next();
					// The children are cleared before createEntity runs, so the created stage does
					// not keep the source model's keys for them.
					recursoVO.setPrimaryKey(null);
					recursoVO.setProperty("CODMETOD", null);
				}

				Collection<?> servicoModEtapasVO = (Collection<?>) etapaVO.getProperty("ServicoModEtapa");
				for (Iterator<?> servicoIte = servicoModEtapasVO.iterator(); servicoIte.hasNext();) {
				DynamicVO servicoVO = (DynamicVO) servicoIte.next();
				servicoVO.setPrimaryKey(null);
				servicoVO.setProperty("CODMETOD", null);
				}

				 dwfEntityFacade.createEntity("ModeloEtapa", (EntityVO) etapaVO);
			}
		}
	}
}
