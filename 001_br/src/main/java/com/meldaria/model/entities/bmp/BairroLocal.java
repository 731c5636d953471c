package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

/**
 * Local view of one TSIBAI row; getValueObject throws an EJBException if the VO cannot be built.
 */
public interface BairroLocal extends EJBLocalObject {

	public GenericVO getValueObject();

}
