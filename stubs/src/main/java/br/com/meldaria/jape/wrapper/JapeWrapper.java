// Stand-in for the ERP platform's fluent entity DAO (fluent updates by primary key).
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

public class JapeWrapper {

	private final EntityDAO dao;

	public JapeWrapper(String entityName) {
		this.dao = EntityDAO.getInstance(entityName);
	}

	public String getEntityName() {
		return dao.getEntityName();
	}

	/** An update of the row with that key; the fields set on it are saved by {@link FluidUpdateVO#update()}. */
	public FluidUpdateVO prepareToUpdateByPK(Object[] key) throws Exception {
		return new FluidUpdateVO(dao, key);
	}
}
