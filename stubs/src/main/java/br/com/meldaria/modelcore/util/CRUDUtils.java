// Stand-in for the ERP platform's CRUD helpers (records as the XML the CRUD service answers).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Writes records as {@code <entities total="n"><entity><FIELD>value</FIELD>...</entity>...</entities>}.
 */
public class CRUDUtils {

	/**
	 * The records as an entities element. The data set description, when given, chooses the
	 * fields: each {@code <entity path="...">} child lists {@code <field name="..."/>} (or a
	 * {@code <fieldset list="A,B"/>}); the root entity has an empty path and a relation's fields
	 * are written as {@code Path.FIELD}. Without a description every property of the record is
	 * written.
	 */
	public static Element buildDataSetResult(Collection<DynamicVO> vos, Element dataSetElement) {
		List<String> fields = fieldsOf(dataSetElement);
		Element entities = new Element("entities");
		int total = 0;
		if (vos != null) {
			for (DynamicVO vo : vos) {
				entities.addContent(buildEntityElement(vo, fields));
				total++;
			}
		}
		entities.setAttribute("total", String.valueOf(total));
		return entities;
	}

	/** One record; fields null means all of its properties. */
	public static Element buildEntityElement(DynamicVO vo, List<String> fields) {
		Element entity = new Element("entity");
		Collection<String> names = fields != null ? fields : vo.getPropertyNames();
		for (String name : names) {
			Object value;
			try {
				value = vo.getProperty(name);
			} catch (RuntimeException e) {
				value = null;
			}
			if (value instanceof DynamicVO || value instanceof Collection) {
				continue;
			}
			Element f = new Element(name);
			if (value != null) {
				f.setText(format(value));
			}
			entity.addContent(f);
		}
		return entity;
	}

	/** The fields a data set description lists (Path.FIELD for a relation's); null when none. */
	public static List<String> dataSetFields(Element dataSetElement) {
		return fieldsOf(dataSetElement);
	}

	private static List<String> fieldsOf(Element dataSetElement) {
		if (dataSetElement == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		for (Object o : dataSetElement.getChildren("entity")) {
			Element entity = (Element) o;
			String path = entity.getAttributeValue("path", "");
			String prefix = path.length() == 0 ? "" : path + ".";
			for (Object f : entity.getChildren("field")) {
				fields.add(prefix + ((Element) f).getAttributeValue("name"));
			}
			Element fieldset = entity.getChild("fieldset");
			if (fieldset != null && fieldset.getAttributeValue("list") != null) {
				for (String name : fieldset.getAttributeValue("list").split(",")) {
					if (name.trim().length() > 0) {
						fields.add(prefix + name.trim());
					}
				}
			}
		}
		return fields.isEmpty() ? null : fields;
	}

	static String format(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Timestamp) {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Timestamp) value);
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}
}
