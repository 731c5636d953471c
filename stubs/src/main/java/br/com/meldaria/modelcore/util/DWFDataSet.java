// Stand-in for the ERP platform's per-session data of screens (rows a screen shows, by login and screen number).
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows kept for a screen of a logged-in session, by (authentication id, screen number).
 */
public class DWFDataSet {

	private static final DWFDataSet SINGLETON = new DWFDataSet();

	private final Map<List<Object>, DataSetEntry> entries = new HashMap<List<Object>, DataSetEntry>();

	public static DWFDataSet getSingleton() {
		return SINGLETON;
	}

	/** The entry of that login and screen, created empty on first use. */
	public synchronized DataSetEntry getEntry(Object authenticationID, Object numeroTela) {
		List<Object> key = new ArrayList<Object>();
		key.add(authenticationID);
		key.add(numeroTela);
		DataSetEntry entry = entries.get(key);
		if (entry == null) {
			entry = new DataSetEntry();
			entries.put(key, entry);
		}
		return entry;
	}

	/** The rows of one screen. */
	public static class DataSetEntry {

		private final List<Object> rows = new ArrayList<Object>();

		public synchronized void clear() {
			rows.clear();
		}

		public synchronized void addRows(Collection rows) {
			if (rows != null) {
				this.rows.addAll(rows);
			}
		}
	}
}
