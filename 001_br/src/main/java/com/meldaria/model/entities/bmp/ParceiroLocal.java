package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

/*
 * Interface: ParceiroLocal
 *   Propósito: Interface local da Entidade Parceiro
 *  
*/
public interface ParceiroLocal extends EJBLocalObject {

	/**
	 * Value object built from the mapped TGFPAR columns.
	 */
	public GenericVO getValueObject();
	
	/**
	 * The result is cast to GenericVO, so voClass must be a GenericVO type.
	 */
	public GenericVO getValueObjectByType(Class voClass);
}
