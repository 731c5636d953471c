/*
 * Local client view of the TSICID entity: read its state as a value object and write one back.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface CidadeLocal extends EJBLocalObject {  
    public void setValueObject(GenericVO newVO) throws DAOSyncException;
    public GenericVO getValueObject();
}
