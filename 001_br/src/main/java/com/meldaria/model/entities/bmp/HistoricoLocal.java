/*
 * Read-only local view of a history entry: it just returns the entry's value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface HistoricoLocal extends EJBLocalObject {

	public abstract GenericVO getValueObject();
}
