/*
 * Refuses to insert a model stage input when another one already exists for the same CODMETOD,
 * NUMMODELO, product and control value. Updates are not checked.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class InsumoModeloEtapaListener extends PersistenceEventAdapter{
	
	public void beforeInsert(PersistenceEvent event) throws Exception {

		final DynamicVO insumoModeloEtapaVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		String controle = insumoModeloEtapaVO.asString("CONTROLE");
		// A null control is replaced by a single space, so the finder's equality condition always
		// receives a non-null value.
		controle = controle == null ? " " : controle;

		Collection<?> insumosIguais = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("InsumoModeloEtapa",
						"this.CODMETOD = ? AND this.NUMMODELO = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
						new Object[] { insumoModeloEtapaVO.asBigDecimal("CODMETOD"), insumoModeloEtapaVO.asBigDecimal("NUMMODELO"),
								insumoModeloEtapaVO.asBigDecimal("CODPROD"), controle }));

		// One match is enough to reject the insert, and the message text is the same one used for
		// stage inputs.
		if (!insumosIguais.isEmpty()) {
			throw new Exception("Já existe insumo nesta etapa para o produto e controle informados.");
		}

	}
}
