/*
 * Local EJB view exposing one entity's data as a GenericVO.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface BemLocal extends EJBLocalObject {
	public GenericVO getValueObject();
}
