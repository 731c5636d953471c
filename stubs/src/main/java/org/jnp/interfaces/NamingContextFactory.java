// Stand-in for the application server's JNDI client factory (names resolve in the in-process EJB container).
package org.jnp.interfaces;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import br.com.meldaria.platform.EjbContainer;

/**
 * Initial context factory named by {@code java.naming.factory.initial}. The provider URL is
 * ignored: every name resolves in the EJB container of this process.
 */
public class NamingContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new ContainerContext(environment);
	}

	/** JNDI context over the container's bindings. */
	static final class ContainerContext implements Context {

		private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

		ContainerContext(Hashtable<?, ?> env) {
			if (env != null) {
				environment.putAll(env);
			}
		}

		@Override
		public Object lookup(Name name) throws NamingException {
			return lookup(name.toString());
		}

		@Override
		public Object lookup(String name) throws NamingException {
			return EjbContainer.getInstance().lookup(name);
		}

		@Override
		public void bind(Name name, Object obj) throws NamingException {
			bind(name.toString(), obj);
		}

		@Override
		public void bind(String name, Object obj) throws NamingException {
			EjbContainer.getInstance().bind(name, obj);
		}

		@Override
		public void rebind(Name name, Object obj) throws NamingException {
			bind(name.toString(), obj);
		}

		@Override
		public void rebind(String name, Object obj) throws NamingException {
			bind(name, obj);
		}

		@Override
		public void unbind(Name name) throws NamingException {
			unbind(name.toString());
		}

		@Override
		public void unbind(String name) throws NamingException {
			EjbContainer.getInstance().unbind(name);
		}

		@Override
		public void rename(Name oldName, Name newName) throws NamingException {
			throw new OperationNotSupportedException("rename");
		}

		@Override
		public void rename(String oldName, String newName) throws NamingException {
			throw new OperationNotSupportedException("rename");
		}

		/**
		 * Listing throws OperationNotSupportedException in this stub, as do listBindings and
		 * createSubcontext below, unlike the JBoss JNP naming context, which asks its naming
		 * server for the names, bindings or new subcontext.
		 */
		@Override
		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		@Override
		public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		@Override
		public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
			throw new OperationNotSupportedException("listBindings");
		}

		@Override
		public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
			throw new OperationNotSupportedException("listBindings");
		}

		@Override
		public void destroySubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException("destroySubcontext");
		}

		@Override
		public void destroySubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException("destroySubcontext");
		}

		@Override
		public Context createSubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException("createSubcontext");
		}

		@Override
		public Context createSubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException("createSubcontext");
		}

		@Override
		public Object lookupLink(Name name) throws NamingException {
			return lookup(name);
		}

		@Override
		public Object lookupLink(String name) throws NamingException {
			return lookup(name);
		}

		@Override
		public NameParser getNameParser(Name name) throws NamingException {
			return CompositeName::new;
		}

		@Override
		public NameParser getNameParser(String name) throws NamingException {
			return CompositeName::new;
		}

		@Override
		public Name composeName(Name name, Name prefix) throws NamingException {
			return ((Name) prefix.clone()).addAll(name);
		}

		@Override
		public String composeName(String name, String prefix) throws NamingException {
			return prefix == null || prefix.isEmpty() ? name : prefix + "/" + name;
		}

		@Override
		public Object addToEnvironment(String propName, Object propVal) throws NamingException {
			return environment.put(propName, propVal);
		}

		@Override
		public Object removeFromEnvironment(String propName) throws NamingException {
			return environment.remove(propName);
		}

		@Override
		public Hashtable<?, ?> getEnvironment() throws NamingException {
			return (Hashtable<?, ?>) environment.clone();
		}

		@Override
		public void close() throws NamingException {
		}

		@Override
		public String getNameInNamespace() throws NamingException {
			return "";
		}
	}
}
