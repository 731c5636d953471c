/*
 * Local home of the billing-service entity. create inserts a row from a FaturamentoServicoVO. The
 * finders return entities by composite key, all rows, or a where clause with bound parameters.
 * pedidoFaturado is a home business method that the container routes to the bean's
 * ejbHomePedidoFaturado.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.FaturamentoServicoPK;
import com.meldaria.model.entities.vo.FaturamentoServicoVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public abstract interface FaturamentoServicoLocalHome extends EJBLocalHome {

	/**
	 * COMP_NAME is JNDI_NAME under the component's java:comp/env namespace; lookups from inside a
	 * component use that form.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/FaturamentoServicoLocal";
	public static final String JNDI_NAME = "ejb/FaturamentoServicoLocal";

	public abstract FaturamentoServicoLocal create(FaturamentoServicoVO paramFaturamentoServicoVO) throws CreateException;

	public abstract Collection findAll() throws FinderException;

	public abstract FaturamentoServicoLocal findByPrimaryKey(FaturamentoServicoPK paramFaturamentoServicoPK) throws FinderException;

	public abstract Collection findGeneric(String paramString, Object[] paramArrayOfObject) throws FinderException;

	// CUSTOM EJB METHODS
	public abstract boolean pedidoFaturado(int nuNota) throws AppException;
	
}
