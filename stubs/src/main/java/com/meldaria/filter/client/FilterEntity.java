// Stand-in for the ERP platform's filter definition of a form (the fields a filter can use).
package com.meldaria.filter.client;

import java.io.Serializable;
import java.util.List;

/**
 * Filter definition of a form: the form and the fields its filters can use.
 */
public class FilterEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String form;
	public final List<String> fields;

	public FilterEntity(String form, List<String> fields) {
		this.form = form;
		this.fields = fields;
	}
}
