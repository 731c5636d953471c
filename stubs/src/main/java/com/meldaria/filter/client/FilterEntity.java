// Stand-in for the ERP platform's filter definition of a form (the fields a filter can use).
package com.meldaria.filter.client;

import java.io.Serializable;

/**
 * Filter definition of a form.
 */
public class FilterEntity implements Serializable {

	private static final long serialVersionUID = 1L;
}
