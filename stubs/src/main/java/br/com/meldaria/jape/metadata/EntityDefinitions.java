// Stand-in for the ERP platform's data dictionary of entities: loads platform-entities.xml and every mgeserv-entities.xml on the classpath.
package br.com.meldaria.jape.metadata;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registry of the entity definitions. The format is documented at the top of the product's
 * {@code mgeserv-entities.xml}. All copies of the resource on the classpath are read; an
 * {@code <entity>} without {@code table} adds relations/listeners to an entity declared in another copy.
 */
public final class EntityDefinitions {

	public static final String RESOURCE = "mgeserv-entities.xml";

	/** The platform's own entities, kept apart from the product's file of the same format. */
	public static final String PLATFORM_RESOURCE = "platform-entities.xml";

	private static volatile Map<String, EntityMetaData> entities;

	private static final Map<String, Object> LISTENER_INSTANCES = new ConcurrentHashMap<String, Object>();

	private EntityDefinitions() {
	}

	private static Map<String, EntityMetaData> entities() {
		Map<String, EntityMetaData> result = entities;
		if (result == null) {
			synchronized (EntityDefinitions.class) {
				result = entities;
				if (result == null) {
					result = load();
					entities = result;
				}
			}
		}
		return result;
	}

	/** The entity's definition, or null when no definition names it. */
	public static EntityMetaData find(String entityName) {
		return entityName == null ? null : entities().get(entityName);
	}

	/** The entity's definition; fails with a clear message when the entity is not defined. */
	public static EntityMetaData get(String entityName) {
		EntityMetaData md = find(entityName);
		if (md == null) {
			throw new IllegalArgumentException("Entidade não definida em " + RESOURCE + ": " + entityName);
		}
		return md;
	}

	public static Collection<EntityMetaData> getAll() {
		return Collections.unmodifiableCollection(entities().values());
	}

	/** Shared instance of a listener class (listeners are stateless per platform convention). */
	public static Object getListenerInstance(String className) {
		Object listener = LISTENER_INSTANCES.get(className);
		if (listener == null) {
			try {
				Class<?> cls = Class.forName(className, true, EntityDefinitions.class.getClassLoader());
				listener = cls.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Listener não pôde ser criado: " + className + ": " + e, e);
			}
			LISTENER_INSTANCES.put(className, listener);
		}
		return listener;
	}

	public static List<Object> getListenerInstances(List<String> classNames) {
		List<Object> result = new ArrayList<Object>();
		for (String cls : classNames) {
			result.add(getListenerInstance(cls));
		}
		return result;
	}

	private static Map<String, EntityMetaData> load() {
		Map<String, EntityMetaData> result = new LinkedHashMap<String, EntityMetaData>();
		List<Element> extensions = new ArrayList<Element>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			for (String resource : new String[] { PLATFORM_RESOURCE, RESOURCE }) {
				Enumeration<URL> urls = EntityDefinitions.class.getClassLoader().getResources(resource);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					try (InputStream in = url.openStream()) {
						Element root = db.parse(in).getDocumentElement();
						for (Element e : children(root, "entity")) {
							if (attr(e, "table") == null) {
								extensions.add(e);
								continue;
							}
							String name = attr(e, "name");
							if (result.containsKey(name)) {
								throw new IllegalStateException("Entidade definida duas vezes: " + name + " (" + url + ")");
							}
							EntityMetaData md = new EntityMetaData(name, attr(e, "table"), split(attr(e, "key")));
							result.put(name, md);
							addDetails(md, e);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Could not read " + RESOURCE + ": " + e.getMessage(), e);
		}
		for (Element e : extensions) {
			EntityMetaData md = result.get(attr(e, "name"));
			if (md == null) {
				throw new IllegalStateException("<entity name=\"" + attr(e, "name") + "\"> sem table e sem definição em outro " + RESOURCE);
			}
			addDetails(md, e);
		}
		return result;
	}

	private static void addDetails(EntityMetaData md, Element e) {
		if (attr(e, "vo") != null) {
			md.getVOInterfaces().addAll(split(attr(e, "vo")));
		}
		if (attr(e, "criteria") != null) {
			md.setCriteria(attr(e, "criteria"));
		}
		if (attr(e, "keygen") != null) {
			md.setKeyGenerator(attr(e, "keygen"));
		}
		for (Element r : children(e, "reference")) {
			md.addRelation(relation(md, r, false));
		}
		for (Element r : children(e, "collection")) {
			md.addRelation(relation(md, r, true));
		}
		for (Element l : children(e, "listener")) {
			md.getListenerClasses().add(attr(l, "class"));
		}
		for (Element l : children(e, "crud-listener")) {
			md.getCrudListenerClasses().add(attr(l, "class"));
		}
		for (Element l : children(e, "finder-listener")) {
			md.getFinderListenerClasses().add(attr(l, "class"));
		}
		for (Element l : children(e, "dynaform-helper")) {
			md.getDynaformHelperClasses().add(attr(l, "class"));
		}
	}

	private static EntityMetaData.Relation relation(EntityMetaData md, Element r, boolean collection) {
		String name = attr(r, "name");
		String target = attr(r, "entity") == null ? name : attr(r, "entity");
		List<String> pairs = split(attr(r, "join"));
		if (pairs.isEmpty()) {
			throw new IllegalStateException("Relação sem join: " + md.getName() + "." + name);
		}
		String[] local = new String[pairs.size()];
		String[] remote = new String[pairs.size()];
		for (int i = 0; i < pairs.size(); i++) {
			String p = pairs.get(i);
			int eq = p.indexOf('=');
			local[i] = (eq < 0 ? p : p.substring(0, eq)).trim();
			remote[i] = (eq < 0 ? p : p.substring(eq + 1)).trim();
		}
		return new EntityMetaData.Relation(name, target, collection, local, remote, "true".equalsIgnoreCase(attr(r, "cascade")));
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}

	private static List<String> split(String csv) {
		List<String> result = new ArrayList<String>();
		if (csv != null) {
			for (String s : Arrays.asList(csv.split(","))) {
				if (s.trim().length() > 0) {
					result.add(s.trim());
				}
			}
		}
		return result;
	}
}
