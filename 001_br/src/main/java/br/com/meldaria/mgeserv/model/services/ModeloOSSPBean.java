/*
 * Session bean whose public methods serve XML requests about service orders, their saved "models",
 * and the lookups that feed order entry. Each service opens a JapeSession and reads attributes
 * from the required "params" child of the request. It then works through the DWF entity facade or
 * EJB homes, writes results as attributes or children of the response body, and closes the session
 * in a finally block. Saving a model closes the order through fecharOS and then replaces its
 * UsuarioModelo rows; removing a model clears the name and deletes those rows. incluirOS copies an
 * existing order and item into a new order through a remote facade.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacadeHome;
import br.com.meldaria.mgeserv.model.utils.OrdemServicoUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.bmp.CabecalhoLocal;
import com.meldaria.model.entities.bmp.CabecalhoLocalHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.jdom.Element;

public class ModeloOSSPBean implements SessionBean {

    /**
     * Set by the container in setSessionContext and passed to
     * SPBeanUtils.throwExceptionRollingBack when salvarModelo or removerModelo catch an exception.
     */
    private SessionContext context;

    /**
     * JNDI name that incluirOS looks up to get the OrdemServicoSF home.
     */
    private static String JNDI_OrdemServicoSFBean = "ejb/OrdemServicoSFRemote";

    /**
     * The attribute is read as "numOs" here, while removerModelo reads "numOS". The order is
     * updated first, then its sharing list is deleted and rebuilt, all in one session; any
     * exception is handed to throwExceptionRollingBack with the bean context.
     */
    public void salvarModelo(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;

	try {
		hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOs");
		String nomeModelo = XMLUtils.getAttributeAsString(params, "nome");
		boolean visivelAppOS = XMLUtils.getAttributeAsBoolean(params, "visivelAppOS");
	
		fecharOS(numOS, nomeModelo, visivelAppOS, dwfEntityFacade);
		
		// Deleting every existing row before inserting makes the request's list a full
		// replacement, so a params element with no children leaves the model shared with nobody.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("UsuarioModelo", "this.NUMOS = ?", numOS));

		// Every child of params is taken as one sharing entry, whatever its tag name; each must
		// carry "codigo" and "tipo", and verificarModeloItensAbertos later reads tipo "U" as a
		// user and any other value as a user group.
		Iterator ite = params.getChildren().iterator();
		while (ite.hasNext()) {
		    Element usuarioModelo = (Element) ite.next();
		    DynamicVO usuarioModeloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UsuarioModelo");
		    usuarioModeloVO.setProperty("NUMOS", numOS);
		    usuarioModeloVO.setProperty("CODIGO",
			    XMLUtils.getAttributeAsBigDecimal(usuarioModelo, "codigo"));
		    usuarioModeloVO.setProperty("TIPO", XMLUtils.getAttributeAsString(usuarioModelo, "tipo"));

		    dwfEntityFacade.createEntity("UsuarioModelo", (EntityVO)usuarioModeloVO);

		}

	} catch (Exception e) {
	    SPBeanUtils.throwExceptionRollingBack(e, context);
	} finally {
	    JapeSession.close(hnd);
	}
    }

	/**
	 * Edits the order in memory and writes it once at the end. If the order is not yet "F", it is
	 * also closed with today's date, the logged user and at most one open sub-OS. Two or more open
	 * items throw before anything is written.
	 */
	@SuppressWarnings("deprecation")
	private void fecharOS(BigDecimal numOS, String nomeModelo, boolean visivelAppOS, EntityFacade dwfEntityFacade)throws Exception {
		// Obter Ordem de Servico
		PersistentLocalEntity ordemServico = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOS);
		// Changes made to this value object are persisted only by the setValueObject call at the
		// end of the method.
		DynamicVO ordemServicoVO = (DynamicVO) ordemServico.getValueObject();
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		// Alterar Ordem de Servico
        ordemServicoVO.setProperty("NOMEMODELO", nomeModelo);
        ordemServicoVO.setProperty("MODELOVISIVELAPPOS", visivelAppOS ? "S" : "N");

		
		// An order already in situation "F" keeps its closing date, closing user and items; only
		// the model name and visibility flag change.
		if (!"F".equals(ordemServicoVO.asString("SITUACAO"))) {

			// clearTime drops the time of day, so closing at 14:37 stores that day at 00:00.
			ordemServicoVO.setProperty("DTFECHAMENTO", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			ordemServicoVO.setProperty("SITUACAO", "F");
			ordemServicoVO.setProperty("CODUSUFECH", codUsuLogado);

			// Obter dados do item da os
			Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemOrdemServico", "this.HRFINAL IS NULL AND this.NUMOS = ?", numOS));
			// Items count as open while HRFINAL is null; finding two aborts the save, and the
			// exception reaches salvarModelo's rollback handler.
			if (itens.size() > 1)
				throw new Exception("Ordem de servi\u00e7o: " + numOS + "\npossui mais de uma Sub-OS aberta.");
			
			// With no open item, the order is closed without touching any item.
			if (!itens.isEmpty()) {
			PersistentLocalEntity itemOS = (PersistentLocalEntity) itens.iterator().next();

	
			DynamicVO itemVO = (DynamicVO) itemOS.getValueObject();

			final SimpleDateFormat df = new SimpleDateFormat("HHmm");
			// The current time is formatted as HHmm and turned into a number, so 09:05 becomes
			// "0905" and then 905.
			BigDecimal time = BigDecimalUtil.valueOf(df.format(new Timestamp(System.currentTimeMillis())));
			itemVO.setProperty("INICEXEC", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			// Start and end hour get the same value, recording the sub-OS as executed for zero
			// minutes at the current minute by the logged user.
			itemVO.setProperty("HRINICIAL", time);
			itemVO.setProperty("HRFINAL", time);
			itemVO.setProperty("INTERVALO", null);
			itemVO.setProperty("CODUSU", codUsuLogado);

			// Alterar item da os
			try {
				// The flag is set to FALSE only around this item write and removed in the finally
				// block, so it does not stay in the session context for later writes.
				JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);
				itemOS.setValueObject((EntityVO) itemVO);
			} finally {
				JapeSessionContext.removeProperty("subos.aplica.validacoes");

			}
			}
		}

        try {
            // The order is written after its item, with this session property set to TRUE only for
            // the write and removed in the finally block.
            JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", Boolean.TRUE);
            //grava Ordem de Servico alterada

	    	ordemServico.setValueObject((EntityVO) ordemServicoVO);

        }

        finally {
            JapeSessionContext.removeProperty("permitir.alterar.os.fechada.sla");
        }		

		
	}

    /**
     * Only NOMEMODELO is cleared; MODELOVISIVELAPPOS keeps its value. The order is written with
     * "permitir.alterar.os.fechada.sla" set, then the sharing rows are deleted. The finally block
     * removes the property even when the lookup fails before it was set.
     */
    public void removerModelo(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	    Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(paramsElement, "numOS");
	    PersistentLocalEntity persistentOS = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOS);
	    DynamicVO ordemServicoOS = (DynamicVO) persistentOS.getValueObject();
	    ordemServicoOS.setProperty("NOMEMODELO", null);
		JapeSessionContext.putProperty("permitir.alterar.os.fechada.sla", Boolean.TRUE);
	    persistentOS.setValueObject((EntityVO) ordemServicoOS);
	    dwfEntityFacade.removeByCriteria(new FinderWrapper("UsuarioModelo", "this.NUMOS = ?", numOS));

	} catch (Exception e) {
	    SPBeanUtils.throwExceptionRollingBack(e, context);
	} finally {
	    JapeSessionContext.removeProperty("permitir.alterar.os.fechada.sla");
	    JapeSession.close(hnd);
	}
    }

    /**
     * Loads order numOS and item numItem as a template, overwrites fields from the request and
     * clears keys, dates, closing and timing data. It then creates a new order in situation "P"
     * through OrdemServicoSF. The response gets the new "numOS" and "executante" as "code - name".
     * Errors go to MGEModelException.throwMe without the rollback helper.
     */
    @SuppressWarnings("deprecation")
	public void incluirOS(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	    Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

	    BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codServ");
	    BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codProd");
	    BigDecimal codContato = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codContato");
	    String classificacao = XMLUtils.getAttributeAsString(paramsElement, "classificacao");
	    BigDecimal codStatus = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codStatus");
	    BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codMotivo");
	    BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(paramsElement, "numOS");
	    BigDecimal numItem = XMLUtils.getAttributeAsBigDecimal(paramsElement, "numItem");
	    BigDecimal prioridade = XMLUtils.getAttributeAsBigDecimal(paramsElement, "prioridade");
	    Timestamp dthrLimite = XMLUtils.getAttributeAsTimestamp(paramsElement, "dthrLimite");
	    Timestamp dthrAgendamento = XMLUtils.getAttributeAsTimestamp(paramsElement, "dthrAgendamento");
	    BigDecimal codExecutante = XMLUtils.getAttributeAsBigDecimal(paramsElement, "executante");
	    // getChild returns null when no "problema" element exists, so a request without it fails
	    // here and reaches the catch block.
	    String problema = paramsElement.getChild("problema").getText();
	    BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

	    CabecalhoLocalHome osLH = (CabecalhoLocalHome) ServiceLocator.getHome("ejb/CabecalhoLocal",
		    CabecalhoLocalHome.class);
	    // numOS and numItem must be present; intValue drops any fractional part.
	    CabecalhoLocal osL = osLH.findByPrimaryKey(CabecalhoPK.getInstance(numOS.intValue()));
	    CabecalhoVO newCabVO = (CabecalhoVO) osL.getValueObject();

	    ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
	    ItemLocal itemL = itemLH.findByPrimaryKey(ItemPK.getInstance(numOS.intValue(), numItem.intValue()));
	    ItemVO newItemVO = (ItemVO) itemL.getValueObject();

	    int codClassificacao;
	    // Maps classificacao to tipConformidade: "C" gives 0, "N" gives 1, and anything else, null
	    // included, gives 2.
	    if ("C".equals(classificacao))
		codClassificacao = 0;
	    else if ("N".equals(classificacao))
		codClassificacao = 1;
	    else
		codClassificacao = 2;
	    
	    // Setando informacoes para cabecalho
	    newCabVO.descricao.setData(problema);
	    // The logged user becomes attendant, responsible and requester of the new order.
	    newCabVO.codatend.setData(codUsuLogado);
	    newCabVO.codusuresp.setData(codUsuLogado);
	    newCabVO.codususolicitante.setData(codUsuLogado);
	    newCabVO.codcontato.setData(codContato);
	    newCabVO.dtprevista.setData(dthrLimite);
	    newCabVO.dhchamada.setData(new Timestamp(System.currentTimeMillis()));
	    // The template's order number is cleared; the number of the created order is read back
	    // from getCabecalhoCorrente after inclusion.
	    newCabVO.numos.setData(null);
	    newCabVO.dtfechamento.setData(null);
		newCabVO.dhFechamentoSLA.setData(null);
	    newCabVO.temposla.setData(null);
	    newCabVO.possuiSla.setData("N");
	    newCabVO.situacao.setData("P");
	    newCabVO.codusufech.setData(null);
		newCabVO.nomemodelo.setData(null);

	    // Setando informacoes para itens
	    newItemVO.codusu.setData(codExecutante);
	    newItemVO.dhprevista.setData(dthrAgendamento);
	    newItemVO.inicexec.setData(null);
	    newItemVO.hrinicial.setData(null);
	    newItemVO.hrfinal.setData(null);
	    newItemVO.intervalo.setData(null);
	    newItemVO.codserv.setData(codServ);
	    newItemVO.codprod.setData(codProd);
	    newItemVO.codSit.setData(codStatus);
	    newItemVO.codocoros.setData(codMotivo);
	    newItemVO.tipConformidade = codClassificacao;
	    newItemVO.tempgasto.setData(null);
	    newItemVO.dhentrada.setData(null);
	    newItemVO.codUsuRem.setData(null);
	    // Item keys are cleared like the header's so the copy does not keep the template's order
	    // and item numbers.
	    newItemVO.numos.setData(null);
	    newItemVO.numitem.setData(null);
	    newItemVO.termexec.setData(null);
	    newItemVO.prioridade.setData(prioridade);

	    InitialContext inicialCtx = new InitialContext();
	    OrdemServicoSFHome osHome = (OrdemServicoSFHome) inicialCtx.lookup(JNDI_OrdemServicoSFBean);
	    // The facade is created with the current authentication, and the finally block below calls
	    // remove even when inclusion throws.
	    OrdemServicoSF osFacade = osHome.create(AuthenticationInfo.getCurrent());

	    CabecalhoVO newOSvo;
	    try {
	    osFacade.incluirOrdemDeServico(newCabVO, newItemVO);

	    newOSvo = osFacade.getCabecalhoCorrente();
	    } finally {
	    osFacade.remove();
	    }

	    ctx.getBodyElement().setAttribute("numOS", newOSvo.numos.getData().toString());

	    // codExecutante must be a valid Usuario key; a null value fails at toString when the label
	    // is built.
	    DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codExecutante);
	    ctx.getBodyElement().setAttribute("executante",
		    codExecutante.toString() + " - " + usuarioVO.asString("NOMEUSU"));

	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}

    }

    /**
     * Counts all items of the order, open or finished, and sets possuiVariosItens to true when
     * there are more than one. Only with exactly one item does it also return the model name
     * (empty when null), visivelAppOS (defaulting to "N") and ehContrato. With zero items the
     * response has only possuiVariosItens=false.
     */
    public void verificarModeloItensAbertos(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;

	try {
		hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(params, "numOs");

	    // Obter dados do item da os
	    Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", numOS));

	    ctx.getBodyElement().setAttribute("possuiVariosItens", String.valueOf(itens.size() > 1));
	    if (itens.size() == 1) {
		// Obter Ordem de Servico
		DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
		String nomeModelo = StringUtils.getNullAsEmpty(ordemServicoVO.asString("NOMEMODELO"));
		String visivelAppOS = ordemServicoVO.asString("MODELOVISIVELAPPOS");

		// An order counts as a contract order whenever NUMCONTRATO is not null.
		boolean ehContrato = ordemServicoVO.asBigDecimal("NUMCONTRATO") != null;

		ctx.getBodyElement().setAttribute("ehContrato", String.valueOf(ehContrato));
		ctx.getBodyElement().setAttribute("nomeModelo", nomeModelo);
		ctx.getBodyElement().setAttribute("visivelAppOS", visivelAppOS != null ? visivelAppOS : "N");

		// The sharing list is returned only for a named model on a contract order.
		if (StringUtils.getEmptyAsNull(nomeModelo) != null && ehContrato) {
		    Collection usuariosModelo = dwfEntityFacade
			    .findByDynamicFinderAsVO(new FinderWrapper("UsuarioModelo", "this.NUMOS = ?", numOS));
		    Iterator ite = usuariosModelo.iterator();
		    while (ite.hasNext()) {
			DynamicVO usuarioModelo = (DynamicVO) ite.next();
			BigDecimal codigo = usuarioModelo.asBigDecimal("CODIGO");
			String tipo = usuarioModelo.asString("TIPO");
			String descricao;
			if ("U".equals(tipo)) {
			    DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				    codigo);
			    descricao = usuarioVO.asString("NOMEUSU");

			    // modeloEhPrivado is set to true only when the single sharing entry is the logged
			    // user; otherwise the attribute is left out.
			    if (usuariosModelo.size() == 1
				    && codigo.intValue() == ((AuthenticationInfo) ctx.getAutentication()).getUserID()
					    .intValue()) {
				ctx.getBodyElement().setAttribute("modeloEhPrivado", String.valueOf(true));
			    }

			} else {
			    DynamicVO grupoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoUsuario",
				    codigo);
			    descricao = grupoVO.asString("NOMEGRUPO");
			}

			// Each sharing entry becomes a selecionado element with CODIGO, DESCRICAO and TIPO
			// children, in the order the finder returns the rows.
			Element selecionado = new Element("selecionado");
			selecionado.addContent(new Element("CODIGO").setText(codigo.toString()));
			selecionado.addContent(new Element("DESCRICAO").setText(descricao));
			selecionado.addContent(new Element("TIPO").setText(tipo));

			ctx.getBodyElement().addContent(selecionado);
		    }
		}
	    }

	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}

    }

    /**
     * "tipo" and "numNegociacao" are required; the same number fills both numNegociacao and
     * numContrato, and a missing "etapaFap" counts as 0. Throwable is caught, so errors of any
     * kind go through throwMe.
     */
    public void buscarProdutosServicosNegociacao(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    Element produtoServicoElem = new Element("produtosServico");

	    NegociacaoVO nvo = new NegociacaoVO();
	    nvo.tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipo").intValue();
	    nvo.numNegociacao = nvo.numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numNegociacao");

	    BigDecimal etapaFap = XMLUtils.getAttributeAsBigDecimal(params, "etapaFap");
	    if (etapaFap == null)
		etapaFap = BigDecimal.ZERO;

	    OrdemServicoUtil.carregarProdutosServicos(nvo, etapaFap.intValue(), produtoServicoElem);

	    ctx.getBodyElement().addContent(produtoServicoElem);
	} catch (Throwable e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Same as the negotiation lookup, but with tipo fixed at 1 and stage 0, so only numNegociacao
     * is read from the request.
     */
    public void buscarProdutosServicosPrevisto(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    Element produtoServicoElem = new Element("produtosServico");

	    NegociacaoVO nvo = new NegociacaoVO();
	    nvo.tipo = 1;
	    nvo.numNegociacao = nvo.numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numNegociacao");

	    OrdemServicoUtil.carregarProdutosServicos(nvo, 0, produtoServicoElem);

	    ctx.getBodyElement().addContent(produtoServicoElem);
	} catch (Throwable e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Opens a JDBC session, gets OrdemServicoFacade by JNDI and fetches status and motive maps for
     * codServ. It builds an info element holding a status list and a motivos list, each entry
     * carrying its key as "data" and its value as "label". A null facade raises an exception.
     */
    public void buscarStatusMotivoClassificaoOS(ServiceContext ctx) throws MGEModelException {
	SessionHandle hnd = null;
	OrdemServicoFacade osFacade = null;
	JdbcWrapper jdbcWrapper = null;
	try {
	    hnd = JapeSession.open();

	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();

	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

	    BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(params, "codServ");

	    InitialContext jndi = new InitialContext();
	    OrdemServicoFacadeHome home = (OrdemServicoFacadeHome) jndi
		    .lookup("mge/serv/ejb/session/OrdemServicoFacadeBean");
	    osFacade = home.create((AuthenticationInfo) ctx.getAutentication());
	    if (osFacade != null) {
		// Copying into LinkedHashMap keeps the iteration order of the maps the facade returns.
		Map<String, String> motivos = new LinkedHashMap<String, String>();
		Map<String, String> status = new LinkedHashMap<String, String>();

		motivos.putAll(osFacade.getMotivosServicoAsMap(codServ));
		status.putAll(osFacade.getStatusServicoAsMap(codServ));
		
		Element infoStatusMotivo = new Element("info");
		// Add os status no xml
		Element statusListElem = new Element("status");
		for (Map.Entry<String, String> entry : status.entrySet()) {
		    Element statusElem = new Element("status");
		    statusElem.setAttribute("data", entry.getKey());
		    statusElem.setAttribute("label", entry.getValue());

		    statusListElem.addContent(statusElem);
		}
		infoStatusMotivo.addContent(statusListElem);

		// Add os motivos no Xml
		Element motivosElem = new Element("motivos");
		for (Map.Entry<String, String> entry : motivos.entrySet()) {
		    Element motivoElem = new Element("motivo");
		    motivoElem.setAttribute("data", entry.getKey());
		    motivoElem.setAttribute("label", entry.getValue());

		    motivosElem.addContent(motivoElem);
		}
		infoStatusMotivo.addContent(motivosElem);
		
		ctx.getBodyElement().addContent(infoStatusMotivo);
	    } else {
		throw new Exception("N\u00e3o foi poss\u00edvel obter o OSFacade!");
	    }
	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	} finally {
		// The JDBC session is closed before the JapeSession; the facade is removed last, and any
		// exception from remove is ignored so it cannot replace one already thrown.
		JdbcWrapper.closeSession(jdbcWrapper);
		JapeSession.close(hnd);
	    if (osFacade != null)
		try {
			osFacade.remove();
		} catch (Exception e) {
		}
	}
    }

    /**
     * The container callbacks do nothing; the only state the bean keeps is the session context.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	this.context = ctx;
    }

}
