/*
 * Local client view of a user that only reads the value object, as the default type or a given
 * class, and writes it back.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface UsuarioLocal extends EJBLocalObject {
	public void setValueObject(GenericVO vo) throws DAOSyncException;
	public GenericVO getValueObject();
	public GenericVO getValueObjectByType(Class voClass);
}
