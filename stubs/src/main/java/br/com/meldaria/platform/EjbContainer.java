// Stand-in for the application server's EJB 2.x container (deploys the beans of every META-INF/ejb-jar.xml).
package br.com.meldaria.platform;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The beans declared in every {@code META-INF/ejb-jar.xml} on the classpath (EJB 2.1 format),
 * bound under the JNDI_NAME and COMP_NAME constants of their home interfaces, their ejb-name and
 * the ejb-ref/ejb-local-ref names of the descriptor. Homes and component objects are
 * {@link Proxy}s over the bean classes: session beans get setSessionContext and ejbCreate on
 * create; BMP entity beans go through ejbCreate/ejbPostCreate, ejbFind..., ejbLoad/ejbStore around
 * each business call and ejbRemove; home method xxx is served by ejbHomeXxx. Business calls of
 * session beans run in a container-managed transaction (see {@link TransactionSupport}).
 */
public final class EjbContainer {

	private static EjbContainer instance;

	/** One bean of the descriptor. */
	static final class BeanInfo {
		String ejbName;
		boolean entity;
		String ejbClass;
		String home;
		String remote;
		String localHome;
		String local;
		String sessionType;
		final Map<String, String> refs = new LinkedHashMap<String, String>();
		/** Names of the refs that are ejb-local-ref (served by the target's local view). */
		final java.util.Set<String> localRefs = new java.util.HashSet<String>();
		private Class<?> beanClass;
		private final Map<String, Object> homes = new LinkedHashMap<String, Object>();

		synchronized Class<?> beanClass() throws ClassNotFoundException {
			if (beanClass == null) {
				beanClass = Class.forName(ejbClass, true, loader());
			}
			return beanClass;
		}

		/** The home proxy for the remote (local == false) or local view. */
		synchronized Object home(boolean localView) throws ClassNotFoundException {
			String homeName = localView ? localHome : home;
			Object h = homes.get(homeName);
			if (h == null) {
				Class<?> homeClass = Class.forName(homeName, true, loader());
				Class<?> componentClass = Class.forName(localView ? local : remote, true, loader());
				if (homeClass.isAssignableFrom(beanClass())) {
					// an adapter that implements the home itself is bound as it is
					try {
						h = beanClass().getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new EJBException("Falha ao instanciar " + ejbClass + ": " + e, e);
					}
					homes.put(homeName, h);
					return h;
				}
				h = Proxy.newProxyInstance(loader(), new Class<?>[] { homeClass }, new HomeHandler(this, homeClass, componentClass, localView));
				homes.put(homeName, h);
			}
			return h;
		}
	}

	/** A name bound in JNDI: the bean and which view its home serves. */
	private static final class Binding {
		final BeanInfo bean;
		final boolean localView;

		Binding(BeanInfo bean, boolean localView) {
			this.bean = bean;
			this.localView = localView;
		}
	}

	private final Map<String, BeanInfo> beans = new LinkedHashMap<String, BeanInfo>();
	private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();
	private final Map<String, Object> extraBindings = new LinkedHashMap<String, Object>();

	private EjbContainer() {
	}

	public static synchronized EjbContainer getInstance() {
		if (instance == null) {
			EjbContainer c = new EjbContainer();
			c.deploy();
			instance = c;
		}
		return instance;
	}

	static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : EjbContainer.class.getClassLoader();
	}

	private void deploy() {
		try {
			Enumeration<URL> urls = loader().getResources("META-INF/ejb-jar.xml");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (InputStream in = url.openStream()) {
					SAXBuilder builder = new SAXBuilder();
					builder.setValidation(false);
					builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					readDescriptor(builder.build(in));
				}
			}
		} catch (Exception e) {
			throw new EJBException("Falha ao ler META-INF/ejb-jar.xml: " + e.getMessage(), e);
		}
		for (BeanInfo bean : beans.values()) {
			bind(bean);
		}
		// the platform's own form filter service (FilterDelegate)
		extraBindings.put("FilterManager", new com.meldaria.filter.client.FilterManagerImpl());
	}

	private void readDescriptor(Document doc) {
		Element enterprise = child(doc.getRootElement(), "enterprise-beans");
		if (enterprise == null) {
			return;
		}
		for (Object o : enterprise.getChildren()) {
			Element e = (Element) o;
			if (!"session".equals(e.getName()) && !"entity".equals(e.getName())) {
				continue;
			}
			// Only names, classes and ejb refs are read from the descriptor. Persistence-type,
			// transaction attributes and method permissions are ignored, so every entity runs as
			// bean-managed and every session business call runs as Required with no security
			// check, unlike a real EJB 2.1 container, which honours those settings.
			BeanInfo b = new BeanInfo();
			b.entity = "entity".equals(e.getName());
			b.ejbName = text(e, "ejb-name");
			b.ejbClass = text(e, "ejb-class");
			b.home = text(e, "home");
			b.remote = text(e, "remote");
			b.localHome = text(e, "local-home");
			b.local = text(e, "local");
			b.sessionType = text(e, "session-type");
			for (Object r : e.getChildren()) {
				Element ref = (Element) r;
				if ("ejb-ref".equals(ref.getName()) || "ejb-local-ref".equals(ref.getName())) {
					String link = text(ref, "ejb-link");
					b.refs.put(text(ref, "ejb-ref-name"), link != null ? link.substring(link.indexOf('#') + 1) : null);
					if ("ejb-local-ref".equals(ref.getName())) {
						b.localRefs.add(text(ref, "ejb-ref-name"));
					}
				}
			}
			beans.put(b.ejbName, b);
		}
	}

	private static Element child(Element parent, String name) {
		for (Object o : parent.getChildren()) {
			if (name.equals(((Element) o).getName())) {
				return (Element) o;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element c = child(parent, name);
		return c == null ? null : c.getTextTrim();
	}

	/**
	 * Binds the bean's homes under their JNDI_NAME/COMP_NAME and the ejb-name. A bean whose
	 * interfaces are not in the build is left unbound.
	 */
	private void bind(BeanInfo bean) {
		if (bean.home != null && bean.remote != null) {
			bindHome(bean, bean.home, false);
		}
		if (bean.localHome != null && bean.local != null) {
			bindHome(bean, bean.localHome, true);
		}
		if (bean.home != null || bean.localHome != null) {
			putName(bean.ejbName, new Binding(bean, bean.home == null || bean.remote == null));
		}
		for (Map.Entry<String, String> ref : bean.refs.entrySet()) {
			BeanInfo target = ref.getValue() != null ? beans.get(ref.getValue()) : null;
			if (target != null && ref.getKey() != null) {
				boolean localView = target.home == null || (bean.localRefs.contains(ref.getKey()) && target.localHome != null);
				putName(ref.getKey(), new Binding(target, localView));
				putName("java:comp/env/" + ref.getKey(), new Binding(target, localView));
			}
		}
	}

	private void bindHome(BeanInfo bean, String homeClassName, boolean localView) {
		try {
			Class<?> homeClass = Class.forName(homeClassName, false, loader());
			for (String constant : new String[] { "JNDI_NAME", "COMP_NAME" }) {
				try {
					Field f = homeClass.getField(constant);
					Object name = f.get(null);
					if (name instanceof String) {
						putName((String) name, new Binding(bean, localView));
					}
				} catch (NoSuchFieldException e) {
					// home without that constant
				}
			}
		} catch (ClassNotFoundException | LinkageError | IllegalAccessException e) {
			// interfaces not compiled into this build: the bean stays unbound
		}
	}

	private void putName(String name, Binding b) {
		if (!bindings.containsKey(name)) {
			bindings.put(name, b);
		}
	}

	/** Resolves a JNDI name to a home (or to an object bound with {@link #bind(String, Object)}). */
	public Object lookup(String name) throws NamingException {
		if (name == null) {
			throw new NameNotFoundException("null");
		}
		String n = name.trim();
		if (extraBindings.containsKey(n)) {
			return extraBindings.get(n);
		}
		Binding b = bindings.get(n);
		if (b == null && n.startsWith("java:comp/env/")) {
			b = bindings.get(n.substring("java:comp/env/".length()));
		}
		if (b == null && n.startsWith("java:")) {
			b = bindings.get(n.substring(n.indexOf(':') + 1).replaceFirst("^/+", ""));
		}
		if (b == null) {
			Object contrato = contractObject(beans.get(n));
			if (contrato != null) {
				return contrato;
			}
			throw new NameNotFoundException(n + " não está ligado no contêiner EJB");
		}
		try {
			return b.bean.home(b.localView);
		} catch (ClassNotFoundException | LinkageError e) {
			NamingException ne = new NameNotFoundException(n + ": classe do bean " + b.bean.ejbName + " não encontrada (" + e.getMessage() + ")");
			ne.initCause(e);
			throw ne;
		}
	}

	/**
	 * A session bean with no home that the platform calls through its table contract
	 * (TableDataSource), looked up by its ejb-name: each call runs on a new instance, given its
	 * session context, in a container transaction (rolled back on a system exception or when the
	 * bean sets rollback-only). Null for any other bean.
	 */
	private Object contractObject(final BeanInfo bean) {
		if (bean == null || bean.entity || bean.home != null || bean.localHome != null) {
			return null;
		}
		final Class<?> beanClass;
		try {
			beanClass = bean.beanClass();
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		if (!br.com.meldaria.mge.table.client.TableDataSource.class.isAssignableFrom(beanClass)) {
			return null;
		}
		return Proxy.newProxyInstance(loader(), new Class<?>[] { br.com.meldaria.mge.table.client.TableDataSource.class }, (proxy, method, args) -> {
			Object[] a = args == null ? new Object[0] : args;
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, a, bean.ejbName);
			}
			final boolean[] rollbackOnly = { false };
			SessionContext ctx = (SessionContext) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { SessionContext.class }, (p, m, x) -> {
				switch (m.getName()) {
				case "setRollbackOnly":
					rollbackOnly[0] = true;
					TransactionSupport.setRollbackOnly();
					return null;
				case "getRollbackOnly":
					return Boolean.valueOf(rollbackOnly[0] || TransactionSupport.isRollbackOnly());
				case "lookup":
					return getInstance().lookup((String) x[0]);
				case "hashCode":
					return Integer.valueOf(System.identityHashCode(p));
				case "equals":
					return Boolean.valueOf(p == x[0]);
				case "toString":
					return "Context[" + bean.ejbName + "]";
				default:
					// As in the other context, caller identity, UserTransaction and timer methods
					// throw here instead of working as in a real container.
					throw new IllegalStateException(m.getName() + " não disponível neste contêiner");
				}
			});
			Object instance = beanClass.getDeclaredConstructor().newInstance();
			((SessionBean) instance).setSessionContext(ctx);
			Object tx = TransactionSupport.begin();
			boolean systemFailure = true;
			try {
				Object r = beanClass.getMethod(method.getName(), method.getParameterTypes()).invoke(instance, a);
				systemFailure = false;
				return r;
			} catch (InvocationTargetException e) {
				systemFailure = e.getTargetException() instanceof RuntimeException || e.getTargetException() instanceof Error;
				throw e.getTargetException();
			} finally {
				TransactionSupport.end(tx, !systemFailure && !rollbackOnly[0]);
			}
		});
	}

	/** Binds any other object under a name (JNDI bind). */
	public void bind(String name, Object value) {
		extraBindings.put(name, value);
	}

	public void unbind(String name) {
		extraBindings.remove(name);
	}

	/** The bean of that ejb-name (or bean class simple name, or name with the SP/Bean suffix spelled differently). */
	public BeanInfo findBean(String name) {
		BeanInfo b = beans.get(name);
		if (b != null) {
			return b;
		}
		for (BeanInfo bean : beans.values()) {
			String simple = bean.ejbClass.substring(bean.ejbClass.lastIndexOf('.') + 1);
			if (simple.equals(name) || simple.equals(name + "Bean") || simple.equals(name + "Session")
					|| (bean.remote != null && bean.remote.endsWith("." + name))
					|| (bean.local != null && bean.local.endsWith("." + name))) {
				return bean;
			}
		}
		return null;
	}

	static Exception unwrap(InvocationTargetException e) {
		Throwable t = e.getTargetException();
		if (t instanceof Exception) {
			return (Exception) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new EJBException(String.valueOf(t));
	}

	// ------------------------------------------------------------------ homes

	private static final class HomeHandler implements InvocationHandler {
		final BeanInfo bean;
		final Class<?> homeClass;
		final Class<?> componentClass;
		final boolean localView;

		HomeHandler(BeanInfo bean, Class<?> homeClass, Class<?> componentClass, boolean localView) {
			this.bean = bean;
			this.homeClass = homeClass;
			this.componentClass = componentClass;
			this.localView = localView;
		}

		Object homeProxy() throws ClassNotFoundException {
			return bean.home(localView);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			Object[] a = args == null ? new Object[0] : args;
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, a, "Home[" + bean.ejbName + "]");
			}
			try {
				if (name.equals("remove") && a.length == 1) {
					Object key = a[0] instanceof Handle ? ((Handle) a[0]).getEJBObject().getPrimaryKey() : a[0];
					if (!bean.entity) {
						throw new RemoveException("Bean de sessão não é removido pela chave");
					}
					((ComponentHandler) Proxy.getInvocationHandler(component(key))).removeEntity();
					return null;
				}
				if (name.equals("getEJBMetaData") || name.equals("getHomeHandle")) {
					// Here these methods throw IllegalStateException, whereas a real EJB 2.1 home
					// returns its EJBMetaData and a HomeHandle.
					throw new IllegalStateException(name + " não disponível neste contêiner");
				}
				if (name.startsWith("create")) {
					return create(method, a);
				}
				if (bean.entity && name.startsWith("find")) {
					return find(method, a);
				}
				return homeMethod(method, a);
			} catch (Throwable t) {
				throw forCaller(t, method, localView);
			}
		}

		private Object newInstance() throws Exception {
			return bean.beanClass().getDeclaredConstructor().newInstance();
		}

		private Object create(Method method, Object[] a) throws Exception {
			String suffix = method.getName().substring("create".length());
			Object instance = newInstance();
			ContextHandler ctx = new ContextHandler(this);
			if (bean.entity) {
				((EntityBean) instance).setEntityContext(ctx.entityContext());
				Object pk = callBean(instance, "ejbCreate" + suffix, method.getParameterTypes(), a);
				ctx.primaryKey = pk;
				Object comp = component(pk);
				ctx.component = comp;
				callBean(instance, "ejbPostCreate" + suffix, method.getParameterTypes(), a);
				return comp;
			}
			if (instance instanceof SessionBean) {
				((SessionBean) instance).setSessionContext(ctx.sessionContext());
			} else {
				Method ssc = findMethod(instance.getClass(), "setSessionContext", new Class<?>[] { SessionContext.class });
				if (ssc != null) {
					ssc.invoke(instance, ctx.sessionContext());
				}
			}
			Method ejbCreate = findMethod(instance.getClass(), "ejbCreate" + suffix, method.getParameterTypes());
			if (ejbCreate != null) {
				try {
					ejbCreate.invoke(instance, a);
				} catch (InvocationTargetException e) {
					throw unwrap(e);
				}
			} else if (a.length > 0) {
				throw new EJBException(bean.ejbClass + " não tem ejbCreate" + suffix + " para " + method);
			}
			ComponentHandler h = new ComponentHandler(this, instance, null, ctx);
			Object comp = Proxy.newProxyInstance(loader(), new Class<?>[] { componentClass }, h);
			ctx.component = comp;
			return comp;
		}

		private Object find(Method method, Object[] a) throws Exception {
			Object instance = newInstance();
			ContextHandler ctx = new ContextHandler(this);
			((EntityBean) instance).setEntityContext(ctx.entityContext());
			Object result = callBean(instance, "ejbF" + method.getName().substring(1), method.getParameterTypes(), a);
			Class<?> rt = method.getReturnType();
			if (Collection.class.isAssignableFrom(rt) || Enumeration.class.isAssignableFrom(rt)) {
				List<Object> comps = new ArrayList<Object>();
				if (result instanceof Enumeration) {
					result = Collections.list((Enumeration<?>) result);
				}
				if (result != null) {
					for (Object pk : (Collection<?>) result) {
						comps.add(component(pk));
					}
				}
				return Enumeration.class.isAssignableFrom(rt) ? Collections.enumeration(comps) : comps;
			}
			if (result == null) {
				throw new ObjectNotFoundException(bean.ejbName + ": nenhum registro para " + method.getName());
			}
			return component(result);
		}

		private Object homeMethod(Method method, Object[] a) throws Exception {
			Object instance = newInstance();
			ContextHandler ctx = new ContextHandler(this);
			if (instance instanceof EntityBean) {
				((EntityBean) instance).setEntityContext(ctx.entityContext());
			} else if (instance instanceof SessionBean) {
				((SessionBean) instance).setSessionContext(ctx.sessionContext());
			}
			String n = method.getName();
			return callBean(instance, "ejbHome" + Character.toUpperCase(n.charAt(0)) + n.substring(1), method.getParameterTypes(), a);
		}

		/** The component object of the entity with that primary key. */
		Object component(Object pk) {
			ContextHandler ctx = new ContextHandler(this);
			ctx.primaryKey = pk;
			ComponentHandler h = new ComponentHandler(this, null, pk, ctx);
			Object comp = Proxy.newProxyInstance(loader(), new Class<?>[] { componentClass }, h);
			ctx.component = comp;
			return comp;
		}
	}

	static Method findMethod(Class<?> cls, String name, Class<?>[] types) {
		try {
			Method m = cls.getMethod(name, types);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				try {
					Method m = c.getDeclaredMethod(name, types);
					m.setAccessible(true);
					return m;
				} catch (NoSuchMethodException e2) {
					// keep looking in the superclass
				}
			}
			return null;
		}
	}

	static Object callBean(Object instance, String name, Class<?>[] types, Object[] args) throws Exception {
		Method m = findMethod(instance.getClass(), name, types);
		if (m == null) {
			throw new EJBException(instance.getClass().getName() + " não implementa " + name);
		}
		try {
			return m.invoke(instance, args);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
	}

	/**
	 * What the caller of a home or component method receives: the exception itself when the
	 * interface method declares it or it is unchecked; otherwise wrapped as the view requires.
	 */
	static Throwable forCaller(Throwable t, Method method, boolean localView) {
		if (t instanceof RuntimeException || t instanceof Error) {
			return t;
		}
		for (Class<?> declared : method.getExceptionTypes()) {
			if (declared.isInstance(t)) {
				return t;
			}
		}
		if (!localView) {
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isAssignableFrom(RemoteException.class)) {
					return new RemoteException(t.getMessage(), t);
				}
			}
		}
		return new EJBException(t.getMessage(), t instanceof Exception ? (Exception) t : null);
	}

	static Object objectMethod(Object proxy, Method method, Object[] a, String label) {
		switch (method.getName()) {
		case "equals":
			return Boolean.valueOf(proxy == a[0]);
		case "hashCode":
			return Integer.valueOf(System.identityHashCode(proxy));
		default:
			return label;
		}
	}

	// ------------------------------------------------------------------ component objects

	private static final class ComponentHandler implements InvocationHandler {
		final HomeHandler home;
		/** The session bean instance (null for entities, which are loaded per call). */
		final Object instance;
		final Object primaryKey;
		final ContextHandler ctx;

		ComponentHandler(HomeHandler home, Object instance, Object primaryKey, ContextHandler ctx) {
			this.home = home;
			this.instance = instance;
			this.primaryKey = primaryKey;
			this.ctx = ctx;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object[] a = args == null ? new Object[0] : args;
			String name = method.getName();
			Class<?> decl = method.getDeclaringClass();
			if (decl == Object.class) {
				if (name.equals("equals") && home.bean.entity && a[0] != null && Proxy.isProxyClass(a[0].getClass())
						&& Proxy.getInvocationHandler(a[0]) instanceof ComponentHandler) {
					ComponentHandler other = (ComponentHandler) Proxy.getInvocationHandler(a[0]);
					return Boolean.valueOf(other.home.bean == home.bean && primaryKey.equals(other.primaryKey));
				}
				if (name.equals("hashCode") && home.bean.entity) {
					return Integer.valueOf(primaryKey.hashCode());
				}
				return objectMethod(proxy, method, a, home.bean.ejbName + (primaryKey != null ? "[" + primaryKey + "]" : ""));
			}
			try {
				if (decl == EJBObject.class || decl == EJBLocalObject.class) {
					return componentMethod(proxy, method, a);
				}
				return business(method, a);
			} catch (Throwable t) {
				throw forCaller(t, method, home.localView);
			}
		}

		private Object componentMethod(Object proxy, Method method, Object[] a) throws Exception {
			switch (method.getName()) {
			case "getEJBHome":
			case "getEJBLocalHome":
				return home.homeProxy();
			case "getPrimaryKey":
				if (!home.bean.entity) {
					throw new EJBException("Bean de sessão não tem chave primária");
				}
				return primaryKey;
			case "remove":
				if (home.bean.entity) {
					removeEntity();
				} else {
					((SessionBean) instance).ejbRemove();
				}
				return null;
			case "isIdentical":
				// Only the very same proxy is identical for session beans here, whereas EJB 2.1
				// treats all stateless session objects of one home as identical.
				return Boolean.valueOf(proxy == a[0] || (home.bean.entity && proxy.equals(a[0])));
			case "getHandle":
				return new ComponentHandle((EJBObject) proxy);
			default:
				throw new IllegalStateException(method.getName() + " não disponível neste contêiner");
			}
		}

		private Object business(Method method, Object[] a) throws Exception {
			if (!home.bean.entity) {
				// Required: a system exception rolls back; an application exception commits unless
				// the bean set rollback-only.
				Object tx = TransactionSupport.begin();
				boolean systemFailure = true;
				try {
					// Arguments and results go to the bean by reference even for the remote view,
					// unlike real remote calls, which pass serializable values by copy.
					Object r = callBean(instance, method.getName(), method.getParameterTypes(), a);
					systemFailure = false;
					return r;
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					systemFailure = false;
					throw e;
				} finally {
					TransactionSupport.end(tx, !systemFailure && !ctx.rollbackOnly);
					ctx.rollbackOnly = false;
				}
			}
			// Entity business calls get no container transaction here. Every call works on a new
			// instance that is activated, loaded, stored and passivated around that one method.
			EntityBean bean = loaded();
			Object r = callBean(bean, method.getName(), method.getParameterTypes(), a);
			bean.ejbStore();
			bean.ejbPassivate();
			return r;
		}

		/** A fresh instance of the entity bean with its state loaded from the database. */
		private EntityBean loaded() throws Exception {
			EntityBean bean = (EntityBean) home.newInstance();
			bean.setEntityContext(ctx.entityContext());
			bean.ejbActivate();
			bean.ejbLoad();
			return bean;
		}

		void removeEntity() throws Exception {
			EntityBean bean = loaded();
			bean.ejbRemove();
		}
	}

	/** Handle of a component object (valid in this process). */
	private static final class ComponentHandle implements Handle {
		private static final long serialVersionUID = 1L;
		/**
		 * The object is transient, so a deserialized handle throws RemoteException, whereas a real
		 * container's handle can be serialized and used from another process.
		 */
		private final transient EJBObject object;

		ComponentHandle(EJBObject object) {
			this.object = object;
		}

		@Override
		public EJBObject getEJBObject() throws RemoteException {
			if (object == null) {
				throw new RemoteException("Handle fora do processo que o criou");
			}
			return object;
		}
	}

	// ------------------------------------------------------------------ bean contexts

	/** The SessionContext / EntityContext given to a bean instance. */
	private static final class ContextHandler implements InvocationHandler {
		final HomeHandler home;
		Object component;
		Object primaryKey;
		boolean rollbackOnly;

		ContextHandler(HomeHandler home) {
			this.home = home;
		}

		SessionContext sessionContext() {
			return (SessionContext) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { SessionContext.class }, this);
		}

		EntityContext entityContext() {
			return (EntityContext) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { EntityContext.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
			case "setRollbackOnly":
				rollbackOnly = true;
				TransactionSupport.setRollbackOnly();
				return null;
			case "getRollbackOnly":
				return Boolean.valueOf(rollbackOnly || TransactionSupport.isRollbackOnly());
			case "getEJBObject":
				if (home.localView) {
					throw new IllegalStateException(home.bean.ejbName + " não tem visão remota");
				}
				return component;
			case "getEJBLocalObject":
				if (!home.localView) {
					throw new IllegalStateException(home.bean.ejbName + " não tem visão local");
				}
				return component;
			case "getEJBHome":
				// For a local-view context this returns null, where a real EJBContext throws
				// IllegalStateException when the bean has no remote home; getEJBLocalHome mirrors
				// this for the remote view.
				return home.localView ? null : home.homeProxy();
			case "getEJBLocalHome":
				return home.localView ? home.homeProxy() : null;
			case "getPrimaryKey":
				return primaryKey;
			case "lookup":
				return getInstance().lookup((String) args[0]);
			case "equals":
				return Boolean.valueOf(proxy == args[0]);
			case "hashCode":
				return Integer.valueOf(System.identityHashCode(proxy));
			case "toString":
				return "Context[" + home.bean.ejbName + "]";
			default:
				// getCallerPrincipal, isCallerInRole, getUserTransaction, getTimerService and the
				// other context methods throw IllegalStateException here, while a real container
				// serves them.
				throw new IllegalStateException(method.getName() + " não disponível neste contêiner");
			}
		}
	}
}
