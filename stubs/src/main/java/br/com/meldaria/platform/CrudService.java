// Stand-in for the ERP platform's generic CRUD service (load/save/remove of any entity, with its CRUD listeners).
package br.com.meldaria.platform;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Loads, saves and removes records of an entity through the entity facade, so the persistence
 * listeners of the entity fire on save and remove, and its CRUD-service listeners (registered per
 * entity in the entity definitions) fire on load. Field values come as text and are converted to
 * the column's type.
 */
public final class CrudService {

	private CrudService() {
	}

	/** The CRUD-service listeners registered on the entity. */
	static List<CRUDServiceListenerAdapter> listeners(String entity) {
		List<CRUDServiceListenerAdapter> result = new ArrayList<CRUDServiceListenerAdapter>();
		for (String cls : EntityDefinitions.get(entity).getCrudListenerClasses()) {
			result.add((CRUDServiceListenerAdapter) EntityDefinitions.getListenerInstance(cls));
		}
		return result;
	}

	/**
	 * The records of the entity whose fields equal the given values (all records with no filter),
	 * as an entities element; a dotted name (a.b.NAME=value) is not a filter but a session property
	 * the screen sets for its listeners. Listener order: beforeFind, loadCustomData, beforeLoadRecord per
	 * record, afterResult, interceptEntitiesElement per record element. A dynamic-form helper's toolbar
	 * settings show as attribute filtroPersonalizado (S/N: personalised filters offered).
	 */
	@SuppressWarnings("unchecked")
	public static Element load(String entity, Map<String, String> filter) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		Map<String, String> campos = new LinkedHashMap<String, String>();
		if (filter != null) {
			for (Map.Entry<String, String> e : filter.entrySet()) {
				if (e.getKey().indexOf('.') > 0) {
					// a dotted name is a property the screen keeps in the session for its listeners
					JapeSession.putProperty(e.getKey(), e.getValue());
				} else {
					campos.put(e.getKey(), e.getValue());
				}
			}
		}
		Map<String, Object> values = typed(entity, campos);
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			if (e.getValue() == null) {
				where.append("this.").append(e.getKey()).append(" IS NULL");
			} else {
				where.append("this.").append(e.getKey()).append(" = ?");
				params.add(e.getValue());
			}
		}
		String criteria = EntityDefinitions.get(entity).getCriteria();
		if (criteria != null) {
			// a screen instance's fixed criteria; its parameters come from the CRUD listeners
			where.insert(0, where.length() > 0 ? "(" + criteria + ") AND " : "(" + criteria + ")");
		}
		FinderWrapper finder = new FinderWrapper(entity, where.toString(), params.toArray());
		List<CRUDServiceListenerAdapter> listeners = listeners(entity);
		for (CRUDServiceListenerAdapter l : listeners) {
			l.beforeFind(finder);
		}
		Collection<DynamicVO> result = null;
		for (CRUDServiceListenerAdapter l : listeners) {
			Collection custom = l.loadCustomData(finder);
			if (custom != null) {
				result = custom;
				break;
			}
		}
		if (result == null) {
			// the criteria is in the where already, its parameters filled by the listeners
			result = facade.getDAOInstance(entity).find(finder);
		}
		List<DynamicVO> records = new ArrayList<DynamicVO>(result);
		for (DynamicVO vo : records) {
			for (CRUDServiceListenerAdapter l : listeners) {
				l.beforeLoadRecord(vo);
			}
		}
		for (CRUDServiceListenerAdapter l : listeners) {
			l.afterResult(records);
		}
		Element entities = new Element("entities");
		entities.setAttribute("name", entity);
		List<String> fields = dataSetFields(entity, records);
		for (DynamicVO vo : records) {
			Element e = CRUDUtils.buildEntityElement(vo, fields);
			for (CRUDServiceListenerAdapter l : listeners) {
				l.interceptEntitiesElement(e, vo);
			}
			entities.addContent(e);
		}
		entities.setAttribute("total", String.valueOf(records.size()));
		for (String cls : EntityDefinitions.get(entity).getDynaformHelperClasses()) {
			// the toolbar settings a dynamic-form helper gives the entity's screen (null keeps the defaults)
			DynaformToolBarManager toolBar = ((DynaformHelperAdapter) EntityDefinitions.getListenerInstance(cls)).getToolBarManager();
			if (toolBar != null) {
				entities.setAttribute("filtroPersonalizado", toolBar.isUsePersonalizedFilter() ? "S" : "N");
			}
		}
		return entities;
	}

	/**
	 * The metadata of the entity's screen, through its CRUD listeners. The data set holds the
	 * entity, under the name of the first entity on its table (a screen instance shows as its
	 * base entity), and the entities its references reach two levels deep ("Rel", "Rel.Sub");
	 * their fields are the tables' columns, numbered by their data dictionary rows (dd.Campo, whose
	 * VISIVEL is the attribute "visivel") where there are any. interceptMetadata gets the data set,
	 * then interceptMetadataFields the entity's fields element. Answers the metadata: that fields
	 * element and, for the other entities, the fields the dictionary numbers. Every value given
	 * is a session property the screen sets for its listeners.
	 */
	public static Element metadata(String entity, Map<String, String> properties) throws Exception {
		for (Map.Entry<String, String> e : properties.entrySet()) {
			JapeSession.putProperty(e.getKey(), e.getValue());
		}
		Map<String, Object[]> dicionario = new LinkedHashMap<String, Object[]>();
		try (java.sql.Statement st = JapeSession.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT NUMERO, NOMETABELA, NOME, VISIVEL FROM TDDCAM ORDER BY NUMERO")) {
			while (rs.next()) {
				dicionario.put((rs.getString(2) + "." + rs.getString(3)).toUpperCase(Locale.ROOT), new Object[] { rs.getBigDecimal(1), rs.getString(4) });
			}
		}
		EntityMetaData md = EntityDefinitions.get(entity);
		String base = entity;
		for (EntityMetaData other : EntityDefinitions.getAll()) {
			if (other.getTableName().equalsIgnoreCase(md.getTableName())) {
				base = other.getName();
				break;
			}
		}
		DataSet dataSet = new DataSet();
		dataSet.getEntities().put(base, dataSetEntity(md, dicionario));
		for (EntityMetaData.Relation r : md.getRelations().values()) {
			EntityMetaData target = EntityDefinitions.find(r.getTargetEntity());
			if (!r.isCollection() && target != null) {
				dataSet.getEntities().put(r.getName(), dataSetEntity(target, dicionario));
				for (EntityMetaData.Relation r2 : target.getRelations().values()) {
					if (!r2.isCollection() && EntityDefinitions.find(r2.getTargetEntity()) != null) {
						dataSet.getEntities().put(r.getName() + "." + r2.getName(), dataSetEntity(EntityDefinitions.find(r2.getTargetEntity()), dicionario));
					}
				}
			}
		}
		Element metadata = new Element("metadata").setAttribute("name", entity);
		List<CRUDServiceListenerAdapter> listeners = listeners(entity);
		for (CRUDServiceListenerAdapter l : listeners) {
			dataSet = l.interceptMetadata(dataSet, metadata);
		}
		Element fields = new Element("fields");
		for (Map.Entry<String, DataSetEntity> e : dataSet.getEntities().entrySet()) {
			Element into = e.getKey().equals(base) ? fields : new Element("entity").setAttribute("path", e.getKey());
			for (Map.Entry<String, BigDecimal> f : e.getValue().getFieldsByName().entrySet()) {
				Map<String, AtributoCampo> attributes = f.getValue() == null ? null : e.getValue().getAttributesByField().get(f.getValue());
				if (attributes != null || into == fields) {
					Element field = new Element("field").setAttribute("name", f.getKey());
					if (attributes != null) {
						field.setAttribute("numero", f.getValue().toString()).setAttribute("visivel", String.valueOf(attributes.get("visivel").getValor()));
					}
					into.addContent(field);
				}
			}
			if (into != fields && !into.getChildren().isEmpty()) {
				metadata.addContent(into);
			}
		}
		for (CRUDServiceListenerAdapter l : listeners) {
			l.interceptMetadataFields(fields);
		}
		metadata.addContent(0, fields);
		return metadata;
	}

	/**
	 * The fields of the entity's table, its columns and then the other fields the dictionary gives
	 * it (calculated ones): name to dictionary number (null without a dd.Campo row), number to
	 * attribute visivel.
	 */
	private static DataSetEntity dataSetEntity(EntityMetaData md, Map<String, Object[]> dicionario) throws Exception {
		DataSetEntity result = new DataSetEntity();
		String table = md.getTableName().toUpperCase(Locale.ROOT) + ".";
		List<String> fields = new ArrayList<String>(columnTypes(md.getTableName()).keySet());
		for (String key : dicionario.keySet()) {
			if (key.startsWith(table) && !fields.contains(key.substring(table.length()))) {
				fields.add(key.substring(table.length()));
			}
		}
		for (String column : fields) {
			Object[] row = dicionario.get(table + column);
			result.getFieldsByName().put(column, row == null ? null : (BigDecimal) row[0]);
			if (row != null) {
				Map<String, AtributoCampo> attributes = new HashMap<String, AtributoCampo>();
				attributes.put("visivel", new AtributoCampo("visivel", (String) row[1]));
				result.getAttributesByField().put((BigDecimal) row[0], attributes);
			}
		}
		return result;
	}

	/**
	 * The fields of the entity's screen when dynamic-form helpers are registered on it: the data
	 * set starts with every field of the records and each helper may add entities (relation paths)
	 * and fields to it. Null (every property) when the entity has no helper.
	 */
	static List<String> dataSetFields(String entity, List<DynamicVO> records) throws Exception {
		List<String> helpers = EntityDefinitions.get(entity).getDynaformHelperClasses();
		if (helpers.isEmpty() || records.isEmpty()) {
			return null;
		}
		StringBuilder list = new StringBuilder();
		for (String name : records.get(0).getPropertyNames()) {
			list.append(list.length() == 0 ? "" : ",").append(name);
		}
		Element dataSet = new Element("dataSet");
		dataSet.addContent(new Element("entity").setAttribute("path", "")
				.addContent(new Element("fieldset").setAttribute("list", list.toString())));
		for (String cls : helpers) {
			((DynaformHelperAdapter) EntityDefinitions.getListenerInstance(cls)).visitDataSetElement(dataSet);
		}
		return CRUDUtils.dataSetFields(dataSet);
	}

	/**
	 * Saves one record: the key fields given find the record, whose other given fields are
	 * changed; with no such record (or no key given) a new one is created from the entity's
	 * default values and the given fields. Answers the saved record.
	 */
	public static Element save(String entity, Map<String, String> fields) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		EntityMetaData md = EntityDefinitions.get(entity);
		Map<String, Object> values = typed(entity, fields);
		Object[] key = keyOf(md, values);
		PersistentLocalEntity existing = null;
		if (key != null) {
			existing = findByKey(facade, entity, md, values);
		}
		DynamicVO saved;
		if (existing != null) {
			DynamicVO vo = (DynamicVO) existing.getValueObject();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (!md.isKeyField(e.getKey())) {
					vo.setProperty(e.getKey(), e.getValue());
				}
			}
			existing.setValueObject((EntityVO) vo);
			saved = (DynamicVO) existing.getValueObject();
		} else {
			DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance(entity);
			for (Map.Entry<String, Object> e : values.entrySet()) {
				vo.setProperty(e.getKey(), e.getValue());
			}
			PersistentLocalEntity created = facade.createEntity(entity, (EntityVO) vo);
			saved = (DynamicVO) created.getValueObject();
		}
		Element entities = new Element("entities").setAttribute("name", entity).setAttribute("total", "1");
		entities.addContent(CRUDUtils.buildEntityElement(saved, null));
		return entities;
	}

	/** Removes the record with the given key fields; fails when there is none. */
	public static void remove(String entity, Map<String, String> keyFields) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		EntityMetaData md = EntityDefinitions.get(entity);
		Map<String, Object> values = typed(entity, keyFields);
		Object[] key = keyOf(md, values);
		if (key == null) {
			throw new IllegalArgumentException("Informe a chave de " + entity + ": " + md.getKeyFields());
		}
		if (findByKey(facade, entity, md, values) == null) {
			throw new IllegalArgumentException("Registro não encontrado: " + entity + " " + values);
		}
		facade.removeEntity(entity, key);
	}

	private static PersistentLocalEntity findByKey(EntityFacade facade, String entity, EntityMetaData md, Map<String, Object> values) throws Exception {
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String k : md.getKeyFields()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("this.").append(k).append(" = ?");
			params.add(values.get(k));
		}
		Collection found = facade.findByDynamicFinder(new FinderWrapper(entity, where.toString(), params.toArray()));
		return found.isEmpty() ? null : (PersistentLocalEntity) found.iterator().next();
	}

	/** The key values in key order, or null when a key field is missing. */
	private static Object[] keyOf(EntityMetaData md, Map<String, Object> values) {
		List<String> keys = md.getKeyFields();
		Object[] key = new Object[keys.size()];
		for (int i = 0; i < key.length; i++) {
			key[i] = values.get(keys.get(i));
			if (key[i] == null) {
				return null;
			}
		}
		return key;
	}

	/** Field values converted to the types of the entity table's columns (text "null" or empty is null). */
	static Map<String, Object> typed(String entity, Map<String, String> fields) throws Exception {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (fields == null || fields.isEmpty()) {
			return result;
		}
		Map<String, Integer> types = columnTypes(EntityDefinitions.get(entity).getTableName());
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String name = e.getKey().toUpperCase(Locale.ROOT);
			Integer type = types.get(name);
			if (type == null) {
				throw new IllegalArgumentException("Campo " + name + " não existe em " + entity);
			}
			result.put(name, convert(e.getValue(), type.intValue()));
		}
		return result;
	}

	private static Map<String, Integer> columnTypes(String table) throws Exception {
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		Connection con = JapeSession.getConnection();
		DatabaseMetaData dmd = con.getMetaData();
		try (ResultSet rs = dmd.getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				types.put(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT), Integer.valueOf(rs.getInt("DATA_TYPE")));
			}
		}
		return types;
	}

	static Object convert(String text, int sqlType) throws ParseException {
		if (text == null || text.length() == 0 || "null".equalsIgnoreCase(text)) {
			return null;
		}
		switch (sqlType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return new BigDecimal(text.trim().replace(',', '.'));
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return parseTimestamp(text.trim());
		default:
			return text;
		}
	}

	private static Timestamp parseTimestamp(String text) throws ParseException {
		String[] patterns = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			try {
				if (text.length() == p.length()) {
					return new Timestamp(f.parse(text).getTime());
				}
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new ParseException("Data inválida: " + text + " (use dd/MM/yyyy [HH:mm:ss])", 0);
	}
}
