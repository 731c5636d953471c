/*
 * Serves the agenda screen's requests: it reads one event's recurrence rule, builds a per-user
 * timeline of scheduled events, prints that timeline as a PDF, queues per-partner e-mails of it,
 * saves and cancels events, lists project stages and negotiations, and opens a simplified service
 * order tied to an event. Most diagram requests go through buildDiagramParam, which parses the
 * request into a DiagramParam, and then buildDiagramSource, which runs a stored-events query and
 * then a recurring-events query. The result is turned into XML by carregarAgendas or into a report
 * by buildRelatorio. The stored-events query must run first, because it records which recurring
 * occurrences were edited so the expansion can skip them. The DiagramParam object is shared and
 * changed along this path.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.AgendaRecursosHelper;
import br.com.meldaria.modelcore.sincagenda.ICalendarUtils;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.templates.TemplateResource;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.timelinediagram.TimeLineDiagramSource;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.apps.servico.OrdemServicoSFLocalHome;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

/**
 * EJB session bean. Each public service method reads its input from the XML request body of the
 * ServiceContext and appends its answer to the body element. Any exception is passed to
 * MGEModelException.throwMe, and several methods first mark the container transaction for
 * rollback.
 */
public class AgendaRecursosSPBean implements SessionBean {

	/**
	 * Set by the container in setSessionContext. The catch blocks use it to call setRollbackOnly,
	 * so it must be set before any of those methods fail.
	 */
	private SessionContext context;
	/**
	 * Resource name resolved relative to the TemplateResource class. downloadTemplate serves it
	 * as-is, and buildRelatorio compiles it when no configured report applies.
	 */
	private static final String AGENDA_TEMPLATE_JRXML = "agenda_recursos_template.jrxml";

	/**
	 * Loads the EventoAgendado named by the nuEvento attribute, parses its ICALEXP text into a
	 * VEvent and describes its RRULE as a <recurrence> element. If the event has no RRULE,
	 * getRecur fails on null, and the failure is rethrown through throwMe like any other error.
	 */
	public void carregarRecorrencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element eventoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "evento");
			BigDecimal nuEvento = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "nuEvento");

			DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoAgendado",
					new Object[] { nuEvento });
			VEvent event = ICalendarUtils.getVEvent(eventoVO.asString("ICALEXP"));

			RRule regra = (RRule) event.getProperty("RRULE");
			Recur recur = regra.getRecur();

			Element recurrenceElem = new Element("recurrence");

			// Uses the constant name of the rule's frequency, for example WEEKLY for FREQ=WEEKLY.
			String frequency = recur.getFrequency().name();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

			recurrenceElem.setAttribute("frequency", frequency);

			// Count and interval are written only when greater than -1, so -1 acts as "not set". A
			// rule with COUNT=10 and no INTERVAL yields count="10" and no interval attribute.
			int interval = recur.getInterval();
			int count = recur.getCount();
			Date until = recur.getUntil();

			if (count > -1)
				XMLUtils.setAttibuteValue(recurrenceElem, "count", Integer.valueOf(count));

			if (interval > -1)
				XMLUtils.setAttibuteValue(recurrenceElem, "interval", Integer.valueOf(interval));

			if (until != null) {
				// Only the date part of UNTIL is sent, as dd/MM/yyyy, so the time of day is lost.
				XMLUtils.setAttibuteValue(recurrenceElem, "until", df.format(until));
			}

			// Written for every frequency. It is BYDATE when the rule lists month days
			// (BYMONTHDAY) and BYWEEKDAY otherwise, even for a daily or weekly rule.
			XMLUtils.setAttibuteValue(recurrenceElem, "monthlyFrequency",
					recur.getMonthDayList().isEmpty() ? "BYWEEKDAY" : "BYDATE");

			// The <days> element is created on the first BYDAY entry only, so a rule with no day
			// list sends no <days> at all. Each weekday code becomes one <day> child, in rule
			// order.
			Element daysElem = null;
			for (WeekDay d : recur.getDayList()) {

				if (daysElem == null) {
					daysElem = new Element("days");
					recurrenceElem.addContent(daysElem);
				}
				XMLUtils.addContentElement(daysElem, "day", d.getDay());
			}

			ctx.getBodyElement().addContent(recurrenceElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the user, the parent event and the parent start of a row from the stored-events query.
	 * With these it builds the key of the recurring occurrence that this stored row replaces.
	 */
	public String buildChaveRecorrente(ResultSet rs) throws Exception {
		return buildChaveRecorrente(rs.getBigDecimal("CODUSU"), rs.getBigDecimal("NUEVENTOPAI"),
				rs.getTimestamp("DHINICIOPAI"));
	}

	/**
	 * Joins the three parts into one string, with the start in epoch milliseconds. User 5, event
	 * 42 and a start of 1000 ms give "codusu5nuevento42time1000". Two keys match only when the
	 * starts are equal to the millisecond, and a null startTime fails on getTime.
	 */
	public String buildChaveRecorrente(BigDecimal codUsu, BigDecimal nuEvento, java.util.Date startTime)
			throws Exception {
		return String.format("codusu%snuevento%stime%s", codUsu, nuEvento, Long.valueOf(startTime.getTime()));
	}

	/**
	 * First saves the "mostrarMinhaAgenda" flag into the user's screen configuration, even if
	 * nothing else is found. It then returns the logged user when the flag is set, followed by the
	 * "data" code of every <item> marked selected in the configuration named by resourceIDLista.
	 * Duplicates are kept, so a logged user who is also selected appears twice. With no stored
	 * configuration and the flag off, the list is empty.
	 */
	private Collection<BigDecimal> getListaUsuarios(EntityFacade entityFacade, BigDecimal codUsu,
			String resourceIDLista, boolean mostraUsuarioLogado) throws Exception {
		Collection<BigDecimal> codUsuarios = new ArrayList();

		Element configTela = new Element("config");
		configTela.setAttribute("mostrarMinhaAgenda", String.valueOf(mostraUsuarioLogado));
		ConfigUtils.salvarConfig(entityFacade, codUsu, "br.com.meldaria.agenda.configuracao.tela", configTela);

		Element lista;
		if (mostraUsuarioLogado) {
			codUsuarios.add(codUsu);
		}

		if ((lista = ConfigUtils.getConfigAsXML(codUsu, resourceIDLista)) != null) {
			for (Iterator iterator = lista.getChildren("item").iterator(); iterator.hasNext();) {
				Element item = (Element) iterator.next();
				if (XMLUtils.getAttributeAsBoolean(item, "selected")) {
					codUsuarios.add(XMLUtils.getRequiredAttributeAsBigDecimal(item, "data"));
				}
			}
		}
		return codUsuarios;
	}

	/**
	 * Sends the timeline as XML. If buildDiagramParam finds no users, it returns without adding
	 * anything to the body. Otherwise it sorts the lanes by the requested field and adds a
	 * firstDate attribute holding the filter start as dd/MM/yyyy.
	 */
	public void carregarAgendas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			// <params> is required and <sortConfig> is optional. When sortConfig is present, all
			// three of its attributes are required.
			Element sortConfigElem = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "params").getChild("sortConfig");
			DiagramParam params = buildDiagramParam(ctx);

			if (params == null) {
				return;
			}
			TimeLineDiagramSource diagram = buildDiagramSource(params);

			DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			String nomeCampo;
			String dataType;
			boolean ascending;
			
			if (sortConfigElem != null) {
				nomeCampo = XMLUtils.getRequiredAttributeAsString(sortConfigElem, "nomeCampo");
				dataType = XMLUtils.getRequiredAttributeAsString(sortConfigElem, "dataType");
				// Any direction other than exactly "ascending" sorts descending.
				ascending = "ascending"
						.equals(XMLUtils.getRequiredAttributeAsString(sortConfigElem, "direction"));
			} else {
				// The default ordering is by user name, compared as text, ascending.
				nomeCampo = "NOMEUSU";
				dataType = "string";
				ascending = true;
			}

			Element timeLineElem = diagram.buildElement(nomeCampo, dataType, ascending);
			timeLineElem.setAttribute("firstDate", df.format(params.filterStart));
			ctx.getBodyElement().addContent(timeLineElem);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the PDF through buildRelatorio and stores it in the parent HTTP session under a
	 * generated key, which is returned as <chave valor="...">. agruparPor "E" groups by user name,
	 * and any other value groups by partner name. Having no users is an error here, unlike in
	 * carregarAgendas.
	 */
	public void imprimirAgendas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String agruparPor = XMLUtils.getRequiredAttributeAsString(paramsElem, "agruparPor");
			DiagramParam params = buildDiagramParam(ctx);

			if (params == null) {
				throw new IllegalStateException("Não existem agendas para serem impressas.");
			}
			SessionFile sessionFile = buildRelatorio(dwfEntityFacade, params, agruparPor,
					((AuthenticationInfo) ctx.getAutentication()).getUserID());
			String chave = "agendas_recursos_" + UIDGenerator.getNextID();

			sessionFile.setCanSendViaEmail(true);

			// The same key and file are registered with the temporary-file cleaner and also stored
			// in the session attribute, and the client receives only the key.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chave, sessionFile);
			Element chaveElement = new Element("chave");
			chaveElement.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Works in two passes. Without <configEnvio>, it builds the timeline, collects the distinct
	 * partners that appear in its tasks, and returns them to the client as an event. With
	 * <configEnvio>, it builds one PDF per listed partner, filtered to that partner and grouped by
	 * partner, and queues one e-mail for each.
	 */
	public void enviarAgendasEmail(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			DiagramParam params = buildDiagramParam(ctx);

			if (params == null) {
				throw new IllegalStateException("Não existem agendas para serem impressas.");
			}
			Element configEnvioElement = XMLUtils.getChild(paramsElem, "configEnvio");

			if (configEnvioElement == null) {
				TimeLineDiagramSource diagram = buildDiagramSource(params);
				Collection<TimeLineDiagramSource.TimeLineLane> lanes = diagram.getLanes();
				// The set keeps partners unique across all lanes, so each partner is looked up and
				// listed once even when it appears in many tasks.
				Set<String> parceiros = new HashSet();
				Element parceirosElement = new Element("parceiros");
				for (TimeLineDiagramSource.TimeLineLane lane : lanes) {
					for (TimeLineDiagramSource.TimeLineTask task : lane.getTasks()) {
						Map<String, Object> taskData = task.buildData();
						String codParc = (String) taskData.get("CODPARC");
						if ((codParc != null) && (!parceiros.contains(codParc))) {
							parceiros.add(codParc);
							DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade
									.findEntityByPrimaryKeyAsVO("Parceiro", new BigDecimal(codParc));
							Element parceiroElement = new Element("parceiro");
							XMLUtils.addAttributeElement(parceiroElement, "CODPARC",
									parceiroVO.asBigDecimal("CODPARC"));
							XMLUtils.addAttributeElement(parceiroElement, "NOMEPARC",
									parceiroVO.asString("NOMEPARC"));
							XMLUtils.addAttributeElement(parceiroElement, "EMAIL",
									parceiroVO.asString("EMAIL"));
							parceirosElement.addContent(parceiroElement);
						}
					}
				}
				// The partner list (code, name, e-mail) is added as a client event, and the
				// ServiceCanceledException ends the request. That exception is caught by this
				// method's own catch, which marks the rollback and passes it to throwMe. When no
				// task has a partner, the request fails with a message instead.
				if (!parceirosElement.getChildren().isEmpty()) {
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeserv.event.envio.email", parceirosElement);
					throw new ServiceCanceledException();
				}
				throw new IllegalStateException(
						"Não existem agendas para serem enviadas aos Parceiros.");
			}
			Element emailElement = XMLUtils.getRequiredChild(configEnvioElement, "email");
			String assuntoPersonalizado = XMLUtils.getContentChildAsString(emailElement, "assunto");
			String mensagemPersonalizado = XMLUtils.getContentChildAsString(emailElement, "mensagem");
			Element parceirosElement = XMLUtils.getRequiredChild(configEnvioElement, "parceiros");
			Collection<Element> parceiros = parceirosElement.getChildren();
			for (Element parceiroElement : parceiros) {
				BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiroElement, "codParc");
				String email = XMLUtils.getRequiredAttributeAsString(parceiroElement, "email");
				// Overwrites the shared filter on each pass, so every report contains only that
				// partner's events. The filter end, which buildDiagramSource moves to
				// 23:59:59.999, stays the same on later passes because moving it again changes
				// nothing.
				params.codParc = codParc;
				SessionFile sessionFile = buildRelatorio(dwfEntityFacade, params, "P",
						((AuthenticationInfo) ctx.getAutentication()).getUserID());

				String assunto = null;
				if (assuntoPersonalizado == null) {
					assunto = String.format("Relatório (%s)", new Object[] { sessionFile.getName() });
				} else {
					assunto = assuntoPersonalizado;
				}
				String mensagem = null;
				if (mensagemPersonalizado == null) {
					mensagem = String.format(
							"Segue em anexo o relatório (%s) gerado dia %s às %s.",
							new Object[] { sessionFile.getName(), TimeUtils.getNow("dd/MM/yyyy"),
									TimeUtils.getNow("HH:mm:ss") });
				} else {
					mensagem = mensagemPersonalizado;
				}
				// Each partner gets a separate queued message with its own attachment. If any
				// partner fails, the exception leaves the loop and the transaction is marked for
				// rollback.
				enviarRelatorioEmail(email, assunto, mensagem, sessionFile);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the bundled JRXML layout as a session file under a key "ARQUIVO<id>", sent as <chave
	 * valor>. Unlike imprimirAgendas, it does not register the file with the temporary-file
	 * cleaner. The stream is closed quietly in finally, even when loading failed.
	 */
	public void downloadTemplate(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		InputStream templateStream = null;
		try {
			hnd = JapeSession.open();
			String chave = "ARQUIVO" + UIDGenerator.getNextID();

			templateStream = TemplateResource.class.getResourceAsStream(AGENDA_TEMPLATE_JRXML);
			SessionFile sessionFile = SessionFile.createSessionFile(AGENDA_TEMPLATE_JRXML, "text/jrxml",
					IOUtils.toByteArray(templateStream));
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chave, sessionFile);
			Element chaveElement = new Element("chave");
			chaveElement.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			IOUtils.closeQuietly(templateStream);
			JapeSession.close(hnd);
		}
	}

	/**
	 * start and end are required timestamps. An explicit <users> list takes priority; without it,
	 * the users come from the saved list named by resourceIdListaUsuarios, plus the logged user
	 * when mostraUsuarioLogado is true. The optional <filter> supplies the partner, PAP, order and
	 * contract codes, and a <projetos> list whose children hold NUFAP numbers in their text.
	 */
	private DiagramParam buildDiagramParam(ServiceContext ctx) throws Exception {
		DiagramParam params = new DiagramParam();

		Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		params.filterStart = XMLUtils.getRequiredAttributeAsTimestamp(parameters, "start");
		params.filterEnd = XMLUtils.getRequiredAttributeAsTimestamp(parameters, "end");

		boolean mostraUsuarioLogado = XMLUtils.getAttributeAsBoolean(parameters,
				"mostraUsuarioLogado");
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		Element usuariosElem = parameters.getChild("users");

		if (usuariosElem != null) {
			for (Element usuario : (List<Element>) usuariosElem.getChildren("user")) {
				params.listaCodUsu.add(XMLUtils.getAttributeAsBigDecimal(usuario, "code"));
			}
		} else {
			params.listaCodUsu = getListaUsuarios(EntityFacadeFactory.getDWFFacade(),
					codUsuLogado,
					XMLUtils.getRequiredAttributeAsString(parameters, "resourceIdListaUsuarios"),
					mostraUsuarioLogado);
		}
		// Returns null before any query is built. buildDiagramSource needs at least one user,
		// because with none its appended user clause would be only a closing parenthesis.
		if (params.listaCodUsu.isEmpty()) {
			return null;
		}
		Element filterElement = parameters.getChild("filter");
		if (filterElement != null) {
			params.codParc = XMLUtils.getAttributeAsBigDecimal(filterElement, "CODPARC");
			params.codPap = XMLUtils.getAttributeAsBigDecimal(filterElement, "CODPAP");
			params.numOs = XMLUtils.getAttributeAsBigDecimal(filterElement, "NUMOS");
			params.numContr = XMLUtils.getAttributeAsBigDecimal(filterElement, "NUMCONTRATO");

			Element projetosElement = filterElement.getChild("projetos");
			if (projetosElement != null) {
				for (Element projeto : (List<Element>) projetosElement.getChildren()) {
					BigDecimal nuFap = XMLUtils.getContentAsBigDecimal(projeto);
					// A child whose content gives no number is skipped, so it does not add a null
					// to the NUFAP IN clause.
					if (nuFap != null) {
						params.faps.add(nuFap);
					}
				}
			}
		}
		return params;
	}

	/**
	 * Opens its own session and JDBC wrapper with macro translation on. It creates one lane per
	 * requested user, in list order, and fills them from the two queries. The wrapper and session
	 * are closed in finally, but only the results are caught nowhere here: any exception goes to
	 * the caller.
	 */
	private TimeLineDiagramSource buildDiagramSource(DiagramParam diagramParams) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		TimeLineDiagramSource diagram = new TimeLineDiagramSource();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.setTranslateMacros(true);
			jdbc.setMaxRows(-1);

			NativeSql queEventos = new NativeSql(jdbc, getClass(), "AgendaRecursosSPBean_queEventos.sql");
			queEventos.setReuseStatements(true);
			queEventos.setNamedParameter("DHINICIAL", diagramParams.filterStart);
			queEventos.setNamedParameter("DHFINAL", diagramParams.filterEnd);

			// Concatenates the user codes into the SQL text, for example "AND EAG.CODUSU IN (5, 7)
			// " for users 5 and 7. The codes are BigDecimal values, so they are written without
			// quotes.
			StringBuffer whereUsers = new StringBuffer();
			for (BigDecimal codUsu : diagramParams.listaCodUsu) {
				if (whereUsers.length() == 0) {
					whereUsers.append("AND EAG.CODUSU IN (");
				} else {
					whereUsers.append(", ");
				}
				whereUsers.append(codUsu);

				// Each requested user is loaded to get NOMEUSU for the lane, and the lane id is
				// the user code as text. Later rows find their lane through that id.
				DynamicVO usuVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
						new Object[] { codUsu });

				TimeLineDiagramSource.TimeLineLane l = new TimeLineDiagramSource.TimeLineLane(
						codUsu.toString());

				l.setProperty("CODUSU", codUsu.toString());
				l.setProperty("NOMEUSU", usuVo.asString("NOMEUSU"));
				l.setProperty("COLOR", "0x0000FF");
				l.setProperty("CONFLICTCOLOR", "0xFF0000");
				// The lane is flagged with "S" when the user's calendar synchronization is not up
				// to date, and with "N" otherwise.
				l.setProperty("CONNECTIONPROBLEM",
						!SincronizadorAgendaUtil.sincronizacaoEmDia(codUsu) ? "S" : "N");
				l.setDescription(usuVo.asString("NOMEUSU"));

				diagram.addLane(l);
			}

			whereUsers.append(") ");
			queEventos.appendSql(whereUsers.toString());

			// Each optional filter enables the matching commented block of the SQL file by name
			// and binds its parameter. The recurring query below has no PAP filter.
			if (diagramParams.codParc != null) {
				queEventos.removeSQLComment("FILTRO_PARC");
				queEventos.setNamedParameter("CODPARC", diagramParams.codParc);
			}
			if (diagramParams.codPap != null) {
				queEventos.removeSQLComment("FILTRO_PAP");
				queEventos.setNamedParameter("CODPAP", diagramParams.codPap);
			}
			if (diagramParams.numOs != null) {
				queEventos.removeSQLComment("FILTRO_OS");
				queEventos.setNamedParameter("NUMOS", diagramParams.numOs);
			}
			if (diagramParams.numContr != null) {
				queEventos.removeSQLComment("FILTRO_CONTRATO");
				queEventos.setNamedParameter("NUMCONTRATO", diagramParams.numContr);
			}
			if ((diagramParams.faps != null) && (!diagramParams.faps.isEmpty())) {
				queEventos.appendSql(" AND ").appendSql(
						SQLUtils.buildINClauseByValues("EAG.NUFAP", diagramParams.faps));
			}
			// Used only as a set of keys, and all its values are null.
			Map<String, Object> recorrentesModificadas = new HashMap();
			ResultSet rsQueEventos = queEventos.executeQuery();
			while (rsQueEventos.next()) {
				// A row with NUEVENTOPAI is a stored change to one occurrence of a recurring
				// event. Its key is recorded before the cancelled check, so a cancelled occurrence
				// still hides the generated one and shows nothing.
				if (rsQueEventos.getBigDecimal("NUEVENTOPAI") != null) {
					recorrentesModificadas.put(buildChaveRecorrente(rsQueEventos), null);
				}
				if ("S".equals(rsQueEventos.getString("CANCELADO"))) {
					continue;
				}
				// This relies on the row's user already having a lane, which holds while the
				// appended IN clause keeps the rows to the listed users.
				String laneId = rsQueEventos.getBigDecimal("CODUSU").toString();
				TimeLineDiagramSource.TimeLineLane l = diagram.getLane(laneId);
				Timestamp start = rsQueEventos.getTimestamp("DHINICIO");
				Timestamp end = rsQueEventos.getTimestamp("DHFINAL");

				TimeLineDiagramSource.TimeLineTask t = buildTimeLineTask(rsQueEventos, start, end,
						"S".equals(rsQueEventos.getString("DIATODO")));
				// ESTATICO marks events read from the table, and DINAMICO marks occurrences
				// computed from a rule.
				t.setProperty("TIPO", "ESTATICO");
				l.addTask(t);
			}
			NativeSql queEventosRecorrentes = new NativeSql(jdbc, getClass(),
					"AgendaRecursosSPBean_queEventosRecorrentes.sql");
			queEventosRecorrentes.setReuseStatements(true);

			// This query has no date parameters: the date range is applied when each rule is
			// expanded below.
			queEventosRecorrentes.appendSql(" AND ").appendSql(
					SQLUtils.buildINClauseByValues("EAG.CODUSU", diagramParams.listaCodUsu));
			if (diagramParams.codParc != null) {
				queEventosRecorrentes.removeSQLComment("FILTRO_PARC");
				queEventosRecorrentes.setNamedParameter("CODPARC", diagramParams.codParc);
			}
			if (diagramParams.numOs != null) {
				queEventosRecorrentes.removeSQLComment("FILTRO_OS");
				queEventosRecorrentes.setNamedParameter("NUMOS", diagramParams.numOs);
			}
			if (diagramParams.numContr != null) {
				queEventosRecorrentes.removeSQLComment("FILTRO_CONTRATO");
				queEventosRecorrentes.setNamedParameter("NUMCONTRATO", diagramParams.numContr);
			}
			if ((diagramParams.faps != null) && (!diagramParams.faps.isEmpty())) {
				queEventosRecorrentes.appendSql(" AND ").appendSql(
						SQLUtils.buildINClauseByValues("EAG.NUFAP", diagramParams.faps));
			}
			// move the filter end to the last millisecond of its day
			GregorianCalendar gregCal = new GregorianCalendar();
			gregCal.setTime(diagramParams.filterEnd);
			gregCal.set(Calendar.HOUR_OF_DAY, 23);
			gregCal.set(Calendar.MINUTE, 59);
			gregCal.set(Calendar.SECOND, 59);
			gregCal.set(Calendar.MILLISECOND, 999);

			// For example, an end at 14:00 becomes 23:59:59.999 of the same day, so occurrences
			// later on the last day are included. This changes the caller's DiagramParam.
			// buildRelatorio reads filterEnd afterwards and so passes the moved value as DTFIN,
			// while the stored-events query already ran with the original end.
			diagramParams.filterEnd = new Timestamp(gregCal.getTime().getTime());
			ResultSet rsQueEventosRecorrentes = queEventosRecorrentes.executeQuery();
			while (rsQueEventosRecorrentes.next()) {
				BigDecimal codUsu = rsQueEventosRecorrentes.getBigDecimal("CODUSU");
				BigDecimal nuEvento = rsQueEventosRecorrentes.getBigDecimal("NUEVENTO");

				String laneId = codUsu.toString();
				TimeLineDiagramSource.TimeLineLane l = diagram.getLane(laneId);
				// A lane is created here only when the user has none. It gets a different color
				// and lacks the NOMEUSU, CONFLICTCOLOR and CONNECTIONPROBLEM properties that the
				// requested-user lanes carry.
				if (l == null) {
					l = new TimeLineDiagramSource.TimeLineLane(laneId);
					l.setProperty("CODUSU",
							rsQueEventosRecorrentes.getBigDecimal("CODUSU").toString());
					l.setProperty("COLOR", "0xFF0000");
					l.setDescription(rsQueEventosRecorrentes.getString("NOMEUSU"));
					diagram.addLane(l);
				}
				// The time zone is stripped from the iCalendar text before the rule is expanded
				// into concrete periods between the filter start and the moved filter end.
				String icalExp = ICalendarUtils
						.removerTimeZone(rsQueEventosRecorrentes.getString("ICALEXP"));
				Collection<ICalendarUtils.CalculatedPeriod> eventosCalculados = ICalendarUtils
						.calculateRecurrence(icalExp, diagramParams.filterStart,
								diagramParams.filterEnd);

				for (ICalendarUtils.CalculatedPeriod calcPeriod : eventosCalculados) {
					java.util.Date periodStart = calcPeriod.getDtStart();
					java.util.Date periodEnd = calcPeriod.getDtEnd();

					// The key uses the definition's own NUEVENTO and the occurrence start, so it
					// equals a stored row's key built from NUEVENTOPAI and DHINICIOPAI only when
					// the starts match exactly. User 5, event 42 and an occurrence at t produce
					// "codusu5nuevento42time<t>".
					if (recorrentesModificadas
							.containsKey(buildChaveRecorrente(codUsu, nuEvento, periodStart))) {
						continue;
					}
					TimeLineDiagramSource.TimeLineTask t = buildTimeLineTask(
							rsQueEventosRecorrentes, periodStart, periodEnd, calcPeriod.isAllDay());

					t.setProperty("TIPO", "DINAMICO");
					// A generated occurrence has no row of its own, so the definition's number is
					// moved to NUEVENTOPAI and NUEVENTO is removed.
					t.setProperty("NUEVENTOPAI", t.removeProperty("NUEVENTO"));

					l.addTask(t);
				}
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

		return diagram;
	}

	/**
	 * Copies the shared set of columns from the current row into a task, so both queries must
	 * return every column read here. NOMEUSU must be non-null because toString is called on it.
	 * The launcher name and DHLCTO, formatted as dd/MM/yyyy HH:mm, are set only when both
	 * CODUSULANCADOR and DHLCTO are present.
	 */
	private TimeLineDiagramSource.TimeLineTask buildTimeLineTask(ResultSet rs,
			java.util.Date start, java.util.Date end, boolean allDay) throws Exception {
		TimeLineDiagramSource.TimeLineTask t = new TimeLineDiagramSource.TimeLineTask();

		t.setDescription(rs.getString("DESCRABREV"));
		t.setStart(start);
		t.setEnd(end);
		t.setAllDay(allDay);
		t.setProperty("NUEVENTO", rs.getBigDecimal("NUEVENTO").toString());
		t.setProperty("CODUSU", rs.getBigDecimal("CODUSU").toString());
		t.setProperty("NOMEUSU", rs.getString("NOMEUSU").toString());
		t.setProperty("DESCRLONGA", rs.getString("DESCRLONGA"));
		t.setProperty("LOCALEVENTO", rs.getString("LOCALEVENTO"));
		t.setProperty("SINCRONIZAR", rs.getString("SINCRONIZAR"));
		t.setProperty("DESCRABREV", rs.getString("DESCRABREV"));
		t.setProperty("CODPARC", rs.getBigDecimal("CODPARC"));
		t.setProperty("CODPAP", rs.getBigDecimal("CODPAP"));
		t.setProperty("NOMEPARC", rs.getString("NOMEPARC"));
		t.setProperty("NUMOS", rs.getBigDecimal("NUMOS"));
		t.setProperty("NUMCONTRATO", rs.getBigDecimal("NUMCONTRATO"));
		t.setProperty("SUBOS", rs.getBigDecimal("SUBOS"));
		t.setProperty("NUFAP", rs.getBigDecimal("NUFAP"));
		t.setProperty("NUMETAPA", rs.getBigDecimal("NUMETAPA"));
		t.setProperty("NUSELECAO", rs.getBigDecimal("NUSELECAO"));
		t.setProperty("NUCURRICULO", rs.getBigDecimal("NUCURRICULO"));
		t.setProperty("CODETAPA", rs.getBigDecimal("CODETAPA"));
		t.setProperty("CONFIRMADO", rs.getString("CONFIRMADO"));

		BigDecimal usuLancador = rs.getBigDecimal("CODUSULANCADOR");
		Timestamp dhLancamento = rs.getTimestamp("DHLCTO");

		if ((usuLancador != null) & (dhLancamento != null)) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			t.setProperty("USULANCADOR", rs.getString("USULANCADOR"));
			t.setProperty("DHLCTO", sdf.format(dhLancamento));
		}
		return t;
	}

	/**
	 * Builds the timeline and flattens it into rows sorted by the grouping field and then
	 * DHINICIO. It fills either the report configured in os.relatorio.agenda.recursos or the
	 * bundled template, with the period, the grouping, the user and the model directory as
	 * parameters. It returns a PDF named "Agendas <dd/MM/yyyy>.pdf".
	 */
	@SuppressWarnings("rawtypes")
	private SessionFile buildRelatorio(EntityFacade dwfEntityFacade, DiagramParam params,
			String agruparPor, BigDecimal codUsuLogado) throws Exception {
		TimeLineDiagramSource diagram = buildDiagramSource(params);
		String campoAgrupador = "E".equals(agruparPor) ? "NOMEUSU" : "NOMEPARC";
		List<Map<String, ?>> dataSource = diagram.buildJrxmlDS(new String[] { campoAgrupador, "DHINICIO" },
				new String[] { "string", "date-time" });

		Map parametrosRelatorio = new HashMap();
		parametrosRelatorio.put("DTINI", params.filterStart);
		parametrosRelatorio.put("DTFIN", params.filterEnd);
		parametrosRelatorio.put("AGRUPA", agruparPor);
		parametrosRelatorio.put("CODUSULOGADO", codUsuLogado);
		parametrosRelatorio.put("DIR_MODELO", MGECoreParameter.getParameter("os.diretorio.modelos"));

		JasperPrint jasperPrint = null;
		BigDecimal nurel = (BigDecimal) MGECoreParameter.getParameter("os.relatorio.agenda.recursos");

		// A null parameter, or any value below zero, skips the lookup. Zero and above are used
		// only when a Relatorio with that NURFE exists; otherwise jasperPrint stays null and the
		// bundled template is used.
		if ((nurel != null) && (nurel.intValue() > -1)) {
			Collection<?> relatorios = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Relatorio", "this.NURFE = ?", new Object[] { nurel }));

			if (!relatorios.isEmpty()) {
				Report modeloImpressao = ReportManager.getInstance().getReport(nurel, dwfEntityFacade);

				jasperPrint = modeloImpressao.buildJasperPrint(parametrosRelatorio,
						new JRMapCollectionDataSource(dataSource));
			}
		}

		if (jasperPrint == null) {
			InputStream templateStream = TemplateResource.class.getResourceAsStream(AGENDA_TEMPLATE_JRXML);
			JasperReport report;
			try {
				report = JasperReportsUtils
						.compileReport(JRXmlLoader.load(templateStream));
			} finally {
				IOUtils.closeQuietly(templateStream);
			}
			jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio,
					new JRMapCollectionDataSource(dataSource));
		}

		byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
		StringBuffer nomeArquivo = new StringBuffer();
		nomeArquivo.append("Agendas ");
		nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy")).append(".pdf");

		return SessionFile.createSessionFile(nomeArquivo.toString(), "application/pdf", pdf);
	}

	/**
	 * Returns false when the order has more than one item. With exactly one item, it returns true
	 * if any of INICEXEC, HRFINAL, HRINICIAL or SOLUCAO is null. With no items, iterator().next()
	 * throws NoSuchElementException.
	 */
	private boolean podeApagaOs(EntityFacade dwfFacade, BigDecimal numOS) throws Exception {
		Collection itemVos = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", numOS));
		if (itemVos.size() > 1) {
			return false;
		}
		DynamicVO itemVo = (DynamicVO) itemVos.iterator().next();
		boolean pode = itemVo.getProperty("INICEXEC") == null;
		pode = pode || (itemVo.getProperty("HRFINAL") == null);
		pode = pode || (itemVo.getProperty("HRINICIAL") == null);
		return (pode = pode || (itemVo.getProperty("SOLUCAO") == null));
	}

	/**
	 * Hands the whole request body to AgendaRecursosHelper.cancelarEvento, after putting the
	 * caller's code into the session as usuario_logado while the helper runs. Failures mark the
	 * transaction for rollback.
	 */
	public void cancelarEvento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JapeSession.putProperty("usuario_logado", codUsuLogado);
			AgendaRecursosHelper agendaRecursoHelper = new AgendaRecursosHelper();
			agendaRecursoHelper.cancelarEvento(dwfEntityFacade, codUsuLogado, ctx.getRequestBody());
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same pattern as cancelarEvento, but it calls the helper's salvar with the request body.
	 */
	public void salvarEvento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JapeSession.putProperty("usuario_logado", codUsuLogado);
			AgendaRecursosHelper agendaRecursoHelper = new AgendaRecursosHelper();
			agendaRecursoHelper.salvar(dwfEntityFacade, codUsuLogado, ctx.getRequestBody());

		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the stage tree of the project given by the optional codProjeto as <arvore> with
	 * nested <item> elements. A node without a value object, such as the root, gets the fixed
	 * label "Etapas do Projeto" and empty ids. Every other node must have NUFAP, DESCRICAO and
	 * NUMETAPA, since each is converted with toString.
	 */
	public void montaArvoreProjetoEtapa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codProjeto = XMLUtils.getAttributeAsBigDecimal(params, "codProjeto");
			DefaultTreeNode nodeRoot = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
			Element arvore = new Element("arvore");

			arvore.addContent(nodeRoot.asXml(new DefaultTreeNode.NodeFiller() {

				public void fillElement(Element xmlElem, DefaultTreeNode node) {
					DynamicVO vo = node.getNodeVO();

					if (vo != null) {
						xmlElem.setAttribute("nufap", node.getNodeVO().getProperty("NUFAP").toString());
						xmlElem.setAttribute("descricao",
								node.getNodeVO().getProperty("DESCRICAO").toString());
						xmlElem.setAttribute("numetapa",
								node.getNodeVO().getProperty("NUMETAPA").toString());
					} else {
						xmlElem.setAttribute("nufap", "");
						xmlElem.setAttribute("descricao", "Etapas do Projeto");
						xmlElem.setAttribute("numetapa", "");
					}
				}

				public String getNodeElementName() {
					return "item";
				}
			}));
			ctx.getBodyElement().addContent(arvore);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the partner code before opening the session. It then lists that partner's negotiations
	 * from the local OrdemServicoSF bean, as one <negociacao> element per entry. The code is
	 * passed through intValue, so any decimal part is dropped, and a missing code fails inside the
	 * try on null.
	 */
	public void getNegociacoes(ServiceContext ctx) throws MGEModelException {
		Element param = ctx.getRequestBody().getChild("params");

		JapeSession.SessionHandle hnd = null;
		BigDecimal codParceiro = XMLUtils.getContentChildAsBigDecimal(param, "codParceiro");

		try {
			hnd = JapeSession.open();

			OrdemServicoSFLocalHome localHome = (OrdemServicoSFLocalHome) ServiceLocator
					.getHome("ejb/OrdemServicoSFLocal", OrdemServicoSFLocalHome.class);

			Collection negociacoes = localHome.create((AuthenticationInfo) ctx.getAutentication())
					.getNegociacoes(codParceiro.intValue());

			Element respostaElem = new Element("negociacoes");
			Iterator iterator = negociacoes.iterator();
			while (iterator.hasNext()) {
				NegociacaoVO negociacao = (NegociacaoVO) iterator.next();
				Element elem = new Element("negociacao");
				XMLUtils.setAttibuteValue(elem, "codNatureza", negociacao.codNatureza);
				XMLUtils.setAttibuteValue(elem, "codProjeto", negociacao.codProjeto);
				XMLUtils.setAttibuteValue(elem, "numNegociacao", negociacao.numNegociacao);
				XMLUtils.setAttibuteValue(elem, "totalNegociado", negociacao.totalNegociado);
				XMLUtils.setAttibuteValue(elem, "codCenCus", negociacao.codCenCus);
				XMLUtils.setAttibuteValue(elem, "numContrato", negociacao.numContrato);
				XMLUtils.setAttibuteValue(elem, "ambiente", negociacao.ambiente);
				XMLUtils.setAttibuteValue(elem, "dscNatureza", negociacao.dscNatureza);
				XMLUtils.setAttibuteValue(elem, "memObservacao", negociacao.memObservacao);
				XMLUtils.setAttibuteValue(elem, "datNegociacao", negociacao.datNegociacao);
				XMLUtils.setAttibuteValue(elem, "datValidade", negociacao.datValidade);
				XMLUtils.setAttibuteValue(elem, "tipo", negociacao.tipo);
				respostaElem.addContent(elem);
			}
			ctx.getBodyElement().addContent(respostaElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a service order from a negotiation and links it to an agenda event. tipoNegociacao
	 * is read as optional, but intValue requires it. Value 2 loads a ProjetoServico, with the cost
	 * center falling back to its CabecalhoNota, and also needs numetapa. Value 1 loads a Contrato.
	 * Any other value treats the number as a CabecalhoNota. The remaining fields come from
	 * required attributes.
	 */
	public void incluirOSsimplificado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Fills the session properties (user, company, dates, VO, auth, model session) before
			// any service-order call.
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numNegociacao = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement,
					"numNegociacao");

			BigDecimal tipoNegociacao = XMLUtils.getAttributeAsBigDecimal(paramElement, "tipoNegociacao");

			BigDecimal codCenCus = null;

			Map<String, Object> params = new HashMap();
			if (tipoNegociacao.intValue() == 2) {
				DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico",
						new Object[] { numNegociacao });

				codCenCus = projetoVO.asBigDecimal("CODCENCUS");
				if (codCenCus == null) {
					codCenCus = projetoVO.asDymamicVO("CabecalhoNota").asBigDecimal("CODCENCUS");
				}
				params.put("nuFap", numNegociacao);
				params.put("nuEtapa", XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "numetapa"));
				params.put("nuNota", projetoVO.asBigDecimal("NUNOTA"));

			} else if (tipoNegociacao.intValue() == 1) {
				DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
						new Object[] { numNegociacao });

				codCenCus = contratoVO.asBigDecimal("CODCENCUS");
				params.put("numContrato", numNegociacao);

			} else {
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { numNegociacao });

				codCenCus = pedidoVO.asBigDecimal("CODCENCUS");
				params.put("nuNota", numNegociacao);
			}

			params.put("codCenCus", codCenCus);
			params.put("codParc", XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codpar"));
			params.put("codMotivo",
					XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codMotivo"));
			params.put("codProd", XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codProd"));
			params.put("codServ", XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codServ"));
			params.put("codSit", XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codStatus"));
			params.put("codUsuario",
					XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "executante"));
			params.put("prioridade", XMLUtils.getAttributeAsBigDecimal(paramElement, "prioridade"));
			params.put("classificacao",
					XMLUtils.getRequiredAttributeAsString(paramElement, "classificacao"));
			params.put("dtLimite", XMLUtils.getAttributeAsTimestamp(paramElement, "dhFinal"));
			params.put("dhPrevista", XMLUtils.getAttributeAsTimestamp(paramElement, "dhInicio"));
			params.put("descricao", XMLUtils.getRequiredContentChildAsString(paramElement, "descricao"));
			// The caller is recorded as both the responsible user and the attendant.
			params.put("codResponsavel", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			params.put("codAtendente", ((AuthenticationInfo) ctx.getAutentication()).getUserID());

			BigDecimal event = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "evento");

			MGEFrontFacade mgeFrontFacade = (MGEFrontFacade) ServiceContext.getCurrent().getHttpRequest()
					.getAttribute(MGEFrontFacade.class.getName());

			// The service-order bean is reached through the module facade stored as a request
			// attribute. Its handle gives the EJB object, whose current item after creation
			// supplies the new order and item numbers.
			Handle handle = mgeFrontFacade.getModuleFacade(OrdemServicoSFHome.class).getHandle();
			OrdemServicoSF  osFacade = (OrdemServicoSF) handle.getEJBObject();
			osFacade.incluirOrdemDeServico(params);
			ItemVO voItem = osFacade.getItemCorrente();
			BigDecimal numOs = voItem.numos.getData();
			BigDecimal numItem = voItem.numitem.getData();

			// The event named by the required "evento" attribute must exist. It is updated in
			// place with the new order number as NUMOS and the item number as SUBOS.
			PersistentLocalEntity evento = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { event });
			DynamicVO voEvento = (DynamicVO) evento.getValueObject();
			voEvento.setProperty("NUMOS", numOs);
			voEvento.setProperty("SUBOS", numItem);
			evento.setValueObject((EntityVO) voEvento);

			osFacade.getOrdemServico(numOs.intValue(), numItem.intValue(), true);
			Element ordemServico = new Element("ordemServico");
			XMLUtils.setAttibuteValue(ordemServico, "NUMOS", numOs);
			XMLUtils.setAttibuteValue(ordemServico, "SUBOS", numItem);
			ctx.getBodyElement().addContent(ordemServico);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queues the mail rather than sending it. It creates the attachment, then a pending queue
	 * entry with up to 3 send attempts, and then the link between them. This order is needed
	 * because the link takes CODFILA and NUANEXO from the value objects the first two creations
	 * return.
	 */
	private void enviarRelatorioEmail(String email, String assunto, String mensagem,
			SessionFile relatorio) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// The parameter must hold a Boolean. When it is true, the current user is stored as
			// sender (CODUSUREMET) on the queue entry.
			boolean useReplyTo = ((Boolean) MGECoreParameter
					.getParameter("mge.responder.email.usuario.logado")).booleanValue();

			DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
			anexoVO.setProperty("NOMEARQUIVO", relatorio.getName());
			anexoVO.setProperty("TIPO", relatorio.getContentType());
			anexoVO.setProperty("ANEXO", relatorio.get());

			PersistentLocalEntity anexoEntity = dwfEntityFacade
					.createEntity("AnexoMensagem", (EntityVO) anexoVO);
			anexoVO = (DynamicVO) anexoEntity.getValueObject();

			DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			filaVO.setProperty("EMAIL", email.trim());
			filaVO.setProperty("CODCON", BigDecimal.ZERO);
			filaVO.setProperty("CODMSG", null);
			filaVO.setProperty("STATUS", "Pendente");
			filaVO.setProperty("TIPOENVIO", "E");
			filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
			filaVO.setProperty("ASSUNTO", assunto);
			filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
			if (useReplyTo) {
				filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
			}
			PersistentLocalEntity filaEntity = dwfEntityFacade
					.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			filaVO = (DynamicVO) filaEntity.getValueObject();

			DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", filaVO.asBigDecimal("CODFILA"));
			anexoPorMsgVO.setProperty("NUANEXO", anexoVO.asBigDecimal("NUANEXO"));

			dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Must run after JapeSession.open, since it stores the properties in the open session. It
	 * loads the caller's Usuario for the company code and records the current timestamp, today's
	 * date and the model session of the authentication.
	 */
	private void setupContext(AuthenticationInfo authInfo) throws Exception {
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

		JapeSession.putProperty("usuario_logado", authInfo.getUserID());
		JapeSession.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSession.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSession.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSession.putProperty("usuarioVO", usuVO);
		JapeSession.putProperty("authInfo", authInfo);
		JapeSession.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}

	/**
	 * Container callback. It stores the context that the rollback calls depend on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * No state to restore. Only the context is kept, and the container sets it again.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Mutable filter carrier passed from buildDiagramParam down to the queries. filterEnd is moved
	 * by buildDiagramSource, and codParc is replaced for each partner in enviarAgendasEmail. faps
	 * starts empty. listaCodUsu starts empty and is replaced outright when the users come from the
	 * saved configuration.
	 */
	private class DiagramParam {
		Timestamp filterStart;
		Timestamp filterEnd;
		BigDecimal codParc;
		BigDecimal codPap;
		BigDecimal numOs;
		BigDecimal numContr;
		Collection<BigDecimal> faps = new ArrayList();
		Collection<BigDecimal> listaCodUsu = new ArrayList();

		private DiagramParam() {}
	}
}
