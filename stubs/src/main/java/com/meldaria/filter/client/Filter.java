// Stand-in for the ERP platform's saved form filter (name and filter expression).
package com.meldaria.filter.client;

import java.io.Serializable;

/**
 * A named filter of a form: an expression over the form's fields.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String expression;

	public Filter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String toString() {
		return name + ": " + expression;
	}
}
