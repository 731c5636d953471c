/*
 * On insert, rejects a second input with the same product and control in the same project stage,
 * identified by NUFAP and NUMETAPA. Updates are not checked here.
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

public class InsumoEtapaListener extends PersistenceEventAdapter {
	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO insumoEtapaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String controle = insumoEtapaVO.asString("CONTROLE");
		// A null control is replaced by a single space before the lookup, so it matches rows
		// stored with that blank value.
		controle = controle == null ? " " : controle;
		
		Collection<?> insumosIguais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("InsumoEtapa", "this.NUFAP = ? AND this.NUMETAPA = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] { insumoEtapaVO.asBigDecimal("NUFAP"), insumoEtapaVO.asBigDecimal("NUMETAPA"), insumoEtapaVO.asBigDecimal("CODPROD"), controle }));
		// Any existing match raises SVC_E01063 and vetoes the insert.
		if (!insumosIguais.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E01063", new Exception("Já existe insumo nesta etapa para o produto e controle informados."));
		}
	}
	
}
