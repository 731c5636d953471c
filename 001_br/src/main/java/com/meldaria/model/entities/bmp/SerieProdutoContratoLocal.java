/*
 * Local client view of SerieProdutoContratoBean that exposes only its value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface SerieProdutoContratoLocal extends EJBLocalObject {
	GenericVO getValueObject();
}
