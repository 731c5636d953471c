// Stand-in for the ERP platform's entry point: runs a service, a CRUD operation, a job or an SQL script.
package br.com.meldaria.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.Transaction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;

/**
 * Command line of the platform. Settings: system properties {@code mgeserv.db.url} (JDBC URL of
 * the H2 database) and {@code mgeserv.user} (CODUSU of the logged-in user, default 0).
 *
 * <pre>
 * service &lt;Bean&gt;.&lt;method&gt; &lt;request.xml&gt;   call a service with that request, print the response
 * load &lt;Entity&gt; [FIELD=value ...]           print the records (CRUD listeners fire)
 * metadata &lt;Entity&gt; [a.b=value ...]         print the screen's metadata (CRUD listeners fire)
 * save &lt;Entity&gt; FIELD=value ...             insert or update one record (persistence listeners fire)
 * remove &lt;Entity&gt; KEY=value ...             remove one record
 * job &lt;JobName&gt;                             run a scheduled job once
 * sql &lt;file.sql&gt;                             run a script (statements end with ; at line end)
 * home &lt;jndiName&gt; &lt;method&gt; [arg ...] [-- &lt;method&gt; [arg ...]]   call a home method (see HomeCommand)
 * assinatura solicitar|revogar &lt;tipo&gt; &lt;params.json&gt; [mensagem]   a signature request or revocation (see AssinaturaCommand)
 * </pre>
 * Settings {@code mgeserv.sessao.NAME=value} become session property NAME of each command;
 * {@code mgeserv.upload.KEY=file} puts the file into the service call's HTTP session under KEY as an upload.
 */
public final class Start {

	static {
		// the platform runs in pt-BR: month names and number formats of the texts it writes
		Locale.setDefault(new Locale("pt", "BR"));
	}

	private Start() {
	}

	public static void main(String[] args) throws Exception {
		int rc = run(args, System.out, System.err);
		if (rc != 0) {
			System.exit(rc);
		}
	}

	/** Runs one command; answers the exit status (0 success). */
	public static int run(String[] args, PrintStream out, PrintStream err) {
		if (args.length < 2) {
			err.println("uso: service <Bean>.<método> <requisicao.xml> | load|save|remove <Entidade> [CAMPO=valor ...] | job <Job> | sql <arquivo.sql>");
			return 2;
		}
		String cmd = args[0];
		try {
			switch (cmd) {
			case "service":
				if (args.length < 3) {
					err.println("uso: service <Bean>.<método> <requisicao.xml>");
					return 2;
				}
				return service(args[1], args[2], out);
			case "load":
			case "metadata":
			case "save":
			case "remove":
				return crud(cmd, args[1], fields(args, 2), out);
			case "job":
				return job(args[1], out);
			case "home":
				return HomeCommand.run(args, out);
			case "assinatura":
				return AssinaturaCommand.run(args, out);
			case "sql":
				out.println(sql(args[1]) + " comando(s) executado(s)");
				return 0;
			default:
				err.println("comando desconhecido: " + cmd);
				return 2;
			}
		} catch (Exception e) {
			err.println("ERRO: " + message(e));
			return 1;
		}
	}

	/**
	 * Calls Bean.method with a ServiceContext holding the request for the logged-in user: the home
	 * is looked up by its JNDI name, create() gives the bean, the method runs in the container's
	 * transaction. Prints the response (status 1) or the error (status 0).
	 */
	public static int service(String serviceName, String requestFile, PrintStream out) throws Exception {
		int dot = serviceName.lastIndexOf('.');
		if (dot <= 0) {
			throw new IllegalArgumentException("Serviço deve ser <Bean>.<método>: " + serviceName);
		}
		ServiceContext ctx;
		try (InputStream in = Files.newInputStream(Paths.get(requestFile))) {
			ctx = callService(serviceName, in);
		}
		Throwable error = (Throwable) ctx.getAttribute(ERROR_ATTRIBUTE);
		out.println(ctx.buildResponse(error));
		return error == null ? 0 : 1;
	}

	/** Attribute of the returned context holding the failure of the call, if any. */
	public static final String ERROR_ATTRIBUTE = "br.com.meldaria.platform.erro";

	/**
	 * Runs a service call and answers its context (response body filled, or the failure under
	 * {@link #ERROR_ATTRIBUTE}).
	 */
	public static ServiceContext callService(String serviceName, InputStream request) throws Exception {
		int dot = serviceName.lastIndexOf('.');
		String beanName = serviceName.substring(0, dot);
		String methodName = serviceName.substring(dot + 1);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AuthenticationInfo auth = loggedIn();
			ServiceContext ctx = ServiceContext.fromRequest(serviceName, request, auth);
			uploads(ctx);
			ServiceContext.setCurrent(ctx);
			try {
				Object bean = createBean(beanName);
				Method m = bean.getClass().getMethod(methodName, ServiceContext.class);
				try {
					m.invoke(bean, ctx);
				} catch (InvocationTargetException e) {
					ctx.setAttribute(ERROR_ATTRIBUTE, e.getTargetException());
				}
			} catch (NoSuchMethodException e) {
				ctx.setAttribute(ERROR_ATTRIBUTE, new IllegalArgumentException("Serviço " + beanName + " não tem o método " + methodName + "(ServiceContext)"));
			} finally {
				ServiceContext.setCurrent(null);
			}
			return ctx;
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	/** Prefix of the settings that upload a file for the call: {@code mgeserv.upload.KEY=file}. */
	public static final String UPLOAD_PROPERTY_PREFIX = "mgeserv.upload.";

	/** Puts each uploaded file into the call's session under its key, as the platform's upload leaves it. */
	private static void uploads(ServiceContext ctx) throws IOException {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(UPLOAD_PROPERTY_PREFIX)) {
				String key = name.substring(UPLOAD_PROPERTY_PREFIX.length());
				Path file = Paths.get(System.getProperty(name));
				FileItem item = new DiskFileItemFactory().createItem(key, "application/octet-stream", false, file.getFileName().toString());
				try (OutputStream os = item.getOutputStream()) {
					Files.copy(file, os);
				}
				ctx.getHttpRequest().getSession().setAttribute(key, item);
			}
		}
	}

	/** A component of the bean (by ejb-name), created through the home bound under its JNDI name. */
	static Object createBean(String beanName) throws Exception {
		EjbContainer.BeanInfo bean = EjbContainer.getInstance().findBean(beanName);
		if (bean == null) {
			throw new IllegalArgumentException("Bean " + beanName + " não declarado em META-INF/ejb-jar.xml");
		}
		boolean local = bean.home == null;
		Class<?> homeClass = Class.forName(local ? bean.localHome : bean.home, true, EjbContainer.loader());
		String jndiName = (String) homeClass.getField("JNDI_NAME").get(null);
		Object home = new InitialContext().lookup(jndiName);
		try {
			return homeClass.getMethod("create").invoke(home);
		} catch (InvocationTargetException e) {
			throw EjbContainer.unwrap(e);
		}
	}

	/** The logged-in user (setting mgeserv.user), bound to the thread and the persistence session. */
	static AuthenticationInfo loggedIn() {
		AuthenticationInfo.setCurrent(null);
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		AuthenticationInfo.setCurrent(auth);
		long now = System.currentTimeMillis();
		JapeSession.putProperty("authInfo", auth);
		JapeSession.putProperty("usuario_logado", auth.getUserID());
		JapeSession.putProperty("dh_atual", new Timestamp(now));
		JapeSession.putProperty("d_atual", new Timestamp(TimeUtils.clearTime(now)));
		// session properties the client screens set (e.g. -Dmgeserv.sessao.gerencia.recursos.filtro.codCR=10100)
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(SESSION_PROPERTY_PREFIX)) {
				JapeSession.putProperty(name.substring(SESSION_PROPERTY_PREFIX.length()), System.getProperty(name));
			}
		}
		return auth;
	}

	/** Prefix of the settings passed to the session as its properties. */
	public static final String SESSION_PROPERTY_PREFIX = "mgeserv.sessao.";

	private static Map<String, String> fields(String[] args, int from) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = from; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("Esperado CAMPO=valor: " + args[i]);
			}
			fields.put(args[i].substring(0, eq).trim(), args[i].substring(eq + 1));
		}
		return fields;
	}

	/** load/save/remove in one transaction of the logged-in user. */
	public static int crud(String cmd, String entity, Map<String, String> fields, PrintStream out) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The CRUD call is a service call of the platform: its listeners see a current context.
			ServiceContext ctx = new ServiceContext("CRUDServiceProvider." + cmd, null, null, loggedIn());
			ServiceContext.setCurrent(ctx);
			Transaction tx = hnd.beginTransaction();
			Element result = null;
			try {
				if ("load".equals(cmd)) {
					result = CrudService.load(entity, fields);
				} else if ("metadata".equals(cmd)) {
					result = CrudService.metadata(entity, fields);
				} else if ("save".equals(cmd)) {
					result = CrudService.save(entity, fields);
				} else {
					CrudService.remove(entity, fields);
				}
				tx.commit();
			} catch (Exception | Error e) {
				tx.rollback();
				throw e;
			}
			if (result != null) {
				out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(result));
				if (!ctx.getClientEvents().isEmpty()) {
					// the events the listeners queued for the client, as a service response has them
					Element events = new Element("clientEvents");
					for (Element e : ctx.getClientEvents()) {
						events.addContent((Element) e.clone());
					}
					out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(events));
				}
			} else {
				out.println(entity + " removido: " + fields);
			}
			for (PersistenceTierMessages.Message m : PersistenceTierMessages.getSingleton().popMessages()) {
				out.println("AVISO: " + m.getMessage());
			}
			return 0;
		} finally {
			ServiceContext.setCurrent(null);
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	/** Runs the job bean's scheduled method (onSchedule) once, as the logged-in user, with a current context. */
	public static int job(String jobName, PrintStream out) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// the platform's scheduler runs the job in a context of its own, as a service call
			ServiceContext.setCurrent(new ServiceContext(jobName + ".onSchedule", null, null, loggedIn()));
			Object job = createBean(jobName);
			try {
				job.getClass().getMethod("onSchedule").invoke(job);
			} catch (InvocationTargetException e) {
				throw EjbContainer.unwrap(e);
			}
			out.println("job " + jobName + " executado");
			return 0;
		} finally {
			ServiceContext.setCurrent(null);
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	/** Runs the statements of an SQL file in one transaction; answers how many ran. */
	public static int sql(String file) throws Exception {
		String script = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		List<String> statements = JapeSession.splitStatements(script);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Transaction tx = hnd.beginTransaction();
			try {
				Connection con = JapeSession.getConnection();
				try (Statement st = con.createStatement()) {
					for (String s : statements) {
						try {
							st.execute(s);
						} catch (java.sql.SQLException e) {
							throw new java.sql.SQLException(e.getMessage() + "\n" + s, e.getSQLState(), e);
						}
					}
				}
				tx.commit();
			} catch (Exception | Error e) {
				tx.rollback();
				throw e;
			}
			return statements.size();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static String message(Throwable e) {
		String msg = null;
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null) {
				msg = t.getMessage();
			}
		}
		return msg != null ? msg : e.toString();
	}
}
