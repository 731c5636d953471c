// Stand-in for the ERP platform's pre-persist entity state (a value object about to be saved, with its entity if it exists).
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;

/** What is about to be persisted: entity name, new values, stored values and the stored entity (null for a new row). */
public class PrePersistEntityState {

	private final EntityFacade facade;
	private final String entityName;
	private DynamicVO newVO;
	private DynamicVO oldVO;
	private PersistentLocalEntity entity;

	protected PrePersistEntityState(EntityFacade facade, String entityName, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity) {
		this.facade = facade;
		this.entityName = entityName;
		this.newVO = newVO;
		this.oldVO = oldVO;
		this.entity = entity;
	}

	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO) throws Exception {
		return new PrePersistEntityState(facade, entityName, newVO, null, null);
	}

	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, DynamicVO oldVO,
			PersistentLocalEntity entity) throws Exception {
		return new PrePersistEntityState(facade, entityName, newVO, oldVO, entity);
	}

	public EntityFacade getFacade() {
		return facade;
	}

	/** The DAO of the entity. */
	public br.com.meldaria.jape.dao.EntityDAO getDao() {
		return br.com.meldaria.jape.dao.EntityDAO.getInstance(entityName);
	}

	public String getEntityName() {
		return entityName;
	}

	public DynamicVO getNewVO() {
		return newVO;
	}

	public void setNewVO(DynamicVO newVO) {
		this.newVO = newVO;
	}

	/** The stored values (read from the entity when it was attached and none were given). */
	public DynamicVO getOldVO() throws Exception {
		if (oldVO == null && entity != null) {
			oldVO = entity.getValueObject();
		}
		return oldVO;
	}

	public PersistentLocalEntity getEntity() {
		return entity;
	}

	public void setEntity(PersistentLocalEntity entity) {
		this.entity = entity;
	}

	public boolean isNew() {
		return entity == null;
	}
}
