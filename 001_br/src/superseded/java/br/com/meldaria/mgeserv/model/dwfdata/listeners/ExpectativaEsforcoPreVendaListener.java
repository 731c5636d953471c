/*
 * Rejects effort expectation rows whose projection percentage PERCPRO falls outside 0 to 100. The
 * check runs on every insert and on updates that change that field.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ExpectativaEsforcoPreVendaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaPercentualProjecao(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("PERCPRO")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			validaPercentualProjecao(vo);
		}
	}
	
	private void validaPercentualProjecao(DynamicVO vo) {
		BigDecimal percentualProjecao = (BigDecimal) vo.getProperty("PERCPRO");
		
		// Only the integer part of the value is compared: 100.7 becomes 100 and passes, and -0.5
		// becomes 0. A null percentage is allowed.
		if (percentualProjecao != null && (percentualProjecao.intValue() < 0  || percentualProjecao.intValue() > 100)) {
			throw new IllegalArgumentException("O valor do campo percentual de projeção deve estar entre 0 e 100");
		}
		
	}
}
