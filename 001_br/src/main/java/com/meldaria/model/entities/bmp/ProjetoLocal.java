/*
 * Local client view of ProjetoBean that exposes only its value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface ProjetoLocal extends EJBLocalObject {
	GenericVO getValueObject();
}
