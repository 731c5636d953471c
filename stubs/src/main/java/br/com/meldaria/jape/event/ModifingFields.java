// Stand-in for the ERP platform's set of fields modified by an update (old and new value per field).
package br.com.meldaria.jape.event;

import java.util.Map;
import java.util.TreeMap;

public class ModifingFields {

	private final Map<String, Object[]> fields = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
	private boolean reavaliate;
	private final Map<String, Object> unchanged = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public ModifingFields() {
	}

	public void add(String field, Object oldValue, Object newValue) {
		fields.put(field, new Object[] { oldValue, newValue });
	}

	public boolean isModifing(String field) {
		return fields.containsKey(field);
	}

	/** Whether any field of a comma-separated list changes. */
	public boolean isModifingAny(String fieldList) {
		if (fieldList == null) {
			return false;
		}
		for (String f : fieldList.split(",")) {
			if (fields.containsKey(f.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The stored values before the update: the old value of a field the update does not change. */
	public void setUnchangedValues(Map<String, Object> oldValues) {
		unchanged.putAll(oldValues);
	}

	public Object getOldValue(String field) {
		Object[] v = fields.get(field);
		return v == null ? unchanged.get(field) : v[0];
	}

	public Object getNewValue(String field) {
		Object[] v = fields.get(field);
		return v == null ? null : v[1];
	}

	public int size() {
		return fields.size();
	}

	public java.util.Set<String> getFieldNames() {
		return fields.keySet();
	}

	/** Asks the persistence to compare old and new values again after the listener changed the value object. */
	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}

	public boolean isReavaliate() {
		return reavaliate;
	}

	public String toString() {
		return fields.keySet().toString();
	}
}
