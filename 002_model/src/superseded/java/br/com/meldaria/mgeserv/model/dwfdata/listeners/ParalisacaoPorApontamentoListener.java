/*
 * Checks the hour fields of a stoppage record on insert, and on update only when HRINICIAL,
 * HRFINAL or HRFECHAMENTO change. It rejects an end hour below the start hour, and an end hour
 * above the closing hour. Both checks compare integer values, and a null field skips any
 * comparison that needs it.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ParalisacaoPorApontamentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaHoras((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifingAny("HRINICIAL,HRFINAL,HRFECHAMENTO")) {
			validaHoras((DynamicVO) event.getVo());
		}
	}
	
	private void validaHoras(DynamicVO vo) throws IllegalArgumentException {
		BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
		BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
		BigDecimal hrFechamento = (BigDecimal) vo.getProperty("HRFECHAMENTO");
		
		// The two rules are joined by else, so only the first failure is reported. For example,
		// start 900, end 800 and closing 700 throw only the start and end error.
		if (hrFinal != null && hrInicial != null && hrFinal.intValue() < hrInicial.intValue()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"SVC_E00931", new IllegalArgumentException("A hora inicial não deve ser menor do que a hora final."));
		} else  if (hrFinal != null && hrFechamento != null && hrFinal.intValue() > hrFechamento.intValue()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"SVC_E00932", new IllegalArgumentException("A hora final da paralisacao não deve ser maior do que a hora de fechamento."));
		} 
	}
}
