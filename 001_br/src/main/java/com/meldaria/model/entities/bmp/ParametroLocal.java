/*
 * Local view exposing only the entity's value object.
 */
package com.meldaria.model.entities.bmp;

public interface ParametroLocal extends javax.ejb.EJBLocalObject {

	public com.meldaria.dao.client.vo.GenericVO getValueObject();

}
