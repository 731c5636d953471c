/*
 * Does the same duplicate check as the stage input listener, but for inputs of a method model,
 * keyed by CODMETOD and NUMMODELO instead of project and stage. It runs only on insert.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class InsumoModeloEtapaListener extends PersistenceEventAdapter{

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO insumoModeloEtapaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String controle = insumoModeloEtapaVO.asString("CONTROLE");
		// Null becomes a single space, so a missing control compares equal to rows saved with that
		// blank.
		controle = controle == null ? " " : controle;

		Collection<?> insumosIguais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("InsumoModeloEtapa",
				"this.CODMETOD = ? AND this.NUMMODELO = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[]{
						insumoModeloEtapaVO.asBigDecimal("CODMETOD"), insumoModeloEtapaVO.asBigDecimal("NUMMODELO"),
						insumoModeloEtapaVO.asBigDecimal("CODPROD"), controle}));

		// Any existing row with the same model, product and control raises SVC_E01048, which is a
		// different error code from the stage listener's.
		if (!insumosIguais.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E01048", new Exception(
					"Já existe insumo nesta etapa para o produto e controle informados."));
	}

}
