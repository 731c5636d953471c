/*
 * Read-only local view of a user group: its only operation returns the group's value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface GrupoUsuarioLocal extends EJBLocalObject {

	public abstract GenericVO getValueObject();
}
