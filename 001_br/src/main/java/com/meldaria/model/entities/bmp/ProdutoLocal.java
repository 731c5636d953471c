package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.dao.client.vo.GenericVO;

import javax.ejb.EJBLocalObject;

/**
 *		 => Entity bean que representa os produtos/servi&ccedil;os.
 * 
 */
public interface ProdutoLocal extends EJBLocalObject {

    /** @return Produto */	
	public GenericVO getValueObject();

	/**
	 * @return DynamicVO
	 * @throws PersistenceException
	 * 
	 * @ejb.interface-method view-type="local"
	 */	
	public DynamicVO getDynamicVO() throws PersistenceException;
}
