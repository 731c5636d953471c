/*
 * Local client view of a TGFLOC entity, which can only be read as a GenericVO.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface LocalLocal extends EJBLocalObject {

	GenericVO getValueObject();
}
