/*
 * Session bean that serves the pre-sale proposal steps: recording the negotiation summary, listing
 * and printing the proposal reports, concluding a proposal after checking its totals, and
 * restoring saved proposal data. Each service method reads numeric attributes from the request
 * XML, opens a JapeSession, and works through the DWF entity facade, its JDBC wrapper, or both.
 * Results are written as elements into the response body. Resources are closed in finally blocks,
 * JDBC before the Jape session. Failures go through throwsMGEExceptionRollingBack, which relies on
 * setSessionContext having stored the container context; getRelatorios is the exception and
 * rethrows without marking a rollback.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.helpper.GeracaoPropostaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class GeracaoPropostaSPBean implements SessionBean
{
	/**
	 * Container context stored by setSessionContext; it is read only by
	 * throwsMGEExceptionRollingBack to mark the transaction for rollback.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}
	public void ejbCreate() throws CreateException {
	}
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	public void ejbRemove() throws EJBException, RemoteException {
	}
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Reads numos and seqproposta from the request's params element and hands both to
	 * GeracaoPropostaHelper. An exception from any step, including the parameter reads, marks the
	 * transaction rollback-only before it is rethrown.
	 */
	public void inserirResumoNegociacao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
			BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

			GeracaoPropostaHelper.inserirResumoNegociacao(numOs, seqProposta);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally
		{
			// Closing in finally releases the session whether the helper succeeded or threw.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Answers with a relatorios element holding a modeloProposta and a folhaRosto child, each
	 * carrying nurfe and descricao. The parameter prevenda.usa.proc.modelos.imp selects the source
	 * of the two report ids: a stored procedure, or the CentroResultadoPorNegociacao row keyed by
	 * codtpn and codcencus. Errors here are rethrown without a rollback mark.
	 */
	public void getRelatorios(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean usaProcModelosImp = MGECoreParameter.getParameterAsBoolean("prevenda.usa.proc.modelos.imp");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (usaProcModelosImp) {
				JdbcWrapper jdbc = null;
				try {
					Element relatoriosElem = new Element("relatorios");

					// A JDBC session is needed only for the procedure call, so it is opened in
					// this branch and closed in the inner finally.
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					// The procedure returns the proposal model and the cover sheet report ids
					ProcedureCaller pc = new ProcedureCaller("STP_PREVENDA_GET_MOD_IMP");
					// numos is read with the non-required getter, unlike the required reads in the
					// other methods.
					pc.addInputParameter(XMLUtils.getAttributeAsBigDecimal(params, "numos"));
					pc.addOutputParameter(4, "nurfe");
					pc.addOutputParameter(4, "nurfe_fr");

					pc.execute(jdbc.getConnection());

					BigDecimal nurfe = pc.resultAsBigDecimal("nurfe");
					BigDecimal nurfe_fr = pc.resultAsBigDecimal("nurfe_fr");

					Element modeloElement = new Element("modeloProposta");
					XMLUtils.setAttibuteValue(modeloElement, "nurfe", nurfe);

					// Each report id is resolved through the Relatorio entity, only to fetch the
					// DESCRICAO shown beside it.
					DynamicVO relVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe });
					XMLUtils.setAttibuteValue(modeloElement, "descricao", relVO.asString("DESCRICAO"));
					relatoriosElem.addContent(modeloElement);

					Element folhaRostoElement = new Element("folhaRosto");
					XMLUtils.setAttibuteValue(folhaRostoElement, "nurfe", nurfe_fr);

					relVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe_fr });
					XMLUtils.setAttibuteValue(folhaRostoElement, "descricao", relVO.asString("DESCRICAO"));
					relatoriosElem.addContent(folhaRostoElement);

					ctx.getBodyElement().addContent(relatoriosElem);
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
			else
			{
				BigDecimal codTpn = XMLUtils.getAttributeAsBigDecimal(params, "codtpn");
				BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(params, "codcencus");

				// If either codtpn or codcencus is absent, the body gets the text semrelatorio
				// instead of a relatorios element, and the outer finally still closes the session.
				if ((codTpn == null) || (codCenCus == null)) {
					ctx.getBodyElement().addContent("semrelatorio");

					return;
				}

				DynamicVO crPorNegociacaoVO = null;

				Element relatoriosElem = new Element("relatorios");

				try
				{
					// A FinderException from any lookup in this block leads to semrelatorio.
					// Because relatoriosElem is attached to the body only as the last step, a
					// failed second lookup leaves no partial list in the response.
					crPorNegociacaoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CentroResultadoPorNegociacao", new Object[] { codTpn, codCenCus });

					BigDecimal nurfe = crPorNegociacaoVO.asBigDecimal("NURFE");
					Element modeloElement = new Element("modeloProposta");
					XMLUtils.setAttibuteValue(modeloElement, "nurfe", nurfe);

					DynamicVO relVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe });
					XMLUtils.setAttibuteValue(modeloElement, "descricao", relVO.asString("DESCRICAO"));
					relatoriosElem.addContent(modeloElement);

					// The cover sheet's report id comes from the NURFEFR column of the same row.
					nurfe = crPorNegociacaoVO.asBigDecimal("NURFEFR");
					Element folhaRostoElement = new Element("folhaRosto");
					XMLUtils.setAttibuteValue(folhaRostoElement, "nurfe", nurfe);

					relVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe });
					XMLUtils.setAttibuteValue(folhaRostoElement, "descricao", relVO.asString("DESCRICAO"));
					relatoriosElem.addContent(folhaRostoElement);

					ctx.getBodyElement().addContent(relatoriosElem);
				}
				catch (FinderException e)
				{
					ctx.getBodyElement().addContent("semrelatorio");
				}
			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
			BigDecimal nurfe = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nurfe");
			BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "numos");
			BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "seqproposta");

			PersistentLocalEntity propostaEntity = dwfEntityFacade.findEntityByPrimaryKey("PropostaNegociacaoPreVenda", new Object[] { numOS, seqProposta });
			DynamicVO propostaVO = (DynamicVO)propostaEntity.getValueObject();
			// The IMPRIMIU flag is written back through setValueObject before the report is built.
			// If a later step fails, the rollback mark set in the catch discards the flag as well.
			propostaVO.setProperty("IMPRIMIU", "S");

			propostaEntity.setValueObject((EntityVO)propostaVO);

			DynamicVO relVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe });

			// The report id passed to ReportManager is the NURFE read back from the Relatorio row,
			// so an id with no such row fails at the lookup above, before any report work.
			Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"), dwfEntityFacade);

			Map params = new HashMap();
			params.put("PK_NUMOS", numOS);
			params.put("PK_SEQUENCIA", seqProposta);
			// An empty os.diretorio.modelos setting is passed to the report as a null PDIR_MODELO.
			String pastaModelos = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("os.diretorio.modelos"));
			params.put("PDIR_MODELO", pastaModelos);

			JasperPrint jp = modeloImpressao.buildJasperPrint(params, jdbc.getConnection());
			byte[] relatorioPdf = JasperExportManager.exportReportToPdf(jp);

			SessionFile sessionFile = SessionFile.createSessionFile("relatorio.pdf", "application/pdf", relatorioPdf);

			// Appending a fresh UID gives every generated PDF its own session key, so a second
			// print in the same HTTP session does not replace the first.
			String chave = "relatorio_" + UIDGenerator.getNextID();

			ctx.putHttpSessionAttribute(chave, sessionFile);

			Element chaveElement = new Element("relatorio");
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);

			ctx.getBodyElement().addContent(chaveElement);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			// The JDBC session is closed before the Jape session it was opened under.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Concludes a proposal only after validation: an optional configured procedure runs first,
	 * then the per-nature totals of TCSRPN for the OS are checked against those of TCSFIP for the
	 * proposal in both directions. If everything matches, IDPROPOSTA is set. Any mismatch raises a
	 * registered error and marks the transaction rollback-only.
	 */
	public void concluirProposta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlResumo = null;
		NativeSql sqlDetalhesProposta = null;
		NativeSql sql2 = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
			BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

			String procValidaNegociacao = MGECoreParameter.getParameter("mgeos.procedure.validacao.negociacao").toString();
			// The configured procedure runs only when its name is non-empty and DBObjectImporter
			// finds it in the database. It receives numos and seqproposta, and any exception it
			// raises aborts the conclusion through the catch below.
			if ((!StringUtils.isEmpty(procValidaNegociacao)) && (DBObjectImporter.procedureExists(procValidaNegociacao, jdbc))) {
				br.com.meldaria.modelcore.util.ProcedureCaller validaNegociacao = new br.com.meldaria.modelcore.util.ProcedureCaller(procValidaNegociacao);
				validaNegociacao.addInputParameter(numOs);
				validaNegociacao.addInputParameter(seqProposta);
				validaNegociacao.execute(jdbc.getConnection());
			}

			sqlResumo = new NativeSql(jdbc);
			// This summary is filtered by NUMOS only, so it covers every nature of the OS
			// regardless of proposal.
			sqlResumo.appendSql(" SELECT CODNAT,SUM(nullValue(VALOR,0)) AS TOTAL_NAT FROM TCSRPN WHERE NUMOS=:NUMOS GROUP BY CODNAT ");
			sqlResumo.setNamedParameter("NUMOS", numOs);

			ResultSet rsResumo = sqlResumo.executeQuery();

			sqlDetalhesProposta = new NativeSql(jdbc);
			sqlDetalhesProposta.appendSql(" SELECT CODNAT,SUM(nullValue(VALOR,0)) AS TOTAL_NAT FROM TCSFIP WHERE NUMOS=:NUMOS AND SEQPROPOSTA=:SEQPROPOSTA AND CODNAT=:CODNAT GROUP BY CODNAT ORDER BY CODNAT ");
			// The detail query is executed once per nature of the summary, with only CODNAT
			// rebound on each pass.
			sqlDetalhesProposta.setReuseStatements(true);
			sqlDetalhesProposta.setNamedParameter("NUMOS", numOs);
			sqlDetalhesProposta.setNamedParameter("SEQPROPOSTA", seqProposta);

			ResultSet rsProposta = null;

			// Every nature in the price simulation must exist in the proposal with the same total
			while (rsResumo.next()) {
				sqlDetalhesProposta.setNamedParameter("CODNAT", rsResumo.getBigDecimal("CODNAT"));
				rsProposta = sqlDetalhesProposta.executeQuery();

				if (!rsProposta.next()) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00180", new Exception("A natureza " + rsResumo.getBigDecimal("CODNAT") + " existe na simulação de preço, mas não existe na proposta! Proposta não concluída!"));
				}

				// The totals are compared as doubles with exact inequality, so any difference in
				// the fetched values stops the conclusion.
				if (rsResumo.getDouble("TOTAL_NAT") != rsProposta.getDouble("TOTAL_NAT")) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00181", new Exception("Total da natureza " + rsProposta.getBigDecimal("CODNAT") + " da proposta difere do total da natureza da simulação de preço! Proposta não concluída!"));
				}
			}

			sql2 = new NativeSql(jdbc);
			// This is the reverse check: it finds proposal natures that have no TCSRPN row for the
			// OS. Only the first such nature is named in SVC_E00182.
			sql2.appendSql(" SELECT CODNAT FROM TCSFIP WHERE NUMOS=:NUMOS AND SEQPROPOSTA=:SEQPROPOSTA AND NOT EXISTS ( SELECT 1 FROM TCSRPN  WHERE TCSFIP.NUMOS = TCSRPN.NUMOS AND  TCSFIP.CODNAT = TCSRPN.CODNAT) ");
			sql2.setNamedParameter("NUMOS", numOs);
			sql2.setNamedParameter("SEQPROPOSTA", seqProposta);

			rsProposta = sql2.executeQuery();

			if (rsProposta.next()) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00182", new Exception("A natureza " + rsProposta.getBigDecimal("CODNAT") + " existe na proposta e não existe na simulação de preço!  Proposta não concluída!"));
			}

			PersistentLocalEntity propostaEntity = dwfEntityFacade.findEntityByPrimaryKey("PropostaNegociacaoPreVenda", new Object[] { numOs, seqProposta });
			DynamicVO propostaVO = (DynamicVO)propostaEntity.getValueObject();
			// IDPROPOSTA is the plain string concatenation of the two keys, so numos 123 with
			// seqproposta 2 gives "1232".
			propostaVO.setProperty("IDPROPOSTA", numOs.toString() + seqProposta.toString());

			propostaEntity.setValueObject((EntityVO)propostaVO);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			// All three queries are released before the JDBC and Jape sessions are closed.
			NativeSql.releaseResources(sqlResumo);
			NativeSql.releaseResources(sqlDetalhesProposta);
			NativeSql.releaseResources(sql2);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces the OS's current negotiation data with the copy saved for the given proposal. It
	 * reads the NUPESQ values of the OS, removes the negotiation entities and the surveys tied to
	 * those values, then reinserts rows for six tables from their SEQ copies. Errors are rethrown
	 * after a rollback mark, even though the method declares plain Exception.
	 */
	public void restaurarProposta(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
			BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

			// The NUPESQ list is built before any removal. For rows 5 and 8, buf becomes "5,8".
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT NUPESQ FROM TCSPOS WHERE NUMOS = :NUMOS");
			query.setNamedParameter("NUMOS", numOs);
			ResultSet rs = query.executeQuery();
			StringBuffer buf = new StringBuffer();

			while (rs.next()) {
				if (buf.length() > 0) {
					buf.append(",");
				}

				buf.append(rs.getString(1));
			}

			NativeSql.releaseResources(query);

			dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?", new Object[] { numOs }));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?", new Object[] { numOs }));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", new Object[] { numOs }));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("PesquisaOrdemServico", "this.NUMOS = ?", new Object[] { numOs }));

			// The two survey removals run only when at least one NUPESQ was found, so no empty IN
			// list is ever built.
			if (buf.length() > 0) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ IN (" + buf.toString() + ")", new Object[0]));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Pesquisa", "this.NUPESQ IN (" + buf.toString() + ")", new Object[0]));
			}

			// Each call copies the rows for this numos and seqproposta from the table's SEQ
			// counterpart into the table itself.
			inserirRegistro(jdbc, "TCSSPN", numOs, seqProposta);
			inserirRegistro(jdbc, "TCSPRN", numOs, seqProposta);
			inserirRegistro(jdbc, "TCSRPN", numOs, seqProposta);
			inserirRegistro(jdbc, "TPQPES", numOs, seqProposta);
			inserirRegistro(jdbc, "TCSPOS", numOs, seqProposta);
			inserirRegistro(jdbc, "TPQRPE", numOs, seqProposta);
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Copies the proposal's saved rows from the "<table>SEQ" copy back into the table, using only the columns both have
	private void inserirRegistro(JdbcWrapper jdbc, String insTabela, BigDecimal numOS, BigDecimal sequencia)
			throws Exception
	{
		try
		{
			// For example, restoring TCSRPN reads from TCSRPNSEQ.
			String getTabela = insTabela + "SEQ";
			// Only the columns that both tables share are copied, so a column that exists in just
			// one of the two tables is left out.
			String colunas = getCamposComuns(jdbc, insTabela, getTabela);

			NativeSql insert = new NativeSql(jdbc);

			insert.appendSql(" INSERT INTO ");
			insert.appendSql(insTabela);
			insert.appendSql(" ( ");
			insert.appendSql(colunas);
			insert.appendSql(" ) SELECT ");
			insert.appendSql(colunas);
			insert.appendSql(" FROM ");
			insert.appendSql(getTabela);
			// With common columns A and B, the built statement is INSERT INTO TCSRPN ( A, B )
			// SELECT A, B FROM TCSRPNSEQ WHERE NUMOS = :NUMOS AND SEQPROPOSTA = :SEQPROPOSTA.
			insert.appendSql(" WHERE NUMOS = :NUMOS ");
			insert.appendSql("   AND SEQPROPOSTA = :SEQPROPOSTA");

			insert.setNamedParameter("NUMOS", numOS);
			insert.setNamedParameter("SEQPROPOSTA", sequencia);

			insert.executeUpdate();
		}
		catch (Exception e) {
			// Any failure is replaced by registered error SVC_E00183, with the original exception
			// kept as its cause.
			Exception e2 = (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00183", new Exception("Não foi possível restaurar devido a alteração na estrutura do diagnóstico."));

			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Starts from the insTab column list and keeps only the names also present in getTab, so the
	 * order follows insTab. For example, insTab columns A, B, C and getTab columns C, A, D give
	 * "A, C".
	 */
	private String getCamposComuns(JdbcWrapper jdbc, String insTab, String getTab) throws Exception
	{
		List tabelaInsert = getCamposTabela(jdbc, insTab);

		tabelaInsert.retainAll(getCamposTabela(jdbc, getTab));

		return StringUtils.joinArray(tabelaInsert.toArray(), ", ");
	}

	/**
	 * Gets a table's column names from the database function SNK_GET_COLUMNS_TABLE. When
	 * getDialect() returns 1 the call passes DEFAULT as a second argument; otherwise it passes
	 * only the table name.
	 */
	private List<String> getCamposTabela(JdbcWrapper jdbc, String tabela) throws Exception {
		List colunas = new ArrayList();
		NativeSql queColunas = new NativeSql(jdbc);
		queColunas.appendSql(" SELECT ${user.name}.SNK_GET_COLUMNS_TABLE('");
		queColunas.appendSql(tabela);
		if (jdbc.getDialect() == 1) {
			queColunas.appendSql("',DEFAULT) ");
		}
		else {
			queColunas.appendSql("') ");
		}
		queColunas.appendSql(" AS COLUNAS FROM DUAL");
		ResultSet rsColunas = queColunas.executeQuery();
		if (rsColunas.next()) {
			// The single COLUMNS string is split on commas, with surrounding whitespace trimmed,
			// so "A , B,C" becomes A, B and C. If the query returns no row, the list stays empty.
			colunas.addAll(Arrays.asList(rsColunas.getString("COLUNAS").split("\\s*,\\s*")));
		}

		NativeSql.releaseResources(queColunas);
		return colunas;
	}

	/**
	 * Marks the container transaction rollback-only, so the writes made earlier in the same call
	 * are discarded, and then passes e to MGEModelException.throwMe. It needs context to have been
	 * set by setSessionContext.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
