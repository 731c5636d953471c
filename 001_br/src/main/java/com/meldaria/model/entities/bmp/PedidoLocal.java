package com.meldaria.model.entities.bmp;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

/*
 * Interface: PedidoLocal
 *   Propósito: Interface local da Entidade Pedido
 *  
*/
public interface PedidoLocal extends EJBLocalObject {

	public GenericVO getValueObject();
	
	/**
	 * DAOSyncException is the only checked failure callers must handle.
	 */
	public void setValueObject(GenericVO vo) throws DAOSyncException ;
}
