/*
 * Runs price simulations for a service order's negotiation and keeps their results. XML requests
 * arrive through ServiceContext, and their simulation, product and nature records become
 * RecordSets. Those record sets go through either a Java generator loaded from a custom module or
 * a BeanShell script, and the results are turned back into entity value objects and XML. The
 * calculation endpoint returns the computed records to the caller, while the save, remove and
 * scenario endpoints replace the SimulacaoPrecoNegociacao, ProdutoNegociacao and
 * ResumoPrecoNegociacao rows keyed by NUMOS. Each endpoint except obtemPrecoProduto opens a
 * JapeSession and closes it in finally, and those that reach the database through a JdbcWrapper
 * also open and close its session. The endpoints that write call throwExceptionRollingBack on
 * failure, which needs the SessionContext the container hands over through setSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.helpper.GeracaoPropostaHelper;
import br.com.meldaria.mgeserv.model.services.simulacao.GeradorPropostaPrevenda;
import br.com.meldaria.mgeserv.model.services.simulacao.RecordSet;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Each public method takes a ServiceContext, reads the "params" child of its request body and
 * writes its answer into the body element; the only instance field is the container-supplied
 * context.
 */
public class SimulacaoPrecoSPBean implements SessionBean {
    /**
     * Relative path of the default simulation script; readScriptFile resolves this same relative
     * path under the directory held in the os.diretorio.modelos parameter.
     */
    private static final String PATH_FILE_SCRIPT_SIMULACAO = "scripts/propostaComercial.bsh";
    /**
     * Set by the container through setSessionContext; throwExceptionRollingBack dereferences it,
     * so it must be set before any writing endpoint fails.
     */
    private SessionContext context;
    // Formato "modulo: <codigo>, classe: <nome da classe>" para usar um gerador Java em vez de script
    private static final Pattern MODULO_JAVA_PATTERN = Pattern.compile("^\\s*modulo:\\s*(\\d+)\\s*,\\s*classe:\\s*(.+)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Saves the client's edited simulation as it stands, without recalculating: "simulacao",
     * "produtos" and "naturezas" must each have a "records" child, or getChild returns null and
     * the chained call fails with a NullPointerException that is then rolled back.
     */
    public void salvarSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");
            Element simulacao = params.getChild("simulacao").getChild("records");
            Element produtos = params.getChild("produtos").getChild("records");
            Element naturezas = params.getChild("naturezas").getChild("records");
            SimulacaoPrecoParam param = new SimulacaoPrecoParam();
            param.numOS = numOS;
            param.naturezas = naturezas;
            param.produtos = produtos;
            param.simulacao = simulacao;
            this.salvarSimulacaoPreco(param);
        } catch (Exception e) {
            // Any failure, including one part-way through the delete-and-insert sequence, marks
            // the transaction rollback-only so rows already deleted are not lost.
            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Sets podeAlterarProposta to "true" or "false". User ID 0 skips every check and is allowed.
     * Otherwise permission is denied only when the logged user's seller differs from the order's
     * CODVEND, that seller has a linked user, the logged user is not that user, and the logged
     * user is not that user's services manager. Example: logged user 3 with seller 5, order seller
     * 7 linked to user 12, no manager relation, gives "false".
     */
    public void getPermissaoAlteracaoPropostaComercial(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            boolean possuiPermissao = true;
            if (codUsuLogado.intValue() != 0) {
                DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
                BigDecimal codVendNeg = ordemServicoVO.asBigDecimalOrZero("CODVEND");
                // An order with no seller, or a logged user with no seller link, ends the request
                // with an error through MGEModelException.throwMe, and no podeAlterarProposta
                // attribute is written.
                if (codVendNeg.intValue() == 0) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00241", new Exception("Essa negociação não possui Gerente de Contas definido. Algumas opções podem ser desabilitadas."));
                }

                BigDecimal codVendLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
                if (BigDecimalUtil.isEmpty(codVendLogado)) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00242", new Exception("O usuário logado não possui vínculo com vendedor. Algumas opções podem ser desabilitadas."));
                }

                // Codes are compared through intValue, so equal codes with different scales, such
                // as 7 and 7.0, still match.
                if (codVendLogado.intValue() != codVendNeg.intValue()) {
                    BigDecimal codUsuVendNeg = ComercialUtils.getUsuarioFromVendedor(codVendNeg);
                    // A negotiation seller with no linked user leaves permission granted.
                    if (!BigDecimalUtil.isEmpty(codUsuVendNeg) && codUsuLogado.intValue() != codUsuVendNeg.intValue() && !RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuVendNeg)) {
                        possuiPermissao = false;
                    }
                }
            }

            ctx.getBodyElement().setAttribute("podeAlterarProposta", String.valueOf(possuiPermissao));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Deletes the simulation, product and nature rows of NUMOS; all three deletes are rolled back
     * together if any of them fails.
     */
    public void removerSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");
            dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?", numOS));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?", numOS));
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", numOS));
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so it cannot commit the
     * writes already made, whatever the caller then does with the MGEModelException.
     */
    private void throwExceptionRollingBack(Exception e) throws MGEModelException {
        this.context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Inserts one entity per child of element. Each child is a row, and each grandchild's tag is a
     * field name whose text the DAO converts to the field's type. Tags that the entity does not
     * declare are skipped, an empty element inserts nothing, and each row starts from the entity's
     * default value object, so unset fields keep their defaults. Nothing is updated or checked for
     * duplicates, so callers delete first.
     */
    private void saveEntityFromElement(Element element, String entityName, EntityFacade dwfEntityFacade) throws Exception {
        EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
        Iterator ite = element.getChildren().iterator();

        while(ite.hasNext()) {
            Element child = (Element)ite.next();
            DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
            Iterator iteChild = child.getChildren().iterator();

            while(iteChild.hasNext()) {
                Element campo = (Element)iteChild.next();
                String name = campo.getName();
                if (entityDAO.getSQLProvider().getAllFieldsByName().get(campo.getName()) != null) {
                    vo.setProperty(campo.getName(), entityDAO.getFieldTypedValue(campo.getText(), name));
                }
            }

            dwfEntityFacade.createEntity(entityName, (EntityVO)vo);
        }

    }

    /**
     * Returns in vlrtot the sale value that ComercialUtils.obtemPrecoTabelaZero gives for codProd
     * as of today, or "0" when that value is null; unlike the other endpoints it opens no
     * JapeSession.
     */
    public void obtemPrecoProduto(ServiceContext ctx) throws MGEModelException {
        try {
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(params, "codProd");
            ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPrecoTabelaZero(codProd, BigDecimal.ZERO, new Timestamp(TimeUtils.getToday()), "");
            ctx.getBodyElement().setAttribute("vlrtot", BigDecimalUtil.getValueOrZero(precoTabela.getValorVenda()).toString());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

    }

    /**
     * Runs the simulation on the posted records and returns the results without saving anything.
     * The dataSet children describe the client's datasets for CRUDUtils.buildDataSetResult, and
     * the response holds simulacao, produtos, naturezas and mensagens in that order.
     */
    public void calcularSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String strNumOS = XMLUtils.getAttributeAsString(params, "numOS");
            Element simulacaoElement = params.getChild("simulacao");
            Element simulacao = simulacaoElement.getChild("records");
            Element dataSetSimulacao = simulacaoElement.getChild("dataSet");
            Element produtosElement = params.getChild("produtos");
            Element produtos = produtosElement.getChild("records");
            Element dataSetProdutos = produtosElement.getChild("dataSet");
            Element naturezasElement = params.getChild("naturezas");
            // Only the naturezas dataSet is read: the nature records are not an input, because
            // simularPreco starts the nature record set empty and the script or generator fills
            // it.
            Element dataSetNaturezas = naturezasElement.getChild("dataSet");
            EntityDAO produtosDAO = dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
            EntityDAO simulacaoDAO = dwfEntityFacade.getDAOInstance("SimulacaoPrecoNegociacao");
            SimulacaoPrecoParam param = new SimulacaoPrecoParam();
            param.jdbc = jdbc;
            param.produtos = produtos;
            param.simulacao = simulacao;
            param.produtosDAO = produtosDAO;
            param.simulacaoDAO = simulacaoDAO;
            SimulacaoPrecoResult result = this.simularPreco(param);
            // Each text passed to msg() in the script, or added by a generator to the shared
            // collection, becomes one mensagem element, in the order it was added.
            Element mensagensElement = new Element("mensagens");
            Iterator iteMensagens = result.mensagens.iterator();

            while(iteMensagens.hasNext()) {
                String msg = (String)iteMensagens.next();
                Element mensagem = new Element("mensagem");
                mensagem.setText(msg);
                mensagensElement.addContent(mensagem);
            }

            ctx.getBodyElement().addContent(this.montaRetornoSimulacao(result.varsSimulacao, dwfEntityFacade, dataSetSimulacao, simulacaoDAO, false));
            ctx.getBodyElement().addContent(this.montaRetornoProdutos(result.prodSet, strNumOS, dwfEntityFacade, dataSetProdutos, produtosDAO, false));
            ctx.getBodyElement().addContent(this.montaRetornoNatureza(result.recordSetNatureza, strNumOS, dwfEntityFacade, dataSetNaturezas, false));
            ctx.getBodyElement().addContent(mensagensElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Closes the JDBC session before the Jape session, the reverse of the order they were
            // opened in.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Creates up to ten saved scenarios. Each round simulates, saves the result, creates a
     * PropostaNegociacaoPreVenda and calls the configured procedure with NUMOS and the round
     * number; the procedure's P_NOME output names the next scenario, and an empty name ends the
     * loop. Example: identifier "Base", with the procedure returning "Alt" and then "", gives two
     * proposals, "Base" and "Base Alt".
     */
    public void simularCenarios(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");
            String identificadorCenario = XMLUtils.getAttributeAsString(params, "identificadorCenario");
            Element simulacaoElement = params.getChild("simulacao");
            Element simulacao = simulacaoElement.getChild("records");
            Element dataSetSimulacao = simulacaoElement.getChild("dataSet");
            Element produtosElement = params.getChild("produtos");
            Element produtos = produtosElement.getChild("records");
            Element dataSetProdutos = produtosElement.getChild("dataSet");
            Element naturezasElement = params.getChild("naturezas");
            Element dataSetNaturezas = naturezasElement.getChild("dataSet");
            EntityDAO produtosDAO = dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
            EntityDAO simulacaoDAO = dwfEntityFacade.getDAOInstance("SimulacaoPrecoNegociacao");
            // The procedure name is checked before any round runs, so an empty parameter fails
            // before anything is saved.
            String paramNomeProcedureParaCalcularCenarios = (String)MGECoreParameter.getParameter("mgeos.nome.procedure.para.simulacao.cenarios.na.negociacao");
            if (StringUtils.getEmptyAsNull(paramNomeProcedureParaCalcularCenarios) == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00243", new Exception("Para simulação de cenários é necessário informar nome da procedure no parâmetro "));
            }

            // vez is the 1-based round number passed to the procedure, and limite caps the rounds
            // at ten.
            int vez = 1;
            String sufixoNome = null;
            int limite = 10;

            do {
                if (limite < vez) {
                    return;
                }

                SimulacaoPrecoParam param = new SimulacaoPrecoParam();
                param.jdbc = jdbc;
                param.produtos = produtos;
                param.simulacao = simulacao;
                param.produtosDAO = produtosDAO;
                param.simulacaoDAO = simulacaoDAO;
                SimulacaoPrecoResult result = this.simularPreco(param);
                // With simulacaoCenario true the results come back as "records" elements holding
                // "row" children. Both salvarSimulacaoPreco and the next round's simularPreco read
                // that shape, so each round starts from the previous round's calculated values
                // rather than from the client's original input.
                simulacao = this.montaRetornoSimulacao(result.varsSimulacao, dwfEntityFacade, dataSetSimulacao, simulacaoDAO, true);
                produtos = this.montaRetornoProdutos(result.prodSet, String.valueOf(numOS), dwfEntityFacade, dataSetProdutos, produtosDAO, true);
                naturezasElement = this.montaRetornoNatureza(result.recordSetNatureza, String.valueOf(numOS), dwfEntityFacade, dataSetNaturezas, true);
                param = new SimulacaoPrecoParam();
                param.numOS = numOS;
                param.naturezas = naturezasElement;
                param.produtos = produtos;
                param.simulacao = simulacao;
                // Replaces the saved rows of NUMOS with this round's results before the proposal
                // is created; a later round replaces them again.
                this.salvarSimulacaoPreco(param);
                DynamicVO propostaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("PropostaNegociacaoPreVenda");
                propostaVO.setProperty("NUMOS", numOS);
                // The first round uses the identifier alone because sufixoNome is still null;
                // later rounds append a space and the name returned by the previous procedure
                // call.
                String nomeCenario = identificadorCenario + (sufixoNome == null ? "" : " " + sufixoNome);
                propostaVO.setProperty("DESCRPROPOSTA", nomeCenario);
                dwfEntityFacade.createEntity("PropostaNegociacaoPreVenda", (EntityVO)propostaVO);
                // SEQPROPOSTA is read from propostaVO after createEntity and is taken as 0 if it
                // is still unset.
                GeracaoPropostaHelper.inserirResumoNegociacao(numOS, propostaVO.asBigDecimalOrZero("SEQPROPOSTA"));
                ProcedureCaller caller = new ProcedureCaller(paramNomeProcedureParaCalcularCenarios);
                // NUMOS is passed as an int, so any fractional part is dropped.
                caller.addInputParameter(numOS.intValue());
                caller.addInputParameter(vez);
                caller.addOutputParameter(Types.VARCHAR, "P_NOME");
                caller.execute(jdbc.getConnection());
                sufixoNome = caller.resultAsString("P_NOME");
                if (StringUtils.getEmptyAsNull(sufixoNome) == null) {
                    return;
                }
            } while(++vez <= limite);

            // Reached only after all ten rounds returned a non-empty name; the error marks the
            // transaction rollback-only, so none of the scenarios are kept.
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00244", new Exception("O máximo de cenários permitidos é " + limite));
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    private StringBuffer readScriptFile(String pathScript) throws Exception {
        FileInputStream fis = null;
        StringBuffer scriptBuffer = new StringBuffer();

        try {
            File fileScript = null;
            if (StringUtils.getEmptyAsNull(pathScript) != null) {
                try {
                    if (pathScript.startsWith("Repo://")) {
                        fileScript = SWRepositoryUtils.getFile(pathScript.substring(5));
                    } else {
                        fileScript = new File(pathScript);
                        if (!fileScript.exists()) {
                            // A missing file is raised as FileNotFoundException so that the catch
                            // below rewraps it with the same message as a failed repository
                            // lookup.
                            throw (FileNotFoundException)SKError.registry(TSLevel.ERROR, "SVC_E00247", new FileNotFoundException());
                        }
                    }
                } catch (FileNotFoundException fne) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00246", new Exception("Script de cálculo da Simulação de Preço definido no parâmetro: \"SCRIPTSIMULACAO\" não existe, ou o usuário não possui permissão para acessá-lo."));
                }
            } else {
                pathScript = (String)MGECoreParameter.getParameter("os.diretorio.modelos");
                fileScript = new File(pathScript, "scripts/propostaComercial.bsh");
                if (!fileScript.exists()) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00245", new Exception("Script de cálculo da Simulação de Preço não encontrado na pasta de modelos:" + fileScript.getCanonicalPath()));
                }
            }

            fis = new FileInputStream(fileScript);
            // InputStreamReader without a charset uses the platform default encoding, so non-ASCII
            // text in the script is decoded according to the server's default charset.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            while((line = bufReader.readLine()) != null) {
                scriptBuffer.append(line);
                scriptBuffer.append('\n');
            }
        } finally {
            // Closing the underlying stream releases the file the readers wrap; a close error is
            // ignored so it cannot replace the result or an earlier exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }

        }

        return scriptBuffer;
    }

    /**
     * Turns the nature rows built by the calculator into ResumoPrecoNegociacao value objects,
     * copying only declared fields from their string forms. With simulacaoCenario true they go out
     * as "records" of "row" elements, ready to be saved; with it false they go out as a dataSet
     * result wrapped in "naturezas" for the client.
     */
    private Element montaRetornoNatureza(RecordSet recordSet, String strNumOS, EntityFacade dwfEntityFacade, Element dataSetElement, boolean simulacaoCenario) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Element naturezas = new Element("naturezas");
        Collection<DynamicVO> naturezasVOs = new ArrayList();
        EntityDAO resumoDAO = dwfEntityFacade.getDAOInstance("ResumoPrecoNegociacao");
        // Rewinds so next() visits every row from the first, whatever position the calculator left
        // the record set in.
        recordSet.goToStart();

        while(recordSet.next()) {
            DynamicVO resumoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ResumoPrecoNegociacao");
            Iterator ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();

            while(ite.hasNext()) {
                Map.Entry<String, RecordSet.RecordColumn> entry = (Map.Entry)ite.next();
                RecordSet.RecordColumn column = (RecordSet.RecordColumn)entry.getValue();
                String nomeCampo = (String)entry.getKey();
                String strValue = this.getColumnValueAsString(column, df);
                if (resumoDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                    resumoVO.setProperty(nomeCampo, resumoDAO.getFieldTypedValue(strValue, nomeCampo));
                }
            }

            // Set after the column copy, so it overrides any NUMOS the calculator put in the row;
            // strNumOS must be numeric text.
            resumoVO.setProperty("NUMOS", BigDecimalUtil.valueOf(strNumOS));
            resumoDAO.populateDeattachedValueObject(resumoVO, null, true);
            naturezasVOs.add(resumoVO);
        }

        new CRUDUtils();
        if (simulacaoCenario) {
            // In scenario mode the "naturezas" element created above is replaced by a "records"
            // element, the shape saveEntityFromElement reads.
            naturezas = new Element("records");
            Iterator iteVOs = naturezasVOs.iterator();

            while(iteVOs.hasNext()) {
                DynamicVO vo = (DynamicVO)iteVOs.next();
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                naturezas.addContent(row);
            }
        } else {
            naturezas.addContent(CRUDUtils.buildDataSetResult(naturezasVOs, dataSetElement));
        }

        return naturezas;
    }

    /**
     * Builds one appended row per posted product element, keeping only the persistent fields of
     * ProdutoNegociacao. Each field holds its converted primitive value and its trimmed text as
     * the original value, which getColumnValueAsString returns unchanged for columns the
     * calculator never touched. The record set is rewound before it is returned.
     */
    private RecordSet montaRecordSetProdutos(Element produtos, EntityDAO produtosDAO) throws Exception {
        RecordSet recordSet = new RecordSet();
        Map entityFields = produtosDAO.getSQLProvider().getPersistentFieldsByName();
        Iterator ite = produtos.getChildren().iterator();

        while(ite.hasNext()) {
            Element produto = (Element)ite.next();
            recordSet.append();
            Iterator iteCampos = produto.getChildren().iterator();

            while(iteCampos.hasNext()) {
                Element campo = (Element)iteCampos.next();
                String fieldName = campo.getName();
                EntityPropertyDescriptor epd = (EntityPropertyDescriptor)entityFields.get(fieldName);
                if (epd != null) {
                    recordSet.set(fieldName, EntityDAO.convertToPrimitive(epd, campo.getTextTrim(), true), campo.getTextTrim());
                }
            }
        }

        recordSet.goToStart();
        return recordSet;
    }

    /**
     * Every row needs a non-zero CODPROD or the whole call fails. A VLRTOT that is zero or missing
     * is replaced by the product's sale value from obtemPrecoTabelaZero as of today; for example,
     * a row with CODPROD 10 and VLRTOT 0 gets product 10's table value. NUMOS is then forced to
     * the order number.
     */
    private Element montaRetornoProdutos(RecordSet recordSet, String strNumOS, EntityFacade dwfEntityFacade, Element dataSetElem, EntityDAO produtosDAO, boolean simulacaoCenario) throws Exception {
        Timestamp hoje = new Timestamp(TimeUtils.getToday());
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String entityName = "ProdutoNegociacao";
        Collection<DynamicVO> produtosVOs = new ArrayList();
        recordSet.goToStart();

        while(recordSet.next()) {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
            Iterator ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();

            while(ite.hasNext()) {
                Map.Entry<String, RecordSet.RecordColumn> entry = (Map.Entry)ite.next();
                RecordSet.RecordColumn column = (RecordSet.RecordColumn)entry.getValue();
                String nomeCampo = (String)entry.getKey();
                String strValue = this.getColumnValueAsString(column, df);
                if (produtosDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                    produtoVO.setProperty(nomeCampo, produtosDAO.getFieldTypedValue(strValue, nomeCampo));
                }
            }

            // asBigDecimalOrZero turns a missing CODPROD into 0, so a missing code and a zero code
            // both fail here.
            if (produtoVO.asBigDecimalOrZero("CODPROD").intValue() == 0) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00248", new Exception("Produto inserido via script não possui o campo \"CODPROD\"."));
            }

            // Compared as a double, so 0, 0.00 and a missing value all count as zero, which
            // BigDecimal.equals would not do for 0 and 0.00.
            if (produtoVO.asBigDecimalOrZero("VLRTOT").doubleValue() == 0.0D) {
                ComercialUtils.PrecoTabela preco = ComercialUtils.obtemPrecoTabelaZero(produtoVO.asBigDecimal("CODPROD"), BigDecimal.ZERO, hoje, "");
                produtoVO.setProperty("VLRTOT", preco.getValorVenda());
            }

            produtoVO.setProperty("NUMOS", BigDecimalUtil.valueOf(strNumOS));
            produtosDAO.populateDeattachedValueObject(produtoVO, null, true);
            produtosVOs.add(produtoVO);
        }

        new CRUDUtils();
        Element produtos = null;
        if (simulacaoCenario) {
            produtos = new Element("records");
            Iterator iteVOs = produtosVOs.iterator();

            while(iteVOs.hasNext()) {
                DynamicVO vo = (DynamicVO)iteVOs.next();
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                produtos.addContent(row);
            }
        } else {
            produtos = new Element("produtos");
            produtos.addContent(CRUDUtils.buildDataSetResult(produtosVOs, dataSetElem));
        }

        return produtos;
    }

    /**
     * Reads only the first posted simulation record into a one-row record set; further records are
     * ignored, and an empty records element makes next() throw NoSuchElementException. Unlike the
     * product version, it looks fields up in getAllFieldsByName and converts the untrimmed text,
     * while keeping the trimmed text as the original value.
     */
    private RecordSet montaRecordSetSimulacao(Element simulacao, EntityDAO simulacaoDAO) throws Exception {
        RecordSet recordSet = new RecordSet();
        recordSet.append();
        Element columns = (Element)simulacao.getChildren().iterator().next();
        Map entityFields = simulacaoDAO.getSQLProvider().getAllFieldsByName();
        Iterator ite = columns.getChildren().iterator();

        while(ite.hasNext()) {
            Element campo = (Element)ite.next();
            String fieldName = campo.getName();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)entityFields.get(fieldName);
            if (epd != null) {
                recordSet.set(fieldName, EntityDAO.convertToPrimitive(epd, campo.getText(), true), campo.getTextTrim());
            }
        }

        return recordSet;
    }

    /**
     * Prints the scale of a BigDecimal built from a whole double: 222.0 equals its long value, so
     * BigDecimal.valueOf(222) replaces new BigDecimal("222.0") and the printed scale is 0 instead
     * of 1.
     */
    public static void main(String[] args) throws Exception {
        Double value = new Double(222.0D);
        BigDecimal decimal = new BigDecimal(value.toString());
        if (value == value.longValue()) {
            decimal = BigDecimal.valueOf(value.longValue());
        }

        System.out.println(decimal.scale());
    }

    /**
     * Chooses the text handed to the DAO for conversion. A column that is not dirty returns its
     * original posted text. A changed Double is written without a decimal point when it is whole
     * (150.0 gives "150"), and otherwise through Double.toString (150.5 gives "150.5", very small
     * fractions such as 1.0E-5 keep exponent form). A Date is formatted with df as dd/MM/yyyy
     * HH:mm, any other value uses toString, and a changed null stays null, which clears the field.
     */
    private String getColumnValueAsString(RecordSet.RecordColumn column, SimpleDateFormat df) {
        String result = column.origValue;
        if (column.isDirty) {
            if (column.value != null) {
                if (column.value instanceof Double) {
                    Double value = (Double)column.value;
                    if (value == value.longValue()) {
                        result = String.valueOf(value.longValue());
                    } else {
                        result = String.valueOf(value);
                    }
                } else if (column.value instanceof Date) {
                    result = df.format(column.value);
                } else {
                    result = column.value.toString();
                }
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Builds a single SimulacaoPrecoNegociacao value object from the row at the record set's
     * current position, copying only declared fields. Unlike products and natures, NUMOS is not
     * forced here, so it keeps whatever value the row carries. simulacaoCenario chooses between
     * "records" of "row" elements and a dataSet result wrapped in "simulacao", as in the other
     * builders.
     */
    private Element montaRetornoSimulacao(RecordSet recordSet, EntityFacade dwfEntityFacade, Element dataSetElement, EntityDAO simulacaoDAO, boolean simulacaoCenario) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String entityName = "SimulacaoPrecoNegociacao";
        Collection<DynamicVO> simulacoesVOs = new ArrayList();
        DynamicVO simulacaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
        Iterator ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();

        while(ite.hasNext()) {
            Map.Entry<String, RecordSet.RecordColumn> entry = (Map.Entry)ite.next();
            String nomeCampo = (String)entry.getKey();
            String strValue = this.getColumnValueAsString((RecordSet.RecordColumn)entry.getValue(), df);
            if (simulacaoDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                simulacaoVO.setProperty(nomeCampo, simulacaoDAO.getFieldTypedValue(strValue, nomeCampo));
            }
        }

        simulacoesVOs.add(simulacaoVO);
        simulacaoDAO.populateDeattachedValueObject(simulacaoVO, null, true);
        new CRUDUtils();
        Element simulacao = null;
        if (simulacaoCenario) {
            simulacao = new Element("records");
            Iterator iteVOs = simulacoesVOs.iterator();

            while(iteVOs.hasNext()) {
                DynamicVO vo = (DynamicVO)iteVOs.next();
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                simulacao.addContent(row);
            }
        } else {
            simulacao = new Element("simulacao");
            simulacao.addContent(CRUDUtils.buildDataSetResult(simulacoesVOs, dataSetElement));
        }

        return simulacao;
    }

    /**
     * Gives the script usuario_logado (the user ID), emp_usu_logado (the user's company from the
     * Usuario entity), dh_atual (the current date and time as dd/MM/yyyy HH:mm) and d_atual (today
     * as dd/MM/yyyy). Needs a current AuthenticationInfo and an existing Usuario row.
     */
    private void addPropriedadesUtilitarias(Interpreter interpreter) throws Exception {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        UsuarioVO usuVO = (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{authInfo.getUserID()})).wrapInterface(UsuarioVO.class);
        interpreter.set("usuario_logado", authInfo.getUserID());
        interpreter.set("emp_usu_logado", usuVO.getCODEMP());
        interpreter.set("dh_atual", TimeUtils.buildPrintableTimestamp(System.currentTimeMillis(), "dd/MM/yyyy HH:mm"));
        interpreter.set("d_atual", TimeUtils.buildPrintableTimestamp(TimeUtils.getToday(), "dd/MM/yyyy"));
    }

    /**
     * Defines the script helpers before the script itself is evaluated. msg appends to
     * ___mensagens when it is called; erro throws ScriptError, ending the script with that
     * message; getPrecoProduto(codProd, codTab) resolves the table's unique number and returns
     * today's price; getPrecoProduto(codProd) returns the sale value from obtemPrecoTabelaZero.
     * The helpers name ScriptError, ComercialUtils and TimeUtils by fully qualified name, so
     * renaming or moving those classes breaks every script.
     */
    private void addMetodosUtilitarios(Interpreter interpreter) throws Exception {
        StringBuffer scriptMetodos = new StringBuffer();
        scriptMetodos.append(" public void msg(String msg){\n ");
        scriptMetodos.append("   ___mensagens.add(msg);\n ");
        scriptMetodos.append(" }\n");
        scriptMetodos.append(" public void erro(String erro) throws Exception{\n ");
        scriptMetodos.append("   throw new br.com.meldaria.mgeserv.model.services.SimulacaoPrecoSPBean.ScriptError(erro);\n ");
        scriptMetodos.append(" }\n ");
        scriptMetodos.append(" public java.math.BigDecimal getPrecoProduto(java.math.BigDecimal codProd, java.math.BigDecimal codTab) throws Exception{\n ");
        scriptMetodos.append("   java.math.BigDecimal nuTab = br.com.meldaria.modelcore.comercial.ComercialUtils.getNumeroUnicoTabela(null, codTab); \n");
        scriptMetodos.append("   return br.com.meldaria.modelcore.comercial.ComercialUtils.obtemPreco3(nuTab, codProd, null, new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday()), null);\n ");
        scriptMetodos.append(" }\n ");
        scriptMetodos.append(" public java.math.BigDecimal getPrecoProduto(java.math.BigDecimal codProd) throws Exception{\n ");
        scriptMetodos.append("   br.com.meldaria.modelcore.comercial.ComercialUtils.PrecoTabela preco = br.com.meldaria.modelcore.comercial.ComercialUtils.obtemPrecoTabelaZero(codProd, java.math.BigDecimal.ZERO, new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday()), null); \n");
        scriptMetodos.append("   return preco.getValorVenda();\n ");
        scriptMetodos.append(" }\n ");
        interpreter.eval(scriptMetodos.toString());
    }

    /**
     * Proposes initial products for a negotiation without saving them. Nothing is returned when
     * NUMOS already has ProdutoNegociacao rows or when the parameter SQL is empty. Otherwise the
     * query runs with :NUMOS bound, and each result row becomes a produto element holding table
     * columns, the product description, VLRTOT and NUMOS.
     */
    public void carregaProdutosSimulacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");
            Collection produtosNegociacao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ProdutoNegociacao", " this.NUMOS = ? ", new Object[]{numOs}));
            if (!produtosNegociacao.isEmpty()) {
                return;
            }

            String strBusca = (String)MGECoreParameter.getParameter("serv.os.sql.buscar.produtos.diagnostico.prevenda");
            if (StringUtils.getEmptyAsNull(strBusca) != null) {
                // A query that does not contain ":NUMOS" is refused before it runs.
                if (!strBusca.contains(":NUMOS")) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00249", new Exception("SQL definido no parâmetro \"SQLPRDDIAGPV\" não possui o parâmetro \":NUMOS\"."));
                }

                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(strBusca);
                sql.setNamedParameter("NUMOS", numOs);
                ResultSet rs = null;

                try {
                    rs = sql.executeQuery();
                } catch (Exception e) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00250", new Exception("Erro ao executar query do parâmetro: \"SQLPRDDIAGPV\".\n" + e.getMessage()));
                }

                try {
                EntityDAO produtoNegociacaoDAO = dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
                Element produtos = new Element("produtos");
                BigDecimal codProd = null;
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnsCout = rsmd.getColumnCount();
                Timestamp hoje = new Timestamp(TimeUtils.getToday());

                while(rs.next()) {
                    Element produto = new Element("produto");

                    Element column;
                    for(int i = 1; i <= columnsCout; ++i) {
                        Object value = rs.getObject(i);
                        String columnName = rsmd.getColumnName(i);
                        // Only result columns that exist on the ProdutoNegociacao table are
                        // copied, and a null value becomes empty text.
                        if (produtoNegociacaoDAO.columnExistsAtDatabase(columnName)) {
                            column = new Element(columnName);
                            column.setText(value != null ? value.toString() : "");
                            produto.addContent(column);
                        }

                        // The column name must be exactly "CODPROD", and its value must come back
                        // as a BigDecimal; the description is looked up in Produto and added as
                        // Produto_DESCRPROD.
                        if ("CODPROD".equals(columnName)) {
                            codProd = (BigDecimal)value;
                            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", value);
                            column = new Element("Produto_DESCRPROD");
                            column.setText(produtoVO.asString("DESCRPROD"));
                            produto.addContent(column);
                        }
                    }

                    // Every product gets VLRTOT as today's sale value, or "0" when there is none.
                    ComercialUtils.PrecoTabela preco = ComercialUtils.obtemPrecoTabelaZero(codProd, BigDecimal.ZERO, hoje, "");
                    Element columnValue = new Element("VLRTOT");
                    columnValue.setText(BigDecimalUtil.getValueOrZero(preco.getValorVenda()).toString());
                    produto.addContent(columnValue);
                    column = new Element("NUMOS");
                    column.setText(numOs.toString());
                    produto.addContent(column);
                    if (codProd == null) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00251", new Exception("Campo \"CODPROD\" não encontrado no resultado da query definida no parâmetro: \"SQLPRDDIAGPV\""));
                    }

                    produtos.addContent(produto);
                }

                ctx.getBodyElement().addContent(produtos);
                } finally {
                    // Releases the query's resources whether building the response succeeded or
                    // failed; the outer finally still closes the JDBC and Jape sessions.
                    NativeSql.releaseResources(sql);
                }
                return;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * For simulation, products and natures, in that order, deletes every row of param.numOS and
     * then inserts the element's rows. Inserted rows take NUMOS from their own elements, not from
     * param.numOS, so the elements must carry the same order number. Only the enclosing
     * transaction can undo the deletes if a later insert fails.
     */
    private void salvarSimulacaoPreco(SimulacaoPrecoParam param) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?", param.numOS));
        this.saveEntityFromElement(param.simulacao, "SimulacaoPrecoNegociacao", dwfEntityFacade);
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?", param.numOS));
        this.saveEntityFromElement(param.produtos, "ProdutoNegociacao", dwfEntityFacade);
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", param.numOS));
        this.saveEntityFromElement(param.naturezas, "ResumoPrecoNegociacao", dwfEntityFacade);
    }

    /**
     * Builds the product and simulation record sets from the posted elements plus an empty nature
     * record set. It hands all three, with an EasySQL on param.jdbc, to the calculator, which
     * changes them in place, and returns those same objects with the messages. The
     * mge.script.calculo.simulacao.preco parameter chooses the calculator: the module-and-class
     * form selects a Java generator, and anything else is a script path.
     */
    private SimulacaoPrecoResult simularPreco(SimulacaoPrecoParam param) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<String> mensagens = new ArrayList();
        RecordSet prodSet = this.montaRecordSetProdutos(param.produtos, param.produtosDAO);
        RecordSet varsSimulacao = this.montaRecordSetSimulacao(param.simulacao, param.simulacaoDAO);
        RecordSet recordSetNatureza = new RecordSet();
        recordSetNatureza.goToStart();
        EasySQL easySql = new EasySQL(param.jdbc);
        String pathScript = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("mge.script.calculo.simulacao.preco"));
        GeradorPropostaPrevenda gerador = null;
        if (pathScript != null) {
            // The whole value must match, for example "modulo: 12, classe:
            // com.exemplo.MeuGerador", without regard to case and with spaces allowed around each
            // part; group 1 is the module code and group 2 the class name.
            Matcher m = MODULO_JAVA_PATTERN.matcher(pathScript);
            if (m.matches()) {
                BigDecimal codModulo = new BigDecimal(m.group(1));
                Class clazz = CustomModuleLoader.getClass(dwfEntityFacade, codModulo, m.group(2));
                // When the class cannot be loaded, gerador stays null while pathScript is cleared,
                // so the default script from the models folder runs instead.
                if (clazz != null) {
                    // The class needs a public no-argument constructor and must implement
                    // GeradorPropostaPrevenda, or the cast throws ClassCastException.
                    gerador = (GeradorPropostaPrevenda)clazz.newInstance();
                }

                pathScript = null;
            }
        }

        if (gerador != null) {
            // inicializaGerador must run before executaSimulacao; the generator gets the very
            // record sets and message collection placed in the result, so its changes are the
            // result.
            gerador.inicializaGerador(varsSimulacao, prodSet, recordSetNatureza, easySql, AuthenticationInfo.getCurrent().getUserID(), mensagens);
            gerador.executaSimulacao();
        } else {
            StringBuffer scriptBuffer = this.readScriptFile(pathScript);
            Interpreter interpreter = new Interpreter();
            // These variable names, along with those set by the two helper methods, are what
            // scripts rely on; renaming any of them breaks existing scripts.
            interpreter.set("___mensagens", mensagens);
            interpreter.set("produtos", prodSet);
            interpreter.set("naturezas", recordSetNatureza);
            interpreter.set("vars", varsSimulacao);
            this.addMetodosUtilitarios(interpreter);
            this.addPropriedadesUtilitarias(interpreter);
            interpreter.set("sql", easySql);

            try {
                interpreter.eval(scriptBuffer.toString());
            } catch (EvalError e) {
                StringBuffer msg = new StringBuffer();

                try {
                    // getErrorLineNumber can throw NullPointerException when the error has no
                    // location; it is caught, and the line prefix is simply left off.
                    if (e.getErrorLineNumber() > -1) {
                        msg.append("Erro na linha: " + e.getErrorLineNumber());
                        msg.append("\n");
                    }
                } catch (NullPointerException ignored) {
                }

                if (e instanceof TargetError) {
                    TargetError te = (TargetError)e;
                    // An error raised through erro() in the script reports only its own message
                    // after the line prefix, and keeps the ScriptError as the cause.
                    if (te.getTarget() instanceof ScriptError) {
                        Exception error = (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00252", new Exception(msg.toString() + ((ScriptError)te.getTarget()).getMessage()));
                        error.initCause(te.getTarget());
                        throw error;
                    }
                }

                // Other script errors with a known line get the line prefix, and errors without
                // one are rethrown unchanged.
                if (StringUtils.getEmptyAsNull(msg.toString()) != null) {
                    Exception error = (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00253", new Exception(msg.toString() + e.getMessage()));
                    throw error;
                }

                throw e;
            }
        }

        SimulacaoPrecoResult result = new SimulacaoPrecoResult();
        result.prodSet = prodSet;
        result.varsSimulacao = varsSimulacao;
        result.recordSetNatureza = recordSetNatureza;
        result.mensagens = mensagens;
        return result;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Only stores the context; throwExceptionRollingBack uses it later.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Thrown by the script's erro helper and recognised inside a TargetError by simularPreco. The
     * generated helper names it by its fully qualified name, so it must stay public and nested
     * under this name.
     */
    public static class ScriptError extends Exception {
        public ScriptError(String erro) {
            super(erro);
        }
    }

    /**
     * Carries the record sets as the calculator left them, together with the messages in order of
     * addition, from simularPreco to the endpoints that turn them into XML.
     */
    private static class SimulacaoPrecoResult {
        RecordSet prodSet;
        RecordSet varsSimulacao;
        RecordSet recordSetNatureza;
        Collection<String> mensagens;
    }

    /**
     * Shared by simularPreco, which reads jdbc, produtos, simulacao and both DAOs, and
     * salvarSimulacaoPreco, which reads numOS, produtos, simulacao and naturezas. Each caller
     * fills only the fields its target method reads, and the rest stay null.
     */
    private static class SimulacaoPrecoParam {
        JdbcWrapper jdbc;
        BigDecimal numOS;
        Element produtos;
        Element simulacao;
        Element naturezas;
        EntityDAO produtosDAO;
        EntityDAO simulacaoDAO;
    }
}
