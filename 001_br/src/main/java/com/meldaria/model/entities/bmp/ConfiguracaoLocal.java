/*
 * Local client view of a configuration entity, which only reads and writes its state through
 * generic value objects.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface ConfiguracaoLocal extends EJBLocalObject {	
	public void setValueObject( GenericVO myVO ) throws DAOSyncException;
	public GenericVO getValueObject();
	public GenericVO getValueObjectByType( Class classVO );
}
