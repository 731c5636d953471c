/*
 * Local client view of a TSILOG entity, which is written from a GenericVO and read back as one.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface LogLocal extends EJBLocalObject {

	void setValueObject(GenericVO object) throws DAOSyncException;

	GenericVO getValueObject();

	GenericVO getValueObjectByType(Class classVO);
}
