/*
 * Serves the pre-sale negotiation proposal screens: it stores a negotiation summary, lists and
 * renders the proposal reports, concludes a proposal, and restores the diagnosis from a proposal's
 * mirror tables. Each service method opens a JapeSession and reads numeric attributes from a
 * request element. It works through the DWF entity facade, writes any result into the response
 * body and closes the session in a finally block. Methods that change data send failures through
 * throwsMGEExceptionRollingBack, which needs the context stored by setSessionContext.
 * restaurarProposta deletes the current diagnosis rows, then refills each table through
 * inserirRegistro, getCamposComuns and getCamposTabela.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.helpper.GeracaoPropostaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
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

public class GeracaoPropostaSPBean implements SessionBean {

    /**
     * Container-supplied context, read only by throwsMGEExceptionRollingBack to mark the current
     * transaction for rollback; it stays null until setSessionContext is called.
     */
    private SessionContext context;

    public GeracaoPropostaSPBean() {
    }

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
     * Insert the negotiation summary for the given proposal
     */
    public void inserirResumoNegociacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            // Both attributes are required, so a request without them fails here and goes through
            // the rollback path before the helper runs.
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
            BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

            GeracaoPropostaHelper.inserirResumoNegociacao(numOs, seqProposta);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * List the proposal model and cover sheet reports configured for the negotiation type and cost center
     */
    public void getRelatorios(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // Both attributes are optional and may come back null; if either is missing, the
            // response gets the plain text "semrelatorio" instead of a relatorios element.
            BigDecimal codTpn = XMLUtils.getAttributeAsBigDecimal(params, "codtpn");
            BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(params, "codcencus");

            Element relatoriosElem = new Element("relatorios");

            if ((codTpn != null) && (codCenCus != null)) {
                DynamicVO crPorNegociacaoVO = null;

                try {
                    // The row is keyed by the pair (codTpn, codCenCus); if it, or either Relatorio
                    // row below, is not found, the FinderException branch answers "semrelatorio".
                    crPorNegociacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "CentroResultadoPorNegociacao",
                        new Object[]{codTpn, codCenCus });
                    // NURFE names the proposal model report, and its DESCRICAO is copied from the
                    // matching Relatorio row.
                    BigDecimal nurfe = crPorNegociacaoVO.asBigDecimal("NURFE");
                    Element modeloElement = new Element("modeloProposta");
                    XMLUtils.setAttibuteValue(modeloElement, "nurfe", nurfe);

                    DynamicVO relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
                        new Object[]{nurfe });
                    XMLUtils.setAttibuteValue(modeloElement, "descricao", relVO.asString("DESCRICAO"));
                    relatoriosElem.addContent(modeloElement);

                    // NURFEFR names the cover sheet report, resolved the same way as the model.
                    nurfe = crPorNegociacaoVO.asBigDecimal("NURFEFR");
                    Element folhaRostoElement = new Element("folhaRosto");
                    XMLUtils.setAttibuteValue(folhaRostoElement, "nurfe", nurfe);
                    relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nurfe });
                    XMLUtils.setAttibuteValue(folhaRostoElement, "descricao", relVO.asString("DESCRICAO"));
                    relatoriosElem.addContent(folhaRostoElement);

                    // The element is attached only after both lookups succeed, so the response
                    // holds either both reports or "semrelatorio", never just one.
                    ctx.getBodyElement().addContent(relatoriosElem);
                } catch (FinderException e) {
                    ctx.getBodyElement().addContent("semrelatorio");
                }
            } else {
                ctx.getBodyElement().addContent("semrelatorio");
            }
        } catch (Exception e) {
            // Failures here are converted without marking the transaction for rollback.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Render the report and put in the context
     */
    public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // A JDBC session is opened because the Jasper report is filled straight from this
            // connection.
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
            BigDecimal nurfe = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nurfe");
            BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "numos");
            BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "seqproposta");

            // The proposal is flagged IMPRIMIU = "S" before rendering, so a failure while building
            // or exporting the report rolls the flag back too.
            PersistentLocalEntity propostaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                "PropostaNegociacaoPreVenda",
                new Object[] { numOS, seqProposta });
            DynamicVO propostaVO = (DynamicVO) propostaEntity.getValueObject();
            propostaVO.setProperty("IMPRIMIU", "S");
            propostaEntity.setValueObject(propostaVO);

            DynamicVO relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
                new Object[]{nurfe });
            // The report is loaded with the NURFE read back from the Relatorio row, so an unknown
            // nurfe fails earlier with a FinderException.
            Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"),
                dwfEntityFacade);

            // PK_NUMOS and PK_SEQUENCIA are the report parameters that pick out the proposal being
            // printed.
            Map params = new HashMap();
            params.put("PK_NUMOS", numOS);
            params.put("PK_SEQUENCIA", seqProposta);

            // An empty models-folder parameter is passed to the report as null rather than as an
            // empty string.
            String pastaModelos = StringUtils.getEmptyAsNull(
                (String) MGECoreParameter.getParameter("os.diretorio.modelos")
            );
            params.put("PDIR_MODELO", pastaModelos);

            JasperPrint jp = modeloImpressao.buildJasperPrint(params, jdbc.getConnection());

            // The PDF bytes stay in the HTTP session under a unique "relatorio_" key. The client
            // only gets that key in the valor attribute of a relatorio element and fetches the
            // file with it.
            byte[] relatorioPdf = JasperExportManager.exportReportToPdf(jp);
            SessionFile sessionFile = SessionFile.createSessionFile("relatorio.pdf", "application/pdf",
                relatorioPdf);
            String chave = "relatorio_" + UIDGenerator.getNextID();
            ctx.putHttpSessionAttribute(chave, sessionFile);
            Element chaveElement = new Element("relatorio");
            XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
            ctx.getBodyElement().addContent(chaveElement);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            // The JDBC session is closed before the Jape session that opened it.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Conclui a proposta e gera a chave IDPROPOSTA
     */
    public void concluirProposta(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlResumo = null;
        NativeSql sqlDetalhesProposta = null;
        NativeSql sql2 = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
            BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

            // Names an optional database procedure that validates the negotiation before any
            // totals are compared.
            String procValidaNegociacao = MGECoreParameter.getParameter("mgeos.procedure.validacao.negociacao").toString();

            // rodar a procedure de validação
            if (!StringUtils.isEmpty(procValidaNegociacao) &&
                    DBObjectImporter.procedureExists(procValidaNegociacao, jdbc)) {
                ProcedureCaller validaNegociacao = new ProcedureCaller(procValidaNegociacao);
                validaNegociacao.addInputParameter(numOs);
                validaNegociacao.addInputParameter(seqProposta);
                validaNegociacao.execute(jdbc.getConnection());
            }

            sqlResumo = new NativeSql(jdbc);

            // Obter todas as naturezas da simulação de preço
            sqlResumo.appendSql(
                " SELECT CODNAT,SUM(nullValue(VALOR,0)) AS TOTAL_NAT FROM TCSRPN WHERE NUMOS=:NUMOS GROUP BY CODNAT ");

            sqlResumo.setNamedParameter("NUMOS", numOs);

            ResultSet rsResumo = sqlResumo.executeQuery();

            sqlDetalhesProposta = new NativeSql(jdbc);
            sqlDetalhesProposta.appendSql(
                " SELECT CODNAT,SUM(nullValue(VALOR,0)) AS TOTAL_NAT FROM TCSFIP WHERE " +
                "NUMOS=:NUMOS AND SEQPROPOSTA=:SEQPROPOSTA AND CODNAT=:CODNAT " +
                "GROUP BY CODNAT ORDER BY CODNAT ");
            // One statement is reused for every nature; only CODNAT changes on each pass of the
            // loop below.
            sqlDetalhesProposta.setReuseStatements(true);
            sqlDetalhesProposta.setNamedParameter("NUMOS", numOs);
            sqlDetalhesProposta.setNamedParameter("SEQPROPOSTA", seqProposta);

            ResultSet rsProposta = null;

            // Every nature in the simulation must appear in the proposal with the same total. For
            // example, simulation nature 10 at 150.00 and proposal at 150.00 passes, while 149.99
            // throws. The totals are compared as doubles.
            while (rsResumo.next()) {
                sqlDetalhesProposta.setNamedParameter("CODNAT", rsResumo.getBigDecimal("CODNAT"));
                rsProposta = sqlDetalhesProposta.executeQuery();

                if (!rsProposta.next()) {
                    // A natureza X existe na simulação de preço, mas não existe na proposta!
                    throw new Exception(
                        "A natureza " + rsResumo.getBigDecimal("CODNAT") +
                        " existe na simulação de preço, mas não existe na proposta! Proposta não concluída!");
                } else if (rsResumo.getDouble("TOTAL_NAT") != rsProposta.getDouble("TOTAL_NAT")) {
                    // Total da natureza X da proposta difere do total da natureza da simulação de preço!
                    throw new Exception("Total da natureza " + rsProposta.getBigDecimal("CODNAT") +
                        " da proposta difere do total da natureza da simulação de preço! " +
                        "Proposta não concluída!");
                }
            }

            // Reverse check: natures in the proposal that have no simulation row for this order;
            // only the first one found is reported.
            sql2 = new NativeSql(jdbc);
            sql2.appendSql(" SELECT CODNAT FROM TCSFIP WHERE NUMOS=:NUMOS AND SEQPROPOSTA=:SEQPROPOSTA AND " +
                "NOT EXISTS ( SELECT 1 FROM TCSRPN  WHERE TCSFIP.NUMOS = TCSRPN.NUMOS " +
                "AND  TCSFIP.CODNAT = TCSRPN.CODNAT) ");
            sql2.setNamedParameter("NUMOS", numOs);
            sql2.setNamedParameter("SEQPROPOSTA", seqProposta);

            rsProposta = sql2.executeQuery();

            if (rsProposta.next()) {
                // A natureza X existe na proposta e não existe na simulação de preço!
                throw new Exception(
                    "A natureza " + rsProposta.getBigDecimal("CODNAT") +
                    " existe na proposta e não existe na simulação de preço! " +
                    " Proposta não concluída!"
                );
            }

            // marcar a proposta como concluída gerando o IDPROPOSTA
            PersistentLocalEntity propostaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                "PropostaNegociacaoPreVenda",
                new Object[] { numOs, seqProposta });
            DynamicVO propostaVO = (DynamicVO) propostaEntity.getValueObject();
            // IDPROPOSTA joins the two numbers' text, e.g. numOs 1234 and seqProposta 5 give
            // "12345"; it is written only after every check above has passed.
            propostaVO.setProperty("IDPROPOSTA", numOs.toString() + seqProposta.toString());
            propostaEntity.setValueObject(propostaVO);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            NativeSql.releaseResources(sqlResumo);
            NativeSql.releaseResources(sqlDetalhesProposta);
            NativeSql.releaseResources(sql2);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Restaura o diagnóstico a partir do espelho da proposta.
     */
    public void restaurarProposta(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numos");
            BigDecimal seqProposta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "seqproposta");

            // consultar as pesquisas
            NativeSql query = new NativeSql(jdbc);
            // Collects the survey numbers linked to the order into a comma list, e.g. surveys 7
            // and 9 give "7,9". This runs before PesquisaOrdemServico rows are deleted, because
            // those links are the source of the list.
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

            // remover os registros atuais do diagnóstico
            dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?",
                    new Object[] {
                        numOs
                    }));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?",
                    new Object[] {
                        numOs
                    }));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?",
                    new Object[] {
                        numOs
                    }));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("PesquisaOrdemServico", "this.NUMOS = ?",
                    new Object[] {
                        numOs
                    }));

            // Survey answers and surveys are deleted only when some survey was found, which avoids
            // an empty IN () clause.
            if (buf.length() > 0) {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPerguntaPesquisa",
                        "this.NUPESQ IN (" + buf.toString() + ")",
                        new Object[] { }));
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Pesquisa",
                        "this.NUPESQ IN (" + buf.toString() + ")",
                        new Object[] { }));
            }

            // transferir todos os registros das tabelas espelho da proposta
            // para as tabelas mestre do diagnostico
            inserirRegistro(jdbc, "TCSSPN", numOs, seqProposta);
            inserirRegistro(jdbc, "TCSPRN", numOs, seqProposta);
            inserirRegistro(jdbc, "TCSRPN", numOs, seqProposta);
            inserirRegistro(jdbc, "TPQPES", numOs, seqProposta);
            inserirRegistro(jdbc, "TCSPOS", numOs, seqProposta);
            inserirRegistro(jdbc, "TPQRPE", numOs, seqProposta);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Copy the proposal rows from the "SEQ" mirror table into the given table, using the columns both share
     */
    private void inserirRegistro(JdbcWrapper jdbc, String insTabela,
        BigDecimal numOS, BigDecimal sequencia)
        throws Exception {
        try {
            // The source is the table name plus "SEQ", e.g. TCSSPN is copied from TCSSPNSEQ.
            String getTabela = insTabela + "SEQ";

            // Only columns present in both tables are copied, so a column that exists on just one
            // side is left out instead of failing the insert.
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
            insert.appendSql(" WHERE NUMOS = :NUMOS ");
            insert.appendSql("   AND SEQPROPOSTA = :SEQPROPOSTA");

            insert.setNamedParameter("NUMOS", numOS);
            insert.setNamedParameter("SEQPROPOSTA", sequencia);

            insert.executeUpdate();
        } catch (Exception e) {
            // Any failure, including SQL built from an empty column list, is reported as a change
            // in the diagnosis structure; the original exception is kept as the cause.
            Exception e2 = new Exception(
                "Não foi possível restaurar devido a alteração na estrutura do diagnóstico.");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Comma separated list of the columns present in both tables
     */
    private String getCamposComuns(JdbcWrapper jdbc, String insTab, String getTab)
        throws Exception {
        // retainAll keeps the target table's column order. For example, target [A, B, C] and
        // mirror [C, A, D] give "A, C", and the same text is used for both the INSERT and SELECT
        // column lists.
        List<String> tabelaInsert = getCamposTabela(jdbc, insTab);
        tabelaInsert.retainAll(getCamposTabela(jdbc, getTab));

        return StringUtils.joinArray(tabelaInsert.toArray(), ", ");
    }

    /**
     * Column names of the given table
     */
    private List<String> getCamposTabela(JdbcWrapper jdbc, String tabela)
        throws Exception {
        List<String> colunas = new ArrayList<String>();

        NativeSql queColunas = new NativeSql(jdbc);
        // The database function returns all column names of the table as one comma-separated
        // string in a single row.
        queColunas.appendSql(" SELECT ${user.name}.SNK_GET_COLUMNS_TABLE('");
        queColunas.appendSql(tabela);
        // dialect 1 needs the optional argument passed explicitly as DEFAULT
        if (jdbc.getDialect() == 1) {
            queColunas.appendSql("',DEFAULT) ");
        } else {
            queColunas.appendSql("') ");
        }
        queColunas.appendSql(" AS COLUNAS FROM DUAL");

        ResultSet rsColunas = queColunas.executeQuery();

        // If the function returns no row, the list stays empty. The split also trims spaces around
        // each comma, so "A , B" gives A and B.
        if (rsColunas.next()) {
            colunas.addAll(Arrays.asList(rsColunas.getString("COLUNAS").split("\\s*,\\s*")));
        }

        NativeSql.releaseResources(queColunas);

        return colunas;
    }

    /**
     * Utility method to convert exceptions to MGEModelExceptions and rollback any pending transaction
     *
     * @param  e Exception to be thrown or converted
     */
    private void throwsMGEExceptionRollingBack(Throwable e)
        throws MGEModelException {
        // Marks the container transaction for rollback before converting and rethrowing, so
        // changes made earlier in the call are not committed. It needs setSessionContext to have
        // run first.
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
