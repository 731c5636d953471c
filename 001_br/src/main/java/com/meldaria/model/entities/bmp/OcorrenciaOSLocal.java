/*
 * Local view whose only business method returns the entity's value object.
 */
package com.meldaria.model.entities.bmp;

public interface OcorrenciaOSLocal extends javax.ejb.EJBLocalObject {

	public com.meldaria.dao.client.vo.GenericVO getValueObject();

}
