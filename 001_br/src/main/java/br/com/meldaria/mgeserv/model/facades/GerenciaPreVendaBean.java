/*
 * Builds pre-sales reports over service orders: a sales funnel with average closing times, open
 * negotiations summed per stage and per situation as XML, a monthly execution summary set against
 * seller goals, and the situation list for the pre-sales methodology. The funnel, negotiation and
 * summary reports each open a JapeSession and a JdbcWrapper session and build native SQL from
 * fixed joins, a seller IN list, optional product, negotiation-type and origin conditions, and a
 * user-saved filter compiled through compilePersonalizedFilter. They close both sessions in
 * finally. The methodology's root stages, read by getEtapasRoot in NUMSEQ order, set the funnel
 * order and the stages the negotiation chart always lists. Failures are passed to
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.helpper.TempoMedio;
import br.com.meldaria.mgeserv.model.utils.FunilVenda;
import br.com.meldaria.mgeserv.model.utils.ResumoExecucao;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Session Bean implementation class GerenciaPreVendaBean
 */
public class GerenciaPreVendaBean implements SessionBean {

	/**
	 * Container context handed in by setSessionContext.
	 */
	private SessionContext context;

	/**
	 * Default constructor.
	 */
	public GerenciaPreVendaBean() {

	}


	/**
	 * Compiles the current user's saved filter for the OrdemServico entity under the fixed
	 * default-criteria id. manualAliases maps entity names to table aliases, so the compiled WHERE
	 * can be pasted into the callers' SQL. The method opens its own JapeSession and JdbcWrapper
	 * session for the lookup and closes them in finally, even when a report that already holds its
	 * own sessions calls it. It returns null when the user has no active filter.
	 */
	public EntityDAO.CompiledCriteria buscaCriteriosFiltro(BigDecimal codUsuLogado, Map manualAliases, Collection params) throws MGEModelException{
		final String ID_DEFAULT_CRITERIA = "br.com.meldaria.PreVendaFiles.Graphs.DefaultCriteria";
		final String entityName = "OrdemServico";
		JapeSession.SessionHandle hnd= null;
		JdbcWrapper jdbcWrapper= null;
		EntityDAO.CompiledCriteria compiledFilter = null;

		try {
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// params must not be null, because it is turned into an array for the compiler.
			compiledFilter = GerenciaPreVendaBean.compilePersonalizedFilter(codUsuLogado,ID_DEFAULT_CRITERIA,entityName,manualAliases,params.toArray());

		}catch (Exception e){
			MGEModelException.throwMe(e);
		}
		finally {
			if (jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			// The Jape session is closed after the JDBC session, the reverse of the order in which
			// they were opened.
			JapeSession.close(hnd);
		}

		return compiledFilter;
	}

	/**
	 * Essa rotina gera um objeto CompiledCriteria com o filtro criado pelo usuario ou configurado por padrao.
	 * Caso num tenha nenhum filtro cadastrado, a rotina retornara null.
	 *
	 * @param codUsuLogado  O codigo do usuario logado, que podera ser utilizado pelo usuario na selecao do filtro.
	 * @param idConfig      O identificador do filtro configurado que seg pretendia pegar.
	 * @param entityName    A entidade de negocio em que seera compilado o filtro.
	 * @param manualsAlias  Representa a configuracao do mapeamento de tabela utilizado para a construcao compilacao do filtro.
	 * @param params        Nao obrigatorio. Representa os parametros usados na selecao.
	 * @return              o Objeto CompiledCriteria
	 * @throws Exception    Caso algo aconteca que nos será mapeado, durante o processo da compilacao do filtro ou leitura de configuracao.
	 */
	public static EntityDAO.CompiledCriteria compilePersonalizedFilter(BigDecimal codUsuLogado, String idConfig, String entityName, Map manualsAlias, Object[] params) throws Exception {

		// A null here makes the delegate return null. This happens when the user has no
		// configuration row, no CONFIG text or no active filter.
		String expressionFilter = GerenciaPreVendaBean.getExpressionFilters(codUsuLogado, idConfig);

		return GerenciaPreVendaBean.compilePersonalizedFilter(expressionFilter, codUsuLogado, entityName, manualsAlias, params);

	}

	/**
	 * Essa rotina gera um objeto CompiledCriteria com o filtro especificado.
	 *
	 * @param filterExpression	 O filtro que seg pretendia compilação.
	 * @param codUsu  		 	 O codigo do usuario logado, que podera ser utilizado pelo usuario na selecao do filtro.
	 * @param entityName	 	 A entidade de negocio em que seera compilado o filtro.
	 * @param manualsAlias  	 Representa a configuracao do mapeamento de tabela utilizado para a construcao compilacao do filtro.
	 * @param params        	 Nao obrigatorio. Representa os parametros usados na selecao.
	 * @return				 	 o Objeto CompiledCriteria
	 * @throws Exception    	 Caso algo aconteca que nos será mapeado.
	 */
	public static EntityDAO.CompiledCriteria compilePersonalizedFilter(String filterExpression, BigDecimal codUsu, String entityName, Map manualsAlias, Object[] params) throws Exception {
		EntityDAO.CompiledCriteria compiledFilter = null;
		// A null expression short-circuits to a null result without touching the DAO.
		if(filterExpression != null) {
			compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName).buildCompiledCriteria(filterExpression, manualsAlias, params);

			if (compiledFilter != null) {
				Collection<Object> parameters = compiledFilter.getParams();
				StringBuffer where = new StringBuffer(compiledFilter.getWhere());

				// The compiled WHERE may carry the ${CODUSULOGADO} token. Each occurrence becomes
				// a positional ?, and codUsu is appended once per occurrence after the parameters
				// the compiler already produced. Example: "A = ? OR B = ${CODUSULOGADO} OR C =
				// ${CODUSULOGADO}" with params [7] and codUsu 5 becomes "A = ? OR B =  ?  OR C =
				// ? " with params [7, 5, 5].
				int count = StringUtils.countOcorrences("${CODUSULOGADO}",where);

				if(count>0){
					StringUtils.replaceString("${CODUSULOGADO}", " ? ", where, true);
					for (int i = 0; i < count; i++) {
						parameters.add(codUsu);
					}
				}

				// Both the rewritten text and the extended list are stored back, so callers
				// reading getWhere and getParams see them together.
				compiledFilter.setWhere(where.toString());
				compiledFilter.setParams(parameters);
			}
		}

		return compiledFilter;
	}

	/**
	 * Pega os status da ordem de serviço e os adiciona ao corpo da resposta.
	 *
	 *
	 * @param ctx      O Contexto do serviço
	 * @throws MGEModelException  Caso algo aconteca
	 *
	 */
	public static void getStatusPreVenda(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT");
			sql.appendSql(" ITS.CODSIT, ITS.DESCRICAO");
			sql.appendSql(" FROM TCSSES SES");
			sql.appendSql(" INNER JOIN TCSITS ITS ON (ITS.CODSIT = SES.CODSIT)");
			sql.appendSql(" WHERE");
			// Only situations attached in TCSSES to products that are steps of the methodology
			// named by parameter os.metodologia.prevenda are selected.
			sql.appendSql(" SES.CODPROD IN (SELECT CODPROD FROM TCSMOD WHERE CODMETOD = :CODMETPREVENDA )");
			BigDecimal codigoMetodoPreVenda = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");
			sql.setNamedParameter("CODMETPREVENDA",codigoMetodoPreVenda);

			ResultSet rs = sql.executeQuery();

			// The map is keyed by situation code, so a code read twice keeps one entry. HashMap
			// order means the XML below is not sorted by code.
			Map<BigDecimal,String> statusSubOsMap = new HashMap<BigDecimal,String>();

			while(rs.next()){
				statusSubOsMap.put(rs.getBigDecimal(1), rs.getString(2));
			}

			// When the methodology yields no situation, every situation in TCSITS is listed
			// instead.
			if(statusSubOsMap.size()<1){
				// Clears the first query's text so the fallback runs on its own SQL.
				sql.resetSqlBuf();
				sql.appendSql(" SELECT DISTINCT");
				sql.appendSql(" ITS.CODSIT, ITS.DESCRICAO");
				sql.appendSql(" FROM TCSITS ITS");

				rs = sql.executeQuery();

				while(rs.next()){
					statusSubOsMap.put(rs.getBigDecimal(1), rs.getString(2));
				}
			}

			// The response gets one <entidades> element holding a <status codigo descricao> child
			// per map entry, appended to the service body.
			Element entidades = new Element("entidades");

			Iterator<BigDecimal> ite = statusSubOsMap.keySet().iterator();
			while(ite.hasNext()){

				BigDecimal codigoStatus = ite.next();

				Element status = new Element("status");

				XMLUtils.setAttibuteValue(status, "codigo", codigoStatus);
				XMLUtils.setAttibuteValue(status, "descricao", statusSubOsMap.get(codigoStatus));

				entidades.addContent(status);
			}

			ctx.getBodyElement().addContent(entidades);


		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Reads the user's ConfiguracaoRecurso row keyed by (idConfig, "F", codUsuLogado) and parses
	 * its CONFIG character data as XML. The root's "active" attribute names the active filter id,
	 * and -1 gives null. Otherwise the children are scanned for the filter with that id, and the
	 * text of its "expression" child is returned, with empty text returned as null. No row, no
	 * CONFIG, no matching child or a FinderException all give null.
	 */
	public static String getExpressionFilters(BigDecimal codUsuLogado, String idConfig) throws Exception {
		try {
			SAXBuilder sax = new SAXBuilder();

			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{idConfig, "F", codUsuLogado});

			if (vo != null) {
				char[] charConfig = (char[]) vo.getProperty("CONFIG");
				if (charConfig != null) {
					InputSource input = new InputSource(new CharArrayReader(charConfig));
					Element filters = sax.build(input).getRootElement();

					BigDecimal idFiltroAtivo = XMLUtils.getRequiredAttributeAsBigDecimal(filters, "active");
					if (idFiltroAtivo.intValue() != -1) {
						Collection<Element> childrenFilters = filters.getChildren();
						Iterator filtersIterator = childrenFilters.iterator();

						Element filter;
						BigDecimal idFiltro;
						// The loop ends in one of two ways. It returns null once the children are
						// exhausted, or it stops with filter set to the first child whose id
						// equals the active id. BigDecimal.equals also compares scale, so ids 2
						// and 2.0 would not match.
						do {
							if (!filtersIterator.hasNext()) {
								return null;
							}

							filter = (Element)filtersIterator.next();
							idFiltro = XMLUtils.getRequiredAttributeAsBigDecimal(filter, "id");
						} while(!idFiltroAtivo.equals(idFiltro));

						return StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(filter.getChild("expression")));
					}
				}
			}

			return null;
		} catch (FinderException ignored) {
			return null;
		}
	}

	/**
	 * Same report with no relationship filter, passing null for relacionamento.
	 */
	public Map getFunilVendas(Timestamp dtInicial,Timestamp dtFinal,Collection vendedores,Map parametros,Collection params,BigDecimal codUsuLogado) throws MGEModelException {
		return getFunilVendas(dtInicial,dtFinal,null,vendedores,parametros,params,codUsuLogado);
	}

	/**
	 * Computes the closed-negotiation funnel for the period. Closed pre-sale orders are grouped by
	 * root-or-own service code, with the days between call and closing recorded per order. Stages
	 * an order skipped are filled in through ajustarTotalEtapas. Average times for all, closed and
	 * lost orders are derived, and a closing projection is computed per stage. The returned map
	 * holds "tempoMedio", "dadosFunil" (one FunilVenda per root stage in NUMSEQ order) and
	 * "fasesPorOS".
	 */
	public Map getFunilVendas(Timestamp dtInicial, Timestamp dtFinal, String relacionamento, Collection vendedores, Map parametros,Collection params,BigDecimal codUsuLogado) throws MGEModelException {
		Map result = new HashMap();
		// "produto" must be present, with an empty string meaning no product filter, because it is
		// compared with equals further down.
		String codProduto = (String) parametros.get("produto");
		String codOrigemAtendimento = (String) parametros.get("origemAtendimento");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		BigDecimal codTipoNegociacao = null;
			// A tipoNegociacao that fails to parse leaves codTipoNegociacao null, which drops the
			// negotiation-type condition.
			try {
				codTipoNegociacao = BigDecimalUtil.valueOf((String) parametros.get("tipoNegociacao"));
			} catch (NumberFormatException e) {

			}
		try {
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);

			BigDecimal codModelo = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");
			// Root stages come in ascending NUMSEQ order, and the funnel output follows this
			// order.
			Collection<EtapaRoot> etapas = getEtapasRoot(codModelo, jdbcWrapper);

			Map manualAliases = new HashMap();
			manualAliases.put("ItemOrdemServico","TCSITE");
			manualAliases.put("OrdemServico","TCSOSE");
			manualAliases.put("ModeloEtapa","TCSMOD");

			// Null or "T" adds no relationship condition. Any other value joins TCSPAP and lets
			// adicionaFiltroRelacionamento add its conditions.
			boolean filtraRelacionamento = relacionamento != null && !"T".equals(relacionamento);

			// The aliases let the saved filter's entity references resolve to the TCSITE, TCSOSE
			// and TCSMOD aliases used in this FROM clause.
			EntityDAO.CompiledCriteria compiledFilter = buscaCriteriosFiltro(codUsuLogado,manualAliases,params);

			String fromFiltro = null;
			StringBuffer whereFiltro = null;
			Collection<Object> paramsFiltro = null;
			if(compiledFilter!=null){
				fromFiltro = compiledFilter.getFrom();
				whereFiltro = new StringBuffer(compiledFilter.getWhere());
				paramsFiltro = compiledFilter.getParams();
			}

			StringBuffer sql = new StringBuffer();
			// The second column groups sub-items under their root service when CODSERVRAIZ is set,
			// otherwise under their own service.
			sql.append("SELECT TCSITE.NUMOS, nullValue(TCSITE.CODSERVRAIZ,TCSITE.CODSERV) CODSERV, TCSOSE.DHCHAMADA, TCSOSE.DTFECHAMENTO ");
			sql.append(" FROM TCSITE TCSITE, TCSOSE TCSOSE, TCSMOD TCSMOD");
			if(filtraRelacionamento) {
				sql.append(", TCSPAP ");
			}
			if(fromFiltro!=null) {
				sql.append(fromFiltro);
			}
			sql.append(" WHERE ");
			sql.append(" TCSOSE.NUMOS = TCSITE.NUMOS");
			if(filtraRelacionamento) {
				adicionaFiltroRelacionamento(relacionamento, sql);
			}
			sql.append(" AND TCSMOD.CODPROD = TCSITE.CODSERV");
			sql.append(" AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TCSITE.CODSERV AND (PRO.DESCVENCONSUL IS NULL OR PRO.DESCVENCONSUL = 'N')) ");
			// Parameters are added in the same order as the ? marks appear: methodology, sellers,
			// period start and end, then the optional product, negotiation type and origin, and
			// finally the saved filter's values.
			sql.append(" AND TCSMOD.CODMETOD = ? AND");
			nativeSql.addParameter(codModelo);
			// Writes one ? per seller; the next call supplies the seller values for them.
			montaFiltroVendedores(sql, vendedores);
			nativeSql.addParameter(vendedores);
			// Only orders of type 'P' with situation 'F' closed within the period are counted. A
			// null bound means today.
			sql.append(" AND TCSOSE.TIPO = 'P' AND TCSOSE.SITUACAO = 'F' ");
			sql.append(" AND onlyDate(TCSOSE.DTFECHAMENTO) BETWEEN ? AND ? ");
			nativeSql.addParameter(dtInicial == null ? new Timestamp(TimeUtils.getToday()) : dtInicial);
			nativeSql.addParameter(dtFinal == null ? new Timestamp(TimeUtils.getToday()) : dtFinal);
			if (!codProduto.equals("")) {
				sql.append(" AND TCSITE.CODPROD = ? ");
				nativeSql.addParameter(codProduto);
			}
			// Only positive type codes filter; zero or negative is treated like none.
			if (codTipoNegociacao != null && codTipoNegociacao.intValue() > 0) {
				sql.append(" AND TCSOSE.CODTPN = ? ");
				nativeSql.addParameter(codTipoNegociacao);
			}
			if(StringUtils.getEmptyAsNull(codOrigemAtendimento)!=null){
				sql.append(" AND TCSOSE.CODOAT = ? ");
				nativeSql.addParameter(codOrigemAtendimento);
			}
			// The saved filter's WHERE goes last so its values, added right after, line up with
			// its ? marks.
			if(whereFiltro!=null){
				sql.append(" AND ");
				sql.append(whereFiltro);
			}
			if(paramsFiltro!=null){
				nativeSql.addParameter(paramsFiltro);
			}

			// Rows of one order arrive together, with higher stage sequences first.
			sql.append(" ORDER BY TCSITE.NUMOS,TCSMOD.NUMSEQ DESC");
			ResultSet rs = nativeSql.executeQuery(sql);


			// fasesPorOS maps service code to a map of order number to days from call to closing.
			// totalPorFase is replaced by the result of ajustarTotalEtapas below.
			Map fasesPorOS = new HashMap();
			Map totalPorFase = new HashMap();

			while (rs.next()) {
				BigDecimal numOS = rs.getBigDecimal(1);
				BigDecimal codServ = rs.getBigDecimal(2);

				Map oss = (Map) fasesPorOS.get(codServ);
				if (oss == null) {
					oss = new HashMap();
					fasesPorOS.put(codServ, oss);
				}

				// An order met again under the same service (one row per item) is stored once. Its
				// days come from the order header, so repeats would carry the same value.
				if(!oss.containsKey(numOS)) {
					Timestamp dhChamada = rs.getTimestamp(3);
					Timestamp dtFechamento = rs.getTimestamp(4);
					// A missing call time falls back to the period start or today, so the day
					// difference can still be taken.
					if(dhChamada == null) {
						dhChamada = dtInicial == null ? new Timestamp(TimeUtils.getToday()) : dtInicial;
					}
					int diferencaDias = TimeUtils.getDifference(dtFechamento, dhChamada);
					oss.put(numOS,BigDecimalUtil.valueOf(diferencaDias));
				}
			}

			//ajustando os totais por fases com base nos valores posteriores
			totalPorFase = ajustarTotalEtapas(fasesPorOS,etapas);

			// The last stage is the methodology step with the highest NUMSEQ; its code picks the
			// orders counted as closed.
			Map dadosUltimaEtapa = getDadosUltimaEtapa(codModelo,jdbcWrapper);
			BigDecimal codUltimaEtapa = (BigDecimal) dadosUltimaEtapa.get("codigo");
			//Calculando o tempo médio em dias
			TempoMedio tempoMedio = new TempoMedio();
			int qtdTotalOS = 0;
			int qtdFechamento = 0;
			int qtdPerdidas = 0;
			int somatorioGeral = 0;
			int somatorioFechamento = 0;
			int somatorioPerdidas = 0;

			// By now fasesPorOS also holds the zero-day entries ajustarTotalEtapas added, and
			// these enter qtdTotalOS and somatorioGeral. An order found under the last stage
			// counts as closed on its first visit only, tracked by osNaUltimaFase. Any other order
			// counts as lost once per service it appears under. Example: order 10 stored with 6
			// days under two services, absent from the last stage, adds 2 to qtdPerdidas and 12 to
			// somatorioPerdidas.
			Map osNaUltimaFase = new HashMap();
			Iterator ite = fasesPorOS.entrySet().iterator();
			while(ite.hasNext()){
				Map.Entry entry = (Map.Entry) ite.next();
				Map oss = (Map) entry.getValue();
				Iterator ite2 = oss.entrySet().iterator();
				while(ite2.hasNext()){
					Map.Entry entry2 = (Map.Entry) ite2.next();

					BigDecimal numOS = (BigDecimal) entry2.getKey();
					int qtdDias = ((BigDecimal)entry2.getValue()).intValue();

					somatorioGeral+=qtdDias;
					qtdTotalOS+=1;

					Map osUltimaFase = (Map) fasesPorOS.get(codUltimaEtapa);
					if(osUltimaFase!=null && osUltimaFase.containsKey(numOS) && !osNaUltimaFase.containsKey(numOS)){
						somatorioFechamento+=qtdDias;
						qtdFechamento+=1;
						osNaUltimaFase.put(numOS,null);
					}else if(!osNaUltimaFase.containsKey(numOS)){
						somatorioPerdidas+=qtdDias;
						qtdPerdidas+=1;
					}

				}
			}

			// Each average is set only when its count is positive; otherwise TempoMedio keeps its
			// starting value. Example: 4 and 7 days over two entries give 5.5.
			if(qtdTotalOS>0){
				tempoMedio.setTotalGeral(BigDecimalUtil.getRounded(((double) somatorioGeral / qtdTotalOS),2));
			}

			if(qtdFechamento>0){
				tempoMedio.setTotalFechamento(BigDecimalUtil.getRounded(((double) somatorioFechamento / qtdFechamento),2));
			}

			if(qtdPerdidas>0){
				tempoMedio.setTotalPerdidas(BigDecimalUtil.getRounded(((double) somatorioPerdidas / qtdPerdidas),2));
			}

			result.put("tempoMedio", tempoMedio);


			//Preenchendo informações de venda
			Integer valorUltimaEtapa = new Integer(0);
			// valorUltimaEtapa ends as the count of the final root stage in NUMSEQ order, which is
			// the numerator of every projection.
			Collection dadosFunil = new ArrayList();
			for(EtapaRoot etapa : etapas){

				BigDecimal codServ = etapa.codigoEtapa;

				// Stages with no orders are absent from totalPorFase and are shown with 0.
				Integer value = (Integer) totalPorFase.get(codServ);
				if (value == null) {
					value = new Integer(0);
				}
				dadosFunil.add(new FunilVenda(value, etapa.descricao, codServ));
				valorUltimaEtapa = value;
			}

			for (Iterator ite1 = dadosFunil.iterator(); ite1.hasNext(); ) {
				FunilVenda funilVenda = (FunilVenda) ite1.next();
				Integer valor = funilVenda.getValor();

				if(valor.intValue() == 0){
					funilVenda.setProjecaoFechamento(BigDecimalUtil.ZERO_VALUE);
				}else {
					// Projection is the last-stage count over this stage's count, times 100.
					// Example: 3 orders reached the last stage and 12 reached this one, giving 25;
					// the last stage itself gives 100. A stage with 0 orders gets zero instead of
					// a division.
					double projFechamento = (valorUltimaEtapa.intValue() / (double) valor.intValue()) * 100;
					funilVenda.setProjecaoFechamento(BigDecimalUtil.getRounded(projFechamento, 2));
				}

			}


			result.put("dadosFunil", dadosFunil);
			// fasesPorOS is returned including the zero-day entries added by the stage adjustment.
			result.put("fasesPorOS",fasesPorOS);
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}
		finally {
			if (jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Joins the order's TCSPAP record on CODPAP and narrows by relationship. "N" keeps orders
	 * whose TCSPAP partner is empty or zero, or has no TCSCON contract dated on or before the
	 * call. "B" keeps orders with a partner on TCSPAP or TCSOSE and a TCSCON contract for the
	 * TCSPAP partner dated on or before the call. Any other value adds only the join.
	 */
	private void adicionaFiltroRelacionamento(String relacionamento, StringBuffer sql) {
		sql.append(" AND TCSPAP.CODPAP = TCSOSE.CODPAP ");
		if("N".equals(relacionamento)) {//Novo
			sql.append(" AND ( ");
			sql.append("\t nullValue(TCSPAP.CODPARC,0) = 0 ");
			sql.append("\t   OR ");
			sql.append("\t NOT EXISTS( ");
			sql.append("\t   SELECT 1 FROM TCSCON C ");
			sql.append("\t     WHERE  ");
			sql.append("\t\t   C.CODPARC = TCSPAP.CODPARC ");
			sql.append("\t\t   AND C.DTCONTRATO <= TCSOSE.DHCHAMADA ");
			sql.append(" \t ) ");
			sql.append(" )  ");
		}else if("B".equals(relacionamento)) {//Base
			sql.append(" AND ( ");
			sql.append("     ( nullValue(TCSPAP.CODPARC,0) > 0 OR nullValue(TCSOSE.CODPARC,0) > 0 ) ");
			sql.append("       AND ");
			sql.append("     EXISTS( ");
			sql.append("       SELECT 1 FROM TCSCON C ");
			sql.append("         WHERE ");
			sql.append("           C.CODPARC = TCSPAP.CODPARC");
			sql.append("           AND C.DTCONTRATO <= TCSOSE.DHCHAMADA");
			sql.append("        )");
			sql.append(" )   ");
		}

	}

	//Essa rotina irá ajustar os totais de cada fase, baseado nas fases posteriores.
	//Exemplo: caso a OS não tenha passado por uma fase X, mas um tempo depois passou por uma fase X + 3
	//Significa que a OS passou pelas fases X, X + 1, X + 2 e X + 3, portanto entra no total dessas fases
	//Isso é feito, para garantir que percentual de projeção de fechamento não passe de 100% dado que O numero de
	//OS vai ir reduzindo a medida que a projeção irá aumentando.
	private Map ajustarTotalEtapas(Map fasesPorOS, Collection<EtapaRoot> etapas) {
		// Works on a sorted copy, so index i+1 is always the next lower stage and the caller's
		// collection keeps its order.
		List<EtapaRoot> etapasDecrescente = new ArrayList<EtapaRoot>(etapas);
		Collections.sort(etapasDecrescente, new Comparator<EtapaRoot>() {
			@Override
			public int compare(EtapaRoot o1, EtapaRoot o2) {
				// Plain int subtraction of NUMSEQ values puts the highest sequence first.
				return o2.sequencia - o1.sequencia;
			}
		});
		for(int i = 0; i < etapasDecrescente.size() - 1 ;i++){//A última fase da lista não é percorrida, pois não há fase anterior a ela para ajustar
			EtapaRoot etapa = etapasDecrescente.get(i);
			Map numOSs  = (Map) fasesPorOS.get(etapa.codigoEtapa);
			if(numOSs != null && !numOSs.isEmpty()){
				Iterator ite = numOSs.entrySet().iterator();
				while(ite.hasNext()){
					Map.Entry entry = (Map.Entry) ite.next();
					BigDecimal numOS = (BigDecimal) entry.getKey();
					// For each order found in stage i, getFasesPorOS adds it to every lower stage
					// down to the first one already holding it. Example: with sequences 4,3,2,1
					// and order 7 found only at sequence 3 (i = 1), zero-day entries for 7 are
					// added at sequences 2 and 1.
					fasesPorOS = getFasesPorOS(fasesPorOS,etapasDecrescente,numOS,i);
				}

			}
		}
		// Counting happens only after every stage has been filled, so each count includes orders
		// that only passed through.
		return getTotalPorFaseOS(fasesPorOS);

	}

	/**
	 * Puts numOS with zero days into the stage after indexProx in the descending list, then
	 * recurses from there. The map it receives is changed in place and returned. Recursion depth
	 * is bounded by the number of stages.
	 */
	private Map getFasesPorOS(Map fasesPorOS,List<EtapaRoot> etapasDecrescente,BigDecimal numOS,int indexProx){
		int indexProximaFase = indexProx + 1;
		// At the last index there is no lower stage, which ends the recursion.
		if(etapasDecrescente.size()!=indexProximaFase){//Operação só ocorre se não forem as fases finais
			EtapaRoot proximaFase = etapasDecrescente.get(indexProximaFase);
			Map proxFaseMap = (Map) fasesPorOS.get(proximaFase.codigoEtapa);
			if(proxFaseMap == null){
				proxFaseMap = new HashMap();
			}
			// An order already present keeps its recorded days and ends this walk. The outer loop
			// fills the stages below it when it reaches that stage.
			if(!proxFaseMap.containsKey(numOS)){
				proxFaseMap.put(numOS,BigDecimalUtil.ZERO_VALUE);
				// Needed for a map just created above; for an existing map it rewrites the same
				// entry.
				fasesPorOS.put(proximaFase.codigoEtapa, proxFaseMap);
				getFasesPorOS(fasesPorOS,etapasDecrescente,numOS,indexProximaFase);
			}
		}
		return fasesPorOS;
	}

	//Este map possuí como chave o valor do servico da etapa
	//E como entry a quantidade de OSs que passaram por essa etapa.
	private Map getTotalPorFaseOS(Map fasesPorOS){
		// Returns service code to the number of distinct orders, filled-in ones included; an empty
		// or null inner map counts 0.
		Map totalFasesOS = new HashMap();

		Iterator ite = fasesPorOS.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry entry = (Map.Entry) ite.next();
			BigDecimal codServ = (BigDecimal) entry.getKey();
			Map numOS = (Map) entry.getValue();

			int qtdOs = 0;
			if(numOS!=null && !numOS.isEmpty()){
				qtdOs = numOS.size();
			}
			// The int is boxed to Integer, which getFunilVendas casts back.
			totalFasesOS.put(codServ,qtdOs);
		}

		return totalFasesOS;
	}

	/**
	 * Builds the dataProvider XML for open negotiations. samplesData holds "valor" and
	 * "quantidade" samples with one data entry per root stage, zero-filled where no rows exist,
	 * plus a closing-projection entry for the last stage. totais sums quantity and value over the
	 * stage rows, and dadosGrid repeats the breakdown per item situation. projecaoEtapa maps stage
	 * description to a percentage.
	 */
	public Element getNegociacoesEmAndamento(Collection vendedores,Map projecaoEtapa,Map parametros, Collection params, BigDecimal codUsuLogado) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		Element dataProvider = new Element("dataProvider");
		try {
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbcWrapper.openSession();
			// Stage rows group the open items by root product, counting items and summing the
			// charged value.
			StringBuffer buf = new StringBuffer("SELECT TGFPRO.DESCRPROD DESCRICAO, TGFPRO.CODPROD CODIGO,");
			buf.append(" COUNT(1) QTD_NORMAL,");
			buf.append(" SUM(TCSITE.VLRCOBRADO) VALOR_NORMAL, ");
			// Weighted columns scale each item by its effort-expectation percentage, 100 when
			// absent. Example: an item charged 1000 with PERCPRO 40 adds 0.4 to QTD_PONDERADA and
			// 400 to VALOR_PONDERADO.
			buf.append(" SUM(1 * (nullValue(TCSEPV.PERCPRO,100) / 100)) QTD_PONDERADA,");
			buf.append(" SUM(TCSITE.VLRCOBRADO * (nullValue(TCSEPV.PERCPRO,100) / 100)) VALOR_PONDERADO ");
			BigDecimal codModelo = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");
			String codStatus = (String) parametros.get("statusSubOS");
			String codProduto = (String) parametros.get("produto");
			String codOrigemAtendimento = (String) parametros.get("origemAtendimento");
			BigDecimal codTipoNegociacao = null;
			try{
				codTipoNegociacao = BigDecimalUtil.valueOf((String) parametros.get("tipoNegociacao"));
			}catch(NumberFormatException e){

			}

			Map manualAliases = new HashMap();
			manualAliases.put("ItemOrdemServico","TCSITE");
			manualAliases.put("OrdemServico","TCSOSE");
			manualAliases.put("ExpectativaEsforcoPreVenda","TCSEPV");
			manualAliases.put("ModeloEtapa","TCSMOD");
			manualAliases.put("Produto","TGFPRO");


			EntityDAO.CompiledCriteria compiledFilter = buscaCriteriosFiltro(codUsuLogado,manualAliases,params);

			String fromFiltro = null;
			StringBuffer whereFiltro = null;
			Collection<Object> paramsFiltro = null;

			if(compiledFilter!=null){
				fromFiltro = compiledFilter.getFrom();
				whereFiltro = new StringBuffer(compiledFilter.getWhere());
				paramsFiltro = compiledFilter.getParams();
			}

			// The negotiation-type condition is merged into the saved filter's WHERE and
			// parameters, so it lands where those are appended, after the other conditions.
			if(codTipoNegociacao!=null && codTipoNegociacao.intValue()>0){
				if(whereFiltro==null){
					whereFiltro = new StringBuffer();
				}
				if(paramsFiltro==null){
					paramsFiltro = new ArrayList();
				}

				if(whereFiltro.length()>0){
					whereFiltro.append(" AND ");
				}
				whereFiltro.append(" TCSOSE.CODTPN = ? ");
				paramsFiltro.add(codTipoNegociacao);
			}


			StringBuffer bufCamposSelect = new StringBuffer();
										// Dialect 0 gets SYSDATE date subtraction; any other value
										// gets DATEDIFF and GETDATE. PRAZO_MEDIO is the average
										// age in days since the call, and EM_ATRASO counts items
										// past their planned time.
										int dataBaseType = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
			if (dataBaseType == 0) {
				bufCamposSelect.append(",ROUND(AVG(onlydate(SYSDATE) - onlydate(TCSOSE.DHCHAMADA))) PRAZO_MEDIO ");
				bufCamposSelect.append(",SUM(CASE WHEN TCSITE.DHPREVISTA < SYSDATE THEN 1 ELSE 0 END) EM_ATRASO");
			} else {
				bufCamposSelect.append(",ROUND(AVG(DATEDIFF(DAY,onlydate(TCSOSE.DHCHAMADA),onlydate(GETDATE()))),0) PRAZO_MEDIO ");
				bufCamposSelect.append(",SUM(CASE WHEN TCSITE.DHPREVISTA < GETDATE() THEN 1 ELSE 0 END) EM_ATRASO");
			}

			// The same extra columns are reused by the situation query, which therefore also
			// yields PRAZO_MEDIO and EM_ATRASO.
			buf.append(bufCamposSelect);

			buf.append(" FROM TCSITE TCSITE, TCSOSE TCSOSE, TCSEPV TCSEPV, TGFPRO TGFPRO ");
			if(fromFiltro!=null) {
				buf.append(fromFiltro);
			}
			buf.append(" WHERE ");
			buf.append(" TCSITE.NUMOS = TCSOSE.NUMOS");
			buf.append(" AND TCSEPV.CODEPV = TCSITE.CODEPV");
			buf.append(" AND TGFPRO.CODPROD = nullValue(TCSITE.CODSERVRAIZ, TCSITE.CODSERV)");
			buf.append(" AND (TGFPRO.DESCVENCONSUL IS NULL OR TGFPRO.DESCVENCONSUL = 'N')");
			// Only orders with situation 'P' and type 'P' are taken.
			buf.append(" AND TCSOSE.SITUACAO = 'P' AND TCSOSE.TIPO = 'P' AND");
			montaFiltroVendedores(buf,vendedores);

			// parans must follow the ? order: sellers, methodology, situation, product, origin,
			// then the saved filter's values.
			Collection parans = new ArrayList();
			parans.addAll(vendedores);
			 //Considerar somente a ultima etapa da negociação
			buf.append(" AND TCSITE.NUMITEM = (SELECT MAX(TCSITE2.NUMITEM) FROM TCSITE TCSITE2 WHERE TCSITE2.NUMOS = TCSITE.NUMOS AND TCSITE2.HRFINAL IS NULL)");
			// The root-or-own service must be a step of the methodology bound from codModelo.
			buf.append(" AND nullValue(TCSITE.CODSERVRAIZ, TCSITE.CODSERV) IN ( SELECT TCSMOD.CODPROD FROM TCSMOD TCSMOD WHERE TCSMOD.CODMETOD = ?)");
			parans.add(codModelo);
			// "statusSubOS" and "produto" must be present; empty strings mean no filter.
			if(!codStatus.equals("")){
				buf.append(" AND TCSITE.CODSIT = ?");
				parans.add(codStatus);
			}
			if(!codProduto.equals("")){
				buf.append(" AND TCSITE.CODPROD = ?");
				parans.add(codProduto);
			}
			if(StringUtils.getEmptyAsNull(codOrigemAtendimento)!=null){
				buf.append(" AND TCSOSE.CODOAT = ? ");
				parans.add(codOrigemAtendimento);
			}
			if(whereFiltro!=null){
				buf.append(" AND ");
				buf.append(whereFiltro);
			}
			if(paramsFiltro!=null){
				parans.addAll(paramsFiltro);
			}
			buf.append(" GROUP BY TGFPRO.DESCRPROD, TGFPRO.CODPROD ");

			// valores starts with every root stage description mapped to null, in NUMSEQ order, so
			// stages with no open items still reach the chart. getNegociacoes then fills the
			// entries by description.
			Map dadosUltimaEtapa = getDadosUltimaEtapa(codModelo, jdbcWrapper);
			BigDecimal codUltimaEtapa = (BigDecimal) dadosUltimaEtapa.get("codigo");
			Map valores = getEtapasNegociacao(jdbcWrapper, codModelo);
			Map negociacoesPorEtapa = getNegociacoes(buf, valores, parans, projecaoEtapa, codUltimaEtapa, jdbcWrapper);

			Element valorEle = new Element("sample");
			valorEle.setAttribute("id", "valor");
			Element quantidadeEle = new Element("sample");
			quantidadeEle.setAttribute("id", "quantidade");

			// With status false, montaXML holds back the last stage and writes it at the end,
			// carrying the summed projections of the other stages.
			montaXML(negociacoesPorEtapa, valorEle, quantidadeEle, false, dadosUltimaEtapa);

			Element samplesData = new Element("samplesData");
			samplesData.addContent(valorEle);
			samplesData.addContent(quantidadeEle);
			dataProvider.addContent(samplesData);

			BigDecimal quantidadeTotal = BigDecimalUtil.ZERO_VALUE;
			BigDecimal valorTotal = BigDecimalUtil.ZERO_VALUE;

			// Stages left null because no row matched are skipped in the totals.
			for(Object object : negociacoesPorEtapa.values()){
				NegociacaoAndamento negociacao = (NegociacaoAndamento) object;
					if(negociacao==null){
						continue;
					}
					BigDecimal quantidade = negociacao.quantidade;
				if(quantidade!=null){
					quantidadeTotal = quantidadeTotal.add(quantidade);
				}

				BigDecimal valor = negociacao.valor;
				if(valor!=null){
					valorTotal = valorTotal.add(valor);
				}
			}

			Element totais = new Element("totais");
			// The quantity total is rounded to whole units and the value total to two places.
			totais.setAttribute("quantidade", BigDecimalUtil.getRounded(quantidadeTotal,0).toString());
			totais.setAttribute("valor", BigDecimalUtil.getRounded(valorTotal,2).toString());
			dataProvider.addContent(totais);

			// The situation grid counts the latest unfinished items grouped by TCSITS situation.
			// Unlike the stage query, it adds no saved filter, no negotiation type, no 'P'
			// situation condition and no weighted columns.
			StringBuffer queryStatus = new StringBuffer("SELECT ITS.DESCRICAO DESCRICAO, ITS.CODSIT CODIGO ,COUNT(1) QTD_NORMAL ,SUM(TCSITE.VLRCOBRADO) VALOR_NORMAL  ");
			queryStatus.append(bufCamposSelect);
			queryStatus.append(" FROM TCSITE TCSITE INNER JOIN TCSOSE TCSOSE ON(TCSITE.NUMOS = TCSOSE.NUMOS) INNER JOIN TCSITS ITS ON(TCSITE.CODSIT = ITS.CODSIT)");
			queryStatus.append(" WHERE TCSOSE.TIPO = 'P' AND");
			montaFiltroVendedores(queryStatus, vendedores);
			parans = new ArrayList();
			parans.addAll(vendedores);
			 //Considerar somente a ultima etapa da negociação
			queryStatus.append(" AND TCSITE.NUMITEM = (SELECT MAX(TCSITE2.NUMITEM) FROM TCSITE TCSITE2 WHERE TCSITE2.NUMOS = TCSITE.NUMOS AND TCSITE2.HRFINAL IS NULL)");
			queryStatus.append(" AND TCSITE.CODSERV IN ( SELECT TCSMOD.CODPROD FROM TCSMOD TCSMOD WHERE TCSMOD.CODMETOD = ?");
			queryStatus.append(" AND  EXISTS(SELECT 1 FROM TGFPRO WHERE CODPROD = TCSMOD.CODPROD AND (DESCVENCONSUL IS NULL OR DESCVENCONSUL = 'N')))");
			parans.add(codModelo);
			if(!codStatus.equals("")){
				queryStatus.append(" AND TCSITE.CODSIT = ?");
				parans.add(codStatus);
			}
			if(!codProduto.equals("")){
				queryStatus.append(" AND TCSITE.CODPROD = ?");
				parans.add(codProduto);
			}
			if(StringUtils.getEmptyAsNull(codOrigemAtendimento)!=null){
				queryStatus.append(" AND TCSOSE.CODOAT = ? ");
				parans.add(codOrigemAtendimento);
			}

			queryStatus.append(" GROUP BY ITS.DESCRICAO, ITS.CODSIT ");
			// A fresh map means only situations with rows appear. A null projecaoEtapa skips the
			// weighted columns this query does not select.
			Map negociacoesPorStatus = getNegociacoes(queryStatus,new HashMap(),parans,null,codUltimaEtapa,jdbcWrapper);
			Element dadosGrid = new Element("dadosGrid");
			valorEle = new Element("sample");
			valorEle.setAttribute("id", "valor");
			quantidadeEle = new Element("sample");
			quantidadeEle.setAttribute("id", "quantidade");
			// With status true every row is tagged "true" and no closing-projection entry is
			// added.
			montaXML(negociacoesPorStatus,valorEle,quantidadeEle,true,dadosUltimaEtapa);
			dadosGrid.addContent(valorEle);
			dadosGrid.addContent(quantidadeEle);
			dataProvider.addContent(dadosGrid);
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}
		finally{
			if (jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
		return dataProvider;
	}

	/**
	 * Same summary with goals calculated.
	 */
	public Map getResumoExecucaoPreVenda(Map args, Collection vendedores,Collection params,BigDecimal codUsuLogado) throws MGEModelException {
		return this.getResumoExecucaoPreVenda(args, vendedores, true,params,codUsuLogado);
	}

	/**
	 * Returns a LinkedHashMap from service code to a map of month-year text to ResumoExecucao. It
	 * is filled from the template query prevenda-resumoexec.sql and, when calculaMeta is true,
	 * from seller goals. Methodology, service, product and period come from parametros.
	 */
	public Map getResumoExecucaoPreVenda(Map parametros, Collection vendedores, boolean calculaMeta,Collection params,BigDecimal codUsuLogado) throws MGEModelException {
		BigDecimal codServ = (BigDecimal) parametros.get("codServico");
		BigDecimal codModelo = (BigDecimal) parametros.get("codModelo");
		String codProduto = StringUtils.getEmptyAsNull((String) parametros.get("produto"));
		Timestamp dtInicial = (Timestamp) parametros.get("dtInicial");
		Timestamp dtFinal = (Timestamp) parametros.get("dtFinal");
		BigDecimal codTipoNegociacao = null;
		Map result = new LinkedHashMap();
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;

		try {
			codTipoNegociacao = BigDecimalUtil.valueOf((String) parametros.get("tipoNegociacao"));
		} catch (NumberFormatException e)  {
		}
		String codOrigemAtendimento = (String) parametros.get("origemAtendimento");
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// The database type decides which dialect section of the SQL template is kept.
			int dataBaseType = dwfEntityFacade.getDAOInstance("OrdemServico").getDatabaseType();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Map manualAliases = new HashMap();
			manualAliases.put("ItemOrdemServico","TCSITE");
			manualAliases.put("OrdemServico","TCSOSE");
			manualAliases.put("ModeloEtapa","TCSMOD");

			EntityDAO.CompiledCriteria compiledFilter = buscaCriteriosFiltro(codUsuLogado,manualAliases,params);

			String fromFiltro = null;
			StringBuffer whereFiltro = null;
			Collection<Object> paramsFiltro = null;

			if (compiledFilter != null) {
				fromFiltro = compiledFilter.getFrom();
				whereFiltro = new StringBuffer(compiledFilter.getWhere());
				paramsFiltro = compiledFilter.getParams();
			}

			// && binds tighter than ||, so this reads as (positive type) or (origin given); each
			// part then adds its own condition.
			if(codTipoNegociacao!=null && codTipoNegociacao.intValue()>0  || StringUtils.getEmptyAsNull(codOrigemAtendimento)!=null){
				if(whereFiltro==null){
					whereFiltro = new StringBuffer();
				}

				if(paramsFiltro==null){
					paramsFiltro = new ArrayList();

				}

				if(codTipoNegociacao!=null && codTipoNegociacao.intValue()>0){
					if(whereFiltro.length()>0){
						whereFiltro.append(" AND ");
					}

					whereFiltro.append(" TCSOSE.CODTPN = ? ");
					paramsFiltro.add(codTipoNegociacao);
				}
				if(StringUtils.getEmptyAsNull(codOrigemAtendimento)!=null){
					if(whereFiltro.length()>0){
						whereFiltro.append(" AND ");
					}

					whereFiltro.append(" TCSOSE.CODOAT = ? ");
					paramsFiltro.add(codOrigemAtendimento);
				}
			}

			NativeSql qryServicos = new NativeSql(jdbcWrapper);
			// Methodology services are read first so their codes can be written literally into the
			// template's IN list.
			qryServicos.appendSql("SELECT DISTINCT CODPROD FROM TCSMOD WHERE CODMETOD = ? AND EXISTS(SELECT 1 FROM TGFPRO WHERE CODPROD = TCSMOD.CODPROD AND (DESCVENCONSUL IS NULL OR DESCVENCONSUL = 'N'))");
			qryServicos.addParameter(codModelo);

			ResultSet rset = qryServicos.executeQuery();

			StringBuffer bufINServicos = new StringBuffer();
			StringBuffer bufINVendedores = new StringBuffer();
			while(rset.next()){
				if(bufINServicos.length()>0){
					bufINServicos.append(",");
				}
				// Codes are written through getInt, so only the integer part of each code reaches
				// the SQL.
				bufINServicos.append(rset.getInt(1));
			}
			// Seller codes are written inline the same way, and every element must be a
			// BigDecimal.
			Iterator ite = vendedores.iterator();
			while(ite.hasNext()){
				BigDecimal codVend = (BigDecimal) ite.next();
				if(bufINVendedores.length()>0){
					bufINVendedores.append(",");
				}
				bufINVendedores.append(codVend.intValue());
			}

			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			// Loads the SQL text stored as a resource beside this class.
			nativeSql.loadSql(this.getClass(), "prevenda-resumoexec.sql");
			// removeSQLComment receives the tag chosen by the detected dialect value, 0 or any
			// other.
			if (dataBaseType == 0) {
				nativeSql.removeSQLComment("ORACLE");
			} else {
				nativeSql.removeSQLComment("SQLSERVER");
			}

			// The template's placeholders are replaced as text: the extra tables, the service and
			// seller IN lists, and the saved filter wrapped as " AND (...)". Only the named
			// parameters and the filter values stay bound.
			StringUtils.replaceString("${tabelas.adicionais}", fromFiltro == null ? "" : fromFiltro, nativeSql.getSqlBuf(), true);
			StringUtils.replaceString("${servicos.metodologia.prevenda}", bufINServicos.toString(), nativeSql.getSqlBuf(), true);
			StringUtils.replaceString("${lista.vendedores}", bufINVendedores.toString(), nativeSql.getSqlBuf(), true);
			StringUtils.replaceString("${filtro.personalizado}", whereFiltro == null ? null : " AND (" + whereFiltro + ")", nativeSql.getSqlBuf(), true);

			// CODSERV and CODPROD fall back to zero through getValueOrZero when absent.
			nativeSql.setNamedParameter("DTINI",dtInicial);
			nativeSql.setNamedParameter("DTFIN",dtFinal);
			nativeSql.setNamedParameter("CODSERV", BigDecimalUtil.getValueOrZero(codServ));
			nativeSql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProduto==null?null:BigDecimalUtil.valueOf(codProduto)));

			// The saved filter's values are added after the named parameters.
			if (paramsFiltro != null) {
				nativeSql.addParameter(paramsFiltro);
			}

			ResultSet rsOS = nativeSql.executeQuery();
			MetaVendedor metaVendedor = null;
			if(calculaMeta) {
				// Goals are loaded once for all rows, and only when calculaMeta is true.
				metaVendedor = montaMetasPorVendedor(vendedores, jdbcWrapper, dtInicial, dtFinal);
			}

			while(rsOS.next()){
				ResumoExecucao resumoExecucao = new ResumoExecucao();
				// PERIODO is read as text for the month key and again as a number for the goal
				// lookup, matching the yearMonth keys in MetaVendedor.
				String mes = StringUtils.monthYear(rsOS.getString("PERIODO"));
				resumoExecucao.setMes(mes);

				BigDecimal qtdReal = rsOS.getBigDecimal("QUANTIDADE");
				BigDecimal vlrReal = rsOS.getBigDecimal("VALOR");
				resumoExecucao.setQtdReal(qtdReal);
				resumoExecucao.setVlrReal(vlrReal);
				resumoExecucao.setPrazoMedio(BigDecimalUtil.getRounded(rsOS.getBigDecimal("PRAZO_MEDIO"),2));

				BigDecimal codServico = rsOS.getBigDecimal("SERVICO");
				resumoExecucao.setCodServico(codServico);
				if(calculaMeta){
					BigDecimal qtdMeta = metaVendedor.getQuantidadeMeta(codServico,rsOS.getBigDecimal("PERIODO"));
					BigDecimal vlrMeta = metaVendedor.getValorMeta(codServico, rsOS.getBigDecimal("PERIODO"));
					resumoExecucao.setQtdMeta(qtdMeta);
					resumoExecucao.setVlrMeta(vlrMeta);

					// A percentage of goal is set only when both the real figure and the goal are
					// positive. Example: 8 items against a goal of 10 gives 80.
					if(qtdReal != null && qtdReal.doubleValue() > 0 && qtdMeta != null && qtdMeta.doubleValue() > 0) {
						double perMeta = (qtdReal.doubleValue() * 100);
						perMeta = perMeta / qtdMeta.doubleValue();
						resumoExecucao.setPerQtdMeta(BigDecimalUtil.getRounded(perMeta, 2));
					}
					// The value goal is compared after rounding to two places, so a goal below
					// 0.005 gives no percentage.
					if(vlrReal != null && vlrReal.doubleValue() > 0 && vlrMeta != null && BigDecimalUtil.getRounded(vlrMeta, 2).doubleValue() > 0) {
						double perVlrMeta = (vlrReal.doubleValue() * 100);
						perVlrMeta = perVlrMeta / vlrMeta.doubleValue();
						resumoExecucao.setPerVlrMeta(BigDecimalUtil.getRounded(perVlrMeta,2));
					}
				}

				// Rows of one service share a map; a repeated service and month keeps the later
				// row.
				Map resumos = (Map) result.get(resumoExecucao.getCodServico());

				if(resumos==null){
					resumos = new HashMap();
					result.put(resumoExecucao.getCodServico(), resumos);
				}

				resumos.put(mes, resumoExecucao);
			}


			// Adds zero-real entries for goal months with no executed orders, limited to the root
			// services of the methodology read below.
			if(calculaMeta && metaVendedor!=null){
				StringBuffer buf = new StringBuffer("SELECT TCSMOD.CODPROD ");
				buf.append("FROM TCSMOD TCSMOD WHERE TCSMOD.CODMETOD = ? AND ");
				buf.append(" EXISTS(SELECT 1 FROM TGFPRO WHERE CODPROD = TCSMOD.CODPROD AND (DESCVENCONSUL IS NULL OR DESCVENCONSUL = 'N'))");
				// Same root-step condition as getEtapasRoot: NUMMODELOPAI null or 99999.
				buf.append(" AND (TCSMOD.NUMMODELOPAI IS NULL OR  TCSMOD.NUMMODELOPAI = 99999) ORDER BY TCSMOD.NUMSEQ");

				PreparedStatement psServicos = jdbcWrapper.getPreparedStatement(buf.toString());
				psServicos.setBigDecimal(1, codModelo);
				ResultSet rsServicos = psServicos.executeQuery();
				Map servicoMetodologia = new HashMap();
				while(rsServicos.next()){
					servicoMetodologia.put(rsServicos.getBigDecimal(1),null);
				}
				Iterator ite1 = metaVendedor.metasPorProduto.entrySet().iterator();
         		while(ite1.hasNext()){
					Map.Entry entry = (Map.Entry) ite1.next();
					BigDecimal servico = (BigDecimal) entry.getKey();

					if (!servicoMetodologia.containsKey(servico)){
						continue; //Se o produto não faz parte da metodologia relacionada ao Produto em parametros
					}


					Map metaPorPeriodo = (Map) entry.getValue();
					Iterator ite2 = metaPorPeriodo.entrySet().iterator();

					while(ite2.hasNext()){
						Map.Entry entry2 = (Map.Entry) ite2.next();
						BigDecimal periodo = (BigDecimal) entry2.getKey();
						if(periodo!=null){
							// Built with the same monthYear call as the query rows, so a goal
							// month that already has data lands on the same key.
							String mes = StringUtils.monthYear(periodo.toString());
							Map resumoPorPeriodo = (Map) result.get(servico);
							if(resumoPorPeriodo==null){
								resumoPorPeriodo = new HashMap();
								result.put(servico, resumoPorPeriodo);
							}

							// Months already filled from the query keep their real figures.
							if(!resumoPorPeriodo.containsKey(mes)){
								ResumoExecucao resumoExecucao = new ResumoExecucao();
								resumoExecucao.setMes(mes);
								resumoExecucao.setQtdReal(BigDecimalUtil.ZERO_VALUE);
								resumoExecucao.setVlrReal(BigDecimalUtil.ZERO_VALUE);
								resumoExecucao.setPrazoMedio(BigDecimalUtil.ZERO_VALUE);
								resumoExecucao.setCodServico(servico);
								BigDecimal qtdMeta = metaVendedor.getQuantidadeMeta(servico,periodo);
								BigDecimal vlrMeta = metaVendedor.getValorMeta(servico,periodo);
								resumoExecucao.setQtdMeta(qtdMeta);
								resumoExecucao.setVlrMeta(vlrMeta);
								resumoPorPeriodo.put(mes, resumoExecucao);
							}
						}
					}
				}
			}
		} catch (Exception e){
			MGEModelException.throwMe(e);
		}finally {
			if (jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}

		return result;
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 *
	 * Busca o codigo e a descrição da última etapa da metodologia
	 */
	private Map getDadosUltimaEtapa(BigDecimal codMetod,JdbcWrapper jdbcWrapper) throws Exception {
		// Picks the step with the highest NUMSEQ among all steps of the methodology, root or not,
		// joined to its product description. With no match the map stays empty, so "codigo" and
		// "descricao" read as null. With ties only the first row is kept.
		StringBuffer buf = new StringBuffer("SELECT TCSMOD.CODPROD, TGFPRO.DESCRPROD FROM TCSMOD TCSMOD ");
		buf.append(" INNER JOIN TGFPRO TGFPRO ON (TGFPRO.CODPROD = TCSMOD.CODPROD) WHERE TCSMOD.CODMETOD = ?");
		buf.append(" AND TCSMOD.NUMSEQ = (SELECT MAX(TCSMOD2.NUMSEQ) FROM TCSMOD TCSMOD2 WHERE TCSMOD2.CODMETOD = TCSMOD.CODMETOD)");

		PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
		ps.setBigDecimal(1, codMetod);
		ResultSet rs = ps.executeQuery();
		Map dados = new HashMap();
		if(rs.next()){
			dados.put("codigo",rs.getBigDecimal(1));
			dados.put("descricao",rs.getString(2));
		}
		return dados;
	}

	/**
	 * Builds one quantity "data" element for the chart; null figures become empty attribute
	 * values.
	 */
	private Element getDataQtd(NegociacaoAndamento negociacao,String strStatus) {
		Element data_quantidade = new Element("data");
		data_quantidade.setAttribute("descr", negociacao.descr);
		data_quantidade.setAttribute("codEtapa", getValueOrEmpty(negociacao.codigoEtapa));
		data_quantidade.setAttribute("qtd_quantidade", getValueOrEmpty(negociacao.quantidade));
		data_quantidade.setAttribute("qtd_prazo_medio", getValueOrEmpty(negociacao.prazoMedio));
		data_quantidade.setAttribute("qtd_atraso", getValueOrEmpty(negociacao.emAtraso));
		data_quantidade.setAttribute("qtd_projEtapa", getValueOrEmpty(negociacao.projEtapaQtd));
		data_quantidade.setAttribute("status", strStatus);
		return data_quantidade;
	}

	/**
	 * Value counterpart of getDataQtd, using the vlr_ attribute names.
	 */
	private Element getDataValor(NegociacaoAndamento negociacao,String strStatus){
		Element data_valor = new Element("data");
		data_valor.setAttribute("descr", negociacao.descr);
		data_valor.setAttribute("codEtapa", getValueOrEmpty(negociacao.codigoEtapa));
		data_valor.setAttribute("vlr_valor", getValueOrEmpty(negociacao.valor));
		data_valor.setAttribute("vlr_prazo_medio", getValueOrEmpty(negociacao.prazoMedio));
		data_valor.setAttribute("vlr_atraso",getValueOrEmpty(negociacao.emAtraso));
		data_valor.setAttribute("vlr_projEtapa", getValueOrEmpty(negociacao.projEtapaValor));
		data_valor.setAttribute("status", strStatus);
		return data_valor;
	}
	/*
	 * Retorna as etapas raiz da metodologia, indexadas pela descrição.
	 */
	private Map getEtapasNegociacao(JdbcWrapper jdbcWrapper,BigDecimal codModelo) throws Exception {
		// Keeps NUMSEQ order. Stages sharing a description collapse into one key, and the null
		// values are placeholders for getNegociacoes.
		Map result = new LinkedHashMap();
		Collection<EtapaRoot> etapas = getEtapasRoot(codModelo, jdbcWrapper);

		for(EtapaRoot etapa : etapas){
			result.put(etapa.descricao,null);
		}
		return result;
	}

	/**
	 * Root stages are methodology steps whose NUMMODELOPAI is null or 99999 and whose product has
	 * DESCVENCONSUL null or 'N', ordered by NUMSEQ.
	 */
	private Collection<EtapaRoot> getEtapasRoot(BigDecimal codModelo, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<EtapaRoot> result = new ArrayList<EtapaRoot>();
		StringBuffer sqlEtapas = new StringBuffer();
		sqlEtapas.append("SELECT TCSMOD.CODPROD, TGFPRO.DESCRPROD, TCSMOD.NUMSEQ ");
		sqlEtapas.append("FROM TCSMOD TCSMOD ");
		sqlEtapas.append("INNER JOIN TGFPRO TGFPRO ON (TCSMOD.CODPROD = TGFPRO.CODPROD)");
		sqlEtapas.append("WHERE TCSMOD.CODMETOD = ? AND (TCSMOD.NUMMODELOPAI IS NULL OR  TCSMOD.NUMMODELOPAI = 99999)");
		sqlEtapas.append("AND (TGFPRO.DESCVENCONSUL IS NULL OR TGFPRO.DESCVENCONSUL = 'N')");
		sqlEtapas.append("ORDER BY TCSMOD.NUMSEQ");

		PreparedStatement ps = jdbcWrapper.getPreparedStatement(sqlEtapas.toString());
		ps.setBigDecimal(1,codModelo);
		ResultSet rs = ps.executeQuery();

		while(rs.next()){
			// sequencia is set separately from the constructor.
			EtapaRoot etapa = new EtapaRoot(rs.getBigDecimal(1),rs.getString(2));
			etapa.sequencia = rs.getInt(3);
			result.add(etapa);
		}

		return result;
	}

	/**
	 * Runs the grouped query and turns each row into a NegociacaoAndamento stored in valores under
	 * its description, then returns the same map. A row replaces the placeholder, or an earlier
	 * row, with the same description.
	 */
	private Map getNegociacoes(StringBuffer query,Map valores,Collection parans, Map projecaoEtapa,BigDecimal codUltimaEtapa,JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.appendSql(query.toString());
		nativeSql.addParameter(parans);
		ResultSet rs = nativeSql.executeQuery(query);
		while(rs.next()){
			NegociacaoAndamento negociacao = new NegociacaoAndamento();
			negociacao.descr = StringUtils.getNullAsEmpty(rs.getString("DESCRICAO"));
			negociacao.codigoEtapa = rs.getBigDecimal("CODIGO");
			negociacao.quantidade = rs.getBigDecimal("QTD_NORMAL");
			negociacao.valor = rs.getBigDecimal("VALOR_NORMAL");
			negociacao.prazoMedio = rs.getBigDecimal("PRAZO_MEDIO");
			negociacao.emAtraso = rs.getBigDecimal("EM_ATRASO");
			// The last-stage flag compares the row code with the methodology's last step.
			negociacao.ultimaEtapa = (codUltimaEtapa!=null && codUltimaEtapa.equals(negociacao.codigoEtapa))?true:false;

			// Weighted columns are read only when a projection map is given, since only the stage
			// query selects them.
			if(projecaoEtapa!=null){
				BigDecimal perProjecao = (BigDecimal) projecaoEtapa.get(negociacao.descr);

				negociacao.quantidadePonderada = rs.getBigDecimal("QTD_PONDERADA")!=null?rs.getBigDecimal("QTD_PONDERADA"):BigDecimalUtil.ZERO_VALUE;
				negociacao.valorPonderado = rs.getBigDecimal("VALOR_PONDERADO")!=null?rs.getBigDecimal("VALOR_PONDERADO"):BigDecimalUtil.ZERO_VALUE;
				if(perProjecao!=null && perProjecao.doubleValue()>0){
					// The percentage is capped at 100. Example: a weighted value of 400 and a
					// projection of 50 give projEtapaValor 200.
					double mult = Math.min(100,perProjecao.doubleValue());

					double valor = (negociacao.valorPonderado.doubleValue() * (mult / 100));
					negociacao.projEtapaValor = BigDecimalUtil.getRounded(valor,2);

					double qtd = (negociacao.quantidadePonderada.doubleValue() * (mult / 100));
					negociacao.projEtapaQtd = BigDecimalUtil.getRounded(qtd,2);
				}
			}

			valores.put(negociacao.descr,negociacao);
		}

		return valores;
	}

	private String getValueOrEmpty(Object obj) {
		return obj != null ? obj.toString() : "";
	}

	/**
	 * Writes " TCSOSE.CODVEND IN ( ?,?,?)" for three sellers, and callers add the sellers as
	 * parameters in the same position. An empty collection leaves the parentheses empty.
	 */
	private void montaFiltroVendedores(StringBuffer buf,Collection vendedores){
		buf.append(" TCSOSE.CODVEND IN ( ");
		Iterator ite = vendedores.iterator();
		while(ite.hasNext()){
			ite.next();
			buf.append("?");
			if(ite.hasNext()){
				buf.append(",");
			}
		}
		buf.append(")");
	}

	/**
	 * Sums planned quantity and revenue from TGMMET per product and year-month for the listed
	 * sellers. It uses the goal code from parameter os.meta.resumo.execucao and the months spanned
	 * by the two dates. Parameters follow the ? order: sellers, goal code, first month, last
	 * month.
	 */
	private MetaVendedor montaMetasPorVendedor(Collection vendedores,JdbcWrapper jdbcWrapper,Timestamp dtInicial,Timestamp dtFinal) throws Exception {
		NativeSql metasSql = new NativeSql(jdbcWrapper);

		BigDecimal codMeta = (BigDecimal) MGECoreParameter.getParameter("os.meta.resumo.execucao");
		StringBuffer bufMetas = new StringBuffer("SELECT MET.CODPROD, yearMonth(MET.DTREF), SUM(MET.QTDPREV), SUM(MET.PREVREC) ");
		bufMetas.append(" FROM TGMMET MET ");
		bufMetas.append(" WHERE ");
		bufMetas.append(" MET.CODVEND IN (");
		Iterator ite = vendedores.iterator();
		while(ite.hasNext()){
			ite.next();
			bufMetas.append("?");
			if(ite.hasNext()){
				bufMetas.append(",");
			}
		}

		metasSql.addParameter(vendedores);

		bufMetas.append(") ");
		bufMetas.append(" AND MET.CODMETA = ?");
		metasSql.addParameter(codMeta);

		bufMetas.append(" AND yearMonth(MET.DTREF) >= ? AND yearMonth(MET.DTREF) <= ? ");
		metasSql.addParameter(TimeUtils.getYearMonth(dtInicial));
		metasSql.addParameter(TimeUtils.getYearMonth(dtFinal));

		bufMetas.append(" GROUP BY MET.CODPROD, yearMonth(MET.DTREF)");
		ResultSet rsetMetas = metasSql.executeQuery(bufMetas);

		MetaVendedor metaVendedor = new MetaVendedor();

		while(rsetMetas.next()){
			metaVendedor.adiciona(rsetMetas.getBigDecimal(1),rsetMetas.getBigDecimal(2),rsetMetas.getBigDecimal(3),rsetMetas.getBigDecimal(4));
		}
		return metaVendedor;
	}

	/**
	 * Writes one data element per negotiation into both samples and adds up projEtapaValor and
	 * projEtapaQtd of every entry not flagged as the last stage. With status false, the last stage
	 * is written last, its projections set to those sums and its value and quantity cleared to
	 * empty attributes. Example: stages projecting 200 and 150 give the last stage 350. With
	 * status true a flagged entry is left out.
	 */
	private void montaXML(Map negociacoes,Element valorEle,Element quantidadeEle,boolean status,Map dadosUltimaEtapa){
		double totalProjecaoFechamentoValor = 0;
		double totalProjecaoFechamentoQtd = 0;
		NegociacaoAndamento ultimaNegociacao = null;
		Iterator ite = negociacoes.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry entry = (Map.Entry) ite.next();
			NegociacaoAndamento negociacao = (NegociacaoAndamento) entry.getValue();
			// A stage placeholder with no row becomes an all-zero entry, flagged as the last stage
			// when its description matches.
			if(negociacao==null){
				String descrNegociacao = (String) entry.getKey();
				negociacao = new NegociacaoAndamento();
				negociacao.descr = descrNegociacao;
				negociacao.ultimaEtapa = descrNegociacao.equals(dadosUltimaEtapa.get("descricao"));//Verifica se é a última etapa pela descrição
				negociacao.codigoEtapa = BigDecimalUtil.ZERO_VALUE;
				negociacao.quantidade = BigDecimalUtil.ZERO_VALUE;
				negociacao.valor = BigDecimalUtil.ZERO_VALUE;
				negociacao.prazoMedio = BigDecimalUtil.ZERO_VALUE;
				negociacao.emAtraso = BigDecimalUtil.ZERO_VALUE;
				negociacao.projEtapaValor = BigDecimalUtil.ZERO_VALUE;
				negociacao.projEtapaQtd = BigDecimalUtil.ZERO_VALUE;
			}
			if(negociacao.ultimaEtapa){
				ultimaNegociacao = negociacao;
				continue;
			}
			if(negociacao.projEtapaValor == null) {
				negociacao.projEtapaValor = BigDecimalUtil.ZERO_VALUE;
			}
			if(negociacao.projEtapaQtd == null) {
				negociacao.projEtapaQtd = BigDecimalUtil.ZERO_VALUE;
			}
			totalProjecaoFechamentoValor += negociacao.projEtapaValor.doubleValue();
			totalProjecaoFechamentoQtd += negociacao.projEtapaQtd.doubleValue();

			String strStatus = status ? "true":"false";

			Element data_valor = getDataValor(negociacao,strStatus);
			Element data_quantidade = getDataQtd(negociacao,strStatus);

			valorEle.addContent(data_valor);
			quantidadeEle.addContent(data_quantidade);
		}
		if(!status) {

			// When no row or placeholder stood for the last stage, one is built from
			// dadosUltimaEtapa. Its deadline and delay figures stay null and print empty.
			if(ultimaNegociacao==null){
				ultimaNegociacao = new NegociacaoAndamento();
				ultimaNegociacao.descr = (String) dadosUltimaEtapa.get("descricao");
				ultimaNegociacao.codigoEtapa = (BigDecimal)dadosUltimaEtapa.get("codigo");
			}



			ultimaNegociacao.projEtapaValor = BigDecimalUtil.getRounded(totalProjecaoFechamentoValor,2);
			ultimaNegociacao.projEtapaQtd = BigDecimalUtil.getRounded(totalProjecaoFechamentoQtd,2);
			ultimaNegociacao.valor = null;
			ultimaNegociacao.quantidade = null;

			String strStatus = status ? "true":"false";
			Element data_valor = getDataValor(ultimaNegociacao,strStatus);
			Element data_quantidade = getDataQtd(ultimaNegociacao,strStatus);
			valorEle.addContent(data_valor);
			quantidadeEle.addContent(data_quantidade);
		}
	}

	/**
	 * One stage or situation row of the negotiation report; weighted figures are read only for
	 * stage rows.
	 */
	private class NegociacaoAndamento{
		private BigDecimal codigoEtapa;
		private BigDecimal emAtraso;
		private BigDecimal prazoMedio;
		private BigDecimal projEtapaQtd;
		private BigDecimal projEtapaValor;
		private BigDecimal quantidade;
		private BigDecimal quantidadePonderada;
		private BigDecimal valor;
		private BigDecimal valorPonderado;
		private String descr;
		private boolean ultimaEtapa;
	}

	/**
	 * Goals per product code, each mapping a year-month number to a Pair of (value, quantity).
	 */
	private static class MetaVendedor {
		Map metasPorProduto = new HashMap();

		private void adiciona(BigDecimal codProduto,BigDecimal mesAno,BigDecimal qtd,BigDecimal valor){

			Map metasPorPeriodo = (Map) metasPorProduto.get(codProduto);

			if(metasPorPeriodo==null){
				metasPorPeriodo = new HashMap();
				metasPorProduto.put(codProduto,metasPorPeriodo);
			}
			// A second goal for the same product and month replaces the first.
			metasPorPeriodo.put(mesAno,new Pair(valor, qtd));
		}
		private Pair getMeta(BigDecimal codProduto,BigDecimal mesAno){
			Pair result = null;

			Map metasPorPeriodo = (Map) metasPorProduto.get(codProduto);

			if(metasPorPeriodo!=null){
				result = (Pair) metasPorPeriodo.get(mesAno);
			}

			return result;
		}
		/**
		 * Quantity is the Pair's second item; null when there is no goal for the product and
		 * month.
		 */
		private BigDecimal getQuantidadeMeta(BigDecimal codProduto,BigDecimal mesAno){
			Pair p = getMeta(codProduto,mesAno);
			if(p!=null) {
				return(BigDecimal) p.getSecond();
			}
			return null;
		}

		/**
		 * Value is the Pair's first item; null when there is no goal.
		 */
		private BigDecimal getValorMeta(BigDecimal codProduto,BigDecimal mesAno){
			Pair p = getMeta(codProduto,mesAno);
			if(p!=null) {
				return(BigDecimal) p.getFirst();
			}
			return null;
		}
	}

	/**
	 * A root step of the methodology: product code, its description and NUMSEQ.
	 */
	private class EtapaRoot {

		private BigDecimal codigoEtapa;
		private String descricao;
		private int sequencia;

		public EtapaRoot() {
		}

		public EtapaRoot(BigDecimal codigoEtapa, String descricao) {
			this.codigoEtapa = codigoEtapa;
			this.descricao = descricao;
		}
	}

}
