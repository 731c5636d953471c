/*
 * Local client view of the TCSFAT billing-service entity: it reads the entity's value object, as
 * the default type or a class the caller picks, and replaces its fields with setValueObject.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface FaturamentoServicoLocal extends EJBLocalObject {

	public abstract void setValueObject(GenericVO paramGenericVO) throws DAOSyncException;

	public abstract GenericVO getValueObject();

	public abstract GenericVO getValueObjectByType(Class paramClass);
}
