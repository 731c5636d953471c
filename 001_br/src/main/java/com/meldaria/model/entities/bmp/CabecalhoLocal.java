/*
 * Local client view of the TCSOSE entity bean: callers read its state as a value object, of the
 * default or a chosen type, and write one back.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public abstract interface CabecalhoLocal extends EJBLocalObject {  
    public GenericVO getValueObject();
    public GenericVO getValueObjectByType(Class classVO);
    public void setValueObject(GenericVO newVO) throws DAOSyncException;
}
