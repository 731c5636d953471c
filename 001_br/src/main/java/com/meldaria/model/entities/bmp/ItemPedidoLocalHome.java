/*
 * Local home of the item entity: create inserts a row from an ItemPedidoVO, and the finders return
 * one entity by its key or collections for all rows, for one NuNota, or for caller-supplied SQL
 * with parameters.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.ItemPedidoPK;
import com.meldaria.model.entities.vo.ItemPedidoVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ItemPedidoLocalHome extends EJBLocalHome {
	
	/**
	 * COMP_NAME is JNDI_NAME placed under the component's java:comp/env context.
	 */
	public static String COMP_NAME = "java:comp/env/ejb/ItemPedidoLocal";
	public static String JNDI_NAME = "ejb/ItemPedidoLocal";
	
	ItemPedidoLocal create(ItemPedidoVO vo) throws CreateException;


	Collection findAll() throws FinderException;
	
	Collection findByNuNota(int nuNota) throws FinderException;

	ItemPedidoLocal findByPrimaryKey(ItemPedidoPK pk) throws FinderException;

	Collection findGeneric(String strSql, Object[] wherePars)
			throws FinderException;

}
