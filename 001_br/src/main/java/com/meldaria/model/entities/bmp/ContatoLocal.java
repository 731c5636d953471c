/*
 * Local client interface for contact entities, limited to getting and setting their state through
 * generic value objects.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface ContatoLocal extends EJBLocalObject {	
	public void setValueObject( GenericVO myVO ) throws DAOSyncException;
	public GenericVO getValueObject();
	public GenericVO getValueObjectByType( Class classVO );
}
