/*
 * Builds a project-schedule XML document from a tree of project stages, and writes an edited stage
 * tree back to the stage records. process opens one JDBC session and writes the project header and
 * the extended-attribute declarations. It then loads per-stage time sums and the latest baseline,
 * and walks the tree with buildEtapa. buildEtapa emits Task elements and, for leaf stages, gathers
 * Recurso and Assignment objects in recursos; these are emitted last as Resources and Assignments.
 * sincronizarComProject runs NodeVisitorProject over a tree to fill etapas and etapasVisitadas,
 * deletes stored stages missing from the tree, clears the FAP's predecessor rows and saves each
 * collected stage. recursos, etapas, etapasVisitadas and lineID are only initialised in the
 * constructor, so a second call on the same instance adds to what the first left.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.TreeNavigator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ProjectBuilder {

	/**
	 * FieldID values of the two extended duration attributes. buildCamposAdicionais declares them
	 * on the project, and montaCampoAdicionalDuracao repeats them on each task so the per-task
	 * values attach to those declarations.
	 */
	private static final String ID_CP_ADICIONAL_NAO_CONFORMIDADE = "188743783";
	private static final String ID_CP_ADICIONAL_SERVICOS_COMPLEMENTARES = "188743784";
	/**
	 * Maps the TIPO code stored on a predecessor record to the Type value written in its
	 * PredecessorLink. It is filled once in the static block and only read afterwards.
	 */
	private static Map tiposPredecessoras;
	static {
		tiposPredecessoras = new HashMap();
		tiposPredecessoras.put("TT", "0");
		tiposPredecessoras.put("TI", "1");
		tiposPredecessoras.put("II", "3");
	}

	/**
	 * Stage value objects gathered by NodeVisitorProject during sincronizarComProject and saved in
	 * order at its end. This field is package-visible and is not cleared between calls.
	 */
	Collection etapas;
	/**
	 * Highest baseline sequence for the FAP, or null when the FAP has none. baseLines is loaded
	 * only when this is set, and buildEtapa asks createTaskBaseLine for a Baseline only in that
	 * case.
	 */
	private BigDecimal baseLineSeq;
	/**
	 * FAP number of the current synchronisation. It is set before the tree walk because the
	 * visitor reads it for every node.
	 */
	private BigDecimal nuFap;
	private EntityFacade dwfEntityFacade;

	private Map<BigDecimal, DynamicVO> baseLines;
	/**
	 * Node ids seen by the visitor, mapped to TRUE when a stage with that import key already
	 * existed and to FALSE otherwise. Only the keys are tested when deciding which stored stages
	 * to delete.
	 */
	private Map etapasVisitadas;
	/**
	 * Minutes spent per stage number on items with COBRAR 'N' and RETRABALHO 'S'.
	 * montaExecucaoPorClassificacao rebuilds it, and it must be filled before buildEtapa reads it,
	 * since it starts as null.
	 */
	private Map naoConformidadesPorEtapa;

	/**
	 * Resources keyed by the user's CODUSU, each holding its assignments. buildEtapa fills it, and
	 * process turns it into Resource and Assignment elements at the end. Because it is a HashMap,
	 * its iteration order, and so the resource ID numbering, is not defined.
	 */
	private Map recursos;

	/**
	 * Minutes spent per stage number on items with COBRAR 'S' and RETRABALHO 'N'. It is filled
	 * alongside naoConformidadesPorEtapa.
	 */
	private Map servicoComplementarPorEtapa;

	/**
	 * Running counter that gives every Task a sequential ID across the whole tree. It is
	 * incremented before a stage's children are built, so a parent gets a lower ID than its
	 * descendants.
	 */
	private int lineID;

	public ProjectBuilder(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.recursos = new HashMap();
		this.etapasVisitadas = new HashMap();
		this.etapas = new ArrayList();
	}

	/**
	 * Runs the export in one JDBC session, which the finally block closes whether or not an
	 * exception is thrown. The order matters: the time-sum maps and baselines must be loaded
	 * before any stage is built, and resources can only be written after every stage has
	 * registered its assignments.
	 */
	public String process(DefaultTreeNode nodeRoot) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element project = new Element("Project");
			// The root node id is used both in the project name and as the FAP number in every
			// query below.
			project.addContent(createElementContent("Name", "Projeto Nr. " + nodeRoot.getTreeId()));
			project.addContent(createElementContent("DefaultFixedCostAccrual", "3"));
			project.addContent(createElementContent("ScheduleFromStart", "1"));
			project.addContent(createElementContent("ProjectExternallyEdited", "0"));

			buildCamposAdicionais(project);

			// pesquisa as datas inicial e final para a FAP do projeto
			final PreparedStatement ps = jdbcWrapper
					.getPreparedStatement("SELECT MIN(DTCEDOINIPREV), MAX(DTCEDOFIMPREV) FROM TCSFET WHERE NUFAP = ?");
			ps.setBigDecimal(1, nodeRoot.getTreeId());
			final ResultSet rs = ps.executeQuery();
			// MIN and MAX without GROUP BY return one row, so the null check is what catches a FAP
			// with no stages or no forecast dates and stops the export with an error.
			if (rs.next()) {
				final Timestamp startDate = rs.getTimestamp(1);
				final Timestamp finishDate = rs.getTimestamp(2);
				if (startDate == null || finishDate == null) {
					throw new IllegalArgumentException(
							"Data inicial e Data final do projeto devem ser informadas!");
				}
				project.addContent(createElementContent("StartDate", convertTimestampToProject(startDate)));
				project.addContent(createElementContent("FinishDate", convertTimestampToProject(finishDate)));
			}

			// Receives the FAP number, so the two maps hold sums for every stage of this project
			// before any Task is built.
			montaExecucaoPorClassificacao(jdbcWrapper, nodeRoot.getTreeId());

			final Element tasks = new Element("Tasks");

			final Collection etapas = nodeRoot.getChildren();
			// Baselines are loaded once here and looked up per stage by NUMETAPA in
			// createTaskBaseLine.
			baseLineSeq = getCurrentBaseLineSeq(jdbcWrapper, nodeRoot.getTreeId());
			if (baseLineSeq != null) {
				baseLines = getTasksBaseLines(nodeRoot.getTreeId(), baseLineSeq);
			}
			// Each top-level child starts at outline level 1 with no parent outline number.
			// buildEtapa recurses into deeper levels itself.
			Iterator ite = etapas.iterator();
			while (ite.hasNext()) {
				final DefaultTreeNode node = (DefaultTreeNode) ite.next();
				final EtapaProjetoVO vo = (EtapaProjetoVO) node.getNodeVO();
				buildEtapa(tasks, node, null, 1);
			}

			project.addContent(tasks);

			final Element resources = new Element("Resources");
			final Element assignments = new Element("Assignments");

			int cont = 0;
			int assingnmentID = 0;
			// Resources are numbered from 1 upward in map iteration order, while each one's UID is
			// the user code string.
			Iterator ite1 = this.recursos.entrySet().iterator();
			while (ite1.hasNext()) {
				Map.Entry entry = (Map.Entry) ite1.next();
				Recurso recurso = (Recurso) entry.getValue();

				final Element resourceEle = createResourceDefault();

				// The CODUSU string set here is repeated as ResourceUID on each of this resource's
				// assignments.
				resourceEle.addContent(createElementContent("UID", recurso.idRecurso));
				resourceEle.addContent(createElementContent("ID", Integer.toString(++cont)));
				resourceEle.addContent(createElementContent("Name", recurso.nomeRecusto));
				resourceEle.addContent(createElementContent("PeakUnits", recurso.peakUnits));
				resourceEle.addContent(createElementContent("MaxUnits", "1"));

				resources.addContent(resourceEle);

				Iterator ite2 = recurso.assignments.iterator();
				while (ite2.hasNext()) {
					Assignment assignment = (Assignment) ite2.next();

					Element assignmentEle = createAssignmentDefault();

					// Keeps counting across resources, so assignment UIDs are unique in the
					// project.
					assingnmentID++;
					assignmentEle.addContent(createElementContent("UID", Integer.toString(assingnmentID)));
					assignmentEle.addContent(createElementContent("TaskUID", assignment.taskID));
					assignmentEle.addContent(createElementContent("ResourceUID", recurso.idRecurso));
					assignmentEle.addContent(createElementContent("Units", assignment.units));
					// Work and RegularWork carry the same planned share. ActualWork and
					// RemainingWork come from the time sums worked out per team member in
					// buildEtapa.
					assignmentEle.addContent(
							createElementContent("Work", convertValue(TimeUtils.minutes2Time(assignment.work))));
					assignmentEle.addContent(createElementContent("RegularWork",
							convertValue(TimeUtils.minutes2Time(assignment.work))));
					assignmentEle.addContent(createElementContent("ActualWork",
							convertValue(TimeUtils.minutes2Time(assignment.actualWork))));
					assignmentEle.addContent(createElementContent("RemainingWork",
							convertValue(TimeUtils.minutes2Time(assignment.remainingWork))));

					assignments.addContent(assignmentEle);
				}
			}

			project.addContent(resources);
			project.addContent(assignments);

			// The root is serialised as ISO-8859-1 text by elementWriter, and the finally block
			// still closes the session after return.
			return elementWriter(project);
		} catch (Exception e) {
			throw e;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Order matters here. The walk first fills etapas and etapasVisitadas, then stored stages
	 * absent from the tree are removed, then every predecessor row of the FAP is deleted. Only
	 * after that are the collected stages written, so the deletions see only rows that existed
	 * before this call.
	 */
	public void sincronizarComProject(BigDecimal nuFap, DefaultTreeNode nodeRootProject) throws Exception {
		this.nuFap = nuFap;

		final TreeNavigator navigator = new TreeNavigator(new NodeVisitorProject());
		navigator.navigate(nodeRootProject);

		final FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", nuFap);
		final Collection etapasSistema = dwfEntityFacade.findByDynamicFinder(finder);
		Iterator ite = etapasSistema.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			// A stored stage survives when its NUMETAPA is among the visited node ids, whichever
			// of TRUE or FALSE was recorded for it.
			if (!etapasVisitadas.containsKey(vo.getProperty("NUMETAPA"))) {
				entity.remove();
			}
		}

		final FinderWrapper finderPred = new FinderWrapper("EtapaPredecessora", "this.NUFAP = ?", nuFap);
		final Collection predecessoras = dwfEntityFacade.findByDynamicFinder(finderPred);
		// Every predecessor record of the FAP is removed, with no filter.
		Iterator ite1 = predecessoras.iterator();
		while (ite1.hasNext()) {
			PersistentLocalEntity entity = (PersistentLocalEntity) ite1.next();
			entity.remove();
		}

		Iterator ite2 = this.etapas.iterator();
		while (ite2.hasNext()) {
			EtapaProjetoVO vo = (EtapaProjetoVO) ite2.next();
			saveOrUpdateEtapa(vo);
		}
	}

	/**
	 * Declares the two duration extended attributes once at project level, each with its field
	 * name and alias.
	 */
	private void buildCamposAdicionais(Element project) {
		Element attributeNaoConformidade = new Element("ExtendedAttribute");
		attributeNaoConformidade.addContent(createElementContent("FieldID", ID_CP_ADICIONAL_NAO_CONFORMIDADE));
		attributeNaoConformidade.addContent(createElementContent("FieldName", "Duração1"));
		attributeNaoConformidade.addContent(createElementContent("Alias", "Não Conformidades"));

		Element extendedAttributes = new Element("ExtendedAttributes");
		extendedAttributes.addContent(attributeNaoConformidade);

		Element attributeServicosComplementares = new Element("ExtendedAttribute");
		attributeServicosComplementares.addContent(createElementContent("FieldID", ID_CP_ADICIONAL_SERVICOS_COMPLEMENTARES));
		attributeServicosComplementares.addContent(createElementContent("FieldName", "Duração2"));
		attributeServicosComplementares.addContent(createElementContent("Alias", "Serviços Complementares"));
		extendedAttributes.addContent(attributeServicosComplementares);

		project.addContent(extendedAttributes);
	}

	/**
	 * Builds a stage's children first, recursively, so child Task elements are appended to tasks
	 * before their parent's element, even though the parent took its ID first. The outline number
	 * joins NUMSEQ values with dots: a stage with NUMSEQ 3 under a top-level stage with NUMSEQ 2
	 * gets 2.3 at level 2. Only leaf stages get duration, dates, assignments and the extra
	 * duration attributes.
	 */
	private void buildEtapa(Element tasks, DefaultTreeNode node, String outlineNumber, int outlineLevel) throws Exception {
		final EtapaProjetoVO vo = (EtapaProjetoVO) node.getNodeVO();
		final Collection etapas = node.getChildren();
		final int localLineID = ++lineID;

		outlineNumber = (outlineNumber == null) ? vo.getNUMSEQ().toString()
				: (outlineNumber + "." + vo.getNUMSEQ().toString());

		int cont = 0;
		Iterator ite = etapas.iterator();
		while (ite.hasNext()) {
			DefaultTreeNode nodeTask = (DefaultTreeNode) ite.next();
			buildEtapa(tasks, nodeTask, outlineNumber, outlineLevel + 1);
		}

		final Element task = createTaskDefault();
		if (vo != null) {
			String taskUID = vo.getNUMETAPA().toString();

			double perExec = 0.0;
			int qtdDias = 0;
			int totalMinutosEtapa = 0;
			boolean ehFolha = false;
			// A stage is a leaf when its node has no children. Its minutes are VALOR plus
			// VLRSUPLEMENTADOREA minus VLRSUPLEMENTAREA, each converted by TimeUtils.time2Minutes
			// first, with a null supplement counted as zero.
			if (etapas.isEmpty()) {
				totalMinutosEtapa = TimeUtils.time2Minutes(vo.getVALOR()).intValue()
						+ TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(vo.getVLRSUPLEMENTADOREA())).intValue()
						- TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(vo.getVLRSUPLEMENTAREA())).intValue();
				ehFolha = true;
			}

			// Non-leaf stages keep 0 minutes here, so their Work and RegularWork are the zero
			// duration.
			final BigDecimal vlrEtapa = TimeUtils.minutes2Time(totalMinutosEtapa);
			String work = convertValue(vlrEtapa);

			// UID is the stage's NUMETAPA, the value that predecessor links and assignments refer
			// to.
			task.addContent(createElementContent("UID", taskUID));
			task.addContent(createElementContent("ID", Integer.toString(localLineID)));
			task.addContent(createElementContent("Name", vo.getDESCRICAO()));
			task.addContent(createElementContent("Work", work));
			task.addContent(createElementContent("RegularWork", work));
			task.addContent(createElementContent("OutlineNumber", outlineNumber));
			task.addContent(createElementContent("OutlineLevel", String.valueOf(outlineLevel)));

			if (StringUtils.getEmptyAsNull(vo.getOBSERVACAO()) != null) {
				task.addContent(createElementContentCDATA("Notes", vo.getOBSERVACAO()));
			}

			if (ehFolha) {
				final Collection equipe = vo.getEquipeEtapa();
				// The divisor for per-person sums is at least 1, so an empty team does not divide
				// by zero. An empty team still produces no assignments, because the loop below
				// does not run.
				int qtdExecs = equipe.size() > 0 ? equipe.size() : 1;

				if (vo.getDTCEDOINIPREV() != null && vo.getDTCEDOFIMPREV() != null) {// Se não consegue obter as datas iniciais e finais não atribui
					// esforço para os recursos
					qtdDias = getDiasUteis(vo.getDTCEDOINIPREV(), vo.getDTCEDOFIMPREV());
					// With both dates present, qtdDias is the number of weekdays between them and
					// perExec is the daily load per person. Without them, both stay 0.
					perExec = calcularPerEsforcoExecutante(totalMinutosEtapa, qtdDias, qtdExecs);
				}

				int minutosAcumulados = 0;

				// Two separate queries, each in its own session. The conformity sum keeps only
				// items with COBRAR and RETRABALHO both 'N'; the general sum keeps every item with
				// TEMPGASTO above 0.
				BigDecimal minutosGastosConformidade = getTempoExecutadoConformidade(vo.getNUFAP(), vo.getNUMETAPA());
				BigDecimal minutosGastosEtapa = getTempoExecutadoGeral(vo.getNUFAP(), vo.getNUMETAPA());

				/* minutos gastos por executante */
				final int minutosRealizadosConformidadePorExecutante = (minutosGastosConformidade.intValue() / qtdExecs);
				final String actualWork = convertValue(TimeUtils.minutes2Time(minutosGastosEtapa.intValue() / qtdExecs));

				Iterator ite1 = equipe.iterator();
				while (ite1.hasNext()) {
					DynamicVO equipeEtapa = (DynamicVO) ite1.next();
					DynamicVO usuario = (DynamicVO) equipeEtapa.getProperty("Usuario");
					BigDecimal codUsu = (BigDecimal) usuario.getProperty("CODUSU");
					String nomeUsu = (String) usuario.getProperty("NOMEUSU");

					// A user on several stages gets one Recurso, created the first time it is seen
					// and reused afterwards, so all that user's assignments end up under one
					// resource.
					Recurso recurso = (Recurso) this.recursos.get(codUsu);
					if (recurso == null) {
						recurso = new Recurso(codUsu.toString(), nomeUsu);
						this.recursos.put(codUsu, recurso);
					}
					int minutosEsforcoTotalPorExecutante = 0;
					// Equal split with the remainder going to the last member. 100 minutes over 3
					// members gives 33, 33 and 34, so the shares add up exactly to the stage
					// total.
					if (!ite1.hasNext()) {
						minutosEsforcoTotalPorExecutante = totalMinutosEtapa - minutosAcumulados;
					} else {
						/* Esforço dividido igualmente para todos os executantes */
						minutosEsforcoTotalPorExecutante = totalMinutosEtapa / equipe.size();
						minutosAcumulados += minutosEsforcoTotalPorExecutante;
					}

					Assignment assignment = new Assignment();
					assignment.work = minutosEsforcoTotalPorExecutante;
					// actualWork uses the general spent time, while remainingWork subtracts only
					// the conformity share from the planned share. The three figures therefore
					// need not add up.
					assignment.actualWork = (minutosGastosEtapa.intValue() / qtdExecs);
					assignment.remainingWork = minutosEsforcoTotalPorExecutante - minutosRealizadosConformidadePorExecutante;

					assignment.taskID = taskUID;
					// The resource's PeakUnits keeps the largest perExec seen across its
					// assignments. Because it starts at 0, it is set only once a positive load
					// appears.
					if (perExec > recurso.peakUnitsAsDouble) {
						recurso.peakUnitsAsDouble = perExec;
						recurso.peakUnits = montaPeakUnits(perExec);
					}
					assignment.units = montaPeakUnits(perExec);
					recurso.addAssignment(assignment);
				}

				// Duration is qtdDias * 8 * 100 passed through convertValue; 5 weekdays give 4000
				// before conversion. A stage without both dates gets the zero value.
				task.addContent(createElementContent("Duration", convertValue(BigDecimalUtil.valueOf(qtdDias * 8 * 100))));

				// A stage missing from either map gets zero through getValueOrZero and so gets no
				// extended attribute. Only a sum whose integer part is above 0 is written.
				BigDecimal totalNaoConformidade = BigDecimalUtil
						.getValueOrZero(((BigDecimal) this.naoConformidadesPorEtapa.get(vo.getNUMETAPA())));
				if (totalNaoConformidade.intValue() > 0) {
					task.addContent(montaCampoAdicionalDuracao(taskUID, ID_CP_ADICIONAL_NAO_CONFORMIDADE,
							TimeUtils.minutes2Time(totalNaoConformidade)));
				}

				BigDecimal totalServicoComplementar = BigDecimalUtil
						.getValueOrZero(((BigDecimal) this.servicoComplementarPorEtapa.get(vo.getNUMETAPA())));
				if (totalServicoComplementar.intValue() > 0) {
					task.addContent(montaCampoAdicionalDuracao(taskUID, ID_CP_ADICIONAL_SERVICOS_COMPLEMENTARES,
							TimeUtils.minutes2Time(totalServicoComplementar)));
				}
				
				// Start is the forecast start day with the hour set to 9, and Finish below uses
				// hour 18. The minutes and seconds of the stored timestamps are kept.
				final Timestamp start = vo.getDTCEDOINIPREV();
				String dtInicial = null;
				if (start != null) {
					Calendar c = new GregorianCalendar();
					c.setTimeInMillis(start.getTime());
					c.set(Calendar.HOUR_OF_DAY, 9);
					dtInicial = convertTimestampToProject(new Timestamp(c.getTimeInMillis()));
					task.addContent(createElementContent("Start", dtInicial));
				}
				
				task.addContent(createElementContent("ActualWork", convertValue(TimeUtils.minutes2Time(minutosGastosEtapa))));
				// Once any time has been logged, ActualStart repeats the Start value and
				// RemainingWork is the planned minutes minus the conformity minutes. Otherwise the
				// full planned work remains.
				if (minutosGastosEtapa.intValue() > 0) {
					task.addContent(createElementContent("ActualStart", dtInicial));
					String tempoRestante = convertValue(TimeUtils.minutes2Time((totalMinutosEtapa-minutosGastosConformidade.intValue())));
					
					task.addContent(createElementContent("RemainingWork", tempoRestante));
				} else {
					task.addContent(createElementContent("RemainingWork", work));
				}
				
				final Timestamp finish = vo.getDTCEDOFIMPREV();
				if (finish != null) {
					Calendar c = new GregorianCalendar();
					c.setTimeInMillis(finish.getTime());
					c.set(Calendar.HOUR_OF_DAY, 18);
					final String dtFinal = convertTimestampToProject(new Timestamp(c.getTimeInMillis()));
					task.addContent(createElementContent("Finish", dtFinal));
				}

				//Obriga a utilizar data inicial e final informadas no CS
				task.addContent(createElementContent("ConstraintType", "4"));
			}

			// Predecessor links are written for every stage, leaf or not, with the predecessor's
			// NUMETAPAPRED as its UID.
			Collection predecessoras = vo.getEtapaPredecessora();
			Iterator ite1 = predecessoras.iterator();
			while (ite1.hasNext()) {
				final DynamicVO predVO = (DynamicVO) ite1.next();
				predecessorLink(task, predVO.getProperty("NUMETAPAPRED").toString(), (String) predVO.getProperty("TIPO"));
			}

			// The Baseline is optional per stage, because createTaskBaseLine returns null for
			// stages absent from the baseline.
			if (this.baseLineSeq != null) {
				final Element baseLineElement = createTaskBaseLine(vo.getNUMETAPA());
				if (baseLineElement != null) {
					task.addContent(baseLineElement);
				}
			}

			tasks.addContent(task);
		}
	}

	/**
	 * Returns the fraction of an 8-hour day each person spends when the total minutes are spread
	 * evenly over the weekdays. For example, 2400 minutes over 5 days and 2 people gives 480 per
	 * day, then 240 per person, and 240 / 60 / 8 = 0.5. Zero days returns 0, so the division is
	 * never by zero.
	 */
	private double calcularPerEsforcoExecutante(double totalMinutos, int qtdDias, int qtdExec) {
		if (qtdDias == 0) {
			return 0.0;
		}
		final double esforcoDia = totalMinutos / qtdDias;
		final double esforcoExec = esforcoDia / qtdExec;
		final double perUsoExec = esforcoExec / 60.0 / 8.0;

		return perUsoExec;
	}

	/**
	 * Sums positive TEMPGASTO over the FAP's service-order items for one stage; the flag adds the
	 * COBRAR and RETRABALHO filter. It opens and closes its own session, separate from the one
	 * process holds, and returns zero instead of null when nothing matches.
	 */
	private BigDecimal calcularTempoExecutado(BigDecimal nuFap, BigDecimal numEtapa, boolean somenteConformidade)
			throws Exception {
		BigDecimal result = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer(
					"SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE, TCSOSE OSE WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.NUMETAPA = ? AND ITE.TEMPGASTO > 0");
			if (somenteConformidade) {
				buf.append(" AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");
			}
			final PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

			ps.setBigDecimal(1, nuFap);
			ps.setBigDecimal(2, numEtapa);
			final ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getBigDecimal(1);
			}

			if (result == null) {
				result = BigDecimalUtil.ZERO_VALUE;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}

		return result;
	}

	/**
	 * Builds the string in two passes so that a literal T can sit between the date and the time
	 * results. Both passes use the JVM's default time zone.
	 */
	private String convertTimestampToProject(Timestamp timestamp) {
		/* YYYY-MM-DDTHH:mm:ss */
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final String dateToken = format.format(timestamp);
		format.applyPattern("HH:mm:ss");
		final String timeToken = format.format(timestamp);

		return dateToken + "T" + timeToken;
	}

	/**
	 * Turns a TimeUtils time value into minutes, then into the PT...H...M0S form with zero
	 * seconds. For 135 minutes this gives 2 hours and 15 leftover minutes; the minute part goes
	 * through StringUtils.stringZero with width 2.
	 */
	private String convertValue(BigDecimal value) {
		final long minutos = TimeUtils.time2Minutes(value).longValue();
		final long horas = minutos / 60;
		long min = minutos % 60;

		return "PT" + horas + "H" + StringUtils.stringZero(BigDecimalUtil.valueOf(min), 2) + "M0S";
	}

	/**
	 * Copies the parent link from NUMMODELOPAI, the four forecast timestamps, the predecessor
	 * collection and the notes from a tree node's VO onto the stage.
	 */
	private void copyProperties(EtapaProjetoVO etapaVO, DynamicVO modelo) {
		etapaVO.setNUMETAPAPAI((BigDecimal) modelo.getProperty("NUMMODELOPAI"));
		etapaVO.setDTCEDOFIMPREV((Timestamp) modelo.getProperty("DTCEDOFIMPREV"));
		etapaVO.setDTCEDOINIPREV((Timestamp) modelo.getProperty("DTCEDOINIPREV"));
		etapaVO.setDTTARDEINIPREV((Timestamp) modelo.getProperty("DTTARDEINIPREV"));
		etapaVO.setDTTARDEFIMPREV((Timestamp) modelo.getProperty("DTTARDEFIMPREV"));
		etapaVO.setEtapaPredecessora((Collection) modelo.getProperty("predecessoras"));
		etapaVO.setOBSERVACAO(modelo.asString("OBSERVACAO"));
	}

	/**
	 * Every Assignment starts from these fixed zero-cost fields. process appends the UID, task,
	 * resource, units and work values after them.
	 */
	private Element createAssignmentDefault() {
		final Element ass = new Element("Assignment");
		ass.addContent(createElementContent("ActualCost", "0"));
		ass.addContent(createElementContent("ActualOvertimeCost", "0"));
		ass.addContent(createElementContent("ActualOvertimeWork", "PT0H0M0S"));
		ass.addContent(createElementContent("ACWP", "0"));
		ass.addContent(createElementContent("Confirmed", "0"));
		ass.addContent(createElementContent("Cost", "0"));
		ass.addContent(createElementContent("CostRateTable", "0"));
		ass.addContent(createElementContent("CostVariance", "0"));
		ass.addContent(createElementContent("CV", "0"));
		ass.addContent(createElementContent("Delay", "0"));
		ass.addContent(createElementContent("Delay", "0"));
		ass.addContent(createElementContent("FinishVariance", "0"));
		ass.addContent(createElementContent("HasFixedRateUnits", "1"));
		ass.addContent(createElementContent("FixedMaterial", "0"));
		ass.addContent(createElementContent("LevelingDelay", "0"));
		ass.addContent(createElementContent("LevelingDelayFormat", "39"));
		ass.addContent(createElementContent("LinkedFields", "0"));
		ass.addContent(createElementContent("Milestone", "0"));
		ass.addContent(createElementContent("Overallocated", "0"));
		ass.addContent(createElementContent("OvertimeCost", "0"));
		ass.addContent(createElementContent("OvertimeWork", "PT0H0M0S"));
		ass.addContent(createElementContent("RemainingCost", "0"));
		ass.addContent(createElementContent("RemainingOvertimeCost", "0"));
		ass.addContent(createElementContent("RemainingOvertimeWork", "PT0H0M0S"));
		ass.addContent(createElementContent("ResponsePending", "0"));
		ass.addContent(createElementContent("StartVariance", "0"));
		ass.addContent(createElementContent("UpdateNeeded", "0"));
		ass.addContent(createElementContent("VAC", "0"));
		ass.addContent(createElementContent("WorkContour", "0"));
		ass.addContent(createElementContent("BCWS", "0"));
		ass.addContent(createElementContent("BCWP", "0"));
		ass.addContent(createElementContent("BookingType", "0"));
		ass.addContent(createElementContent("ActualWorkProtected", "PT0H0M0S"));
		ass.addContent(createElementContent("ActualOvertimeWorkProtected", "PT0H0M0S"));
		return ass;
	}

	/**
	 * Wraps a string as the text of a new element; JDOM escapes it on output.
	 */
	private Element createElementContent(String elementName, String content) {
		return new Element(elementName).addContent(content);
	}

	/**
	 * Keeps stage notes inside a CDATA section; only Notes uses this.
	 */
	private Element createElementContentCDATA(String elementName, String content) {
		return new Element(elementName).addContent(new CDATA(content));
	}

	/**
	 * Fixed fields for every Resource. process appends UID, ID, name, PeakUnits and MaxUnits after
	 * them.
	 */
	private Element createResourceDefault() {
		final Element resource = new Element("Resource");
		resource.addContent(createElementContent("Type", "1"));
		resource.addContent(createElementContent("IsNull", "0"));
		resource.addContent(createElementContent("WorkGroup", "0"));
		resource.addContent(createElementContent("MaxUnits", "1"));
		resource.addContent(createElementContent("OverAllocated", "0"));
		resource.addContent(createElementContent("CanLevel", "1"));
		resource.addContent(createElementContent("AccrueAt", "3"));
		resource.addContent(createElementContent("ActualOvertimeWork", "PT0H0M0S"));
		resource.addContent(createElementContent("RemainingOvertimeWork", "PT0H0M0S"));
		resource.addContent(createElementContent("StandardRate", "0"));
		resource.addContent(createElementContent("Cost", "0"));
		resource.addContent(createElementContent("OvertimeRate", "0"));
		resource.addContent(createElementContent("OvertimeRateFormat", "2"));
		resource.addContent(createElementContent("OvertimeCost", "0"));
		resource.addContent(createElementContent("CostPerUse", "0"));
		resource.addContent(createElementContent("ActualCost", "0"));
		resource.addContent(createElementContent("ActualOvertimeCost", "0"));
		resource.addContent(createElementContent("RemainingCost", "0"));
		resource.addContent(createElementContent("RemainingOvertimeCost", "0"));
		resource.addContent(createElementContent("CostVariance", "0"));
		resource.addContent(createElementContent("SV", "0"));
		resource.addContent(createElementContent("CV", "0"));
		resource.addContent(createElementContent("ACWP", "0"));
		resource.addContent(createElementContent("BCWS", "0"));
		resource.addContent(createElementContent("BCWP", "0"));
		resource.addContent(createElementContent("IsGeneric", "0"));
		resource.addContent(createElementContent("IsInactive", "0"));
		resource.addContent(createElementContent("IsEnterprise", "0"));
		resource.addContent(createElementContent("BookingType", "0"));
		resource.addContent(createElementContent("ActualWorkProtected", "PT0H0M0S"));
		resource.addContent(createElementContent("ActualOvertimeWorkProtected", "PT0H0M0S"));
		return resource;
	}

	/**
	 * Builds baseline 0 for a stage from the baseline record with the same NUMETAPA, using the
	 * same 9 and 18 hour start and finish and the same weekday-based duration as the live task.
	 * Work comes from the record's VALOR and is skipped when that is null. baseLines must already
	 * be loaded, which the baseLineSeq check in buildEtapa ensures.
	 */
	private Element createTaskBaseLine(BigDecimal numEtapa) {
		final DynamicVO linhaBaseEtapaVO = this.baseLines.get(numEtapa);
		if (linhaBaseEtapaVO == null) {
			return null;
		}

		final Timestamp dtIni = (Timestamp) linhaBaseEtapaVO.getProperty("DTCEDOINIPREV");
		final Timestamp dtFim = (Timestamp) linhaBaseEtapaVO.getProperty("DTCEDOFIMPREV");
		int qtdDias = 0;
		if (dtIni != null && dtFim != null) {
			qtdDias = getDiasUteis(dtIni, dtFim);
		}

		final BigDecimal work = (BigDecimal) linhaBaseEtapaVO.getProperty("VALOR");

		final Element baseLineElement = new Element("Baseline");
		baseLineElement.addContent(createElementContent("Number", "0"));
		if (dtIni != null) {
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(dtIni.getTime());
			c.set(Calendar.HOUR_OF_DAY, 9);
			baseLineElement.addContent(createElementContent("Start", convertTimestampToProject(new Timestamp(c.getTimeInMillis()))));
		}
		if (dtFim != null) {
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(dtFim.getTime());
			c.set(Calendar.HOUR_OF_DAY, 18);
			baseLineElement.addContent(createElementContent("Finish", convertTimestampToProject(new Timestamp(c.getTimeInMillis()))));
		}
		baseLineElement.addContent(createElementContent("Duration", convertValue(BigDecimalUtil.valueOf(qtdDias * 8 * 100))));
		baseLineElement.addContent(createElementContent("DurationFormat", "7"));
		if (work != null) {
			baseLineElement.addContent(createElementContent("Work", convertValue(work)));
		}
		return baseLineElement;
	}

	/**
	 * Fixed fields every Task starts with; buildEtapa appends the stage-specific ones after them.
	 */
	private Element createTaskDefault() {
		final Element task = new Element("Task");
		task.addContent(createElementContent("Type", "1"));
		task.addContent(createElementContent("IsNull", "0"));
		task.addContent(createElementContent("WorkGroup", "0"));
		task.addContent(createElementContent("MaxUnits", "1"));
		task.addContent(createElementContent("OverAllocated", "0"));
		task.addContent(createElementContent("CanLevel", "1"));
		task.addContent(createElementContent("AccrueAt", "3"));
		task.addContent(createElementContent("CanLevel", "1"));
		task.addContent(createElementContent("OvertimeWork", "PT0H0M0S"));
		task.addContent(createElementContent("ActualOvertimeWork", "PT0H0M0S"));
		task.addContent(createElementContent("RemainingOvertimeWork", "PT0H0M0S"));
		task.addContent(createElementContent("StandardRate", "0"));
		task.addContent(createElementContent("StandardRateFormat", "2"));
		task.addContent(createElementContent("Cost", "0"));
		task.addContent(createElementContent("OvertimeRate", "0"));
		task.addContent(createElementContent("OvertimeRateFormat", "2"));
		task.addContent(createElementContent("OvertimeCost", "0"));
		task.addContent(createElementContent("CostPerUse", "0"));
		task.addContent(createElementContent("ActualCost", "0"));
		task.addContent(createElementContent("ActualOvertimeCost", "0"));
		task.addContent(createElementContent("RemainingCost", "0"));
		task.addContent(createElementContent("RemainingOvertimeCost", "0"));
		task.addContent(createElementContent("WorkVariance", "0"));
		task.addContent(createElementContent("CostVariance", "0"));
		task.addContent(createElementContent("SV", "0"));
		task.addContent(createElementContent("CV", "0"));
		task.addContent(createElementContent("ACWP", "0"));
		task.addContent(createElementContent("BCWS", "0"));
		task.addContent(createElementContent("BCWP", "0"));
		task.addContent(createElementContent("IsGeneric", "0"));
		task.addContent(createElementContent("IsInactive", "0"));
		task.addContent(createElementContent("IsEnterprise", "0"));
		task.addContent(createElementContent("BookingType", "0"));
		task.addContent(createElementContent("ActualWorkProtected", "PT0H0M0S"));
		task.addContent(createElementContent("ActualOvertimeWorkProtected", "PT0H0M0S"));
		task.addContent(createElementContent("DurationFormat", "7"));
		task.addContent(createElementContent("FixedCost", "0"));
		task.addContent(createElementContent("FixedCostAccrual", "3"));
		return task;
	}

	/**
	 * Wraps the root in a Document and writes it in compact format with a two-space indent. The
	 * same ISO-8859-1 encoding is used for the XML declaration and to decode the bytes back into a
	 * String, so the two match.
	 */
	private String elementWriter(Element element) throws Exception {
		final Document doc = new Document();
		doc.addContent(element);
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		final XMLOutputter outter = new XMLOutputter();
		final Format format = Format.getCompactFormat();
		format.setEncoding("ISO-8859-1");
		format.setIndent("  ");
		outter.setFormat(format);
		outter.output(doc, bout);

		return bout.toString("ISO-8859-1");
	}

	/**
	 * Takes MAX of SEQUENCIA over TCSLBP for the FAP, which is the latest baseline sequence; a FAP
	 * without baselines yields null. The result set is closed here, but the session belongs to the
	 * caller.
	 */
	private BigDecimal getCurrentBaseLineSeq(JdbcWrapper jdbc, BigDecimal nuFAP) throws Exception {
		ResultSet rset = null;
		try {
			final StringBuffer sql = new StringBuffer();
			sql.append("SELECT MAX(SEQUENCIA)");
			sql.append(" FROM TCSLBP");
			sql.append(" WHERE NUFAP = ?");

			final NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(nuFAP);
			rset = nativeSQL.executeQuery(sql);
			BigDecimal seq = null;
			if (rset.next()) {
				seq = rset.getBigDecimal(1);
			}
			return seq;
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
	}

	/**
	 * Counts weekdays from ini to fim inclusive by stepping one calendar day at a time. Calendar
	 * numbers Sunday as 1 and Saturday as 7, so only 2 to 6 count. Monday to Friday of one week
	 * gives 5, and the last day counts only if its time of day is not earlier than ini's.
	 */
	private int getDiasUteis(Timestamp ini, Timestamp fim) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ini.getTime());

		int qtdDias = 0;
		while (cal.getTimeInMillis() <= fim.getTime()) {
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek > 1 && dayOfWeek < 7) {
				qtdDias++;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		return qtdDias;
	}

	/**
	 * Finds the FAP's stage whose CHAVEIMP equals the tree node id, returning the first match or
	 * null.
	 */
	private EtapaProjetoVO getProjetoEtapaByIdChave(BigDecimal nuFap, BigDecimal nuEtapa) throws Exception {
		EtapaProjetoVO vo = null;
		final FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? AND this.CHAVEIMP = ?",
				new Object[] { nuFap, nuEtapa });
		final Collection etapas = dwfEntityFacade.findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
		if (etapas != null && !etapas.isEmpty()) {
			vo = (EtapaProjetoVO) etapas.iterator().next();
		}
		return vo;
	}

	/**
	 * Loads the baseline records of one sequence, keyed by NUMETAPA. A later record with the same
	 * NUMETAPA replaces an earlier one.
	 */
	@SuppressWarnings("unchecked")
	private Map<BigDecimal, DynamicVO> getTasksBaseLines(BigDecimal nuFAP, BigDecimal seq) throws Exception {
		final FinderWrapper finder = new FinderWrapper("LinhaBaseEtapa", "this.NUFAP = ? and this.SEQLIBASE = ?",
				new Object[] { nuFAP, seq });
		Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		Map<BigDecimal, DynamicVO> tasks = new HashMap<BigDecimal, DynamicVO>();
		for (final DynamicVO linhaBaseEtapaVO : result) {
			tasks.put((BigDecimal) linhaBaseEtapaVO.getProperty("NUMETAPA"), linhaBaseEtapaVO);
		}
		return tasks;
	}

	private BigDecimal getTempoExecutadoConformidade(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
		return calcularTempoExecutado(nuFap, numEtapa, true);
	}

	private BigDecimal getTempoExecutadoGeral(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
		return calcularTempoExecutado(nuFap, numEtapa, false);
	}

	/**
	 * Returns the length of outLine after StringUtils deletes its dot characters.
	 */
	private int level(String outLine) {
		final StringUtils utils = new StringUtils(outLine);
		utils.deleteChars('.');
		return utils.toString().length();
	}

	/**
	 * Builds the per-task value of one of the extended duration attributes declared by
	 * buildCamposAdicionais, linked to it by fieldID and formatted by convertValue.
	 */
	private Element montaCampoAdicionalDuracao(String taskUID, String fieldID, BigDecimal value) {
		final Element extendedAttribute = new Element("ExtendedAttribute");
		extendedAttribute.addContent(createElementContent("UID", taskUID));
		extendedAttribute.addContent(createElementContent("FieldID", fieldID));
		extendedAttribute.addContent(createElementContent("Value", convertValue(value)));
		extendedAttribute.addContent(createElementContent("DurationFormat", "5"));

		return extendedAttribute;
	}

	/**
	 * Runs two grouped sums over the FAP's items and stores them per stage number. Both maps are
	 * recreated first, so each process call starts with fresh totals. A stage with no matching
	 * items has no entry.
	 */
	private void montaExecucaoPorClassificacao(JdbcWrapper jdbcWrapper, BigDecimal nuEtapa) throws Exception {
		naoConformidadesPorEtapa = new HashMap();
		servicoComplementarPorEtapa = new HashMap();

		PreparedStatement ps = jdbcWrapper.getPreparedStatement(
				"SELECT ITE.NUMETAPA, SUM(ITE.TEMPGASTO) FROM TCSITE ITE, TCSOSE OSE WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.COBRAR = 'S' AND ITE.RETRABALHO = 'N' GROUP BY ITE.NUMETAPA");
		ps.setBigDecimal(1, nuEtapa);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			servicoComplementarPorEtapa.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
		}

		ps = jdbcWrapper.getPreparedStatement(
				"SELECT ITE.NUMETAPA, SUM(ITE.TEMPGASTO) FROM TCSITE ITE, TCSOSE OSE WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'S' GROUP BY ITE.NUMETAPA");
		ps.setBigDecimal(1, nuEtapa);
		rs = ps.executeQuery();
		while (rs.next()) {
			naoConformidadesPorEtapa.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
		}
	}

	/**
	 * Pads a load fraction with zeros to at least four decimals: 0.5 gives 0.5000 and 1.0 gives
	 * 1.0000. A string that already has four or more decimals is kept as it is.
	 */
	private String montaPeakUnits(double perExec) {
		String percentualExecutante = Double.toString(perExec);
		int dotIndex = percentualExecutante.indexOf(".");
		if (dotIndex > -1) {
			int diferenca = percentualExecutante.length()
					- (percentualExecutante.indexOf(".") + 1);
			if (diferenca < 4) {
				percentualExecutante += StringUtils.replicate("0", 4 - diferenca);
			}
		}
		return percentualExecutante;
	}

	/**
	 * Adds a zero-lag link to the predecessor task, with TIPO translated through
	 * tiposPredecessoras.
	 */
	private void predecessorLink(Element task, String predID, String type) {
		final Element predecessorLink = new Element("PredecessorLink");
		predecessorLink.addContent(createElementContent("PredecessorUID", predID));
		predecessorLink.addContent(createElementContent("Type", (String) tiposPredecessoras.get(type)));
		predecessorLink.addContent(createElementContent("CrossProject", "0"));
		predecessorLink.addContent(createElementContent("LinkLag", "0"));
		predecessorLink.addContent(createElementContent("LagFormat", "7"));
		task.addContent(predecessorLink);
	}

	/**
	 * Updates the stored stage with the same FAP and NUMETAPA, or creates one. Any exception from
	 * the lookup is treated as not found and leads to creation.
	 */
	private void saveOrUpdateEtapa(EtapaProjetoVO vo) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			entity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { vo.getNUFAP(), vo.getNUMETAPA() });
		} catch (Exception e) {
		}

		if (entity != null) {
			entity.setValueObject(vo);
		} else {
			dwfEntityFacade.createEntity("EtapaProjeto", vo);
		}
	}

	/**
	 * Work figures, all in minutes, of one person on one leaf stage. taskID is the stage's
	 * NUMETAPA, written as TaskUID.
	 */
	private class Assignment {
		private int work;
		private String units;
		private int actualWork;
		private int remainingWork;
		String taskID;
	}

	/**
	 * Turns each tree node into a stage VO for the FAP in nuFap. It prefers the stage already
	 * imported under that node id, then the stage whose NUMETAPA equals the node's NUMMODELO, and
	 * otherwise a new default VO filled from the node.
	 */
	private class NodeVisitorProject implements TreeNavigator.NodeVisitor {

		public void visitNode(DefaultTreeNode node, List path, int nivel) {
			// Nodes with id 99999 are passed over and produce no stage.
			if (node.getNodeId().intValue() == 99999) {
				return;
			}

			try {
				EtapaProjetoVO etapaVO = getProjetoEtapaByIdChave(nuFap, node.getNodeId());
				if (etapaVO == null) {
					etapasVisitadas.put(node.getNodeId(), Boolean.FALSE);

					final DynamicVO modelo = node.getNodeVO();

					// When the stage is found by primary key NUMMODELO, only description, value,
					// value type and sequence come from the node. A FinderException means there is
					// no such stage, so a default instance takes all persistent properties of the
					// node instead.
					try {
						etapaVO = (EtapaProjetoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto",
								new Object[] { nuFap, modelo.asBigDecimalOrZero("NUMMODELO") }, EtapaProjetoVO.class);
						etapaVO.setDESCRICAO((String) modelo.getProperty("DESCRICAO"));
						etapaVO.setVALOR((BigDecimal) modelo.getProperty("VALOR"));
						etapaVO.setTIPVALOR((String) modelo.getProperty("TIPVALOR"));
						etapaVO.setNUMSEQ((BigDecimal) modelo.getProperty("NUMSEQ"));
					} catch (FinderException e) {
						etapaVO = (EtapaProjetoVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaProjeto",
								EtapaProjetoVO.class);
						modelo.copyPersistentPropertiesTo((DynamicVO) etapaVO);
					}

					// New stages take NUMMODELO as their NUMETAPA, which is also the key
					// saveOrUpdateEtapa looks up by.
					etapaVO.setNUFAP(nuFap);
					etapaVO.setNUMETAPA((BigDecimal) modelo.getProperty("NUMMODELO"));

					copyProperties(etapaVO, modelo);
				} else {
					etapasVisitadas.put(node.getNodeId(), Boolean.TRUE);

					final DynamicVO modelo = node.getNodeVO();
					etapaVO.setDESCRICAO((String) modelo.getProperty("DESCRICAO"));
					etapaVO.setVALOR((BigDecimal) modelo.getProperty("VALOR"));
					etapaVO.setTIPVALOR((String) modelo.getProperty("TIPVALOR"));
					etapaVO.setNUMSEQ((BigDecimal) modelo.getProperty("NUMSEQ"));

					copyProperties(etapaVO, modelo);
				}

				// Any stage with children has its VALOR set to zero, matching the export, where
				// only leaves carry work.
				if (!node.getChildren().isEmpty()) {
					etapaVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
				}

				etapas.add(etapaVO);
			} catch (Exception e) {
				final IllegalStateException erro = new IllegalStateException();
				erro.initCause(e);
				throw erro;
			}
		}
	}

	/**
	 * One person as a schedule resource: the CODUSU string used as UID, the display name, the
	 * assignments gathered from all leaf stages, and the highest load seen with its padded text
	 * form.
	 */
	private class Recurso {

		private String idRecurso;
		private String nomeRecusto;
		private Collection assignments;
		private double peakUnitsAsDouble;
		private String peakUnits;

		public Recurso(String idRecurso, String nomeRecusto) {
			super();
			this.idRecurso = idRecurso;
			this.nomeRecusto = nomeRecusto;
			this.assignments = new ArrayList();
		}

		public void addAssignment(Assignment assignment) {
			this.assignments.add(assignment);
		}

	}
}
