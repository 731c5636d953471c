/*
 * Local EJB view of an attachment entity, matching AnexoBean's setValueObject, getValueObject and
 * getValueObjectByType signatures.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface AnexoLocal extends EJBLocalObject {
	public void setValueObject(GenericVO valueObject) throws DAOSyncException;

	public GenericVO getValueObject();
	
	public GenericVO getValueObjectByType(Class classVO);
	
}
