// Stand-in for the ERP platform's description of a saved form filter (as listed to the user).
package com.meldaria.filter.client;

import java.io.Serializable;

/**
 * Describes one saved filter of a form for a user.
 */
public class FilterDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;
}
