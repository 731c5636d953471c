/*
 * Reads and writes diagnostic questionnaire answers (Pesquisa) tied to a service order (NUMOS) and
 * a flow (CODFLD), and answers each request with JDOM XML appended to the response body. Each
 * public service method opens a JapeSession, reads its inputs from attributes of the request body,
 * works through the DWF entity facade, rethrows any error through MGEModelException and closes the
 * session in finally. getPesquisaPorNegociacao finds, or creates, the Pesquisa of a questionnaire
 * together with its PesquisaOrdemServico link; the answer, ignore and clear methods all go through
 * it or through limparPesquisa. carregarQuestionario builds a Questionario tree, in which
 * PerguntaLoader loads dependent questions recursively from SQL resource files, and then adds the
 * answers already given.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class DiagnosticoSPBean implements SessionBean {

    private SessionContext   context;

    /**
     * Puts the logged user's ID into JapeSessionContext under "usuario_logado"; in this class only
     * carregarQuestionario calls it, right after opening the session.
     */
    private void setupContext(ServiceContext ctx) throws Exception{
        AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
    }
    /**
     * Lists the questionnaires linked to a flow through the TCSQXF table as one "questionario"
     * element each, all under a "questionarios" element; a flow with no questionnaires still gets
     * an empty "questionarios" element.
     */
    public void carregaInformacoesQuestionarioFluxo(ServiceContext ctx) throws MGEModelException {

    	JapeSession.SessionHandle hnd = null;
    	try{
            hnd = JapeSession.open();
    		
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            
            // The request must carry a "fluxo" child with a codFld attribute; the
            // required-attribute helper fails when either is absent, and that failure reaches the
            // catch below.
            BigDecimal codFld = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(),"fluxo"),"codFld");
            
            Collection<DynamicVO> questionarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Questionario", "this.CODQUEST IN(SELECT CODQUEST FROM TCSQXF QXF WHERE QXF.CODFLD = ?)", codFld));
            
            Element questionariosElem = new Element("questionarios");
            
            for(DynamicVO questVO:questionarios){
            	BigDecimal codQuest =  questVO.asBigDecimal("CODQUEST");
            	
            	Element questElem = new Element("questionario");
            	
                //ID do nodo no fluxo
                String nodeId = "questionario_"+codFld.toString()+"_"+codQuest.toString();
                
            	questElem.setAttribute("kind","baseNode");
            	questElem.setAttribute("name",questVO.asString("DESCRQUEST"));
            	questElem.setAttribute("codQuest",codQuest.toString());
                // The node id joins the flow and questionnaire codes, so codFld 3 and codQuest 12
                // give "questionario_3_12", one distinct id per questionnaire within the flow.
                questElem.setAttribute("nodeId",nodeId);
            	
                questionariosElem.addContent(questElem);
            }
            
    		ctx.getBodyElement().addContent(questionariosElem);
            
    	} catch (Exception e) {
            // throwMe converts any exception into the MGEModelException the caller sees, while
            // finally still closes the session on both paths.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Ignora (ou volta a considerar) o questionário da OS/FLD, marcando a aplicabilidade
     * e limpando as respostas da pesquisa.
     * @param ctx
     * @throws MGEModelException
     */
    public void ignorarQuestionario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try{
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            
            Element questElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "QUESTIONARIO");
            // VALOR is read with the optional accessor, unlike the three codes below, which must
            // be present.
            Boolean ignorar = XMLUtils.getAttributeAsBoolean(questElem,"VALOR");
            BigDecimal numOs = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "NUMOS");
            BigDecimal codQuest = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODQUEST");
            BigDecimal codFld = XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODFLD");
            
            // Passing true makes the lookup create the Pesquisa and its OS link when none exists
            // yet, so pos is never null here and the flag can be recorded even before anything was
            // answered.
            PersistentLocalEntity pos = getPesquisaPorNegociacao(numOs, codFld, codQuest, dwfEntityFacade, true);
            DynamicVO posVO = (DynamicVO)pos.getValueObject();
            //Quando ignorado, marca a pesquisa como não aplicável
            posVO.setProperty("APLICAVEL",ignorar?"N":"S");
            // The changed value object has to be set back on the entity for APLICAVEL to be
            // stored.
            pos.setValueObject((EntityVO)posVO);
            
            // Passing false keeps the Pesquisa and its OS link and only drops answers, attachments
            // and the observation; this runs both when ignoring and when re-enabling, so a
            // re-enabled questionnaire starts empty.
            limparPesquisa(codQuest, numOs, codFld, false);
            
    	} catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Limpa as respostas da pesquisa do questionário para a OS/FLD.
    * @param removerPOS Se o relacionamento entre a Pesquisa e a PesquisaOrdemServico deve ser removido ou não
    * @throws Exception
    */
    private void limparPesquisa(BigDecimal codQuest, BigDecimal numOs, BigDecimal codFld, boolean removerPOS) throws Exception{
    	// Only the first Pesquisa of the questionnaire that is linked to the OS/FLD through TCSPOS
    	// is cleared; when none matches, nothing at all is changed.
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        //Exclui todas as RESPOSTAS e ANEXOS do questionário
        StringBuffer where = new StringBuffer();
        where.append(" CODQUEST = ? AND ");
        where.append(" EXISTS (SELECT 1 FROM TCSPOS POS WHERE POS.NUPESQ = this.NUPESQ AND POS.NUMOS = ? AND POS.CODFLD = ?) ");

    	Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", where.toString(), new Object[]{codQuest, numOs, codFld}));
    	
    	if(!pesquisas.isEmpty()){
    		PersistentLocalEntity pesquisa = pesquisas.iterator().next();
    		DynamicVO pesquisaVO = (DynamicVO)pesquisa.getValueObject();
    		
    		// Answers flagged PROIBELIMPEZA = 'S' survive the cleanup, and a null flag counts as
    		// 'N', so it does not protect the answer.
    		dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ? AND (nullValue(this.PROIBELIMPEZA,'N') <> 'S')", pesquisaVO.getProperty("NUPESQ")));
            //Remove os anexos da pesquisa quando ela não possui mais respostas
            dwfEntityFacade.removeByCriteria(new FinderWrapper("AnexoPergunta", "this.NUPESQ = ? AND NOT EXISTS(SELECT 1 FROM TPQRPE RPE WHERE RPE.NUPESQ = this.NUPESQ)", pesquisaVO.getProperty("NUPESQ")));
    		
            // When the link and Pesquisa are to be removed, both deletes repeat the no-answers
            // condition, so a protected answer left by the step above keeps the link and the
            // Pesquisa in place; the link is removed first, then the Pesquisa.
            if(removerPOS){
                //Remove o vínculo com a OS se a pesquisa NAO possui resposta associada.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("PesquisaOrdemServico", "this.NUPESQ = ? AND CODFLD = ? AND NOT EXISTS (SELECT 1 FROM TPQRPE RPE WHERE RPE.NUPESQ = this.NUPESQ)", new Object[]{pesquisaVO.getProperty("NUPESQ"), codFld}));
                //Remove a Pesquisa se ela NAO possui resposta associada.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Pesquisa", "this.NUPESQ = ? AND NOT EXISTS (SELECT 1 FROM TPQRPE RPE WHERE RPE.NUPESQ = this.NUPESQ)", new Object[]{pesquisaVO.getProperty("NUPESQ")}));
            }
            else{
                //Limpa a observação da pesquisa.
                pesquisaVO.setProperty("OBSERVACAO", null);
                // Only the observation is cleared here, and it is stored by setting the value
                // object back on the entity.
                pesquisa.setValueObject((EntityVO)pesquisaVO);
            }
    	}
    }
    
    /**
     * Limpa o questionário, removendo as respostas, a pesquisa e o seu vínculo com a OS/FLD.
     * @param ctx
     * @throws MGEModelException
     */
    public void limparQuestionario(ServiceContext ctx) throws MGEModelException {
        // Full cleanup: delegates to limparPesquisa with removerPOS true, so the OS link and the
        // Pesquisa are also dropped when no answer remains.
        JapeSession.SessionHandle hnd = null;
        try{
            hnd = JapeSession.open();

            Element questElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "QUESTIONARIO");
            BigDecimal codQuest = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODQUEST");
            BigDecimal numOs = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "NUMOS");
            BigDecimal codFld = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODFLD");

            limparPesquisa(codQuest, numOs, codFld, true);

    	} catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Grava a resposta do questionário
     * @param ctx
     * @throws MGEModelException
     */
    public void responderQuestionario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        // This JDBC session supplies the connection for the validation procedure calls further
        // down and is closed in finally before the JapeSession.
        JdbcWrapper jdbc = null;
        try{
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element questElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "QUESTIONARIO");
    
            BigDecimal codQuest = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODQUEST");
            BigDecimal numOs = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "NUMOS");
            BigDecimal codFld = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODFLD");
            
            //Nome da procedure de validacao que deve ser chamada
            String procValidaRespDiagn = (String)MGECoreParameter.getParameter("mgeos.nome.procedure.para.validacao.das.resposta.do.diagnostico");
            
            // Passing true guarantees a Pesquisa and its link exist, so answering a questionnaire
            // for the first time creates both.
            DynamicVO pesquisaNegociacaoVO = getPesquisaPorNegociacaoAsVO(numOs, codFld, codQuest, dwfEntityFacade, true);

            //Carregamento da PESQUISA
            PersistentLocalEntity pesquisaEntity = dwfEntityFacade.findEntityByPrimaryKey("Pesquisa", pesquisaNegociacaoVO.getProperty("NUPESQ"));
            // OBSERVACAO is overwritten with the request's OBSERVACAO child content on every save.
            DynamicVO pesquisaVO = (DynamicVO) pesquisaEntity.getValueObject();
            //Seta a OBSERVACAO da pesquisa
            pesquisaVO.setProperty("OBSERVACAO", XMLUtils.getContentChildAsString(questElem, "OBSERVACAO"));
            pesquisaEntity.setValueObject((EntityVO) pesquisaVO);
            
            BigDecimal nuPes = pesquisaVO.asBigDecimal("NUPESQ");

            //Percorre as perguntas para criar/atualizar/remover as respostas
            
            for (Element pergunta : (List<Element>) questElem.getChildren("PERGUNTA")) {
                // Every PERGUNTA element first has all its stored answers deleted and then gets
                // them rebuilt from the request, so a question sent with neither TEXTO nor
                // RESPOSTA ends with no answers; questions absent from the request keep what they
                // had.
                BigDecimal codPerg = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(pergunta, "CODPERG");

                //Neste ponto, fazemos uma remoção de todas as respostas para a pergunta
                dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPerguntaPesquisa",
                                                       "this.NUPESQ = ? AND this.CODPERG = ?",
                                                        new Object[]{nuPes, codPerg}));

                // getEmptyAsNull turns an empty TEXTO into null, so an empty text is handled like
                // a choice question.
                String texto = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(pergunta, "TEXTO"));
                if (texto != null) {
                    //Com texto, usa a primeira resposta cadastrada para a pergunta e, senão houver, emite um erro
                    DynamicVO perguntaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", codPerg);
                    // A text answer still needs a CODRESP for its row, so it is stored against the
                    // first answer registered for the question; a question with no registered
                    // answer cannot take text and fails below.
                    Collection<DynamicVO> respostas = perguntaVO.asCollection("RespostaPergunta");
                    if (respostas.isEmpty())
                        throw new IllegalStateException("Erro interno: Não é possível responder à pergunta '"+codPerg.toString()+" - "+perguntaVO.asString("DESCRPERG")+"', pois ela não tem uma resposta cadastrada.");
                    DynamicVO respostaVO = (DynamicVO)(respostas.iterator().next());
                    //Cria a nova resposta
                    DynamicVO respostaPesquisaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
                    respostaPesquisaVO.setProperty("NUPESQ",nuPes);
                    respostaPesquisaVO.setProperty("CODPERG",codPerg);
                    respostaPesquisaVO.setProperty("CODRESP",respostaVO.getProperty("CODRESP"));
                    // The text is stored trimmed, so "  ok " is saved as "ok".
                    respostaPesquisaVO.setProperty("TEXTO",texto.trim());
                    dwfEntityFacade.createEntity("RespostaPerguntaPesquisa", (EntityVO)respostaPesquisaVO);
                } else {
                    String msgErro = null;
                    //Percorre as respostas e salva as que estiverem
                    for (Element resposta : (List<Element>) pergunta.getChildren("RESPOSTA")) {
                        // Each RESPOSTA child creates one row, each with its own OBSERVACAO, so
                        // several chosen answers for the same question all get stored.
                        BigDecimal codResp = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(resposta, "CODRESP");

                        //Cria a nova resposta
                        DynamicVO respostaPesquisaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
                        respostaPesquisaVO.setProperty("NUPESQ",nuPes);
                        respostaPesquisaVO.setProperty("CODPERG",codPerg);
                        respostaPesquisaVO.setProperty("CODRESP",codResp);
                        respostaPesquisaVO.setProperty("OBSERVACAO",XMLUtils.getContentChildAsString(resposta, "OBSERVACAO"));
                        dwfEntityFacade.createEntity("RespostaPerguntaPesquisa", (EntityVO)respostaPesquisaVO);
                    }
                } 
            }

            //Chama a procedure de validacao da resposta, percorrendo as perguntas em ordem de código
            LinkedHashMap<BigDecimal,Element> perguntas = new LinkedHashMap<>();
            // Keyed by CODPERG; when two PERGUNTA elements share a code, the later one replaces
            // the earlier element in the map, so that code is validated once.
            for(Element pergunta:(List<Element>) questElem.getChildren("PERGUNTA")){
                perguntas.put(XMLUtils.getRequiredAttributeAsBigDecimal(pergunta, "CODPERG"),pergunta);
            }
            ArrayList<BigDecimal> perguntasArray = new ArrayList<>(perguntas.keySet());
            // BigDecimal sorts by numeric value, so codes 10, 2, 7 are validated in the order 2,
            // 7, 10 whatever order the request used.
            Collections.sort(perguntasArray);

            for(BigDecimal codPerg:perguntasArray){
                Element pergunta = perguntas.get(codPerg);
                String texto = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(pergunta, "TEXTO"));
                // Only choice answers are validated; a question answered by text is skipped.
                if (texto == null) {
                    String msgErro = null;
                    for (Element resposta : (List<Element>) pergunta.getChildren("RESPOSTA")) {
                        BigDecimal codResp = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(resposta, "CODRESP");
                        // With the parameter unset or blank no procedure is called; otherwise it
                        // is called once for each answer, after every question has been rewritten
                        // above.
                        if (StringUtils.getEmptyAsNull(procValidaRespDiagn) != null) {
                            ProcedureCaller caller = new ProcedureCaller(procValidaRespDiagn);
                            //Parâmetros: NUPESQ, CODPERG, CODRESP e P_ERRO (saída)
                            caller.addInputParameter(nuPes);
                            caller.addInputParameter(codPerg);
                            caller.addInputParameter(codResp);
                            caller.addOutputParameter(Types.VARCHAR,"P_ERRO");
                            // Runs on the connection opened at the start of this method; P_ERRO is
                            // registered as a VARCHAR output parameter and read back by name.
                            caller.execute(jdbc.getConnection());
                            msgErro = (String) caller.resultAsString("P_ERRO");
                            if (StringUtils.getEmptyAsNull(msgErro) != null) {
                                // A non-empty P_ERRO stops the loop and reaches the caller as an
                                // exception carrying that message.
                                throw new Exception(msgErro);
                            }
                        }
                    }
                }
            }

            //Remove os anexos da PESQUISA que não estão vinculados a uma resposta existente
            removeAnexosNaoVinculados(nuPes);
            
            // The response is rebuilt from the stored Pesquisa rather than from the request, so it
            // shows exactly the answers that were saved.
            Element pesquisaRespondida = montaPesquisaRespondida(nuPes,dwfEntityFacade);
            if(pesquisaRespondida != null){
                ctx.getBodyElement().addContent(pesquisaRespondida);
            }
            
    	} catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the JapeSession that opened it.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Remove os anexos da pesquisa que não pertencem a nenhum dos relacionamentos da resposta da pesquisa
     * @param nuPesq
     * @throws Exception
     */
    private void removeAnexosNaoVinculados(BigDecimal nuPesq) throws Exception{
        // Deletes the Pesquisa's attachments whose question is not a dependent reached through an
        // answer stored in this Pesquisa; an attachment on a question with no TPQDPD dependency
        // row is therefore deleted too.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        //Mantém apenas os anexos de perguntas dependentes de uma resposta mestre dada nesta pesquisa
        StringBuffer buf = new StringBuffer();
        buf.append(" this.NUPESQ = ? AND ");
        buf.append(" NOT EXISTS( ");
        buf.append("  SELECT 1 ");
        buf.append("  FROM ");
        buf.append("     TPQRPE RPE, ");
        buf.append("     TPQDPD DPD ");
        buf.append("  WHERE ");
        // Example: an attachment on question 20, where TPQDPD says 20 depends on question 5 with
        // answer 2, survives only if TPQRPE holds this NUPESQ with CODPERG 5 and CODRESP 2.
        buf.append("     DPD.CODPERGMESTRE = RPE.CODPERG AND ");
        buf.append("     DPD.CODRESPMESTRE = RPE.CODRESP AND ");
        buf.append("     DPD.CODPERGDEP = this.CODPERG AND ");
        buf.append("     RPE.NUPESQ = this.NUPESQ ");
        buf.append(" ) ");
        dwfEntityFacade.removeByCriteria(new FinderWrapper("AnexoPergunta", buf.toString(), nuPesq));
    }

    private Element montaPesquisaRespondida(BigDecimal nuPesq, EntityFacade entityFacade) throws Exception{
        // Loads the Pesquisa by its key and builds the XML from its RespostaPerguntaPesquisa
        // relation and its observation.
        DynamicVO pesquisaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Pesquisa",nuPesq);
        return montaPesquisaRespondida(pesquisaVO.asCollection("RespostaPerguntaPesquisa"),pesquisaVO.asString("OBSERVACAO"));
    }

    /**
     * Groups answer rows into one PERGUNTA element per CODPERG, in the order each code first
     * appears, and always returns an element; an empty collection with a null observation gives an
     * empty PESQUISARESPONDIDA.
     */
    private Element montaPesquisaRespondida(Collection<DynamicVO> perguntasRespondidas, String observacao) throws Exception{
        //MONTA A PESQUISA RESPONDIDA
        Map<BigDecimal, Element> perguntas = new HashMap<>();
        Element pesqElem = new Element("PESQUISARESPONDIDA");
        if(observacao != null){
            pesqElem.addContent(new Element("OBSERVACAO").addContent(observacao));
        }
        if (!perguntasRespondidas.isEmpty()) {
            for(DynamicVO perguntaRespondidaVO:perguntasRespondidas){
                BigDecimal codPerg = perguntaRespondidaVO.asBigDecimal("CODPERG");
                DynamicVO perguntaVO = perguntaRespondidaVO.asDymamicVO("Pergunta");

                // The map lets the rows of a question reuse one element, so two rows for question
                // 7 with CODRESP 1 and 3 give one PERGUNTA CODPERG=7 holding two RESPOSTA
                // elements.
                Element perguntaElem = perguntas.get(codPerg);
                if (perguntaElem == null) {
                    perguntaElem = new Element("PERGUNTA");
                    XMLUtils.setAttibuteValue(perguntaElem, "CODPERG",codPerg);
                    perguntas.put(codPerg, perguntaElem);
                    pesqElem.addContent(perguntaElem);
                }
                //Tipos 0 e -1 são respondidos por texto
                if("0".equals(perguntaVO.asString("TIPO")) || "-1".equals(perguntaVO.asString("TIPO"))){
                    Element textElement = new Element("TEXTO");
                    textElement.setText(perguntaRespondidaVO.asString("TEXTO"));
                    perguntaElem.addContent(textElement);
                }
                else{
                    Element respostaElem = new Element("RESPOSTA");
                    XMLUtils.setAttibuteValue(respostaElem, "CODRESP", perguntaRespondidaVO.asBigDecimal("CODRESP"));
                    XMLUtils.addContentElement(respostaElem, "OBSERVACAO", perguntaRespondidaVO.asString("OBSERVACAO"));
                    perguntaElem.addContent(respostaElem);
                }
            }
        }
        return pesqElem;
    }

    /**
     * Retorna a pesquisa para a OS/FLD e o questionário.
     * Se não houver a pesquisa e criaSeNaoExistir for verdadeiro, cria uma nova.
     * @param codQuest Código do questionário escolhido.
     * @param criaSeNaoExistir Cria a entidade da negociação do questionário.
     * @return
     * @throws Exception
     */
    private DynamicVO getPesquisaPorNegociacaoAsVO(BigDecimal numOs, BigDecimal codFld, BigDecimal codQuest, EntityFacade entityFacade, boolean criaSeNaoExistir) throws Exception{
        // Returns null only when no link exists and criaSeNaoExistir is false.
        PersistentLocalEntity pesquisaNegociacao = getPesquisaPorNegociacao(numOs, codFld, codQuest, entityFacade, criaSeNaoExistir);
        return pesquisaNegociacao == null ? null : (DynamicVO)pesquisaNegociacao.getValueObject();
    }

    /**
     * Retorna a pesquisa para a OS/FLD e o questionário.
     * Se não houver a pesquisa e criaSeNaoExistir for verdadeiro, cria uma nova.
     * @param codQuest Código do questionário escolhido.
     * @param criaSeNaoExistir Cria a entidade da negociação do questionário.
     * @return
     * @throws Exception
     */
    private PersistentLocalEntity getPesquisaPorNegociacao(BigDecimal numOs, BigDecimal codFld, BigDecimal codQuest, EntityFacade entityFacade, boolean criaSeNaoExistir) throws Exception{
        // The link rows searched are those with NUMITEM 0 for the given OS and flow whose Pesquisa
        // belongs to the questionnaire; the creation branch below also uses NUMITEM 0, so a later
        // call finds what it created.
        StringBuffer where = new StringBuffer();
        where.append(" this.NUMOS = ? AND ");
        where.append(" this.NUMITEM = 0 AND ");
        where.append(" this.CODFLD = ? AND ");
        where.append(" EXISTS(SELECT 1 FROM TPQPES PES WHERE PES.NUPESQ = this.NUPESQ AND PES.CODQUEST = ?) ");

        Collection<PersistentLocalEntity> pesquisasPorNeg = entityFacade.findByDynamicFinder(new FinderWrapper("PesquisaOrdemServico", where.toString(), new Object[]{numOs, codFld, codQuest}));

        PersistentLocalEntity pesquisaNegociacao = null;
        // When several links match, only the first one returned is used.
        if(!pesquisasPorNeg.isEmpty()){
            //Seta a pesquisa
            pesquisaNegociacao = pesquisasPorNeg.iterator().next();
        }
        else if(criaSeNaoExistir){
    		//Cria uma nova pesquisa
            DynamicVO pesquisaVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("Pesquisa");
            // A new Pesquisa gets NUPLA 0, the current time as DTAPLICACAO, HORAAPLICACAO 0 and
            // TIPOPESQ "DP".
            pesquisaVO.setProperty("CODQUEST", codQuest);
            pesquisaVO.setProperty("NUPLA",BigDecimal.ZERO);
            pesquisaVO.setProperty("DTAPLICACAO",new Timestamp(System.currentTimeMillis()));
            pesquisaVO.setProperty("HORAAPLICACAO",BigDecimal.ZERO);
            pesquisaVO.setProperty("TIPOPESQ", "DP");
            PersistentLocalEntity pesquisaEntity = entityFacade.createEntity("Pesquisa", (EntityVO)pesquisaVO);
            // The value object is read again from the created entity so that the NUPESQ assigned
            // at creation can be copied into the link.
            pesquisaVO = (DynamicVO)pesquisaEntity.getValueObject();

    		//cria a negociação
            DynamicVO pesquisaNegociacaoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PesquisaOrdemServico");
            pesquisaNegociacaoVO.setProperty("NUPESQ", pesquisaVO.getProperty("NUPESQ"));
            pesquisaNegociacaoVO.setProperty("CODFLD",codFld);
            pesquisaNegociacaoVO.setProperty("NUMOS",numOs);
            pesquisaNegociacaoVO.setProperty("NUMITEM",BigDecimal.ZERO);
            // The returned entity is the link, not the Pesquisa; callers reach the Pesquisa
            // through its NUPESQ.
            pesquisaNegociacao = entityFacade.createEntity("PesquisaOrdemServico", (EntityVO)pesquisaNegociacaoVO);
        }

        return pesquisaNegociacao;
    }

    /**
     * Carrega o questionário informado com suas perguntas e respostas e, se houver OS/FLD,
     * as respostas já dadas, montando um XML que servirá para renderizar o questionário.
     * @param ctx
     * @throws MGEModelException
     */
    public void carregarQuestionario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try{
            hnd = JapeSession.open();
            // Stores the logged user in the session context before any query runs.
            setupContext(ctx);
    
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	        Element questElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "QUESTIONARIO");

            //Se numOs e codFld estiverem definidos no XML de requisicao, carregaremos
            //a NUPESQ da pesquisa para o questionário
            BigDecimal codQuest = (BigDecimal)XMLUtils.getRequiredAttributeAsBigDecimal(questElem, "CODQUEST");
            // NUMOS and CODFLD are optional; only when both are present are saved answers loaded,
            // and in that case a missing Pesquisa and link are created, so loading can also write.
            BigDecimal numOs = (BigDecimal)XMLUtils.getAttributeAsBigDecimal(questElem, "NUMOS");
            BigDecimal codFld = (BigDecimal)XMLUtils.getAttributeAsBigDecimal(questElem, "CODFLD");

            BigDecimal nuPesq = null;
            //Pesquisa associada à negociação
            DynamicVO pesqPorNegociacaoVO = null;
            if(numOs != null && codFld != null){
                pesqPorNegociacaoVO = getPesquisaPorNegociacaoAsVO(numOs, codFld, codQuest, dwfEntityFacade, true);
                if(pesqPorNegociacaoVO != null){
                    nuPesq = pesqPorNegociacaoVO.asBigDecimal("NUPESQ");
                }
            }

            // The constructor runs all the queries, so resp below holds the whole question tree,
            // including dependents and answer groups.
            Questionario quest = new Questionario(codQuest, nuPesq, dwfEntityFacade.getJdbcWrapper());
            Element resp = quest.buildXML();

            //Agora, com a pesquisa carregada, carregamos as respostas dadas para as
            //perguntas da pesquisa até agora.
            if(pesqPorNegociacaoVO != null){
                Collection<DynamicVO> respostas = new ArrayList<>();
                
                //Adiciona a pergunta de Abertura
                if(quest.pergAbertura != null){
                	// Answers to the opening question are looked up directly by NUPESQ and the
                	// opening question's code.
                	String where = "this.NUPESQ = ? AND this.CODPERG = ?";
                	Object[] params = new Object[]{pesqPorNegociacaoVO.getProperty("NUPESQ"),quest.pergAbertura.codigo};
                	respostas.addAll(dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RespostaPerguntaPesquisa", where, params)));
                }
                
                //Adiciona as respostas das perguntas do questionário
                String pathRelacionamento = "Pesquisa.RespostaPerguntaPesquisa";
                // The path goes from the link through its Pesquisa to every stored answer of that
                // Pesquisa.
                respostas.addAll(pesqPorNegociacaoVO.asCollection(pathRelacionamento));

                String obs = pesqPorNegociacaoVO.asDymamicVO("Pesquisa").asString("OBSERVACAO");

                // Answers and observation are added as a PESQUISARESPONDIDA element inside the
                // QUESTIONARIO element.
                Element pesqResp = montaPesquisaRespondida(respostas, obs);
                if(pesqResp != null)
                    resp.addContent(pesqResp);
            }

            ctx.getBodyElement().addContent(resp);
            
    	} catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Stores the container-supplied context; the other lifecycle callbacks above do nothing.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
        RemoteException {
        this.context = ctx;
    }

    /**
     * Loads a question, its answers and, recursively, its dependent questions; one instance serves
     * a whole questionnaire so its prepared queries and its set of used codes are shared.
     */
    private static class PerguntaLoader{
       //Carrega as perguntas do questionário

        NativeSql queryPergunta;
        /**
         * Created lazily and set to reuse statements, because it runs once for every loaded
         * question; Questionario.carregar releases it.
         */
        NativeSql queryRelacao;
        NativeSql queryAnexos;
        JdbcWrapper jdbc;
        /**
         * Codes already loaded through this loader, used to reject a question that appears twice
         * in the same tree.
         */
        Collection<BigDecimal> perguntasUtilizadas;

        BigDecimal nuPesq;

		public PerguntaLoader(JdbcWrapper jdbc){
            this.jdbc = jdbc;
        }

        /**
         * Reads the (master answer, dependent question) pairs of a question from TPQDPD.sql and
         * attaches each dependent, loading it on first sight.
         */
        void carregaRelacionamentos(Pergunta perg) throws Exception {

            BigDecimal codPerg = perg.codigo;
            if (queryRelacao == null) {
                queryRelacao = new NativeSql(jdbc);
                queryRelacao.setReuseStatements(true);
                queryRelacao.loadSql(this.getClass(),"TPQDPD.sql");
            }

            queryRelacao.setNamedParameter("CODPERGMESTRE", codPerg);
            ResultSet rs = queryRelacao.executeQuery();

            //A consulta é reutilizada na carga recursiva das dependentes, por isso
            //os dados são guardados em uma coleção antes de carregá-las
            Collection<Pair> perguntasDependentes = new ArrayList<>();
            while (rs.next()) {
                perguntasDependentes.add(new Pair(rs.getBigDecimal("CODRESPMESTRE"), rs.getBigDecimal("CODPERGDEP")));
            }

            for (Pair pair : perguntasDependentes) {
                BigDecimal codRespMestre = (BigDecimal) pair.getFirst();
                BigDecimal codPergDep = (BigDecimal) pair.getSecond();

                //Verifica se já foi carregada
                Pergunta pergDep = perg.getPergDependente(codPergDep);
                // A dependent already attached for another master answer of the same question is
                // reused, so if answers 1 and 2 of question 5 both open question 9, 9 is loaded
                // once and its master answer list becomes [1, 2]; loading it again would trip the
                // duplicate check.
                if (pergDep == null) {
                    pergDep = carregaPergunta(codPergDep);
                }

                //Associa a pergunta dependente à pergunta atual
                perg.setDependente(pergDep, codRespMestre);
            }
        }

        /**
         * Carrega uma pergunta e todos os relacionamentos dela
         * @param codPerg
         * @return
         * @throws Exception
         */
        Pergunta carregaPergunta(BigDecimal codPerg) throws Exception {

            // Every question code may be loaded once per loader; the code is recorded before the
            // query, so even a code with no rows counts as used.
            if (perguntasUtilizadas == null)
                perguntasUtilizadas = new ArrayList<>();

            // This rejects a question listed both directly and as a dependent, one depending on
            // two master questions, and any cycle of dependencies, which would otherwise recurse
            // without end.
            if (perguntasUtilizadas.contains(codPerg))
                throw new IllegalStateException("A pergunta '"+codPerg+"' foi utilizada mais de uma vez neste questionário. Certifique-se de que ela não esteja vincula a mais de uma pergunta mestre ou ao próprio questionário.");
            perguntasUtilizadas.add(codPerg);

            if (queryPergunta == null) {
                queryPergunta = new NativeSql(jdbc);
                queryPergunta.setReuseStatements(true);
                queryPergunta.loadSql(this.getClass(),"TPQPER.sql");
            }

            Pergunta perg = null;
            queryPergunta.setNamedParameter("CODPERG", codPerg);
            ResultSet rs = queryPergunta.executeQuery();
            
            // The query returns one row per answer of the question; the question's own fields are
            // taken from the first row only.
            while (rs.next()) {
                if (perg == null) {
                    perg = new Pergunta(codPerg, rs.getString("DESCRPERG"));
                    perg.obrigatoria = "S".equals(rs.getString("OBRIGATORIA"));
                    perg.aceitaObservacao = "S".equals(rs.getString("PERGACEITAOBS"));
                    perg.permiteFiltrar = "S".equals(rs.getString("PERMITEFILTRAR"));
                    perg.tipo = rs.getString("TIPO");
                }

                // A row with null CODRESP adds no answer, so a question can load with no answer
                // groups.
                BigDecimal codResp = rs.getBigDecimal("CODRESP");
                if (codResp != null) {
                    Resposta resp = new Resposta(codResp, rs.getString("DESCRRESP"));
                    resp.seqAgrupa = rs.getBigDecimal("SEQAGRUPA");
                    resp.aceitaObservacao = "S".equals(rs.getString("RESPACEITAOBS"));
                    resp.temAnexo = "S".equals(rs.getString("TEMANEXO"));
                    resp.padrao = "S".equals(rs.getString("PADRAO"));
                    resp.limpaAgrupa = rs.getString("LIMPAAGRUPA");
                    perg.addResposta(resp);
                }
            }

            //Se houver pergunta, carrega recursivamente as perguntas
            if(perg != null){
                // Recursion depth follows the length of the dependency chain.
                carregaRelacionamentos(perg);
            }

            // Null when TPQPER.sql returns no row for the code.
            return perg;
        }

    }

    /**
     * Tree of a questionnaire: its header data, an optional opening question and its top-level
     * questions, each with dependents nested inside.
     */
    public static class Questionario {

        BigDecimal codigo;
        
        // Pesquisa pelo codigo da negociação, caso exista uma pesquisa.
        BigDecimal nuPesq;

        //Número de perguntas por página
        BigDecimal numPergPagina;

        //Pergunta de abertura
        Pergunta pergAbertura;
        
        //Resposta de abertura do questionário
        BigDecimal codRespAbertura;
        
        String descricao;
        /**
         * Top-level questions keyed by code, in the order TPQPEQ.sql returns them, which is also
         * the XML order.
         */
        LinkedHashMap<BigDecimal, Pergunta> perguntas;

        /**
         * All loading happens in the constructor, so a failing query makes construction throw.
         */
        public Questionario(BigDecimal codQuest, BigDecimal nuPesq, JdbcWrapper jdbc) throws Exception{
            this.perguntas = new LinkedHashMap<>();
            this.codigo = codQuest;
            this.nuPesq = nuPesq;
            carregar(jdbc);
        }

        /**
         * One loader serves the opening question and all top-level questions, so the duplicate
         * check covers the whole questionnaire.
         */
        void carregar(JdbcWrapper jdbc) throws Exception {
            PerguntaLoader pergLoader = new PerguntaLoader(jdbc);
            //Setando a pesquisa...
            pergLoader.nuPesq = this.nuPesq;

            ResultSet rs;
            NativeSql queryQuest = null;
            NativeSql queryPergQuest = null;
            try {

            //Extrai dados do questionário
            queryQuest = new NativeSql(jdbc);
           	queryQuest.loadSql(this.getClass(),"TPQQUE.sql");

           	queryQuest.setNamedParameter("CODQUEST", codigo);
           	rs = queryQuest.executeQuery();
           	
        	// Only the first row is read; with no row the description, page size and opening
        	// question all stay null.
        	if(rs.next()){
        		descricao = rs.getString("DESCRQUEST");
        		numPergPagina = rs.getBigDecimal("NROPERGPORPAG");
        		
        		//Carrega a pergunta de abertura
        		BigDecimal codPergAbertura = rs.getBigDecimal("CODPERG");
        		if(codPergAbertura != null){
        			pergAbertura = pergLoader.carregaPergunta(codPergAbertura);
        			// The opening answer code is read only when there is an opening question.
        			codRespAbertura = rs.getBigDecimal("CODRESP");
    			}
          	}
           	
            //Extrai as perguntas
            queryPergQuest = new NativeSql(jdbc);
            queryPergQuest.loadSql(this.getClass(),"TPQPEQ.sql");

            queryPergQuest.setNamedParameter("CODQUEST", codigo);
            rs = queryPergQuest.executeQuery();

            while (rs.next()) {
            	BigDecimal codPerg = rs.getBigDecimal("CODPERG");
            	//Carrega a pergunta
                Pergunta perg = pergLoader.carregaPergunta(codPerg);
                // Codes that load no question are skipped, and the APELIDO from this query is set
                // on the question loaded for it.
                if(perg != null) {
                	perg.apelido = rs.getString("APELIDO");
                	perguntas.put(codPerg, perg);
                }
            }
            } finally {
                // All four queries are released here, including the two the loader created lazily.
                NativeSql.releaseResources(queryQuest);
                NativeSql.releaseResources(queryPergQuest);
                NativeSql.releaseResources(pergLoader.queryPergunta);
                NativeSql.releaseResources(pergLoader.queryRelacao);
            }
        }
        
        /**
         * Returns the codes of all top-level questions and of their dependents at every depth,
         * leaving out the opening question; top questions 1 and 2, with 3 depending on 2, give {1,
         * 2, 3}.
         */
        public HashSet<BigDecimal> getPerguntas(){
        	HashSet<BigDecimal> perguntasList = new HashSet<>();
            
        	if(!perguntas.isEmpty()){
	        	for(Pergunta perg:perguntas.values()){
	        		perguntasList.addAll(perg.getPerguntas());
	        	}
        	}
        	
        	return perguntasList;
        }

        /**
         * RESPABERTURA and PERGUNTAABERTURA are written only when there is an opening question,
         * and PERGUNTAS only when there are top-level questions.
         */
        Element buildXML() throws Exception {
            Element elem = new Element("QUESTIONARIO");
            XMLUtils.setAttibuteValue(elem, "CODIGO", codigo);
            XMLUtils.setAttibuteValue(elem, "NUPESQ", nuPesq);
            XMLUtils.setAttibuteValue(elem, "NROPERGPORPAG", numPergPagina);
            XMLUtils.addContentElement(elem, "DESCRICAO", descricao);
            
            if(pergAbertura != null){
            	XMLUtils.setAttibuteValue(elem, "RESPABERTURA", codRespAbertura);
                Element pergAberturaElem = new Element("PERGUNTAABERTURA");
                pergAberturaElem.addContent(pergAbertura.buildXML());
                elem.addContent(pergAberturaElem);
            }
            
            if (!perguntas.isEmpty()) {
                Element perguntasElem = new Element("PERGUNTAS");
                for (Pergunta perg : perguntas.values()) {
                    perguntasElem.addContent(perg.buildXML());
                }
                elem.addContent(perguntasElem);
            }
            return elem;
        }
    }

    /**
     * A question node with its answers grouped by SEQAGRUPA, the master answers that reveal it,
     * and its dependent questions.
     */
    private static class Pergunta {

        /**
         * Group key for answers with no SEQAGRUPA; since gruposResposta is a TreeMap, sequences 2,
         * null and 1 come out as groups 1, 2 and then this group.
         */
        static final BigDecimal GRUPO_RESP_PADRAO = BigDecimalUtil.valueOf(99999L);

        static final String TIPO_ANEXO = "9";

        BigDecimal codigo;

        //Lista de respostas da pergunta mestre para as quais essa pergunta será exibida
        Collection<BigDecimal> respostasMestre;

        String descricao;
        String apelido;
        

        boolean obrigatoria;
        boolean aceitaObservacao;
        //Indica se a pergunta pode ser usada no filtro por palavra-chave
        boolean permiteFiltrar;

        //Tipo da pergunta (9 = anexo)
        String tipo;

        //Perguntas dependentes
        LinkedHashMap<BigDecimal, Pergunta> dependentes;
        //Respostas agrupadas por SEQAGRUPA
        TreeMap<BigDecimal, Collection<Resposta>> gruposResposta;

        public Pergunta(BigDecimal codPerg, String descricao) {
            this.codigo = codPerg;
            this.descricao = descricao;
            this.dependentes = new LinkedHashMap<>();
            this.gruposResposta = new TreeMap<>();
            this.respostasMestre = new ArrayList<>();
        }

        Pergunta getPergDependente(BigDecimal codPerg) {
            return dependentes.get(codPerg);
        }

        /**
         * Associa uma pergunta dependente a esta pergunta, para a resposta mestre informada
         * @param pergDep
         * @param respMestre
         */
        void setDependente(Pergunta pergDep, BigDecimal respMestre) {
            // The dependent is keyed by its code, so repeated calls for the same dependent keep
            // one entry and only add another master answer to its list.
            dependentes.put(pergDep.codigo, pergDep);
            pergDep.respostasMestre.add(respMestre);
        }

        /**
         * Answers in the same group keep the order in which they were added.
         */
        void addResposta(Resposta r) {
            BigDecimal seqGrupo = r.seqAgrupa;
            if (seqGrupo == null)
                seqGrupo = GRUPO_RESP_PADRAO;
            Collection<Resposta> respostas = gruposResposta.get(seqGrupo);
            if (respostas == null) {
                respostas = new ArrayList<>();
                gruposResposta.put(seqGrupo, respostas);
            }
            respostas.add(r);
        }
        
        /**
         * Retorna o código desta pergunta e das suas perguntas dependentes
         * @return
         */
        HashSet<BigDecimal> getPerguntas(){
        	// Includes this question's code and, recursively, the codes of all its dependents.
        	HashSet<BigDecimal> perguntasList = new HashSet<>();
        	perguntasList.add(codigo);
            
        	if(!dependentes.isEmpty()){
	        	for(Pergunta perg:dependentes.values()){
	        		perguntasList.addAll(perg.getPerguntas());
	        	}
        	}
        	return perguntasList;
        }

        /**
         * Writes the element recursively: flags appear only when true, then master answers, nested
         * dependent questions and answer groups.
         */
        Element buildXML() throws Exception {
            Element elem = new Element("PERGUNTA");
            XMLUtils.addContentElement(elem, "DESCRICAO", descricao);
            XMLUtils.setAttibuteValue(elem, "CODIGO", codigo);
            XMLUtils.setAttibuteValue(elem, "TIPO", tipo);

            if(this.obrigatoria){
                XMLUtils.setAttibuteValue(elem, "OBRIGATORIA", "S");
            }

            if(this.aceitaObservacao){
                XMLUtils.setAttibuteValue(elem, "ACEITAOBS", "S");
            }

            if(this.permiteFiltrar){
                XMLUtils.setAttibuteValue(elem, "PERMITEFILTRAR", "S");
            }

            if(this.apelido != null){
                XMLUtils.setAttibuteValue(elem, "APELIDO", this.apelido);
            }

            if(respostasMestre.size() > 0){
                Element respMestreElem = new Element("RESPOSTASMESTRE");
                for(BigDecimal codRespMestre:respostasMestre){
                    XMLUtils.addContentElement(respMestreElem, "CODRESP", codRespMestre);
                }
                elem.addContent(respMestreElem);
            }

            if (!dependentes.isEmpty()) {
                Element perguntasDepElem = new Element("PERGUNTASDEPENDENTES");
                for (Pergunta perg : dependentes.values()) {
                    perguntasDepElem.addContent(perg.buildXML());
                }
                elem.addContent(perguntasDepElem);
            }

            // One GRUPO per key in ascending key order, so the no-sequence group comes last.
            if (!gruposResposta.isEmpty()) {
                Element respostasElem = new Element("GRUPOSRESPOSTA");
                for (Collection<Resposta> grupo : gruposResposta.values()) {
                    Element grupoElem = new Element("GRUPO");
                    for (Resposta r : grupo) {
                        grupoElem.addContent(r.buildXML());
                    }
                    respostasElem.addContent(grupoElem);
                }
                elem.addContent(respostasElem);
            }
            return elem;
        }
    }

    /**
     * An answer option as loaded from TPQPER.sql; its flags came from "S" values in the query.
     */
    private static class Resposta {

        BigDecimal codigo;
        String descricao;
        BigDecimal seqAgrupa;
        boolean aceitaObservacao;
        boolean temAnexo;
        boolean padrao;
        /**
         * LIMPAAGRUPA is passed through to the XML unchanged and is not read here.
         */
        String limpaAgrupa;

        Resposta(BigDecimal codigo, String descricao) {
            this.codigo = codigo;
            this.descricao = descricao;
        }

        /**
         * Flag attributes are written only when true, and SEQAGRUPA and LIMPAAGRUPA only when set,
         * so absent attributes mean false or unset.
         */
        Element buildXML() throws Exception {
            Element elem = new Element("RESPOSTA");
            XMLUtils.addContentElement(elem, "DESCRICAO", descricao);
            XMLUtils.setAttibuteValue(elem, "CODIGO", codigo);

            if(this.aceitaObservacao){
                XMLUtils.setAttibuteValue(elem, "ACEITAOBS", "S");
            }

            if(this.temAnexo){
                XMLUtils.setAttibuteValue(elem, "TEMANEXO", "S");
            }

            if(this.padrao){
                XMLUtils.setAttibuteValue(elem, "PADRAO", "S");
            }

            if(this.seqAgrupa != null){
                XMLUtils.setAttibuteValue(elem, "SEQAGRUPA", this.seqAgrupa);
            }

            if(this.limpaAgrupa != null){
                XMLUtils.setAttibuteValue(elem, "LIMPAAGRUPA", this.limpaAgrupa);
            }

            return elem;
        }
    }
}
