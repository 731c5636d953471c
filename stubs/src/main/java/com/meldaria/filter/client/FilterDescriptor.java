// Stand-in for the ERP platform's description of a saved form filter (as listed to the user).
package com.meldaria.filter.client;

import java.io.Serializable;

/**
 * Describes one saved filter of a form for a user: its index, name, expression and whether it is the current one.
 */
public class FilterDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int index;
	public final String name;
	public final String expression;
	public final boolean active;

	public FilterDescriptor(int index, String name, String expression, boolean active) {
		this.index = index;
		this.name = name;
		this.expression = expression;
		this.active = active;
	}
}
