// Stand-in for the ERP platform's value-object implementation behind DynamicVO (properties map plus lazily loaded relations).
package br.com.meldaria.jape.vo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.metadata.EntityMetaData;

/**
 * Value object of an entity: properties by name (case-insensitive), related rows loaded on first access
 * through the relations of the entity definition. When the entity declares VO interfaces, instances are
 * handed out as proxies implementing them (see {@link #newInstance(String)}).
 */
public class DynamicVOImpl implements DynamicVO {

	private final String entityName;
	private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> references = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	/** Relations set by the caller (not loaded); collections set this way are created with the master row. */
	private final Set<String> assignedReferences = new HashSet<String>();
	private Object primaryKey;
	private boolean aceptTransientProperties;
	private DynamicVO self = this;

	public DynamicVOImpl(String entityName) {
		this.entityName = entityName;
	}

	/** A new empty value object of the entity (proxied through its VO interfaces when it declares any). */
	public static DynamicVO newInstance(String entityName) {
		DynamicVOImpl impl = new DynamicVOImpl(entityName);
		EntityMetaData md = EntityDefinitions.find(entityName);
		if (md != null && !md.getVOInterfaces().isEmpty()) {
			List<Class<?>> ifaces = new ArrayList<Class<?>>();
			for (String name : md.getVOInterfaces()) {
				try {
					Class<?> cls = Class.forName(name, false, DynamicVOImpl.class.getClassLoader());
					if (cls.isInterface()) {
						ifaces.add(cls);
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("Interface de VO da entidade " + entityName + " não encontrada: " + name, e);
				}
			}
			if (!ifaces.isEmpty()) {
				impl.self = impl.proxy(ifaces.toArray(new Class<?>[0]));
			}
		}
		return impl.self;
	}

	/** The implementation behind a value object (itself or the proxy's handler). */
	public static DynamicVOImpl unwrap(Object vo) {
		if (vo instanceof DynamicVOImpl) {
			return (DynamicVOImpl) vo;
		}
		if (vo != null && Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof Handler) {
			return ((Handler) Proxy.getInvocationHandler(vo)).impl;
		}
		throw new IllegalArgumentException("Não é um value object de entidade: " + (vo == null ? "null" : vo.getClass().getName()));
	}

	/** The object handed to callers (the proxy when the entity has VO interfaces). */
	public DynamicVO getSelf() {
		return self;
	}

	public EntityMetaData getMetaData() {
		return EntityDefinitions.find(entityName);
	}

	public String getValueObjectID() {
		return entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	// ------------------------------------------------------------------ properties

	public Object getProperty(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			EntityMetaData md = getMetaData();
			if (md != null && md.getRelation(name.substring(0, dot)) != null) {
				DynamicVO related = asDymamicVO(name.substring(0, dot));
				return related == null ? null : related.getProperty(name.substring(dot + 1));
			}
			if (md != null) {
				throw new IllegalArgumentException("Relação não definida em " + EntityDefinitions.RESOURCE + ": " + entityName + "."
						+ name.substring(0, dot) + " (propriedade " + name + ")");
			}
		}
		EntityMetaData md = getMetaData();
		if (references.containsKey(name) || (md != null && md.getRelation(name) != null)) {
			EntityMetaData.Relation rel = md == null ? null : md.getRelation(name);
			if (rel != null && rel.isCollection()) {
				return asCollection(name);
			}
			if (rel != null) {
				return asDymamicVO(name);
			}
			return references.get(name);
		}
		return null;
	}

	public void setProperty(String name, Object value) {
		EntityMetaData md = getMetaData();
		if (md != null && md.getRelation(name) != null && (value == null || value instanceof Collection || value instanceof DynamicVO)) {
			if (value == null) {
				references.remove(name);
				assignedReferences.remove(name);
			} else {
				references.put(name, value);
				assignedReferences.add(name);
			}
			return;
		}
		if (value instanceof Date && !(value instanceof Timestamp)) {
			value = new Timestamp(((Date) value).getTime());
		}
		values.put(name, value);
		if (md != null && !references.isEmpty()) {
			// related rows read through this field are read again on next access (details stay: those of the row read)
			for (EntityMetaData.Relation rel : md.getRelations().values()) {
				if (!assignedReferences.contains(rel.getName()) && !rel.isCollection()) {
					for (String f : rel.getLocalFields()) {
						if (f.equalsIgnoreCase(name)) {
							references.remove(rel.getName());
						}
					}
				}
			}
		}
	}

	/** Sets a property as read from the database (no conversion, no relation check). */
	public void setLoadedProperty(String name, Object value) {
		values.put(name, value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public Collection<String> getPropertyNames() {
		return new ArrayList<String>(values.keySet());
	}

	public java.util.Iterator<VOProperty> iterator() {
		List<VOProperty> props = new ArrayList<VOProperty>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			props.add(new VOProperty(e.getKey(), e.getValue()));
		}
		return props.iterator();
	}

	/** Names of the relations the caller assigned with setProperty. */
	public Set<String> getAssignedReferences() {
		return new LinkedHashSet<String>(assignedReferences);
	}

	public Object getReference(String name) {
		return references.get(name);
	}

	public BigDecimal asBigDecimal(String name) {
		return toBigDecimal(getProperty(name));
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? BigDecimal.ZERO : v;
	}

	public String asString(String name) {
		return toStringValue(getProperty(name));
	}

	public Timestamp asTimestamp(String name) {
		return toTimestamp(getProperty(name));
	}

	public int asInt(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0 : v.intValue();
	}

	public long asLong(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0L : v.longValue();
	}

	public double asDouble(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0d : v.doubleValue();
	}

	public boolean asBoolean(String name) {
		return toBoolean(getProperty(name));
	}

	// ------------------------------------------------------------------ relations

	public DynamicVO asDymamicVO(String relationName) {
		int dot = relationName.indexOf('.');
		if (dot > 0) {
			DynamicVO first = asDymamicVO(relationName.substring(0, dot));
			return first == null ? null : first.asDymamicVO(relationName.substring(dot + 1));
		}
		if (references.containsKey(relationName)) {
			Object ref = references.get(relationName);
			return ref instanceof DynamicVO ? (DynamicVO) ref : null;
		}
		EntityMetaData.Relation rel = requireRelation(relationName);
		if (rel.isCollection()) {
			throw new IllegalArgumentException("Relação " + entityName + "." + relationName + " é uma coleção: use asCollection");
		}
		DynamicVO related = EntityDAO.getInstance(rel.getTargetEntity()).findRelated(rel, self);
		references.put(relationName, related);
		return related;
	}

	@SuppressWarnings("unchecked")
	public Collection<DynamicVO> asCollection(String relationName) {
		if (references.containsKey(relationName)) {
			Object ref = references.get(relationName);
			return ref instanceof Collection ? (Collection<DynamicVO>) ref : new ArrayList<DynamicVO>();
		}
		int dot = relationName.indexOf('.');
		if (dot > 0) {
			// a path "Reference.Collection": the collection of the related record
			DynamicVO first = asDymamicVO(relationName.substring(0, dot));
			return first == null ? new ArrayList<DynamicVO>() : first.asCollection(relationName.substring(dot + 1));
		}
		EntityMetaData.Relation rel = requireRelation(relationName);
		if (!rel.isCollection()) {
			DynamicVO one = asDymamicVO(relationName);
			Collection<DynamicVO> result = new ArrayList<DynamicVO>();
			if (one != null) {
				result.add(one);
			}
			return result;
		}
		Collection<DynamicVO> related = EntityDAO.getInstance(rel.getTargetEntity()).findRelatedCollection(rel, self);
		references.put(relationName, related);
		return related;
	}

	private EntityMetaData.Relation requireRelation(String relationName) {
		EntityMetaData md = getMetaData();
		EntityMetaData.Relation rel = md == null ? null : md.getRelation(relationName);
		if (rel == null) {
			throw new IllegalArgumentException("Relação não definida em " + EntityDefinitions.RESOURCE + ": " + entityName + "." + relationName);
		}
		return rel;
	}

	public void clearReferences() {
		references.clear();
		assignedReferences.clear();
	}

	// ------------------------------------------------------------------ copies, key

	public DynamicVO buildClone() {
		DynamicVO clone = newInstance(entityName);
		DynamicVOImpl impl = unwrap(clone);
		impl.values.putAll(values);
		impl.primaryKey = primaryKey;
		impl.aceptTransientProperties = aceptTransientProperties;
		for (String rel : assignedReferences) {
			impl.references.put(rel, references.get(rel));
			impl.assignedReferences.add(rel);
		}
		return clone;
	}

	public void copyPersistentPropertiesTo(DynamicVO target) {
		Collection<String> columns = null;
		EntityMetaData md = getMetaData();
		if (md != null) {
			columns = EntityDAO.getInstance(entityName).getColumnNames();
		}
		// into another entity's value object only the columns it has too
		String other = unwrap(target).getMetaData() != null ? unwrap(target).entityName : null;
		Collection<String> targetColumns = other != null && !other.equals(entityName) ? EntityDAO.getInstance(other).getColumnNames() : null;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if ((columns == null || containsIgnoreCase(columns, e.getKey())) && (targetColumns == null || containsIgnoreCase(targetColumns, e.getKey()))) {
				target.setProperty(e.getKey(), e.getValue());
			}
		}
	}

	private static boolean containsIgnoreCase(Collection<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public Object getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey instanceof Object[] ? new EntityPrimaryKey((Object[]) primaryKey) : primaryKey;
	}

	public void setAceptTransientProperties(boolean accept) {
		this.aceptTransientProperties = accept;
	}

	public boolean isAceptTransientProperties() {
		return aceptTransientProperties;
	}

	// ------------------------------------------------------------------ interfaces

	@SuppressWarnings("unchecked")
	public <T> T wrapInterface(Class<T> voInterface) {
		if (voInterface.isInstance(self)) {
			return (T) self;
		}
		if (!voInterface.isInterface()) {
			throw new IllegalArgumentException("wrapInterface requer uma interface: " + voInterface.getName());
		}
		return (T) proxy(new Class<?>[] { voInterface });
	}

	private DynamicVO proxy(Class<?>[] ifaces) {
		Set<Class<?>> all = new LinkedHashSet<Class<?>>();
		all.add(DynamicVO.class);
		all.addAll(Arrays.asList(ifaces));
		return (DynamicVO) Proxy.newProxyInstance(DynamicVOImpl.class.getClassLoader(), all.toArray(new Class<?>[0]), new Handler(this));
	}

	/** Maps an entity VO interface onto the properties: getX()/isX() read X, setX(v) writes X. */
	static final class Handler implements InvocationHandler {
		final DynamicVOImpl impl;

		Handler(DynamicVOImpl impl) {
			this.impl = impl;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			int argc = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class) {
				if (name.equals("equals")) {
					return Boolean.valueOf(args[0] != null && (args[0] == proxy || (Proxy.isProxyClass(args[0].getClass())
							&& Proxy.getInvocationHandler(args[0]) instanceof Handler && ((Handler) Proxy.getInvocationHandler(args[0])).impl == impl)));
				}
				if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(impl));
				}
				if (name.equals("toString")) {
					return impl.toString();
				}
			}
			if (method.getDeclaringClass() == DynamicVO.class || method.getDeclaringClass() == EntityVO.class) {
				try {
					return method.invoke(impl, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			try {
				Method own = DynamicVO.class.getMethod(name, method.getParameterTypes());
				try {
					return own.invoke(impl, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			} catch (NoSuchMethodException notDynamicVOMethod) {
				// a getter or setter of the VO interface
			}
			if (name.startsWith("set") && argc == 1 && name.length() > 3) {
				impl.setProperty(name.substring(3), args[0]);
				return null;
			}
			String prop = null;
			if (name.startsWith("get") && argc == 0 && name.length() > 3) {
				prop = name.substring(3);
			} else if (name.startsWith("is") && argc == 0 && name.length() > 2) {
				prop = name.substring(2);
			}
			if (prop == null) {
				throw new UnsupportedOperationException("Método sem propriedade correspondente: " + method);
			}
			Class<?> rt = method.getReturnType();
			EntityMetaData md = impl.getMetaData();
			// a getter typed as a VO reads the relation even where a column has the same name (Executante / EXECUTANTE)
			if (md != null && md.getRelation(prop) != null && (!impl.values.containsKey(prop) || EntityVO.class.isAssignableFrom(rt))) {
				if (Collection.class.isAssignableFrom(rt)) {
					return impl.asCollection(prop);
				}
				DynamicVO related = impl.asDymamicVO(prop);
				return related == null || rt.isInstance(related) ? related : unwrap(related).wrapInterface(rt);
			}
			return convert(impl.getProperty(prop), rt);
		}
	}

	/** Converts a property value to the type a getter declares. */
	public static Object convert(Object value, Class<?> type) {
		if (type == Object.class || (value != null && type.isInstance(value))) {
			return value;
		}
		if (type == BigDecimal.class) {
			return toBigDecimal(value);
		}
		if (type == String.class) {
			return toStringValue(value);
		}
		if (type == Timestamp.class || type == Date.class) {
			return toTimestamp(value);
		}
		if (type == int.class || type == Integer.class) {
			BigDecimal v = toBigDecimal(value);
			return v == null ? (type.isPrimitive() ? Integer.valueOf(0) : null) : Integer.valueOf(v.intValue());
		}
		if (type == long.class || type == Long.class) {
			BigDecimal v = toBigDecimal(value);
			return v == null ? (type.isPrimitive() ? Long.valueOf(0) : null) : Long.valueOf(v.longValue());
		}
		if (type == double.class || type == Double.class) {
			BigDecimal v = toBigDecimal(value);
			return v == null ? (type.isPrimitive() ? Double.valueOf(0) : null) : Double.valueOf(v.doubleValue());
		}
		if (type == boolean.class || type == Boolean.class) {
			return value == null && !type.isPrimitive() ? null : Boolean.valueOf(toBoolean(value));
		}
		if (type == char[].class && value != null) {
			return toStringValue(value).toCharArray();
		}
		if (value != null && type.isInterface() && (value instanceof DynamicVO)) {
			return unwrap(value).wrapInterface(type);
		}
		return value;
	}

	// ------------------------------------------------------------------ conversions

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) v);
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = toStringValue(v).trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Valor não numérico: '" + s + "'");
		}
	}

	public static String toStringValue(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof char[]) {
			return new String((char[]) v);
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
		}
		if (v instanceof Clob) {
			try {
				Clob c = (Clob) v;
				return c.getSubString(1, (int) c.length());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public static Timestamp toTimestamp(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		String s = toStringValue(v).trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			if (s.matches("\\d{2}/\\d{2}/\\d{4}.*")) {
				String[] dt = s.split("\\s+");
				String[] d = dt[0].split("/");
				String time = dt.length > 1 ? dt[1] : "00:00:00";
				if (time.length() == 5) {
					time = time + ":00";
				}
				return Timestamp.valueOf(d[2] + "-" + d[1] + "-" + d[0] + " " + time);
			}
			return s.length() == 10 ? Timestamp.valueOf(s + " 00:00:00") : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Data inválida: '" + s + "'");
		}
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = toStringValue(v).trim();
		return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
	}

	public String toString() {
		return (entityName == null ? "DynamicVO" : entityName) + values;
	}
}
