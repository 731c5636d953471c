package br.com.meldaria.jape;

import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

/** Test listener: records what it sees and marks a header whose description changes. */
public class RegistroEventosListener extends PersistenceEventAdapter {

	static final List<String> EVENTOS = new ArrayList<String>();

	public void beforeInsert(PersistenceEvent event) throws Exception {
		EVENTOS.add("beforeInsert " + event.getVo().asBigDecimal("NUCAB"));
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		EVENTOS.add("afterInsert " + event.getVo().asString("STATUS"));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = event.getVo();
		if (event.getModifingFields().isModifing("DESCRICAO")) {
			EVENTOS.add("beforeUpdate " + event.getModifingFields().getOldValue("DESCRICAO") + " -> "
					+ event.getModifingFields().getNewValue("DESCRICAO") + " (old VO " + event.getOldVO().asString("DESCRICAO") + ")");
			vo.setProperty("STATUS", "M");
		}
		if ("RECUSAR".equals(vo.asString("DESCRICAO"))) {
			throw new PersistenceException("Descrição recusada");
		}
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		EVENTOS.add("afterUpdate " + event.getModifingFields().isModifingAny("STATUS,DESCRICAO"));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		EVENTOS.add("beforeDelete " + event.getVo().asBigDecimal("NUCAB"));
	}
}
