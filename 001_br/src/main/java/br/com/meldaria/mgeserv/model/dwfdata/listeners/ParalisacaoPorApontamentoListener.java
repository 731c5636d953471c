/*
 * Rejects a record before it is saved when its hours are out of order: the final hour may not come
 * before the initial hour, nor after the closing hour. Inserts are always checked, and updates
 * only when one of the three hour fields changes.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ParalisacaoPorApontamentoListener extends PersistenceEventAdapter {

	public ParalisacaoPorApontamentoListener() {
		super();
	}

	public void beforeInsert(PersistenceEvent insertEvent) throws Exception {
		validaHoras((DynamicVO) insertEvent.getVo());
	}

	public void beforeUpdate(PersistenceEvent updateEvent) throws Exception {
		ModifingFields modifingFields = updateEvent.getModifingFields();
		// The field names are passed as one comma-separated string, so an update touching none of
		// the three skips validation entirely.
		if (modifingFields.isModifingAny("HRINICIAL,HRFINAL,HRFECHAMENTO")) {
			validaHoras((DynamicVO) updateEvent.getVo());
		}
	}

	private void validaHoras(DynamicVO vo) throws IllegalArgumentException {
		BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
		BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
		BigDecimal hrFechamento = (BigDecimal) vo.getProperty("HRFECHAMENTO");

		// Values are compared through intValue, so only their integer parts count: 8.9 and 8.1 are
		// treated as equal. Each rule is skipped when either of its two values is null.
		if (hrFinal != null && hrInicial != null && hrFinal.intValue() < hrInicial.intValue())
			throw new IllegalArgumentException("A hora inicial não deve ser menor do que a hora final.");
		if (hrFinal != null && hrFechamento != null && hrFinal.intValue() > hrFechamento.intValue()) {
			throw new IllegalArgumentException("A hora final da paralisacao não deve ser maior do que a hora de fechamento.");
		}
	}

}
