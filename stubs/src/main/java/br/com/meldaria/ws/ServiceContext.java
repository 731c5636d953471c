// Stand-in for the ERP platform's service call context (request/response bodies of one service call).
package br.com.meldaria.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One service call: the request body read from the request XML (or JSON), the response body the
 * service fills, the logged-in user and the status message. The context of the call running on
 * the current thread is reachable through {@link #getCurrent()}.
 */
public class ServiceContext {

	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	private final String serviceName;
	private final Element requestBody;
	private final JsonObject jsonRequestBody;
	private final Element bodyElement = new Element("responseBody");
	private final Object autentication;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Object> httpSessionAttributes = new HashMap<String, Object>();
	private final List<Element> clientEvents = new ArrayList<Element>();
	private JsonObject jsonResponse;
	private String statusMessage;

	public ServiceContext(String serviceName, Element requestBody, JsonObject jsonRequestBody, Object autentication) {
		this.serviceName = serviceName;
		this.requestBody = requestBody != null ? requestBody : new Element("requestBody");
		this.jsonRequestBody = jsonRequestBody;
		this.autentication = autentication;
	}

	/**
	 * Reads a request: XML whose root is serviceRequest (its requestBody child is the body) or the
	 * body element itself; or JSON, whose "requestBody" member (or the whole object) is the body.
	 */
	public static ServiceContext fromRequest(String serviceName, InputStream in, Object autentication) throws IOException, JDOMException {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			JsonObject json = JsonParser.parseString(text).getAsJsonObject();
			JsonObject body = json.has("requestBody") && json.get("requestBody").isJsonObject() ? json.getAsJsonObject("requestBody") : json;
			return new ServiceContext(serviceName, null, body, autentication);
		}
		Document doc = new SAXBuilder().build(new StringReader(text));
		Element root = doc.getRootElement();
		Element body = "serviceRequest".equals(root.getName()) ? root.getChild("requestBody") : root;
		if (body != null) {
			body.detach();
		}
		return new ServiceContext(serviceName, body, null, autentication);
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** Binds the context to the calling thread for the duration of a call (null unbinds). */
	public static void setCurrent(ServiceContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	/** The response body; services add their result elements to it. */
	public Element getBodyElement() {
		return bodyElement;
	}

	/** The logged-in user of this call (an AuthenticationInfo). */
	public Object getAutentication() {
		return autentication;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Object getAttribute(String name) {
		if ("osFacade".equals(name) && !attributes.containsKey(name)) {
			attributes.put(name, osFacadeHandle());
		}
		return attributes.get(name);
	}

	/**
	 * The web session's service-order facade ("osFacade"): a handle to the bean bound as
	 * ejb/OrdemServicoSFRemote, created for the logged-in user on first use.
	 */
	private Object osFacadeHandle() {
		try {
			Object home = new javax.naming.InitialContext().lookup("ejb/OrdemServicoSFRemote");
			for (java.lang.reflect.Method m : home.getClass().getMethods()) {
				if ("create".equals(m.getName()) && m.getParameterCount() == 1) {
					return ((javax.ejb.EJBObject) m.invoke(home, getAutentication())).getHandle();
				}
			}
			throw new IllegalStateException("ejb/OrdemServicoSFRemote não tem create(AuthenticationInfo)");
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException("Não foi possível abrir a sessão de Ordem de Serviço: " + e.getTargetException().getMessage(), e.getTargetException());
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível abrir a sessão de Ordem de Serviço: " + e.getMessage(), e);
		}
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** Keeps a value in the caller's session (here: for the duration of this context). */
	public void putHttpSessionAttribute(String name, Object value) {
		httpSessionAttributes.put(name, value);
	}

	/** Queues an event for the client; it is returned with the response. */
	public void addClientEvent(String eventID, Element content) {
		Element event = new Element("clientEvent").setAttribute("eventID", eventID);
		if (content != null) {
			event.addContent((Element) content.clone());
		}
		clientEvents.add(event);
	}

	/** The events queued for the client in this call, in order. */
	public List<Element> getClientEvents() {
		return clientEvents;
	}

	/** Whether an event with that id was already queued in this call. */
	public boolean hasClientEvent(String eventID) {
		for (Element e : clientEvents) {
			if (eventID.equals(e.getAttributeValue("eventID"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The web request of the call, as far as a call outside a web server has one: its session keeps
	 * attributes for the duration of this context ({@link #getHttpSessionAttribute}), its attributes
	 * hold the web layer's front facade (MGEFrontFacade) under its class name. Anything else of the
	 * request is refused.
	 */
	public HttpServletRequest getHttpRequest() {
		final javax.servlet.http.HttpSession session = (javax.servlet.http.HttpSession) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpSession.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getAttribute":
						return httpSessionAttributes.get(args[0]);
					case "setAttribute":
						httpSessionAttributes.put((String) args[0], args[1]);
						return null;
					case "removeAttribute":
						httpSessionAttributes.remove(args[0]);
						return null;
					case "getAttributeNames":
						return java.util.Collections.enumeration(new ArrayList<String>(httpSessionAttributes.keySet()));
					case "getId":
						return "sessao-" + Integer.toHexString(System.identityHashCode(httpSessionAttributes));
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "HttpSession(" + serviceName + ")";
					default:
						throw new UnsupportedOperationException("Sessão HTTP: " + m.getName() + " indisponível fora de um servidor web.");
					}
				});
		return (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getSession":
						return session;
					case "getAttribute":
						if (br.com.meldaria.modelcore.facades.MGEFrontFacade.class.getName().equals(args[0]) && !attributes.containsKey(args[0])) {
							attributes.put((String) args[0], new br.com.meldaria.modelcore.facades.MGEFrontFacade());
						}
						return attributes.get(args[0]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "HttpServletRequest(" + serviceName + ")";
					default:
						throw new UnsupportedOperationException("Serviço " + serviceName + ": " + m.getName()
								+ " da requisição HTTP indisponível nesta execução (chamada fora de um servidor web).");
					}
				});
	}

	/** A value kept in the caller's session during this call (see {@link #getHttpRequest()}). */
	public Object getHttpSessionAttribute(String name) {
		return httpSessionAttributes.get(name);
	}

	/**
	 * The web application of the call, as far as a call outside a web server has one: it keeps
	 * attributes for the duration of this context; anything else of it is refused.
	 */
	public ServletContext getServletContext() {
		return (ServletContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "ServletContext(" + serviceName + ")";
			default:
				throw new UnsupportedOperationException("Serviço " + serviceName + ": " + m.getName()
						+ " do contexto de servlet indisponível nesta execução (chamada fora de um servidor web).");
			}
		});
	}

	/** The response as the platform returns it: status 1 with the body, or status 0 with the message of the error. */
	public String buildResponse(Throwable error) {
		if (error == null && jsonResponse != null) {
			JsonObject resp = new JsonObject();
			resp.addProperty("serviceName", serviceName);
			resp.addProperty("status", "1");
			if (statusMessage != null) {
				resp.addProperty("statusMessage", statusMessage);
			}
			resp.add("responseBody", jsonResponse);
			return resp.toString();
		}
		Element resp = new Element("serviceResponse");
		resp.setAttribute("serviceName", String.valueOf(serviceName));
		resp.setAttribute("status", error == null ? "1" : "0");
		String msg = error == null ? statusMessage : messageOf(error);
		if (msg != null) {
			resp.addContent(new Element("statusMessage").setText(msg));
		}
		if (error == null) {
			resp.addContent((Element) bodyElement.clone());
		}
		// events queued before a cancellation (ServiceCanceledException) still reach the client
		if (error == null || cancelada(error)) {
			if (!clientEvents.isEmpty()) {
				Element events = new Element("clientEvents");
				for (Element e : clientEvents) {
					events.addContent((Element) e.clone());
				}
				resp.addContent(events);
			}
		}
		return new XMLOutputter(Format.getPrettyFormat()).outputString(resp);
	}

	/** Whether the call was cancelled by the service (a ServiceCanceledException, possibly wrapped). */
	private static boolean cancelada(Throwable error) {
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof ServiceCanceledException) {
				return true;
			}
		}
		return false;
	}

	/** The message of the innermost cause that has one: the error as the code raised it. */
	private static String messageOf(Throwable error) {
		String msg = null;
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null) {
				msg = t.getMessage();
			}
		}
		return msg != null ? msg : error.getClass().getName();
	}
}
