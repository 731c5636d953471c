/*
 * Local view of an item entity: it reads the value object as the default or a chosen class and
 * replaces its fields through setValueObject.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface ItemLocal extends EJBLocalObject {

	public abstract GenericVO getValueObject();

	public abstract GenericVO getValueObjectByType(Class paramClass);

	public abstract void setValueObject(GenericVO paramGenericVO) throws DAOSyncException;
}
