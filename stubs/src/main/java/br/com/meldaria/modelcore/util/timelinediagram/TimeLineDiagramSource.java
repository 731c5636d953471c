// Stand-in for the ERP platform's timeline diagram data (lanes of timed tasks, as XML or report rows).
package br.com.meldaria.modelcore.util.timelinediagram;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Data of a timeline diagram: lanes (e.g. one per person) holding tasks with start, end and free
 * properties. It is handed to the client as XML
 * ({@code <timeline><lane id description ...props><task start end allDay description ...props/></lane></timeline>},
 * dates as "dd/MM/yyyy HH:mm:ss") or to a report as one row per task.
 */
public class TimeLineDiagramSource {

	private static final String FORMATO_DATA = "dd/MM/yyyy HH:mm:ss";

	/**
	 * Something with a description and free properties.
	 */
	public abstract static class ItemDiagrama {

		private String description;
		private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}

		public Object getProperty(String name) {
			return properties.get(name);
		}

		/** @return the removed property's value, or null. */
		public Object removeProperty(String name) {
			return properties.remove(name);
		}

		Map<String, Object> getProperties() {
			return properties;
		}
	}

	/**
	 * A task in a lane.
	 */
	public static class TimeLineTask extends ItemDiagrama {

		private Date start;
		private Date end;
		private boolean allDay;

		public Date getStart() {
			return start;
		}

		public void setStart(Date start) {
			this.start = start;
		}

		public Date getEnd() {
			return end;
		}

		public void setEnd(Date end) {
			this.end = end;
		}

		public boolean isAllDay() {
			return allDay;
		}

		public void setAllDay(boolean allDay) {
			this.allDay = allDay;
		}

		/**
		 * @return the task's properties as text (null stays null), plus DESCRICAO, DHINICIO, DHFINAL
		 *         (as "dd/MM/yyyy HH:mm:ss") and DIATODO ("S"/"N").
		 */
		public Map<String, Object> buildData() {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> p : getProperties().entrySet()) {
				data.put(p.getKey(), p.getValue() == null ? null : texto(p.getValue()));
			}
			SimpleDateFormat fmt = new SimpleDateFormat(FORMATO_DATA);
			data.put("DESCRICAO", getDescription());
			data.put("DHINICIO", start == null ? null : fmt.format(start));
			data.put("DHFINAL", end == null ? null : fmt.format(end));
			data.put("DIATODO", allDay ? "S" : "N");
			return data;
		}
	}

	/**
	 * A lane of tasks.
	 */
	public static class TimeLineLane extends ItemDiagrama {

		private final String id;
		private final List<TimeLineTask> tasks = new ArrayList<TimeLineTask>();

		public TimeLineLane(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void addTask(TimeLineTask task) {
			tasks.add(task);
		}

		public Collection<TimeLineTask> getTasks() {
			return tasks;
		}
	}

	private final Map<String, TimeLineLane> lanes = new LinkedHashMap<String, TimeLineLane>();

	public void addLane(TimeLineLane lane) {
		lanes.put(lane.getId(), lane);
	}

	/** @return the lane, or null. */
	public TimeLineLane getLane(String id) {
		return lanes.get(id);
	}

	public Collection<TimeLineLane> getLanes() {
		return lanes.values();
	}

	/**
	 * @param sortField lane property to order the lanes by
	 * @param dataType "string", "number" or "date"/"date-time" (the property's kind)
	 * @return the diagram as XML, lanes in that order and tasks by start.
	 */
	public Element buildElement(String sortField, String dataType, boolean ascending) {
		List<TimeLineLane> ordenadas = new ArrayList<TimeLineLane>(lanes.values());
		final String campo = sortField;
		final String tipo = dataType;
		Comparator<TimeLineLane> cmp = new Comparator<TimeLineLane>() {
			public int compare(TimeLineLane a, TimeLineLane b) {
				return compara(a.getProperty(campo), b.getProperty(campo), tipo);
			}
		};
		ordenadas.sort(ascending ? cmp : cmp.reversed());
		Element timeline = new Element("timeline");
		SimpleDateFormat fmt = new SimpleDateFormat(FORMATO_DATA);
		for (TimeLineLane lane : ordenadas) {
			Element laneElem = new Element("lane");
			laneElem.setAttribute("id", lane.getId());
			laneElem.setAttribute("description", lane.getDescription() == null ? "" : lane.getDescription());
			atributos(laneElem, lane.getProperties());
			List<TimeLineTask> tarefas = new ArrayList<TimeLineTask>(lane.tasks);
			tarefas.sort(new Comparator<TimeLineTask>() {
				public int compare(TimeLineTask a, TimeLineTask b) {
					return compara(a.getStart(), b.getStart(), "date");
				}
			});
			for (TimeLineTask task : tarefas) {
				Element taskElem = new Element("task");
				taskElem.setAttribute("start", task.getStart() == null ? "" : fmt.format(task.getStart()));
				taskElem.setAttribute("end", task.getEnd() == null ? "" : fmt.format(task.getEnd()));
				taskElem.setAttribute("allDay", task.isAllDay() ? "S" : "N");
				taskElem.setAttribute("description", task.getDescription() == null ? "" : task.getDescription());
				atributos(taskElem, task.getProperties());
				laneElem.addContent(taskElem);
			}
			timeline.addContent(laneElem);
		}
		return timeline;
	}

	/**
	 * @param sortFields row fields to order by, in priority order
	 * @param dataTypes the kind of each of those fields ("string", "number", "date", "date-time")
	 * @return one row per task: the task's data and the lane's properties not set on the task, with
	 *         DHINICIO and DHFINAL as Timestamps.
	 */
	public List<Map<String, ?>> buildJrxmlDS(String[] sortFields, String[] dataTypes) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (TimeLineLane lane : lanes.values()) {
			for (TimeLineTask task : lane.tasks) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(task.buildData());
				for (Map.Entry<String, Object> p : lane.getProperties().entrySet()) {
					if (row.get(p.getKey()) == null) {
						row.put(p.getKey(), p.getValue() == null ? null : texto(p.getValue()));
					}
				}
				row.put("DHINICIO", task.getStart() == null ? null : new Timestamp(task.getStart().getTime()));
				row.put("DHFINAL", task.getEnd() == null ? null : new Timestamp(task.getEnd().getTime()));
				rows.add(row);
			}
		}
		final String[] campos = sortFields == null ? new String[0] : sortFields;
		final String[] tipos = dataTypes == null ? new String[0] : dataTypes;
		rows.sort(new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				for (int i = 0; i < campos.length; i++) {
					int c = compara(a.get(campos[i]), b.get(campos[i]), i < tipos.length ? tipos[i] : "string");
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		});
		return new ArrayList<Map<String, ?>>(rows);
	}

	private static void atributos(Element elem, Map<String, Object> props) {
		for (Map.Entry<String, Object> p : props.entrySet()) {
			if (p.getValue() != null) {
				elem.setAttribute(p.getKey(), texto(p.getValue()));
			}
		}
	}

	private static String texto(Object valor) {
		if (valor instanceof BigDecimal) {
			return ((BigDecimal) valor).toPlainString();
		}
		if (valor instanceof Date) {
			return new SimpleDateFormat(FORMATO_DATA).format((Date) valor);
		}
		return valor.toString();
	}

	private static int compara(Object a, Object b, String tipo) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		try {
			if ("number".equalsIgnoreCase(tipo)) {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			}
			if (tipo != null && tipo.toLowerCase().startsWith("date")) {
				return Long.compare(paraData(a), paraData(b));
			}
		} catch (Exception e) {
			// falls back to text comparison
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	private static long paraData(Object valor) throws Exception {
		if (valor instanceof Date) {
			return ((Date) valor).getTime();
		}
		String s = valor.toString();
		return new SimpleDateFormat(s.length() > 10 ? FORMATO_DATA : "dd/MM/yyyy").parse(s).getTime();
	}
}
