// Stand-in for the ERP platform's persistent entity (one row of an entity, read and written through its value object).
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public interface PersistentLocalEntity {

	/** The row's key ({@code EntityPrimaryKey}). */
	Object getPrimaryKey();

	/** A fresh value object with the row's current values. */
	DynamicVO getValueObject() throws Exception;

	/** Saves the value object over the row; update listeners fire with the old and new values. */
	void setValueObject(EntityVO vo) throws Exception;

	/** Removes the row; delete listeners fire. */
	void remove() throws Exception;
}
