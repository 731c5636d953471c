// Stand-in for the ERP platform's fluent update (fields set one by one, saved with the entity's listeners).
package br.com.meldaria.jape.wrapper.fluid;

import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;

public class FluidUpdateVO {

	private final EntityDAO dao;
	private final Object[] key;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public FluidUpdateVO(EntityDAO dao, Object[] key) {
		this.dao = dao;
		this.key = key.clone();
	}

	public FluidUpdateVO set(String field, Object value) {
		fields.put(field, value);
		return this;
	}

	/** Reads the row, applies the fields set and saves it (update listeners fire). */
	public void update() throws Exception {
		DynamicVO vo = dao.findByPrimaryKeyRequired(key);
		for (Map.Entry<String, Object> f : fields.entrySet()) {
			vo.setProperty(f.getKey(), f.getValue());
		}
		dao.update(key, vo);
	}
}
