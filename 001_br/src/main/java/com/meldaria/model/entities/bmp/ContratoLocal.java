/*
 * Local view of a contract entity that only exposes its state as generic value objects.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface ContratoLocal extends EJBLocalObject {	
	public GenericVO getValueObject();

	public GenericVO getValueObjectByType( Class classVO );
	
}
