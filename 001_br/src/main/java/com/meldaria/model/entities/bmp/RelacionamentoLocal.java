/*
 * Local client view of RelacionamentoBean, which reads and writes the entity's columns through a
 * value object.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

public interface RelacionamentoLocal extends EJBLocalObject {
    void setValueObject(GenericVO linkVo) throws DAOSyncException;

    GenericVO getValueObject();
}
