// Stand-in for the ERP platform's entity primary key (key values in the order of the entity's key columns).
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

public class EntityPrimaryKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values == null ? new Object[0] : values.clone();
	}

	public static EntityPrimaryKey getInstance(Object[] values) {
		return new EntityPrimaryKey(values);
	}

	public Object[] getValues() {
		return values.clone();
	}

	private static Object norm(Object v) {
		if (v instanceof Number && !(v instanceof BigDecimal)) {
			v = new BigDecimal(v.toString());
		}
		if (v instanceof BigDecimal) {
			BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
			return b.scale() < 0 ? b.setScale(0) : b;
		}
		return v;
	}

	public boolean equals(Object o) {
		if (!(o instanceof EntityPrimaryKey)) {
			return false;
		}
		Object[] other = ((EntityPrimaryKey) o).values;
		if (other.length != values.length) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			Object a = norm(values[i]);
			Object b = norm(other[i]);
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int h = 1;
		for (Object v : values) {
			Object n = norm(v);
			h = 31 * h + (n == null ? 0 : n.hashCode());
		}
		return h;
	}

	public String toString() {
		return Arrays.toString(values);
	}
}
