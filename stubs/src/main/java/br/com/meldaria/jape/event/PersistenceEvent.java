// Stand-in for the ERP platform's persistence event (what a listener sees on create/save/remove of an entity row).
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

public class PersistenceEvent {

	/** Event types: the row is being inserted, removed, updated, or was loaded. */
	public static final int INSERT = 0;
	public static final int DELETE = 2;
	public static final int UPDATE = 4;
	public static final int LOAD = 6;

	private final int type;
	private final EntityDAO targetDAO;
	private final DynamicVO vo;
	private final DynamicVO oldVO;
	private final ModifingFields modifingFields;
	private final JdbcWrapper jdbcWrapper;

	public PersistenceEvent(int type, EntityDAO targetDAO, DynamicVO vo, DynamicVO oldVO, ModifingFields modifingFields,
			JdbcWrapper jdbcWrapper) {
		this.type = type;
		this.targetDAO = targetDAO;
		this.vo = vo;
		this.oldVO = oldVO;
		this.modifingFields = modifingFields;
		this.jdbcWrapper = jdbcWrapper;
	}

	/** {@link #INSERT}, {@link #UPDATE}, {@link #DELETE} or {@link #LOAD}. */
	public int getType() {
		return type;
	}

	/** The row's value object (the new values on insert and update). */
	public DynamicVO getVo() {
		return vo;
	}

	/** The values stored before the update (on delete: the row removed). */
	public DynamicVO getOldVO() {
		return oldVO;
	}

	/** Fields whose value changes in this update (empty on insert and delete). */
	public ModifingFields getModifingFields() {
		return modifingFields;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbcWrapper;
	}

	public EntityDAO getTargetDAO() {
		return targetDAO;
	}

	public String getEntityName() {
		return targetDAO.getEntityName();
	}
}
