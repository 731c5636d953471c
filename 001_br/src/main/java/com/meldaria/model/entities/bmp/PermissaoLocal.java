package com.meldaria.model.entities.bmp;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

/**
 *		 => Entity bean que representa as Permissões de acesso.
 * 
 */
public interface PermissaoLocal extends EJBLocalObject {

	/**
	 * @return Permissao
	 */	
    public GenericVO getValueObject();
    
}
