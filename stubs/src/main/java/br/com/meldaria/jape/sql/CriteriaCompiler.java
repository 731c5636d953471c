// Stand-in for the ERP platform's criteria compiler (finder-language expression to SQL over the entity's table).
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

/** Compiles an expression over an entity; {@code this.} becomes the entity's table name used as alias. */
public class CriteriaCompiler {

	private final EntityDAO dao;
	private final String expression;
	private boolean compiled;

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.dao = dao;
		this.expression = expression;
	}

	/** Checks the expression's relation paths against the entity definitions. */
	public void compile() throws Exception {
		dao.buildCompiledCriteria(expression, (Object[]) null);
		compiled = true;
	}

	/**
	 * A finder whose where is the compiled SQL (parameters expanded one per collection element) and whose
	 * additional tables are the related tables the expression joins.
	 */
	public FinderWrapper buildFinder(Object[] params, String orderBy) throws Exception {
		if (!compiled) {
			compile();
		}
		EntityDAO.CompiledCriteria cc = dao.buildCompiledCriteria(expression, params);
		FinderWrapper finder = new FinderWrapper(dao.getEntityName(), cc.getWhere(), cc.getParams().toArray());
		finder.getAdditionalTables().putAll(cc.getAdditionalTables());
		finder.setOrderBy(orderBy);
		return finder;
	}
}
