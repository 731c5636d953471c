// Stand-in for the ERP platform's persistence listener base class (registered per entity in the entity definitions).
package br.com.meldaria.jape.event;

/** Listener of an entity's persistence events; subclasses override the moments they need. */
public class PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
	}
}
