// Stand-in for the ERP platform's formula runner of dynamic entities (BeanShell).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Iterator;
import java.util.Map;

import bsh.Interpreter;

/**
 * Runs formulas (BeanShell scripts) over records of dynamic entities. No table scripts (extra
 * functions per table) are registered here, so a record's scripted instance is the record itself
 * and the formula sees only the parameters it is given.
 */
public class DynamicEntityScriptRunner {

	private static final Object LOCK = new Object();

	/** Runs the task holding the formula lock, so only one thread runs formulas at a time. */
	public static void executeSynchronized(Runnable task) {
		synchronized (LOCK) {
			task.run();
		}
	}

	/** Prepares the scripts of the table: none are registered here. */
	public static void prepareObjectScriptSet(String tableName) {
	}

	/** @return the record as seen by formulas. */
	public static Object buildScriptedInstance(String tableName, DynamicVO vo) {
		return vo;
	}

	/**
	 * Runs the formula with each parameter as a variable.
	 *
	 * @return the formula's value.
	 * @throws Exception when the formula fails, naming it by id.
	 */
	public static Object evalFormula(String id, String formula, Map parameters) throws Exception {
		Interpreter interpreter = new Interpreter();
		if (parameters != null) {
			for (Iterator<?> it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				interpreter.set(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		try {
			return interpreter.eval(formula == null ? "" : formula);
		} catch (bsh.EvalError e) {
			throw new Exception("Fórmula " + id + ": " + e.getMessage(), e);
		}
	}
}
