/*
 * Clears CODEMPFUN on insert and update whenever TIPOCOORD is anything but "F". On update it also
 * marks the modified fields for reevaluation after the VO is changed.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class EquipeListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		if ( ! "F".equals((String) vo.getProperty("TIPOCOORD")) ) {
			vo.setProperty("CODEMPFUN", null);
			// Only the update path sets reevaluation. The insert path just nulls the property.
			modifingFields.setReavaliate(true);
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if ( ! "F".equals((String) vo.getProperty("TIPOCOORD")) ) {
			vo.setProperty("CODEMPFUN", null);
		}
	}

}
