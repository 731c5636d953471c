// Stand-in for the ERP platform's value-object manager (filling value objects from XML/maps, copying, XML output).
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityDefinitions;

public class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/** A value object of no entity seen through the interface (its getters and setters map to properties). */
	public Object getValueObjectProxy(Class<?> voInterface) {
		return new DynamicVOImpl(null).wrapInterface(voInterface);
	}

	// ------------------------------------------------------------------ filling

	/**
	 * Sets on the value object each field the element carries (attributes and child elements named as the
	 * entity's columns), converted to the column's type; empty text sets null.
	 */
	public void updateValueObject(DynamicVO vo, Element elem, EntityDAO dao) throws Exception {
		for (Object o : elem.getAttributes()) {
			Attribute a = (Attribute) o;
			if (dao.getColumn(a.getName()) != null) {
				vo.setProperty(a.getName(), dao.getFieldTypedValue(emptyAsNull(a.getValue()), a.getName()));
			} else if (a.getName().equals(a.getName().toUpperCase()) && emptyAsNull(a.getValue()) != null) {
				// a field computed by the screen (not a column) comes back as a transient property
				vo.setAceptTransientProperties(true);
				vo.setProperty(a.getName(), transientValue(a.getValue().trim()));
			}
		}
		for (Object o : elem.getChildren()) {
			Element child = (Element) o;
			if (child.getChildren().isEmpty() && dao.getColumn(child.getName()) != null) {
				vo.setProperty(child.getName(), dao.getFieldTypedValue(emptyAsNull(child.getText()), child.getName()));
			}
		}
	}

	/** Like {@link #updateValueObject(DynamicVO, Element, EntityDAO)} with the value object's own entity. */
	public void updateValueObject(DynamicVO vo, Element elem) throws Exception {
		updateValueObject(vo, elem, EntityDAO.getInstance(vo.getValueObjectID()));
	}

	/**
	 * Sets each map entry on the value object; for an entity's value object, text values of its columns are
	 * converted to the column's type.
	 */
	public void updateValueObject(DynamicVO vo, Map<?, ?> values) throws Exception {
		EntityDAO dao = vo.getValueObjectID() != null && EntityDefinitions.find(vo.getValueObjectID()) != null
				? EntityDAO.getInstance(vo.getValueObjectID()) : null;
		for (Map.Entry<?, ?> e : values.entrySet()) {
			String name = String.valueOf(e.getKey());
			Object value = e.getValue();
			if (dao != null && value instanceof String && dao.getColumn(name) != null) {
				value = dao.getFieldTypedValue(emptyAsNull((String) value), name);
			}
			vo.setProperty(name, value);
		}
	}

	/** A screen value: a number as BigDecimal, otherwise the text. */
	private static Object transientValue(String text) {
		try {
			return new java.math.BigDecimal(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	private static String emptyAsNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s;
	}

	/** Copies every property of the source into the target. */
	public void copyValueObject(DynamicVO source, DynamicVO target) {
		for (Iterator<VOProperty> it = source.iterator(); it.hasNext();) {
			VOProperty p = it.next();
			target.setProperty(p.getName(), p.getValue());
		}
	}

	public void copyValueObject(Object source, Object target) {
		copyValueObject((DynamicVO) source, (DynamicVO) target);
	}

	/** Clones of each value object of the collection (properties only, no keys). */
	public Collection<DynamicVO> cloneValueObjectCollection(Collection<?> vos) {
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		if (vos != null) {
			for (Object o : vos) {
				result.add(((DynamicVO) o).buildClone());
			}
		}
		return result;
	}

	/** A copy of the map; value objects and collections of value objects in it are cloned. */
	public Map<Object, Object> cloneValueObjectMap(Map<?, ?> map) {
		Map<Object, Object> result = new HashMap<Object, Object>();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicVO) {
				v = ((DynamicVO) v).buildClone();
			} else if (v instanceof Collection) {
				List<Object> copy = new ArrayList<Object>();
				for (Object o : (Collection<?>) v) {
					copy.add(o instanceof DynamicVO ? ((DynamicVO) o).buildClone() : o);
				}
				v = copy;
			}
			result.put(e.getKey(), v);
		}
		return result;
	}

	// ------------------------------------------------------------------ XML

	/**
	 * An element with one child element per property (all properties, or the comma-separated list of
	 * fields), each holding the value as text: numbers plain, dates as dd/MM/yyyy HH:mm:ss. Null values are
	 * written as empty elements when includeNulls is true and left out otherwise.
	 */
	public Element buildElementFromValueObject(DynamicVO vo, boolean includeNulls, String elementName, String fields) {
		Collection<String> names = fields == null || fields.trim().length() == 0 ? vo.getPropertyNames() : Arrays.asList(fields.split("\\s*,\\s*"));
		return buildElementFromFieldList(vo, includeNulls, elementName, names);
	}

	/** Like {@link #buildElementFromValueObject} for a list of fields; dotted names read related entities. */
	public Element buildElementFromFieldList(DynamicVO vo, boolean includeNulls, String elementName, Collection<?> fields) {
		Element elem = new Element(elementName);
		for (Object f : fields) {
			String name = String.valueOf(f).trim();
			if (name.length() == 0) {
				continue;
			}
			Object value = vo.getProperty(name);
			if (value == null && !includeNulls) {
				continue;
			}
			Element child = new Element(name.replace('.', '_'));
			child.setText(format(value));
			elem.addContent(child);
		}
		return elem;
	}

	static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Timestamp || value instanceof java.util.Date) {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((java.util.Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return DynamicVOImpl.toStringValue(value);
	}
}
