// Stand-in for the application server's JNDI console: calls a method of a bound home (entity finders, create, home methods).
package br.com.meldaria.platform;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.transaction.Transaction;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.dbcolumns.DBColumn;

/**
 * {@code home <jndiName> <method> [arg ...] [-- <method> [arg ...]]}: looks the home up, calls the
 * method (chosen by name and number of arguments) and prints what comes back; after "--" a method
 * of the component object the first call returned (for a collection, of each element); several
 * "--" calls all go to that same object, "@" passing the previous call's result ("@KEY" its Map
 * entry KEY; a tree, for a Collection, its root's children). Arguments
 * are converted to the parameter types: numbers, text, S/N or true/false, dates (dd/MM/yyyy
 * [HH:mm[:ss]]), "null"; a Collection as values separated by "|" (a value KEY=v,KEY=v being a Map, a value a;b an entity key,
 * a value Entidade:a;b that entity's record) or as the path of an XML file of tree nodes; a Map as
 * KEY=v,KEY=v (KEY.SUB=v a nested Map, a KEY a;b an entity key); an Element, a Document or a DefaultTreeNode as the path of an XML file
 * (see {@link #node(org.jdom.Element)}); a value or key object as {@code field=value,field=value} (its public
 * fields, or for a plain bean its setters; see {@link #convert(String, Class, Object)}); an Object[] as values separated by "|"; a byte[] as the text's UTF-8 bytes. Runs in one transaction of the logged-in user,
 * committed when the calls succeed.
 */
final class HomeCommand {

	private HomeCommand() {
	}

	static int run(String[] args, PrintStream out) throws Exception {
		if (args.length < 3) {
			throw new IllegalArgumentException("uso: home <nome JNDI> <método> [arg ...] [-- <método> [arg ...]]");
		}
		// the home method's arguments, then one list (method, arguments) per "--"
		List<List<String>> calls = new ArrayList<List<String>>();
		calls.add(new ArrayList<String>());
		for (String a : Arrays.asList(args).subList(3, args.length)) {
			if ("--".equals(a)) {
				calls.add(new ArrayList<String>());
			} else {
				calls.get(calls.size() - 1).add(a);
			}
		}
		List<String> first = calls.get(0);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Start.loggedIn();
			Transaction tx = hnd.beginTransaction();
			try {
				Object home = new InitialContext().lookup(args[1]);
				Object result = call(home, args[2], first, null);
				// several "--" calls all go to the object the home returned (a stateful bean keeps
				// its state between them), each result printed under its method's name
				Object target = result;
				for (List<String> second : calls.subList(1, calls.size())) {
					if (second.isEmpty()) {
						continue;
					}
					String name = second.get(0);
					List<String> a = second.subList(1, second.size());
					if (target instanceof Collection) {
						List<Object> each = new ArrayList<Object>();
						for (Object o : (Collection<?>) target) {
							each.add(call(o, name, a, result));
						}
						result = each;
					} else {
						result = call(target, name, a, result);
					}
					if (calls.size() > 2) {
						out.println(name + ":");
						print(result, out, "  ");
					}
				}
				if (calls.size() <= 2) {
					print(result, out, "");
				}
				tx.commit();
			} catch (Exception | Error e) {
				tx.rollback();
				throw e;
			}
			return 0;
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	/** Calls the method; an argument "@" stands for {@code previous}, the result of the call before. */
	private static Object call(Object target, String name, List<String> args, Object previous) throws Exception {
		Exception failure = null;
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			try {
				for (int i = 0; i < values.length; i++) {
					// "@KEY": the entry KEY of the previous Map (e.g. "@tree"); a tree's children for a Collection
					boolean at = "@".equals(args.get(i)) || args.get(i).startsWith("@") && previous instanceof java.util.Map;
					Object prev = args.get(i).length() > 1 && at ? ((java.util.Map<?, ?>) previous).get(args.get(i).substring(1)) : previous;
					if (prev instanceof DefaultTreeNode && Collection.class.isAssignableFrom(m.getParameterTypes()[i])) {
						prev = ((DefaultTreeNode) prev).getChildren();
					}
					if (at && prev != null && !m.getParameterTypes()[i].isInstance(prev)) {
						throw new IllegalArgumentException(args.get(i) + " (" + prev.getClass().getSimpleName() + ") não serve para " + m.getParameterTypes()[i].getSimpleName());
					}
					values[i] = at && prev != null ? prev : convert(args.get(i), m.getParameterTypes()[i], target);
				}
			} catch (Exception e) {
				failure = e;
				continue;
			}
			try {
				m.setAccessible(true);
				return m.invoke(target, values);
			} catch (InvocationTargetException e) {
				throw EjbContainer.unwrap(e);
			}
		}
		if (failure != null) {
			throw failure;
		}
		throw new IllegalArgumentException(target + " não tem o método " + name + " com " + args.size() + " argumento(s)");
	}

	private static Object convert(String text, Class<?> type) throws Exception {
		return convert(text, type, null);
	}

	/**
	 * A value or key object starts from a new instance of the parameter's class, or of the class
	 * named before ":" ({@code pkg.Classe:campo=valor}); for a component whose parameter is an
	 * interface, from the component's current value object (so only the fields given change).
	 */
	private static Object convert(String text, Class<?> type, Object target) throws Exception {
		if (type == Object[].class) {
			List<Object> values = new ArrayList<Object>();
			for (String s : text.length() == 0 ? new String[0] : text.split("\\|")) {
				values.add(s.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(s) : convert(s, Object.class));
			}
			return values.toArray();
		}
		if ((type == Collection.class || type == List.class) && text.endsWith(".xml")) {
			// the path of an XML file of tree nodes: the children <node> of its root element
			List<Object> nodes = new ArrayList<Object>();
			for (Object e : new org.jdom.input.SAXBuilder().build(new java.io.File(text)).getRootElement().getChildren("node")) {
				nodes.add(node((org.jdom.Element) e));
			}
			return nodes;
		}
		if (type == Collection.class || type == List.class) {
			// values separated by "|", as for an Object[]; a value with "=" is a Map, one with ";" an
			// entity key, one Entidade:k1;k2 the entity's record (DynamicVO) with that key
			List<Object> values = new ArrayList<Object>(Arrays.asList((Object[]) convert(text, Object[].class)));
			for (int i = 0; i < values.size(); i++) {
				String s = String.valueOf(values.get(i));
				if (values.get(i) instanceof String && s.matches("[A-Z]\\w*:[^=]+")) {
					Object[] key = ((EntityPrimaryKey) convert(s.substring(s.indexOf(':') + 1), EntityPrimaryKey.class)).getValues();
					values.set(i, EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(s.substring(0, s.indexOf(':')), key));
				} else if (values.get(i) instanceof String && (s.indexOf('=') > 0 || s.indexOf(';') > 0)) {
					values.set(i, convert(s, s.indexOf('=') > 0 ? java.util.Map.class : EntityPrimaryKey.class));
				}
			}
			return values;
		}
		if (type == EntityPrimaryKey.class && text.indexOf('=') < 0) {
			// the key's values in order, separated by ";" (numbers as BigDecimal, dates as Timestamp)
			return new EntityPrimaryKey((Object[]) convert(text.replace(';', '|'), Object[].class));
		}
		if (!type.isPrimitive() && "null".equals(text)) {
			return null;
		}
		if (type == byte[].class) {
			return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		if (type == AuthenticationInfo.class) {
			// any text stands for the logged-in user of the start
			return AuthenticationInfo.getCurrent();
		}
		if (type == org.jdom.Document.class) {
			// the path of an XML file
			return new org.jdom.input.SAXBuilder().build(new java.io.File(text));
		}
		if (type == DefaultTreeNode.class) {
			// the path of an XML file whose root element is a <node> (see node(Element))
			return node(new org.jdom.input.SAXBuilder().build(new java.io.File(text)).getRootElement());
		}
		if (type == org.jdom.Element.class) {
			// the path of an XML file: its root element
			return new org.jdom.input.SAXBuilder().build(new java.io.File(text)).getRootElement();
		}
		if (type == java.util.Map.class) {
			// KEY=value,KEY=value: numbers as BigDecimal, dates as Timestamp, "null" as null; a KEY with
			// ";" is an entity key (as above), KEY.SUB=value puts SUB into the Map under KEY
			java.util.Map<Object, Object> map = new java.util.HashMap<Object, Object>();
			for (String pair : text.length() == 0 ? new String[0] : text.split(",")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					throw new IllegalArgumentException("Esperado CHAVE=valor para Map: " + pair);
				}
				String v = pair.substring(eq + 1);
				Object d = date(v);
				String k = pair.substring(0, eq).trim();
				java.util.Map<Object, Object> into = map;
				if (k.indexOf('.') > 0) {
					@SuppressWarnings("unchecked")
					java.util.Map<Object, Object> sub = (java.util.Map<Object, Object>) map.computeIfAbsent(k.substring(0, k.indexOf('.')), x -> new java.util.HashMap<Object, Object>());
					into = sub;
					k = k.substring(k.indexOf('.') + 1);
				}
				into.put(k.indexOf(';') > 0 ? convert(k, EntityPrimaryKey.class) : k, "null".equals(v) ? null : d != null ? DBColumn.convert(d, java.sql.Timestamp.class)
						: v.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(v) : v);
			}
			return map;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf("S".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text));
		}
		if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class || type == Object.class
				|| java.util.Date.class.isAssignableFrom(type)) {
			Object value = date(text);
			return DBColumn.convert(value != null ? value : text, type.isPrimitive() ? wrapper(type) : type);
		}
		Object obj;
		int colon = text.indexOf(':');
		if (colon > 0 && colon < text.indexOf('=')) {
			obj = Class.forName(text.substring(0, colon), true, EjbContainer.loader()).getDeclaredConstructor().newInstance();
			text = text.substring(colon + 1);
		} else if ((type.isInterface() || Modifier.isAbstract(type.getModifiers())) && target != null) {
			obj = target.getClass().getMethod("getValueObject").invoke(target);
		} else {
			obj = type.getDeclaredConstructor().newInstance();
		}
		for (String pair : text.split(",")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("Esperado campo=valor para " + type.getSimpleName() + ": " + pair);
			}
			String v = pair.substring(eq + 1);
			Method setter = setter(obj.getClass(), pair.substring(0, eq).trim());
			if (setter != null) {
				// a plain bean: its setter, the value converted to the setter's parameter type
				setter.invoke(obj, convert(v, setter.getParameterTypes()[0]));
				continue;
			}
			Field f = field(obj.getClass(), pair.substring(0, eq).trim());
			if (DBColumn.class.isAssignableFrom(f.getType())) {
				DBColumn col = (DBColumn) f.get(obj);
				if (col == null) {
					col = new DBColumn(Object.class);
					f.set(obj, col);
				}
				Object d = date(v);
				col.setData("null".equals(v) ? null : DBColumn.convert(d != null ? d : v, col.getType()));
			} else {
				f.set(obj, convert(v, f.getType()));
			}
		}
		return obj;
	}

	/**
	 * A tree node from {@code <node tree="1" id="5" parent="4">}: an absent id is null; a child
	 * {@code <info KEY="v" .../>} is its node info (a Map, values as for a Map argument), a child
	 * {@code <vo entity="ModeloEtapa" KEY="v" .../>} its row, child {@code <node>}s its children.
	 */
	private static DefaultTreeNode node(org.jdom.Element e) throws Exception {
		DefaultTreeNode node = new DefaultTreeNode((java.math.BigDecimal) convert(e.getAttributeValue("tree", "null"), java.math.BigDecimal.class),
				(java.math.BigDecimal) convert(e.getAttributeValue("id", "null"), java.math.BigDecimal.class),
				(java.math.BigDecimal) convert(e.getAttributeValue("parent", "null"), java.math.BigDecimal.class));
		for (Object o : e.getChildren()) {
			org.jdom.Element c = (org.jdom.Element) o;
			StringBuilder pairs = new StringBuilder();
			for (Object a : c.getAttributes()) {
				if (!"entity".equals(((org.jdom.Attribute) a).getName())) {
					pairs.append(pairs.length() > 0 ? "," : "").append(((org.jdom.Attribute) a).getName()).append('=').append(((org.jdom.Attribute) a).getValue());
				}
			}
			if ("node".equals(c.getName())) {
				node.addChild(node(c));
			} else if ("info".equals(c.getName())) {
				node.setNodeInfo(convert(pairs.toString(), java.util.Map.class));
			} else if ("vo".equals(c.getName())) {
				br.com.meldaria.jape.vo.DynamicVO vo = br.com.meldaria.jape.vo.DynamicVOImpl.newInstance(c.getAttributeValue("entity"));
				for (java.util.Map.Entry<?, ?> v : ((java.util.Map<?, ?>) convert(pairs.toString(), java.util.Map.class)).entrySet()) {
					vo.setProperty((String) v.getKey(), v.getValue());
				}
				node.setNodeVO(vo);
			}
		}
		return node;
	}

	/** The one-argument public setter of a bean without a public field of that name, or null. */
	private static Method setter(Class<?> type, String name) {
		for (Field f : type.getFields()) {
			if (f.getName().equalsIgnoreCase(name) && !Modifier.isStatic(f.getModifiers())) {
				return null;
			}
		}
		for (Method m : type.getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
				return m;
			}
		}
		return null;
	}

	private static Field field(Class<?> type, String name) {
		for (Field f : type.getFields()) {
			if (f.getName().equalsIgnoreCase(name) && !Modifier.isStatic(f.getModifiers())) {
				return f;
			}
		}
		throw new IllegalArgumentException(type.getSimpleName() + " não tem o campo " + name);
	}

	private static Class<?> wrapper(Class<?> p) {
		return p == int.class ? Integer.class : p == long.class ? Long.class : p == double.class ? Double.class
				: p == short.class ? Short.class : p == float.class ? Float.class : p == byte.class ? Byte.class : Character.class;
	}

	private static java.sql.Timestamp date(String text) {
		for (String pattern : new String[] { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" }) {
			if (text.length() == pattern.length()) {
				try {
					java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
					f.setLenient(false);
					return new java.sql.Timestamp(f.parse(text).getTime());
				} catch (java.text.ParseException e) {
					// not this pattern
				}
			}
		}
		return null;
	}

	/** Components with their key and values, collections element by element, objects by their public fields. */
	private static void print(Object value, PrintStream out, String indent) throws Exception {
		if (value instanceof Enumeration) {
			value = java.util.Collections.list((Enumeration<?>) value);
		}
		if (value instanceof org.jdom.Element) {
			out.println(new org.jdom.output.XMLOutputter(org.jdom.output.Format.getPrettyFormat()).outputString((org.jdom.Element) value));
		} else if (value instanceof java.util.Map) {
			// one line per key, its value below it
			for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
				out.println(indent + e.getKey() + ":");
				print(e.getValue(), out, indent + "  ");
			}
		} else if (value instanceof Collection) {
			out.println(indent + ((Collection<?>) value).size() + " registro(s)");
			for (Object o : (Collection<?>) value) {
				print(o, out, indent + "  ");
			}
		} else if (value instanceof EJBLocalObject || value instanceof EJBObject) {
			Object pk = value instanceof EJBLocalObject ? ((EJBLocalObject) value).getPrimaryKey() : ((EJBObject) value).getPrimaryKey();
			out.println(indent + "chave " + pk);
			Method vo = null;
			try {
				vo = value.getClass().getMethod("getValueObject");
			} catch (NoSuchMethodException e) {
				// component without values
			}
			if (vo != null) {
				print(vo.invoke(value), out, indent + "  ");
			}
		} else if (value == null || value instanceof Number || value instanceof CharSequence || value instanceof Boolean
				|| value instanceof java.util.Date || value instanceof byte[] || value.getClass().getName().startsWith("java.")) {
			out.println(indent + (value instanceof byte[] ? new String((byte[]) value, "ISO-8859-1") : value));
		} else {
			StringBuilder sb = new StringBuilder(indent).append(value.getClass().getSimpleName()).append(':');
			for (Field f : value.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Object v = f.get(value);
				if (v instanceof DBColumn) {
					v = ((DBColumn) v).getData();
				}
				if (v != null) {
					sb.append(' ').append(f.getName()).append('=').append(v instanceof Collection ? ((Collection<?>) v).size() + " item(ns)" : v);
				}
			}
			// a bean without public fields shows its getters (its collections below it)
			List<Object> nested = new ArrayList<Object>();
			for (Class<?> c = value.getClass(); Arrays.stream(value.getClass().getFields()).allMatch(f -> Modifier.isStatic(f.getModifiers())) && c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
							&& m.getName().startsWith("get") && m.getName().length() > 3 && !m.getName().equals("getNodeParent")) {
						m.setAccessible(true);
						Object v = m.invoke(value);
						if (v instanceof Collection && !((Collection<?>) v).isEmpty() && !(((Collection<?>) v).iterator().next() instanceof String)) {
							nested.add(v);
						} else if (v != null) {
							sb.append(' ').append(Character.toLowerCase(m.getName().charAt(3))).append(m.getName().substring(4)).append('=').append(v);
						}
					}
				}
			}
			out.println(sb);
			for (Object n : nested) {
				print(n, out, indent + "  ");
			}
			for (Field f : value.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && f.get(value) instanceof Collection && !((Collection<?>) f.get(value)).isEmpty()) {
					print(f.get(value), out, indent + "  ");
				}
			}
		}
	}
}
