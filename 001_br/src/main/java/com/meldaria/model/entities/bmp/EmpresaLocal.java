/*
 * Local client view of the Empresa entity, offering only its value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface EmpresaLocal extends EJBLocalObject {

   public GenericVO getValueObject();

}
