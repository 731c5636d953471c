/*
 * Computes, saves and removes price simulations for a service order identified by NUMOS, and also
 * checks who may edit its proposal and looks up product prices. Requests carry XML params with
 * simulacao, produtos and naturezas record lists. simularPreco turns these into RecordSet objects
 * and runs either a custom-module GeradorPropostaPrevenda or a BeanShell script over them. The
 * montaRetorno* methods turn the resulting rows back into XML, either as dataset results for the
 * client or as records/row elements in the shape saveEntityFromElement reads. Saving replaces, per
 * NUMOS, the rows of SimulacaoPrecoNegociacao, ProdutoNegociacao and ResumoPrecoNegociacao. Public
 * services open a JapeSession and close it in finally, and write paths mark the container
 * transaction rollback-only on error.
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

/** Session Bean implementation class SimulacaoPrecoSPBean. */
public class SimulacaoPrecoSPBean implements SessionBean {
    /**
     * Relative path of the default BeanShell script, resolved against the directory in parameter
     * os.diretorio.modelos when no script parameter is set.
     */
    private static final String PATH_FILE_SCRIPT_SIMULACAO = "scripts/propostaComercial.bsh";

    /** Atributo que guarda o contexto da sessão. */
    private SessionContext context;

    /**
     * Matches a script parameter of the form "modulo: 12, classe: pkg.Gerador", giving group 1 =
     * "12" (module code) and group 2 = "pkg.Gerador" (class name); case-insensitive, so "MODULO:"
     * also matches, and DOTALL lets the class part span lines.
     */
    private static final Pattern MODULO_JAVA_PATTERN = Pattern.compile(
        "^\\s*modulo:\\s*(\\d+)\\s*,\\s*classe:\\s*(.+)\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Persists a simulation the client has already computed, replacing whatever was stored for the
     * NUMOS; it runs no script.
     */
    public void salvarSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");
            // If params lacks a simulacao, produtos or naturezas child, getChild returns null and
            // the next call throws; the catch below then rolls the transaction back.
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
            // Marks the transaction rollback-only, so the deletes already done by
            // salvarSimulacaoPreco are undone when any later step fails.
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers whether the logged-in user may change the commercial proposal by setting
     * podeAlterarProposta on the response body. User ID 0 skips every check and gets true. The two
     * validation exceptions below are not answered with false: they surface to the client through
     * MGEModelException.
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
                DynamicVO ordemServicoVO =
                    (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
                // A missing or null CODVEND is read as zero, which triggers the "no account
                // manager" error just below.
                BigDecimal codVendNeg = ordemServicoVO.asBigDecimalOrZero("CODVEND");

                if (codVendNeg.intValue() == 0)
                    throw new Exception(
                        "Essa negociação não possui Gerente de Contas definido. Algumas opções podem ser desabilitadas.");

                BigDecimal codVendLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
                if (BigDecimalUtil.isEmpty(codVendLogado))
                    throw new Exception(
                        "O usuário logado não possui vínculo com vendedor. Algumas opções podem ser desabilitadas.");

                // Permission is refused only when three things hold: the user is not the order's
                // seller, that seller maps to a user, and the logged-in user is neither that user
                // nor their services manager. A seller with no linked user leaves permission true.
                if (codVendLogado.intValue() != codVendNeg.intValue()) {
                    BigDecimal codUsuVendNeg = ComercialUtils.getUsuarioFromVendedor(codVendNeg);
                    if (!BigDecimalUtil.isEmpty(codUsuVendNeg)) {
                        if (codUsuLogado.intValue() != codUsuVendNeg.intValue() && !RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuVendNeg))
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
     * Deletes all three simulation entities for the NUMOS in one transaction; a failure in any
     * delete rolls back the others.
     */
    public void removerSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOS");

            dwfEntityFacade.removeByCriteria(
                new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?", numOS));
            dwfEntityFacade.removeByCriteria(
                new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?", numOS));
            dwfEntityFacade.removeByCriteria(
                new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", numOS));

        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Depends on context having been set by setSessionContext; it flags rollback first, so the
     * exception rethrown by throwMe leaves nothing committed.
     */
    private void throwExceptionRollingBack(Exception e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Creates one entity per child of element, treating each child as a row whose own children are
     * fields named by their tags. Tags that are not fields of the entity are silently skipped, and
     * text is converted to the field's type by the DAO. Example:
     * <row><NUMOS>5</NUMOS><X>1</X></row> sets only NUMOS when X is not a field.
     */
    private void saveEntityFromElement(Element element, String entityName,
        EntityFacade dwfEntityFacade) throws Exception {
        EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);

        Iterator ite = element.getChildren().iterator();
        while (ite.hasNext()) {
            Element child = (Element)ite.next();
            // A fresh default VO per row, so fields absent from the row keep the entity's
            // defaults.
            DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);

            Iterator iteChild = child.getChildren().iterator();

            while (iteChild.hasNext()) {
                Element campo = (Element)iteChild.next();
                String name = campo.getName();
                if (entityDAO.getSQLProvider().getAllFieldsByName().get(campo.getName()) != null)
                    vo.setProperty(campo.getName(), entityDAO.getFieldTypedValue(campo.getText(), name));
            }
            dwfEntityFacade.createEntity(entityName, (EntityVO)vo);
        }
    }

    /**
     * Returns in vlrtot the sale price of codProd from the base price table (table 0) as of today,
     * or "0" when no price is found. No JapeSession is opened here.
     */
    public void obtemPrecoProduto(ServiceContext ctx) throws MGEModelException {
        try {
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(params, "codProd");

            ComercialUtils.PrecoTabela precoTabela =
                ComercialUtils.obtemPrecoTabelaZero(codProd, BigDecimal.ZERO, new Timestamp(TimeUtils.getToday()), "");
            ctx.getBodyElement().setAttribute("vlrtot",
                BigDecimalUtil.getValueOrZero(precoTabela.getValorVenda()).toString());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Runs the simulation without saving anything and answers with the computed simulacao,
     * produtos and naturezas as dataset results, plus a mensagens element holding one mensagem per
     * msg() call from the script or generator.
     */
    public void calcularSimulacaoPreco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session stays open across the whole simulation because the script or
            // generator gets an EasySQL bound to it.
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String strNumOS = XMLUtils.getAttributeAsString(params, "numOS");

            Element simulacaoElement = params.getChild("simulacao");
            Element simulacao = simulacaoElement.getChild("records");
            // Each dataSet element describes the dataset layout the client expects back; it is
            // passed untouched to CRUDUtils.buildDataSetResult.
            Element dataSetSimulacao = simulacaoElement.getChild("dataSet");

            Element produtosElement = params.getChild("produtos");
            Element produtos = produtosElement.getChild("records");
            Element dataSetProdutos = produtosElement.getChild("dataSet");

            Element naturezasElement = params.getChild("naturezas");
            // Only the naturezas dataSet is read here; the naturezas record set starts empty and
            // is filled solely by the script or generator.
            Element dataSetNaturezas = naturezasElement.getChild("dataSet");

            EntityDAO produtosDAO =
                dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
            EntityDAO simulacaoDAO =
                dwfEntityFacade.getDAOInstance("SimulacaoPrecoNegociacao");

            SimulacaoPrecoParam param = new SimulacaoPrecoParam();
            param.jdbc = jdbc;
            param.produtos = produtos;
            param.simulacao = simulacao;
            param.produtosDAO = produtosDAO;
            param.simulacaoDAO = simulacaoDAO;
            SimulacaoPrecoResult result = this.simularPreco(param);
            Element mensagensElement = new Element("mensagens");

            for (String msg : result.mensagens) {
                Element mensagem = new Element("mensagem");
                mensagem.setText(msg);
                mensagensElement.addContent(mensagem);
            }

            ctx.getBodyElement().addContent(montaRetornoSimulacao(result.varsSimulacao, dwfEntityFacade, dataSetSimulacao, simulacaoDAO, false));
            ctx.getBodyElement().addContent(montaRetornoProdutos(result.prodSet, strNumOS, dwfEntityFacade, dataSetProdutos, produtosDAO, false));
            // The false flag selects the dataset-result format rather than the records/row format
            // used for saving.
            ctx.getBodyElement().addContent(montaRetornoNatureza(result.recordSetNatureza, strNumOS, dwfEntityFacade, dataSetNaturezas, false));
            ctx.getBodyElement().addContent(mensagensElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds up to ten pricing scenarios in a chain. Each pass simulates from the previous pass's
     * output, saves it, records a PropostaNegociacaoPreVenda and asks a configured procedure for
     * the next scenario's name suffix. An empty suffix ends the chain. If all ten passes return a
     * suffix, the method throws and rolls everything back.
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

            EntityDAO produtosDAO =
                dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
            EntityDAO simulacaoDAO =
                dwfEntityFacade.getDAOInstance("SimulacaoPrecoNegociacao");

            // Name of the stored procedure that decides whether another scenario follows; without
            // it the service refuses to run.
            String paramNomeProcedureParaCalcularCenarios = (String)MGECoreParameter.getParameter("mgeos.nome.procedure.para.simulacao.cenarios.na.negociacao");
            if (StringUtils.getEmptyAsNull(paramNomeProcedureParaCalcularCenarios) == null) {
                throw new Exception("Para simulação de cenários é necessário informar nome da procedure no parâmetro ");
            }

            // vez counts passes from 1 and is sent to the procedure, so the procedure can tell
            // which scenario it is answering for.
            int vez = 1;
            String sufixoNome = null;
            final int limite = 10;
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
                
                // Passing true returns records/row elements, which both feed the next pass's
                // simularPreco and have the shape saveEntityFromElement expects. That is why
                // simulacao and produtos are reassigned here.
                simulacao = montaRetornoSimulacao(result.varsSimulacao, dwfEntityFacade, dataSetSimulacao, simulacaoDAO, true);
                produtos = montaRetornoProdutos(result.prodSet, String.valueOf(numOS), dwfEntityFacade, dataSetProdutos, produtosDAO, true);
                naturezasElement = montaRetornoNatureza(result.recordSetNatureza, String.valueOf(numOS), dwfEntityFacade, dataSetNaturezas, true);
                
                param = new SimulacaoPrecoParam();
                param.numOS = numOS;
                param.naturezas = naturezasElement;
                param.produtos = produtos;
                param.simulacao = simulacao;
                // Overwrites the saved simulation for the NUMOS on every pass, so after the loop
                // only the last scenario's rows remain in the three simulation entities.
                this.salvarSimulacaoPreco(param);
                
                DynamicVO propostaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("PropostaNegociacaoPreVenda");
                propostaVO.setProperty("NUMOS", numOS);
                // The first scenario takes the bare identifier and later ones append the previous
                // suffix. Example: identifier "Base" with the procedure returning "Alt" at vez 1
                // and "" at vez 2 gives proposals "Base" and "Base Alt".
                String nomeCenario = identificadorCenario + (sufixoNome == null ? "" : " " + sufixoNome);
                propostaVO.setProperty("DESCRPROPOSTA", nomeCenario);
                dwfEntityFacade.createEntity("PropostaNegociacaoPreVenda", (EntityVO)propostaVO);
                // Insere as naturezas
                GeracaoPropostaHelper.inserirResumoNegociacao(numOS, propostaVO.asBigDecimalOrZero("SEQPROPOSTA"));
                
                // A procedure recebe NUMOS e a vez atual e devolve em P_NOME o sufixo do próximo cenário
                ProcedureCaller caller = new ProcedureCaller(paramNomeProcedureParaCalcularCenarios);
                caller.addInputParameter(numOS.intValue());
                caller.addInputParameter(vez);
                caller.addOutputParameter(java.sql.Types.VARCHAR, "P_NOME");
                caller.execute(jdbc.getConnection());
                // The suffix only names the next pass's proposal; the procedure's output does not
                // change that pass's input data.
                sufixoNome = caller.resultAsString("P_NOME");
                
                if (StringUtils.getEmptyAsNull(sufixoNome) == null) {
                    break;
                }
            } while ((++vez) <= limite);

            // Reached only after ten passes all returned a suffix, since ++vez then makes vez 11;
            // the exception rolls back every scenario already saved.
            if (vez > limite) {
                throw new Exception("O máximo de cenários permitidos é "+limite);
            }

        } catch (Exception e) {
            throwExceptionRollingBack(e);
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
                /**
                 * Deve primeiro tentar usar como caminho do repositório, pois no Windows o caminho do repositório também é um
                 * caminho válido, quando pesquisado no sistema operacional diretamente.
                 */
                try {
                    if (pathScript.startsWith("Repo://"))
                        fileScript = SWRepositoryUtils.getFile(pathScript.substring(5));
                    else {
                        fileScript = new File(pathScript);
                        if (!fileScript.exists())
                            throw new FileNotFoundException();
                    }
                } catch (FileNotFoundException fne) {
                    throw new Exception(
                        "Script de cálculo da Simulação de Preço definido no parâmetro: \"SCRIPTSIMULACAO\" não existe, ou o usuário não possui permissão para acessá-lo.");
                }
            } else {
                pathScript = (String)MGECoreParameter.getParameter("os.diretorio.modelos");
                fileScript = new File(pathScript, PATH_FILE_SCRIPT_SIMULACAO);
                if (!fileScript.exists())
                    throw new Exception(
                        "Script de cálculo da Simulação de Preço não encontrado na pasta de modelos:"
                            + fileScript.getCanonicalPath());
            }
            fis = new FileInputStream(fileScript);
            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            while ((line = bufReader.readLine()) != null) {
                // Each line is re-terminated with '\n', so line numbers reported by BeanShell
                // match the file's lines.
                scriptBuffer.append(line);
                scriptBuffer.append('\n');
            }
        } finally {
            if (fis != null) {
                try {
                    // Close errors are ignored so they cannot hide an exception from reading or
                    // lookup.
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return scriptBuffer;
    }

    /**
     * Turns every row of the naturezas record set into a ResumoPrecoNegociacao VO, forcing NUMOS
     * to the given order. With simulacaoCenario it returns a records element of row children;
     * otherwise a naturezas element holding a dataset result. Columns that are not entity fields
     * are dropped.
     */
    private Element montaRetornoNatureza(RecordSet recordSet, String strNumOS,
        EntityFacade dwfEntityFacade, Element dataSetElement, boolean simulacaoCenario) throws Exception {
        
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Element naturezas = new Element("naturezas");
        Collection<DynamicVO> naturezasVOs = new ArrayList<DynamicVO>();
        EntityDAO resumoDAO =
            dwfEntityFacade.getDAOInstance("ResumoPrecoNegociacao");

        recordSet.goToStart();
        while (recordSet.next()) {
            DynamicVO resumoVO =
                (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ResumoPrecoNegociacao");
            // Reads the row at the cursor advanced by next(), keyed by column name.
            Iterator<Map.Entry<String, RecordSet.RecordColumn>> ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, RecordSet.RecordColumn> entry = ite.next();
                RecordSet.RecordColumn column = entry.getValue();
                String nomeCampo = entry.getKey();
                String strValue = getColumnValueAsString(column, df);
                if (resumoDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                    resumoVO.setProperty(nomeCampo, resumoDAO.getFieldTypedValue(strValue, nomeCampo));
                }
            }
            resumoVO.setProperty("NUMOS", BigDecimalUtil.valueOf(strNumOS));
            // Fills the detached VO's remaining computed or default properties so the client or
            // the later save sees complete rows.
            resumoDAO.populateDeattachedValueObject(resumoVO, null, true);
            naturezasVOs.add(resumoVO);
        }
        CRUDUtils crudUtils = new CRUDUtils();
        
        if (simulacaoCenario) {
            naturezas = new Element("records");
            for (DynamicVO vo : naturezasVOs) {
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                naturezas.addContent(row);
            }
        } else {
            naturezas.addContent(crudUtils.buildDataSetResult(naturezasVOs, dataSetElement));
        }
        return naturezas;
    }

    /**
     * Builds one RecordSet row per produto element, keeping for each persistent field both the
     * converted typed value and the trimmed original text. The original text is what
     * getColumnValueAsString returns for columns the script never changes. Non-persistent fields
     * are skipped, unlike montaRecordSetSimulacao, which accepts all fields.
     */
    private RecordSet montaRecordSetProdutos(Element produtos, EntityDAO produtosDAO) throws Exception {
        RecordSet recordSet = new RecordSet();
        Map entityFields = produtosDAO.getSQLProvider().getPersistentFieldsByName();
        Iterator<Element> ite = produtos.getChildren().iterator();
        while (ite.hasNext()) {
            Element produto = (Element)ite.next();
            recordSet.append();
            Iterator<Element> iteCampos = produto.getChildren().iterator();
            
            while (iteCampos.hasNext()) {
                Element campo = (Element)iteCampos.next();
                String fieldName = campo.getName();
                EntityPropertyDescriptor epd = (EntityPropertyDescriptor)entityFields.get(fieldName);
                if (epd != null) {
                    recordSet.set(fieldName,
                        EntityDAO.convertToPrimitive(epd, campo.getTextTrim(), true), campo.getTextTrim());
                }
            }
        }
        // Rewinds the cursor so the script or generator can iterate the products from the start
        // with next().
        recordSet.goToStart();
        return recordSet;
    }

    /**
     * Turns the product record set, possibly changed or extended by the script, back into
     * ProdutoNegociacao VOs for the given NUMOS. It returns records/row elements when
     * simulacaoCenario is true and a produtos dataset result otherwise.
     */
    private Element montaRetornoProdutos(RecordSet recordSet, String strNumOS,
        EntityFacade dwfEntityFacade, Element dataSetElem, EntityDAO produtosDAO,
        boolean simulacaoCenario) throws Exception {
        Timestamp hoje = new Timestamp(TimeUtils.getToday());
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String entityName = "ProdutoNegociacao";

        Collection<DynamicVO> produtosVOs = new ArrayList<DynamicVO>();
        recordSet.goToStart();
        while (recordSet.next()) {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
            Iterator<Map.Entry<String, RecordSet.RecordColumn>> ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();
            
            while (ite.hasNext()) {
                Map.Entry<String, RecordSet.RecordColumn> entry = ite.next();
                RecordSet.RecordColumn column = entry.getValue();
                String nomeCampo = entry.getKey();
                String strValue = getColumnValueAsString(column, df);
                if (produtosDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                    produtoVO.setProperty(nomeCampo, produtosDAO.getFieldTypedValue(strValue, nomeCampo));
                }
            }
            
            // Rows added by a script must carry CODPROD; a missing value is read as zero and
            // rejected.
            if (produtoVO.asBigDecimalOrZero("CODPROD").intValue() == 0) {
                throw new Exception("Produto inserido via script não possui o campo \"CODPROD\".");
            }
            // A zero or missing VLRTOT is filled from the base price table for today. Example: a
            // script row with CODPROD 10 and no VLRTOT gets table 0's sale price for product 10.
            if (produtoVO.asBigDecimalOrZero("VLRTOT").doubleValue() == 0) {
                ComercialUtils.PrecoTabela preco = ComercialUtils.obtemPrecoTabelaZero(produtoVO.asBigDecimal("CODPROD"), BigDecimal.ZERO, hoje, "");
                produtoVO.setProperty("VLRTOT", preco.getValorVenda());
            }
            produtoVO.setProperty("NUMOS", BigDecimalUtil.valueOf(strNumOS));
            produtosDAO.populateDeattachedValueObject(produtoVO, null, true);
            produtosVOs.add(produtoVO);
        }
        
        CRUDUtils crudUtils = new CRUDUtils();
        Element produtos = null;
        if (simulacaoCenario) {
            produtos = new Element("records");
            for (DynamicVO vo : produtosVOs) {
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                produtos.addContent(row);
            }
        } else {
            produtos = new Element("produtos");
            produtos.addContent(crudUtils.buildDataSetResult(produtosVOs, dataSetElem));
        }
        return produtos;
    }

    /**
     * Builds a single-row RecordSet of variables from the first child of simulacao; further
     * children are ignored. If simulacao has no children, next() throws. Conversion uses the
     * untrimmed text, while the stored original is trimmed.
     */
    private RecordSet montaRecordSetSimulacao(Element simulacao, EntityDAO simulacaoDAO) throws Exception {
        RecordSet recordSet = new RecordSet();
        recordSet.append();
        Element columns = (Element)simulacao.getChildren().iterator().next();
        Map entityFields = simulacaoDAO.getSQLProvider().getAllFieldsByName();
        Iterator<Element> ite = columns.getChildren().iterator();
        while (ite.hasNext()) {
            Element campo = (Element)ite.next();
            String fieldName = campo.getName();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)entityFields.get(fieldName);
            if (epd != null) {
                recordSet.set(fieldName, EntityDAO.convertToPrimitive(epd, campo.getText(), true),
                    campo.getTextTrim());
            }
        }
        return recordSet;
    }
    
    /**
     * Prints the scale of a whole Double turned into BigDecimal via its long value: 222.0 becomes
     * 222 with scale 0, whereas new BigDecimal("222.0") alone has scale 1.
     */
    public static void main(String[] args) throws Exception {
        Double value = 222d;
        
        BigDecimal decimal = new BigDecimal(value.toString());
        if (value == value.longValue()) {
            decimal = BigDecimal.valueOf(value.longValue());
        }
        System.out.println(decimal.scale());
    }
    
    /* Verifica se o valor é Double, ou apenas numérico, pois alteramos
     * o valor para double apenas quando alguma operação matemática foi
     * realizada sobre os valor, porem quando o getString é utilizado o
     * valor new Double(5).getString() no caso retornará 5.0 assim alteramos
     * para se o valor do Double for inteiro converter para String a parte
     * de número inteiro.
     */
    private String getColumnValueAsString(RecordSet.RecordColumn column, SimpleDateFormat df) {
        // Unchanged columns return their original request text as is, and changed columns are
        // re-rendered from their current value. Example: dirty Double 5.0 gives "5", 5.5 gives
        // "5.5", a Date gives "dd/MM/yyyy HH:mm", and a dirty null gives null.
        String result = column.origValue;
        if (column.isDirty) {
            if (column.value != null) {
                if (column.value instanceof Double) {
                    Double value = (Double) column.value;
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
     * Rebuilds the single SimulacaoPrecoNegociacao VO from the record set row at the current
     * index. It returns it wrapped either as a records/row element or as a simulacao dataset
     * result, following simulacaoCenario.
     */
    private Element montaRetornoSimulacao(RecordSet recordSet, EntityFacade dwfEntityFacade, Element dataSetElement,
        EntityDAO simulacaoDAO, boolean simulacaoCenario) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String entityName = "SimulacaoPrecoNegociacao";
        Collection<DynamicVO> simulacoesVOs = new ArrayList<DynamicVO>();
        DynamicVO simulacaoVO =
            (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
        Iterator<Map.Entry<String, RecordSet.RecordColumn>> ite = recordSet.rows.get(recordSet.currentIndex).entrySet().iterator();
    
        while (ite.hasNext()) {
            Map.Entry<String, RecordSet.RecordColumn> entry = ite.next();
            String nomeCampo = entry.getKey();
            String strValue = getColumnValueAsString(entry.getValue(), df);
            if (simulacaoDAO.getSQLProvider().getAllFieldsByName().get(nomeCampo) != null) {
                simulacaoVO.setProperty(nomeCampo, simulacaoDAO.getFieldTypedValue(strValue, nomeCampo));
            }
        }
        simulacoesVOs.add(simulacaoVO);
        // Runs after the add, but the collection holds the same VO, so the populated values still
        // reach the output.
        simulacaoDAO.populateDeattachedValueObject(simulacaoVO, null, true);
        CRUDUtils crudUtils = new CRUDUtils();
        Element simulacao = null;
        if (simulacaoCenario) {
            simulacao = new Element("records");
            for (DynamicVO vo : simulacoesVOs) {
                Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", null);
                simulacao.addContent(row);
            }
        } else {
            simulacao = new Element("simulacao");
            simulacao.addContent(crudUtils.buildDataSetResult(simulacoesVOs, dataSetElement));
        }
        return simulacao;
    }

    /**
     * Exposes to the script the logged-in user's ID, that user's company, and the current
     * date-time and date as formatted strings. It looks up the Usuario entity, so it fails if the
     * current user has no such record.
     */
    private void addPropriedadesUtilitarias(Interpreter bsh) throws Exception {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        UsuarioVO usuVO =
            (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
        bsh.set("usuario_logado", authInfo.getUserID());
        bsh.set("emp_usu_logado", usuVO.getCODEMP());
        bsh.set("dh_atual",
            TimeUtils.buildPrintableTimestamp(System.currentTimeMillis(), "dd/MM/yyyy HH:mm"));
        bsh.set("d_atual",
            TimeUtils.buildPrintableTimestamp(TimeUtils.getToday(), "dd/MM/yyyy"));
    }

    /**
     * Defines helper methods inside the interpreter before the script runs. msg adds to
     * ___mensagens, which must already be set on the interpreter. erro throws ScriptError, which
     * simularPreco turns into a plain message. getPrecoProduto returns a price from a given table
     * code, or with one argument from the base table for today.
     */
    private void addMetodosUtilitarios(Interpreter bsh) throws Exception {
        StringBuffer scriptMetodos = new StringBuffer();
        scriptMetodos.append(" public void msg(String msg){\n ");
        scriptMetodos.append("   ___mensagens.add(msg);\n ");
        scriptMetodos.append(" }\n");
        scriptMetodos.append(" public void erro(String erro) throws Exception{\n ");
        scriptMetodos
            .append("   throw new br.com.meldaria.mgeserv.model.services.SimulacaoPrecoSPBean.ScriptError(erro);\n ");
        scriptMetodos.append(" }\n ");
        scriptMetodos
            .append(" public java.math.BigDecimal getPrecoProduto(java.math.BigDecimal codProd, java.math.BigDecimal codTab) throws Exception{\n ");
        scriptMetodos.append("   java.math.BigDecimal nuTab = br.com.meldaria.modelcore.comercial.ComercialUtils.getNumeroUnicoTabela(null, codTab); \n"); 
        scriptMetodos.append("   return br.com.meldaria.modelcore.comercial.ComercialUtils.obtemPreco3(nuTab, codProd, null, new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday()), null)"); 
        scriptMetodos.append(";\n ");
        scriptMetodos.append(" }\n ");
        scriptMetodos
        .append(" public java.math.BigDecimal getPrecoProduto(java.math.BigDecimal codProd) throws Exception{\n ");
        scriptMetodos.append("   br.com.meldaria.modelcore.comercial.ComercialUtils.PrecoTabela preco = br.com.meldaria.modelcore.comercial.ComercialUtils.obtemPrecoTabelaZero(codProd, java.math.BigDecimal.ZERO, new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday()), null); \n");
        scriptMetodos.append("   return preco.getValorVenda()");
        scriptMetodos.append(";\n ");
        scriptMetodos.append(" }\n ");
        bsh.eval(scriptMetodos.toString());
    }

    /**
     * Marks errors the script raises deliberately through erro(), so simularPreco can report just
     * their text instead of a generic interpreter error.
     */
    public static class ScriptError extends Exception {
        public ScriptError(String erro) {
            super(erro);
        }
    }

    /**
     * Suggests starting products when the order has none saved. It runs the SQL from parameter
     * serv.os.sql.buscar.produtos.diagnostico.prevenda with :NUMOS bound and returns a produtos
     * element. If products already exist, or the parameter is empty, the body gets nothing added.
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
            BigDecimal numOs =
                XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");
            Collection produtosNegociacao =
                dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                    "ProdutoNegociacao", " this.NUMOS = ? ", numOs));

            if (produtosNegociacao.isEmpty()) {
                String strBusca =
                    (String)MGECoreParameter
                        .getParameter("serv.os.sql.buscar.produtos.diagnostico.prevenda");
                if (StringUtils.getEmptyAsNull(strBusca) != null) {
                    // The query must reference :NUMOS, since setNamedParameter below binds the
                    // order number to that name.
                    if (strBusca.contains(":NUMOS") == false) {
                        throw new Exception(
                            "SQL definido no parâmetro \"SQLPRDDIAGPV\" não possui o parâmetro \":NUMOS\".");
                    }
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql(strBusca);
                    sql.setNamedParameter("NUMOS", numOs);
                    ResultSet rs = null;
                    try {
                    try {
                        rs = sql.executeQuery();
                    } catch (Exception e) {
                        throw new Exception(
                            "Erro ao executar query do parâmetro: \"SQLPRDDIAGPV\".\n" + e.getMessage());
                    }
                    EntityDAO produtoNegociacaoDAO =
                        dwfEntityFacade.getDAOInstance("ProdutoNegociacao");
                    Element produtos = new Element("produtos");
                    String columnName = null;
                    BigDecimal codProd = null;
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int columnsCout = rsmd.getColumnCount();
                    Timestamp hoje = new Timestamp(TimeUtils.getToday());
                    while (rs.next()) {
                        Element produto = new Element("produto");
                        for (int i = 1; i <= columnsCout; i++) {
                            Object value = rs.getObject(i);
                            columnName = rsmd.getColumnName(i);

                            // Somente colunas existentes na entidade são devolvidas
                            if (produtoNegociacaoDAO.columnExistsAtDatabase(columnName)) {
                                Element column = new Element(columnName);
                                column.setText(value != null ? value.toString() : "");
                                produto.addContent(column);
                            }
                            if ("CODPROD".equals(columnName)) {
                                // The cast requires the query to return CODPROD as a numeric
                                // BigDecimal; each such row also gets the product description
                                // looked up by that key.
                                codProd = (BigDecimal)value;
                                DynamicVO produtoVO =
                                    (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                        "Produto", value);
                                Element column = new Element("Produto_DESCRPROD");         
                                column.setText(produtoVO.asString("DESCRPROD"));
                                produto.addContent(column);
                            }
                        }
                        // VLRTOT is always replaced with the base price table's sale price for
                        // today, or 0 when none is found, whatever the query returned.
                        ComercialUtils.PrecoTabela preco =
                            ComercialUtils.obtemPrecoTabelaZero(codProd, BigDecimal.ZERO, hoje, "");
                        Element columnValue = new Element("VLRTOT");
                        columnValue.setText(BigDecimalUtil.getValueOrZero(preco.getValorVenda()).toString());
                        produto.addContent(columnValue);
                        Element column = new Element("NUMOS");
                        column.setText(numOs.toString());
                        produto.addContent(column);
                        if (codProd == null) {
                            throw new Exception(
                                "Campo \"CODPROD\" não encontrado no resultado da query definida no parâmetro: \"SQLPRDDIAGPV\"");
                        }
                        produtos.addContent(produto);
                    }
                    ctx.getBodyElement().addContent(produtos);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception ignored) {
                            }
                        }
                        // Releases the statement after the result set is closed, including when a
                        // row fails partway.
                        NativeSql.releaseResources(sql);
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Carries inputs for both simularPreco (jdbc, DAOs, produtos, simulacao) and
     * salvarSimulacaoPreco (numOS, naturezas, produtos, simulacao); each caller fills only the
     * fields its target reads.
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
    /**
     * Holds the record sets after the script or generator has changed them, plus the messages it
     * produced; the callers turn them back into XML.
     */
    private static class SimulacaoPrecoResult {
        RecordSet prodSet;
        RecordSet varsSimulacao;
        RecordSet recordSetNatureza;
        Collection<String> mensagens;
    }
    
    /**
     * Replaces stored data entity by entity: each delete by NUMOS is followed by inserting the
     * rows from the matching element. Any failure leaves earlier steps to be undone by the
     * caller's rollback.
     */
    private void salvarSimulacaoPreco(SimulacaoPrecoParam param) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoPrecoNegociacao", "this.NUMOS = ?", param.numOS));

        saveEntityFromElement(param.simulacao, "SimulacaoPrecoNegociacao", dwfEntityFacade);

        dwfEntityFacade.removeByCriteria(new FinderWrapper("ProdutoNegociacao", "this.NUMOS = ?", param.numOS));

        saveEntityFromElement(param.produtos, "ProdutoNegociacao", dwfEntityFacade);

        dwfEntityFacade.removeByCriteria(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", param.numOS));

        saveEntityFromElement(param.naturezas, "ResumoPrecoNegociacao", dwfEntityFacade);
    }
    
    /**
     * Builds the product, variable and (empty) naturezas record sets, then hands them to the
     * configured calculator, which changes them in place. If mge.script.calculo.simulacao.preco
     * matches MODULO_JAVA_PATTERN, the class from that custom module is instantiated. When that
     * class is not found, the default script is used, since pathScript is then cleared. Any other
     * non-empty value is a script path.
     */
    private SimulacaoPrecoResult simularPreco(SimulacaoPrecoParam param) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<String> mensagens = new ArrayList<>();
        RecordSet prodSet = montaRecordSetProdutos(param.produtos, param.produtosDAO);
        RecordSet varsSimulacao = montaRecordSetSimulacao(param.simulacao, param.simulacaoDAO);
        RecordSet recordSetNatureza = new RecordSet();
        recordSetNatureza.goToStart();
        EasySQL easySql = new EasySQL(param.jdbc);
        
        String pathScript = (String)MGECoreParameter.getParameter("mge.script.calculo.simulacao.preco");
        pathScript = StringUtils.getEmptyAsNull(pathScript);
        GeradorPropostaPrevenda gerador = null;
        if (pathScript != null) {
            Matcher m = MODULO_JAVA_PATTERN.matcher(pathScript);
            if (m.matches()) {
                BigDecimal codModulo = new BigDecimal(m.group(1));
                Class clazz = CustomModuleLoader.getClass(dwfEntityFacade, codModulo, m.group(2));
                if (clazz != null) {
                    // The loaded class must implement GeradorPropostaPrevenda and have an
                    // accessible no-argument constructor.
                    gerador = (GeradorPropostaPrevenda) clazz.newInstance();
                }
                pathScript = null;
            }
        }
        
        if (gerador != null) {
            gerador.inicializaGerador(varsSimulacao, prodSet, recordSetNatureza, easySql, AuthenticationInfo.getCurrent().getUserID(), mensagens);
            gerador.executaSimulacao();
        } else {
            StringBuffer scriptBuffer = readScriptFile(pathScript);
            Interpreter bsh = new Interpreter();
            // All bindings, including ___mensagens used by msg(), must be set before the script is
            // evaluated.
            bsh.set("___mensagens", mensagens);
            bsh.set("produtos", prodSet);
            bsh.set("naturezas", recordSetNatureza);
            bsh.set("vars", varsSimulacao);
            addMetodosUtilitarios(bsh);
            addPropriedadesUtilitarias(bsh);
            bsh.set("sql", easySql);
            try {
                bsh.eval(scriptBuffer.toString());
            } catch (EvalError e) {
                StringBuffer msg = new StringBuffer();
                try {
                    // Some EvalErrors throw NullPointerException when asked for a line number;
                    // that case is swallowed so only the message is reported.
                    if (e.getErrorLineNumber() > -1) {
                        msg.append("Erro na linha: " + e.getErrorLineNumber());
                        msg.append("\n");
                    }
                } catch (NullPointerException npe) {

                }
                if (e instanceof TargetError) {
                    TargetError te = (TargetError)e;
                    // An error raised by erro() yields only the optional line prefix plus the
                    // script's own text, with the ScriptError kept as cause.
                    if (te.getTarget() instanceof ScriptError) {
                        Exception error = new Exception(msg.toString() + ((ScriptError)te.getTarget()).getMessage());
                        error.initCause(te.getTarget());
                        throw error;
                    }
                }
                // Without a line number the original EvalError is rethrown unchanged; otherwise
                // the line prefix is added to its message.
                if (StringUtils.getEmptyAsNull(msg.toString()) == null) {
                    throw e;
                }
                Exception error = new Exception(msg.toString() + e.getMessage());
                throw error;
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
     * Stores the container's context, which throwExceptionRollingBack uses to mark the transaction
     * rollback-only.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;

    }
}
