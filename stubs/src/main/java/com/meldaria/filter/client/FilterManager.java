// Stand-in for the ERP platform's form filter service (looked up as "FilterManager"; per-user saved filters of the desktop forms).
package com.meldaria.filter.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-user saved filters of the forms; the container binds {@link FilterManagerImpl} under "FilterManager".
 */
public interface FilterManager {

	FilterEntity getFilterEntity(String form) throws Exception;

	Filter getFilter(String form, int index, int codUsu) throws Exception;

	FilterDescriptor getCurrentFilterDescriptor(String form, int codUsu) throws Exception;

	Collection getAllFilters(String form, int codUsu) throws Exception;

	Collection getCurrentFilterVariables(String form, int codUsu) throws Exception;

	FilterDescriptor addFilter(String form, int codUsu, Filter filter) throws Exception;

	void alterFilter(String form, int index, int codUsu, Map filterData) throws Exception;

	Collection applyFilter(String form, int codUsu, HashMap formVariables, ArrayList filterVariables) throws Exception;

	void makeActive(String form, int index, int codUsu) throws Exception;

	void desactiveFilter(String form, int codUsu) throws Exception;

	void removeFilter(String form, int index, int codUsu) throws Exception;
}
