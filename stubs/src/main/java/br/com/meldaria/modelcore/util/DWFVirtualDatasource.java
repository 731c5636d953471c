// Stand-in for the ERP platform's virtual datasources (in-memory row sets a facade feeds to a screen).
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Named in-memory row sets per login. A facade opens one, fills it with value objects and may set
 * an observer that vets the rows the screen inserts, updates or removes.
 */
public class DWFVirtualDatasource {

	private static final DWFVirtualDatasource SINGLETON = new DWFVirtualDatasource();

	private final Map<DWFVirtualDatasourceHandle, List<Object>> rows = new HashMap<DWFVirtualDatasourceHandle, List<Object>>();

	private final Map<DWFVirtualDatasourceHandle, DatasourceObserver> observers = new HashMap<DWFVirtualDatasourceHandle, DatasourceObserver>();

	public static DWFVirtualDatasource getSingleton() {
		return SINGLETON;
	}

	/** Opens (or reopens) the datasource of that name for that login. */
	public synchronized DWFVirtualDatasourceHandle open(String name, Object authenticationID) {
		DWFVirtualDatasourceHandle h = new DWFVirtualDatasourceHandle(name, authenticationID);
		if (!rows.containsKey(h)) {
			rows.put(h, new ArrayList<Object>());
		}
		return h;
	}

	/** Replaces the rows with the given ones. */
	public synchronized void initialize(DWFVirtualDatasourceHandle h, Collection data) {
		List<Object> list = new ArrayList<Object>();
		if (data != null) {
			list.addAll(data);
		}
		rows.put(h, list);
	}

	/** The rows (the live list). */
	public synchronized Collection getRows(DWFVirtualDatasourceHandle h) {
		List<Object> list = rows.get(h);
		if (list == null) {
			list = new ArrayList<Object>();
			rows.put(h, list);
		}
		return list;
	}

	/** A copy of the rows. */
	public synchronized Collection getRowsCopy(DWFVirtualDatasourceHandle h) {
		return new ArrayList<Object>(getRows(h));
	}

	public synchronized void clear(DWFVirtualDatasourceHandle h) {
		getRows(h).clear();
	}

	public synchronized void setDatasourceObserver(DWFVirtualDatasourceHandle h, DatasourceObserver observer) {
		observers.put(h, observer);
	}

	/** A row the screen adds: the observer may refuse it by throwing. */
	public synchronized void insertRow(DWFVirtualDatasourceHandle h, DynamicVO vo) throws Exception {
		DatasourceObserver o = observers.get(h);
		if (o != null) {
			o.beforeInsert(new DatasourceEvent(vo));
		}
		getRows(h).add(vo);
	}

	/** A row the screen changed (already in the datasource): the observer may refuse or adjust it. */
	public synchronized void updateRow(DWFVirtualDatasourceHandle h, DynamicVO vo) throws Exception {
		DatasourceObserver o = observers.get(h);
		if (o != null) {
			o.beforeUpdate(new DatasourceEvent(vo));
		}
	}

	/** A row the screen removes: the observer may refuse it by throwing. */
	public synchronized void removeRow(DWFVirtualDatasourceHandle h, DynamicVO vo) throws Exception {
		DatasourceObserver o = observers.get(h);
		if (o != null) {
			o.beforeRemove(new DatasourceEvent(vo));
		}
		getRows(h).remove(vo);
	}

	/** Identifies one datasource: its name and the login that opened it. */
	public static class DWFVirtualDatasourceHandle implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final Object authenticationID;

		DWFVirtualDatasourceHandle(String name, Object authenticationID) {
			this.name = name;
			this.authenticationID = authenticationID;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DWFVirtualDatasourceHandle)) {
				return false;
			}
			DWFVirtualDatasourceHandle h = (DWFVirtualDatasourceHandle) o;
			return name.equals(h.name) && java.util.Objects.equals(authenticationID, h.authenticationID);
		}

		@Override
		public int hashCode() {
			return name.hashCode() * 31 + java.util.Objects.hashCode(authenticationID);
		}
	}

	/** The row an edit is about. */
	public static class DatasourceEvent {

		private final DynamicVO vo;

		public DatasourceEvent(DynamicVO vo) {
			this.vo = vo;
		}

		public DynamicVO getVo() {
			return vo;
		}
	}

	/** Vets the edits of a datasource. */
	public interface DatasourceObserver {

		void beforeInsert(DatasourceEvent event) throws Exception;

		void beforeUpdate(DatasourceEvent event) throws Exception;

		void beforeRemove(DatasourceEvent event) throws Exception;
	}
}
