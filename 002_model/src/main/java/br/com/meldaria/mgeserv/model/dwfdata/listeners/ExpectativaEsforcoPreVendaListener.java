/*
 * Rejects a projection percentage PERCPRO outside 0 to 100. The check runs on every insert, but on
 * update only when PERCPRO is among the modified fields.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ExpectativaEsforcoPreVendaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaPercentualProjecao(vo);		
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("PERCPRO")){
			DynamicVO vo = (DynamicVO) event.getVo();
			validaPercentualProjecao(vo);		
		}
	}	
	
	private void validaPercentualProjecao(DynamicVO vo){
		BigDecimal percentualProjecao = (BigDecimal) vo.getProperty("PERCPRO");
		
		if(percentualProjecao != null)
		{
			// intValue truncates, so 100.5 becomes 100 and -0.5 becomes 0, and both pass. A null
			// percentage is accepted.
			if(percentualProjecao.intValue() < 0 || percentualProjecao.intValue() > 100){
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00003",new IllegalArgumentException("O valor do campo percentual de projeção deve estar entre 0 e 100"));			
			}				
		}	
	}
	
}
