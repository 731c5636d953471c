/*
 * Session bean whose services read an XML request body, query work-order items, financial entries
 * and time-clock records through the DWF entity facade, and either update those entities or append
 * XML results to the service context body. Each public service opens a JapeSession and closes it
 * in finally, and most first load the caller's user data into the session through setupContext.
 * alterarLiberacoes rebuilds the ControlePonto record of each listed item through excluirPonto
 * and, when the item is released, updates or creates the record keyed by the company found in
 * getCodEmpFuncionario; any failure marks the container transaction for rollback. ParamInfo parses
 * the shared criterio attributes and may resolve a contract through getNumeroContrato, while
 * ResumoApontamento accumulates per-executant counts and time for carregarExecutantes.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Bean de sessão do serviço de Gerenciamento de apontamentos de OS.
 * 
 */
public class GerenciaApontamentoSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and read only by
	 * throwsMGEExceptionRollingBack, which needs it to mark the current transaction for rollback.
	 */
	private SessionContext context;

	/**
	 * Realiza a alteração da liberação dos apontamentos e financeiros informados
	 * no request.
	 * 
	 * @param ctx
	 *            do serviço
	 * @throws MGEModelException
	 */
	public void alterarLiberacoes(ServiceContext ctx) throws MGEModelException {
		// Only liberacoes itself is checked here; its apontamentos and financeiros children are
		// used without null checks, so a missing child raises an exception that the catch below
		// turns into a rollback.
		Element libElem = ctx.getRequestBody().getChild("liberacoes");
		if (libElem == null)
			throw new MGEModelException("Liberações não informadas.");

		// Both handles are declared outside the try so the finally block can close whatever was
		// actually opened.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			// Runs after JapeSession.open because setupContext writes its properties into the
			// session context that open creates.
			setupContext((AuthenticationInfo) ctx.getAutentication());
			JapeSession.putProperty("os.apontamento", Boolean.TRUE);
			// Items whose occurrence code CODOCOROS is in this parameter list get their LIBERADO
			// updated but never receive a new ControlePonto record.
			Collection listaMotivosSemPonto = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter
					.getParameter("os.lista.motivos.nao.ponto"));

			Element apontamentosElem = libElem.getChild("apontamentos");
			Collection apontamentos = apontamentosElem.getChildren("apontamento");
			PersistentLocalEntity entity;
			DynamicVO vo;
			for (Iterator ite = apontamentos.iterator(); ite.hasNext();) {
				Element elem = (Element) ite.next();
				BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(elem, "numOs");
				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(elem, "numItem");
				String status = XMLUtils.getRequiredAttributeAsString(elem, "status");
				// Looked up by the composite key (numOs, numItem); an unknown item makes the
				// finder throw, and the outer catch then rolls back every item already processed
				// in this request.
				entity =
						dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] { numOs, numItem });
				vo = (DynamicVO) entity.getValueObject();
				BigDecimal codMotivo = (BigDecimal) vo.getProperty("CODOCOROS");
				// The work-order header supplies both the atendente and DHCHAMADA, which together
				// determine the time-clock record; excluirPonto runs for every item, so setting
				// status to anything other than S leaves the record removed or marked as an
				// absence.
				DynamicVO voOs = (DynamicVO) vo.getProperty("OrdemServico");

				// Sempre exclui o ponto antes de reconstruí-lo
				excluirPonto(voOs, (BigDecimal) vo.getProperty("NUMITEM"));

				// se liberar
				if ("S".equals(status) && !listaMotivosSemPonto.contains(codMotivo)) {
					// The JDBC session is opened lazily on the first released item that needs a
					// record, reused for the rest of the loop and closed in finally.
					if (jdbc == null) {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
					}

					// A shift is required only for items that will receive a time-clock record;
					// unreleased or excluded-motive items may have no TURNO.
					BigDecimal turno = (BigDecimal) vo.getProperty("TURNO");
					if (turno == null)
						throw new Exception(
								"Turno não informado no apontamento. Não será possível concluir liberação.");

					BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
					BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");

					DynamicVO atendenteVO = (DynamicVO) voOs.getProperty("Atendente");
					// A null company aborts the whole request, not just this item, because the
					// exception reaches the outer catch.
					BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) atendenteVO.getProperty("CODUSU"), jdbc);
					if (codEmp == null)
						throw new Exception("Não foi possível buscar a empresa do usuário "
								+ atendenteVO.getProperty("NOMEUSU"));

					BigDecimal codFunc = (BigDecimal) atendenteVO.getProperty("CODFUNC");
					if (codFunc == null)
						throw new Exception("O usuário " + atendenteVO.getProperty("NOMEUSU")
								+ " não possui código de funcionário em seu cadastro.");

					// Formatting and re-parsing with dd/MM/yyyy drops the time of day, so a call
					// registered at 14:35 yields midnight of the same day, matching the DTMOV that
					// excluirPonto computes the same way.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					Timestamp dtMov =
							new Timestamp(sdf.parse(sdf.format((Timestamp) voOs.getProperty("DHCHAMADA"))).getTime());

					// Components follow the order codEmp, codFunc, dtMov, turno and a fifth fixed
					// at zero; the same values fill the new record in the catch branch below.
					EntityPrimaryKey keyPonto =
							new EntityPrimaryKey(new Object[] { codEmp, codFunc, dtMov, turno, BigDecimal.ZERO });

					PersistentLocalEntity pontoEntity;
					DynamicVO pontoVO = null;
					// An existing record is overwritten with the item's hours and FALTA reset to
					// N, undoing the absence mark that excluirPonto may have set; when the finder
					// throws FinderException a new record is created instead.
					try {
						pontoEntity = dwfEntityFacade.findEntityByPrimaryKey("ControlePonto", keyPonto);
						pontoVO = (DynamicVO) pontoEntity.getValueObject();
						pontoVO.setProperty("ENTRADA", hrInicial);
						pontoVO.setProperty("SAIDA", hrFinal);
						pontoVO.setProperty("FALTA", "N");
						pontoEntity.setValueObject((EntityVO) pontoVO);
					} catch (FinderException ignored) {
						// The new record does not set FALTA explicitly, so it keeps whatever
						// default getDefaultValueObjectInstance provides.
						pontoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControlePonto");
						pontoVO.setProperty("CODEMP", codEmp);
						pontoVO.setProperty("CODFUNC", codFunc);
						pontoVO.setProperty("DTMOV", dtMov);
						pontoVO.setProperty("TURNO", turno);
						pontoVO.setProperty("ENTRADA", hrInicial);
						pontoVO.setProperty("SAIDA", hrFinal);
						dwfEntityFacade.createEntity("ControlePonto", (EntityVO) pontoVO);
					}
				}

				// LIBERADO receives the requested status for every item, including those whose
				// motive skips the time-clock step.
				vo.setProperty("LIBERADO", status);
				entity.setValueObject((EntityVO) vo);
			}

			// Financial entries only have their AUTORIZADO flag replaced by the given status; they
			// involve no time-clock work.
			Element financeirosElem = libElem.getChild("financeiros");
			Collection financeiros = financeirosElem.getChildren("financeiro");
			for (Iterator ite = financeiros.iterator(); ite.hasNext();) {
				Element finElem = (Element) ite.next();
				BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(finElem, "nuFin");
				String status = XMLUtils.getRequiredAttributeAsString(finElem, "status");
				entity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
				vo = (DynamicVO) entity.getValueObject();
				vo.setProperty("AUTORIZADO", status);
				entity.setValueObject((EntityVO) vo);
			}
		} catch (Exception e) {
			// Validation messages thrown inside the loop also land here, so item, time-clock and
			// financial changes are undone together.
			throwsMGEExceptionRollingBack(e);
		} finally {
			// The JDBC session is closed before the JapeSession it was used under.
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Carrega apontamentos com base no critério informado.
	 * 
	 * @param ctx
	 *            do serviço
	 * @throws MGEModelException
	 */
	public void carregarApontamentos(ServiceContext ctx) throws MGEModelException {
		// The criterio element is mandatory; ParamInfo additionally requires dataInicial and
		// dataFinal on it.
		Element criterio = ctx.getRequestBody().getChild("criterio");
		if (criterio == null)
			throw new MGEModelException("É necessário informar a tag 'criterio'.");

		JapeSession.SessionHandle hnd = null;

		Element apontamentosElem;
		apontamentosElem = new Element("apontamentos");

		EntityFacade dwfEntityFacade = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Building ParamInfo can itself fail when only a project is given and
			// getNumeroContrato finds no contract for it.
			ParamInfo paramInfo = new ParamInfo(criterio);

			StringBuffer buf = new StringBuffer();
			// The executant is bound to CODUSU and the period to INICEXEC; TURNO > 0 leaves out
			// items whose shift is zero or null.
			buf.append("this.CODUSU = ? AND ");
			buf.append("this.INICEXEC between ? and ? AND ");
			buf.append("this.TURNO > 0");

			Object[] param = null;
			// The parameter array order must match the placeholder order, with the project
			// appended last only when its clause was added.
			if (paramInfo.codProjeto != null) {
				buf.append(" AND this.CODPROJ = ?");
				param = new Object[] { paramInfo.codExecutante, paramInfo.dataInicial, paramInfo.dataFinal, paramInfo.codProjeto };
			} else {
				param = new Object[] { paramInfo.codExecutante, paramInfo.dataInicial, paramInfo.dataFinal };
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			FinderWrapper finderWrapper = new FinderWrapper("ItemOrdemServico", buf.toString(), param);
			finderWrapper.setMaxResults(-1);

			// Busca a lista de itens de OS
			Collection result = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

			// variáveis usadas para guardar o total de tempo gasto, tanto o
			// total quanto o liberado.
			int totalTempGastoLiberado = 0;
			// Both totals are plain int sums of TEMPGASTO, truncated to whole units by intValue
			// before formatting.
			int totalTempGasto = 0;

			for (Object object : result) {
				DynamicVO vo = (DynamicVO) object;

				Element aptoElem = new Element("apontamento");
				// Only the date part of INICEXEC is shown, in dd/MM/yyyy.
				aptoElem.setAttribute("execucao", sdf.format(vo.getProperty("INICEXEC")));
				aptoElem.setAttribute("numos", ((BigDecimal) vo.getProperty("NUMOS")).toString());
				aptoElem.setAttribute("numItem", ((BigDecimal) vo.getProperty("NUMITEM")).toString());

				aptoElem.setAttribute("hrInicial", TimeUtils.getDisplayableTime((BigDecimal) vo
						.getProperty("HRINICIAL")));
				aptoElem.setAttribute("intervalo", TimeUtils.getDisplayableTime((BigDecimal) vo
						.getProperty("INTERVALO")));

				aptoElem.setAttribute("hrFinal", TimeUtils.getDisplayableTime((BigDecimal) vo.getProperty("HRFINAL")));
				aptoElem.setAttribute("tempoGasto", TimeUtils.getDisplayableTime(TimeUtils
						.minutes2Time((BigDecimal) vo.getProperty("TEMPGASTO"))));
				// Builds the vehicle label from model and plate: a model X with plate Y gives "X
				// [Placa Y]", a missing model gives " [Placa Y]", and both missing give an empty
				// string.
				String marca = StringUtils.getEmptyAsNull((String) vo.getProperty("ControleVeiculo.Veiculo.MARCAMODELO"));
				marca = marca == null ? "" : marca;
				String placa = StringUtils.getEmptyAsNull((String) vo.getProperty("ControleVeiculo.Veiculo.PLACA"));
				placa = placa == null ? "" : " [Placa " + placa + "]";
				aptoElem.setAttribute("veiculo", marca + placa);

				BigDecimal km = (BigDecimal) vo.getProperty("ControleVeiculo.KMSAIDA");
				// Missing odometer readings are reported as "0" rather than omitted.
				aptoElem.setAttribute("kmSaida", km == null ? "0" : km.toString());

				km = (BigDecimal) vo.getProperty("ControleVeiculo.KMCHEGADA");
				aptoElem.setAttribute("kmChegada", km == null ? "0" : km.toString());

				String obs = (String) vo.getProperty("ControleVeiculo.OBSERVACAO");
				aptoElem.setAttribute("obsVeiculo", obs == null ? "" : obs);

				BigDecimal turno = (BigDecimal) vo.getProperty("TURNO");
				aptoElem.setAttribute("turno", turno == null ? "" : turno.toString());

				// CODOCOROS, and further down OrdemServico.NUMCONTRATO, are converted without null
				// checks, so each listed item is expected to have both or the whole listing fails
				// through throwMe.
				aptoElem.setAttribute("codOcorOs", ((BigDecimal) vo.getProperty("CODOCOROS")).toString());

				String descrOS = (String) vo.getProperty("OcorrenciaOS.DESCROCOROS");
				aptoElem.setAttribute("descrOcorOs", descrOS == null ? "" : descrOS);

				String solucao = (String) vo.getProperty("SOLUCAO");
				aptoElem.setAttribute("solucao", solucao == null ? "" : solucao);

				String cidade = (String) vo.getProperty("OrdemServico.CIDADE");
				aptoElem.setAttribute("cidade", cidade == null ? "" : cidade);

				String liberado = (String) vo.getProperty("LIBERADO");
				aptoElem.setAttribute("liberado", liberado == null ? "" : liberado);

				// Example: two items with TEMPGASTO 90 and 30 where only the first has LIBERADO S
				// give totalTempGasto 120 and totalTempGastoLiberado 90, and a null TEMPGASTO
				// counts as zero.
				totalTempGasto += BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("TEMPGASTO"))
						.intValue();
				if ("S".equals((String) vo.getProperty("LIBERADO"))) {
					totalTempGastoLiberado += BigDecimalUtil
							.getValueOrZero((BigDecimal) vo.getProperty("TEMPGASTO")).intValue();
				}

				aptoElem.setAttribute("numContrato", ((BigDecimal) vo.getProperty("OrdemServico.NUMCONTRATO"))
						.toString());
				String abreviatura = (String) vo.getProperty("Projeto.ABREVIATURA");
				aptoElem.setAttribute("abreviatura", abreviatura == null ? "" : abreviatura);

				apontamentosElem.addContent(aptoElem);
			}

			// The totals go on the root element as attributes, after all item elements have been
			// added.
			apontamentosElem.setAttribute("totalTempoTotal",
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalTempGasto)));
			apontamentosElem.setAttribute("totalTempoGastoLib",
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalTempGastoLiberado)));
			ctx.getBodyElement().addContent(apontamentosElem);
		} catch (Exception e) {
			// This method only reads data, so failures are rethrown without marking the
			// transaction for rollback.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Carrega o resumo dos apontamentos da OS para cada executante de acordo
	 * com o período informado.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void carregarExecutantes(ServiceContext ctx) throws MGEModelException {
		Element criterio = ctx.getRequestBody().getChild("criterio");
		if (criterio == null)
			throw new MGEModelException("É necessário informar a tag 'criterio'.");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		Element executantesElem = new Element("executantes");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// ParamInfo agrupa os parâmetros lidos do critério da requisição
			ParamInfo paramInfo = new ParamInfo(criterio);

			StringBuffer buf = new StringBuffer();
			// Unlike carregarApontamentos, the executant here is an optional filter, so without it
			// every executant in the period is summarised.
			buf.append(" this.INICEXEC between ? and ?");
			// Ignora apontamentos sem turno informado
			buf.append(" AND this.TURNO > 0 ");

			Collection params = new ArrayList();
			// Parameters start with the two dates and then follow the order in which the optional
			// clauses are appended, project before executant.
			Collections.addAll(params, new Timestamp[] { paramInfo.dataInicial, paramInfo.dataFinal });

			// Adiciona os filtros ao SQL
			if (paramInfo.codProjeto != null) {
				buf.append(" AND this.CODPROJ = ? ");
				params.add(paramInfo.codProjeto);
			}
			if (paramInfo.codExecutante != null) {
				buf.append("  AND this.CODUSU = ?");
				params.add(paramInfo.codExecutante);
			}

			FinderWrapper finderWrapper = new FinderWrapper("ItemOrdemServico", buf.toString(), params.toArray());
			finderWrapper.setMaxResults(-1);

			Collection result = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

			// Keyed by executant name with natural ordering, so output is sorted by name, two
			// users sharing a name are merged into one summary, and a null name makes the TreeMap
			// throw.
			Map resumoPorExecutante = new TreeMap();
			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				DynamicVO vo = (DynamicVO) iterator.next();
				String nomeExecutante = (String) vo.getProperty("Executante.NOMEUSU");
				ResumoApontamento resumoApontamento =
						(ResumoApontamento) resumoPorExecutante.get(nomeExecutante);
				// A null TEMPGASTO counts as zero, and intValue drops any fractional part.
				int tempGasto = vo.getProperty("TEMPGASTO") != null ?
						((BigDecimal) vo.getProperty("TEMPGASTO")).intValue() :
						0;

				if (resumoApontamento == null) {
					// A new summary starts with one item and that item's time; code and contract
					// number come from the first item seen for the name and are never updated.
					resumoApontamento =
							new ResumoApontamento((BigDecimal) vo.getProperty("CODUSU"), nomeExecutante, 1,
									tempGasto, (BigDecimal) vo.getProperty("OrdemServico.NUMCONTRATO"));
					resumoPorExecutante.put(nomeExecutante, resumoApontamento);
				} else {
					resumoApontamento.qtdApontamentos++;
					resumoApontamento.tempoGasto += tempGasto;
				}
			}

			ResumoApontamento resumo;
			Element execElem;
			for (Iterator iterator = resumoPorExecutante.values().iterator(); iterator.hasNext();) {
				resumo = (ResumoApontamento) iterator.next();

				execElem = new Element("resumo");
				execElem.setAttribute("codExecutante", resumo.codExecutante.toString());
				execElem.setAttribute("nomeExecutante", resumo.nomeExecutante == null ? "" : resumo.nomeExecutante);
				execElem.setAttribute("totalHoras",
						TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(resumo.tempoGasto)));
				// The contract number is converted without a null check, so the first item of each
				// executant must carry one.
				execElem.setAttribute("numeroContrato", resumo.numeroContrato.toString());
				execElem.setAttribute("qtdApontamentos", Integer.toString(resumo.qtdApontamentos));

				executantesElem.addContent(execElem);
			}

			ctx.getBodyElement().addContent(executantesElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Carrega financeiros da OS.
	 */
	public void carregarFinanceiros(ServiceContext ctx) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// The criterio element is not checked for null here; ParamInfo reads the mandatory dates
		// from it.
		Element criterioElement = ctx.getRequestBody().getChild("criterio");
		ParamInfo param = new ParamInfo(criterioElement);

		// Unlike the other listings, the financial query cannot run without an executant, because
		// it is the last bound parameter.
		if (param.codExecutante == null)
			throw new Exception("O Código do Executante deve ser informado.");

		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			hnd = JapeSession.open();

			Collection args = new ArrayList();
			StringBuffer buff = new StringBuffer();
			// Only entries with RECDESP = -1, PROVISAO S and a linked work order qualify; the
			// EXISTS below further requires an item of the same order executed in the period by
			// the executant.
			buff.append("this.RECDESP = -1 AND this.PROVISAO = 'S'");
			buff.append(" AND this.NUMOS IS NOT NULL");
			buff.append(" AND EXISTS (");
			buff.append("   SELECT 1 FROM TCSITE ite");
			buff.append("   WHERE");

			// não informando o projeto buscamos todos os projetos.
			if (param.codProjeto != null) {
				// The optional project clause sits before ite.NUMOS, so its argument must be added
				// before the dates and the executant to keep placeholder order.
				buff.append("   ite.CODPROJ = ? AND ");
				args.add(param.codProjeto);
			}

			buff.append("   ite.NUMOS = this.NUMOS");
			buff.append("   AND ite.INICEXEC BETWEEN ? AND ?");
			// This listing accepts any non-null shift, including zero, whereas the item listings
			// require TURNO > 0.
			buff.append("   AND ite.TURNO IS NOT NULL");
			buff.append("   AND ite.CODUSU = ?)");
			args.add(param.dataInicial);
			args.add(param.dataFinal);
			args.add(param.codExecutante);

			FinderWrapper finder = new FinderWrapper("Financeiro", buff.toString(), args.toArray());
			finder.setMaxResults(-1);
			Collection financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			DynamicVO voFin;
			Element financeirosElem;
			Element finElem;
			// Totals are kept as BigDecimal so monetary values are summed without rounding.
			BigDecimal totalLiberado = BigDecimal.ZERO;
			BigDecimal total = BigDecimal.ZERO;

			financeirosElem = new Element("financeiros");
			for (Object o : financeiros) {
				voFin = (DynamicVO) o;

				finElem = new Element("financeiro");
				finElem.setAttribute("dtNeg", sdf.format((Timestamp) voFin.getProperty("DTNEG")));
				// Each entry shows VLRDESDOB unformatted, while the totals below strip trailing
				// zeros: entries 150.50 and 49.50 give total "200".
				finElem.setAttribute("vlrDesdob", voFin.getProperty("VLRDESDOB").toString());
				finElem.setAttribute("numNota", ((BigDecimal) voFin.getProperty("NUMNOTA")).toString());
				finElem.setAttribute("nuFin", ((BigDecimal) voFin.getProperty("NUFIN")).toString());
				finElem.setAttribute("codNat", ((BigDecimal) voFin.getProperty("CODNAT")).toString());

				String descrNat = (String) voFin.getProperty("Natureza.DESCRNAT");
				finElem.setAttribute("descrNat", descrNat == null ? "" : descrNat);

				String historico = StringUtils.getEmptyAsNull((String) voFin.getProperty("HISTORICO"));
				finElem.setAttribute("historico", historico == null ? "" : historico);

				finElem.setAttribute("codCenCus", ((BigDecimal) voFin.getProperty("CODCENCUS")).toString());

				String descrCenCus = (String) voFin.getProperty("CentroResultado.DESCRCENCUS");
				finElem.setAttribute("descrCenCus", descrCenCus == null ? "" : descrCenCus);

				String autorizado = (String) voFin.getProperty("AUTORIZADO");
				finElem.setAttribute("liberado", autorizado == null ? "" : autorizado);

				// VLRDESDOB is added without a null check, so every returned entry is expected to
				// have a value.
				total = total.add((BigDecimal) voFin.getProperty("VLRDESDOB"));
				if ("S".equals(autorizado)) {
					totalLiberado = totalLiberado.add((BigDecimal) voFin.getProperty("VLRDESDOB"));
				}
				financeirosElem.addContent(finElem);
			}

			financeirosElem.setAttribute("totalLiberado", totalLiberado.stripTrailingZeros().toPlainString());
			financeirosElem.setAttribute("total", total.stripTrailingZeros().toPlainString());
			ctx.getBodyElement().addContent(financeirosElem);
		} finally {
			// There is no catch block, so exceptions reach the caller unwrapped instead of passing
			// through MGEModelException.throwMe.
			JapeSession.close(hnd);
		}
	}

	// Métodos do SessionBean
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Keeps the container's context so alterarLiberacoes can later request a rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Prepara o contexto
	 * 
	 * @param authInfo
	 *            informações de autenticação.
	 * @throws Exception
	 */
	protected void setupContext(AuthenticationInfo authInfo) throws Exception {
		// The authenticated user must exist as a Usuario entity, otherwise the finder throws
		// before any property is stored; callers must already have opened a JapeSession.
		DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKey("Usuario", new Object[] { authInfo.getUserID() }).getValueObject();
		UsuarioVO usuVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		// dh_atual holds the current instant, while d_atual holds the value returned by
		// TimeUtils.getToday.
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(
				authInfo.getAuthenticationID()));
		JapeSessionContext.putProperty("authorizationManager", new MGEAuthorizationManager());
	}

	/**
	 * Exclui o ponto de um apontamento, ou o marca como falta caso existam
	 * lançamentos de ponto posteriores.
	 * 
	 * @param cabVO
	 *            da OS
	 * @param numItem
	 * @throws MGEModelException
	 */
	private void excluirPonto(DynamicVO cabVO, BigDecimal numItem) throws MGEModelException {
		// Uses its own JDBC session, opened here and closed in finally, independent of the one
		// alterarLiberacoes opens.
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer();
			// Matches time-clock rows of the employee on the call date whose TURNO equals the
			// shift of an item of this work order; with numItem given only that item's shift
			// counts.
			buf.append(" this.CODEMP = ? AND");
			buf.append(" this.CODFUNC = ? AND");
			buf.append(" this.DTMOV = ? AND");
			buf.append(" EXISTS(SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = ? AND ");
			if (numItem != null)
				buf.append(" ITE.NUMITEM = ? AND ");
			buf.append(" ITE.TURNO = this.TURNO)");

			// The employee is resolved from the header's CODATEND and must have both a company and
			// a CODFUNC, or the method stops before any record is touched.
			DynamicVO executanteVO =
					(DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
							new Object[] { cabVO.getProperty("CODATEND") });
			BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) executanteVO.getProperty("CODUSU"), jdbcWrapper);
			if (codEmp == null)
				throw new MGEModelException("Não foi possível identificar a empresa do usuário "
						+ executanteVO.getProperty("NOMEUSU"));

			BigDecimal codFun = (BigDecimal) executanteVO.getProperty("CODFUNC");
			if (codFun == null)
				throw new MGEModelException("O código do funcionário deve ser informado no cadastro do usuário "
						+ executanteVO.getProperty("NOMEUSU"));

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// The date is truncated exactly as in alterarLiberacoes so the DTMOV searched here
			// equals the one stored there.
			Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp) cabVO.getProperty("DHCHAMADA"))).getTime());

			Object[] params = null;
			// Parameter order follows the clauses above, with numItem last and present only when
			// its clause was appended.
			if (numItem != null) {
				params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS"), numItem };
			} else {
				params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS") };
			}

			FinderWrapper pontoFinder = new FinderWrapper("ControlePonto", buf.toString(), params);
			// Descending shift order handles the latest matching shift first, before the
			// later-record check runs for earlier shifts.
			pontoFinder.setOrderBy("this.TURNO DESC");
			// Prepara Select para verificar se existem lançamentos de ponto em dias ou turnos posteriores
			PreparedStatement pstmPosterior = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TFPPON WHERE CODEMP = ?"
					+ " AND CODFUNC = ?" + " AND ( (DTMOV > ?) OR (DTMOV = ? AND TURNO > ?) )");

			// Company and employee stay fixed for every row, while parameters 3 to 5 are rebound
			// on each iteration with the date and the row's shift.
			pstmPosterior.setBigDecimal(1, codEmp);
			pstmPosterior.setBigDecimal(2, codFun);
			try {
				Collection c = dwfEntityFacade.findByDynamicFinder(pontoFinder);
				PersistentLocalEntity pontoEntity;
				Iterator ite = c.iterator();
				while (ite.hasNext()) {
					pontoEntity = (PersistentLocalEntity) ite.next();
					DynamicVO pontoVO = (DynamicVO) pontoEntity.getValueObject();
					pstmPosterior.setTimestamp(3, dtMov);
					pstmPosterior.setTimestamp(4, dtMov);
					pstmPosterior.setBigDecimal(5, (BigDecimal) pontoVO.getProperty("TURNO"));
					// verifica se existem outros pontos lançados posteriormente
					ResultSet rsPosterior = pstmPosterior.executeQuery();
					boolean existePosterior = rsPosterior.next();
					rsPosterior.close();
					// When later records exist the row is kept as an absence, with zeroed ENTRADA
					// and SAIDA and FALTA set to S; otherwise it is deleted.
					if (existePosterior) {
						pontoVO.setProperty("ENTRADA", BigDecimalUtil.ZERO_VALUE);
						pontoVO.setProperty("SAIDA", BigDecimalUtil.ZERO_VALUE);
						pontoVO.setProperty("FALTA", "S");
						pontoEntity.setValueObject((EntityVO) pontoVO);
					} else {
						pontoEntity.remove();
					}
				}
			} catch (ObjectNotFoundException e) {
				// Não existia ponto para ser excluído.
			} finally {
				// Closed in its own finally so the statement is released even when the finder or
				// the update fails.
				pstmPosterior.close();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Busca a empresa do funcionário vinculado ao usuário informado.
	 * 
	 * @param codUsu
	 * @param jdbcWrapper
	 * @return código da empresa, ou null se não encontrada
	 * @throws MGEModelException
	 */
	private BigDecimal getCodEmpFuncionario(BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws MGEModelException {
		BigDecimal codEmp = null;
		try {
			// First attempt: the user's own CODEMP, returned only when an employee row with the
			// same CODFUNC exists in that same company.
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT USU.CODEMP");
			sql.append(" FROM TSIUSU USU ");
			sql.append(" INNER JOIN TFPFUN FUN ");
			sql.append(" ON (FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP)");
			sql.append(" WHERE");
			sql.append(" USU.CODUSU = ?");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(sql.toString());
			ps.setBigDecimal(1, codUsu);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				codEmp = rs.getBigDecimal(1);
			} else {
				// Fallback: the smallest company in which the user's CODFUNC has an employee row
				// with SITUACAO = 1, so rows in companies 3 and 1 give 1; because MIN always
				// yields one row, no match leaves codEmp null.
				sql.delete(0, sql.length());
				sql.append(" SELECT MIN(FUN.CODEMP)");
				sql.append(" FROM TSIUSU USU INNER JOIN TFPFUN FUN ON (FUN.CODFUNC = USU.CODFUNC)");
				sql.append(" WHERE");
				sql.append(" USU.CODUSU = ? AND");
				sql.append(" FUN.SITUACAO = 1");

				// The first statement and result set are closed before the variables are reused
				// for the fallback query.
				rs.close();
				ps.close();
				ps = jdbcWrapper.getPreparedStatement(sql.toString());
				ps.setBigDecimal(1, codUsu);
				rs = ps.executeQuery();
				if (rs.next())
					codEmp = rs.getBigDecimal(1);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		// Returns null when neither query finds a company, which both callers treat as an error.
		return codEmp;
	}

	/**
	 * Retorna o número do contrato associado ao projeto especificado. Caso
	 * exista mais do que um contrato, o de menor número é retornado.
	 * 
	 * @param codProjeto
	 * @return número do contrato
	 * @throws MGEModelException
	 */
	private BigDecimal getNumeroContrato(BigDecimal codProjeto) throws MGEModelException {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rset = null;
		NativeSql sql = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.addParameter(codProjeto);
			// Ordering by NUMCONTRATO makes the first row the lowest number: a project with
			// contracts 12 and 7 yields 7.
			rset = sql.executeQuery("SELECT NUMCONTRATO FROM TCSCON WHERE CODPROJ = ? ORDER BY NUMCONTRATO");
			BigDecimal numeroContrato = null;
			// No row, or a null number in the first row, raises an exception, which through
			// ParamInfo makes the calling service fail.
			if (rset.next() && rset.getBigDecimal(1) != null) {
				numeroContrato = rset.getBigDecimal(1);
			} else {
				throw new MGEModelException("Não foi encontrado Contrato para o Projeto '" + codProjeto + "'.");
			}
			return numeroContrato;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
			NativeSql.releaseResources(sql);
		}
		return null;
	}

	/**
	 * Marca o rollback somente dentro das transações e em seguida lança uma
	 * exceção.
	 * 
	 * @param e
	 *            Exceção causadora do rollback
	 * @throws MGEModelException
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		// The rollback mark is set before rethrowing so the container will not commit changes
		// already made in this transaction.
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Classe criada para agrupar os parâmetros do critério das consultas.
	 * 
	 * 
	 */
	private class ParamInfo {
		/**
		 * Project, executant and contract are optional and stay null when absent; the two dates
		 * are read as required attributes.
		 */
		BigDecimal codExecutante;
		BigDecimal codProjeto;
		BigDecimal numeroContrato;
		Timestamp dataFinal;
		Timestamp dataInicial;

		/**
		 * A non-static inner class, so the constructor can call the bean's getNumeroContrato.
		 */
		ParamInfo(Element criterio) throws Exception {
			codProjeto = XMLUtils.getAttributeAsBigDecimal(criterio, "codProjeto");
			dataInicial = XMLUtils.getRequiredAttributeAsTimestamp(criterio, "dataInicial");
			dataFinal = XMLUtils.getRequiredAttributeAsTimestamp(criterio, "dataFinal");
			codExecutante = XMLUtils.getAttributeAsBigDecimal(criterio, "codExecutante");
			numeroContrato = XMLUtils.getAttributeAsBigDecimal(criterio, "numContrato");
			// Se numeroContrato não informado, tenta descobrí-lo via projeto
			if (numeroContrato == null && codProjeto != null) {
				// Resolving a project without a contract throws, so the constructor fails rather
				// than leaving numeroContrato null.
				numeroContrato = getNumeroContrato(codProjeto);
			}
		}

		@Override
		public String toString() {
			return "ParamInfo: numContrato=" + numeroContrato + " codProjeto=" + codProjeto + " dIni: " + dataInicial
					+ " dFin: " + dataFinal + " codExec=" + codExecutante;
		}
	}

	/**
	 * Classe criada para agrupar os resultados da consulta que retornará para
	 * cada executante a quantidade de apontamentos e o tempo total gasto.
	 * 
	 * 
	 */
	private class ResumoApontamento {
		/**
		 * Mutable counters that carregarExecutantes increments in place for each further item of
		 * the same executant name.
		 */
		BigDecimal codExecutante;
		BigDecimal numeroContrato;
		String nomeExecutante;
		int qtdApontamentos;
		int tempoGasto;

		public ResumoApontamento(BigDecimal codExecutante, String nomeExecutante, int qtdApontamentos, int tempoGasto,
				BigDecimal numeroContrato) {
			super();
			this.codExecutante = codExecutante;
			this.nomeExecutante = nomeExecutante;
			this.qtdApontamentos = qtdApontamentos;
			this.tempoGasto = tempoGasto;
			this.numeroContrato = numeroContrato;
		}
	}
}
