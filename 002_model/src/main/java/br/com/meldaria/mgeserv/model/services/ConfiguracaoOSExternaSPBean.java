/*
 * Reads and saves the global parameters for external service orders and their validation, and
 * stores a hashed global password. Each public method opens a Jape session and closes it in
 * finally. The read methods append one element per parameter to the response body. Each element
 * holds the stored value and, where an entity and field are given, the description from the row
 * that value points to; a list parameter becomes repeated "lista" children. The save methods turn
 * named request children into a key/value map and write it once under "mge.core". On any failure
 * they mark the container transaction rollback-only through the SessionContext the container
 * supplied.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoOSExternaSPBean implements SessionBean {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by the container in setSessionContext; every save path uses it to mark rollback, so it
	 * must be set before any save runs.
	 */
	private SessionContext context;
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	public void leConfiguracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.servico", "servico", "Servico", "DESCRPROD");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.executante", "executante", "Usuario", "NOMEUSU");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.situacao.subos", "situacao", "SituacaoSubOs", "DESCRICAO");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.origem.atendimento", "origem", "OrigemAtendimento", "DESCROAT");
			// Parameters with no entity or field are written as raw values, with no description
			// attribute.
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.tempo.atendimento", "atendimento", null, null);
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.descricao.os", "descricao", null, null);
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.autenticacao", "autenticacao", null, null);	
		} catch (Exception e) {
			// Read failures are registered under their own code and rethrown with the original as
			// cause; unlike the save paths, no rollback is marked.
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00010", new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void leConfiguracaoValidacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// The queue setting holds several user codes in one string, so it goes through
			// readListParameter and yields one "lista" child per user found.
			readListParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.filas", "filas", "Usuario", "NOMEUSU");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.servico", "servico", "Servico", "DESCRPROD");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.status.pendente", "pendente", "SituacaoSubOs", "DESCRICAO");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.status.aceita", "aceita", "SituacaoSubOs", "DESCRICAO");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.status.naoaceita", "naoaceita", "SituacaoSubOs", "DESCRICAO");
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.dias.notificacao", "dias", null, null);
			readParameter(ctx, dwfEntityFacade, "serv.os.externa.validacao.texto.email", "texto", null, null);
		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00011", new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvaConfiguracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
				
			// These children use the same tag names leConfiguracao writes. Each one must be
			// present, or the save stops before any parameter is updated.
			Element servico = ctx.getRequestBody().getChild("servico");
			Element executante = ctx.getRequestBody().getChild("executante");
			Element situacao = ctx.getRequestBody().getChild("situacao");
			Element origatendimento = ctx.getRequestBody().getChild("origem");
			Element atendimento = ctx.getRequestBody().getChild("atendimento");
			Element descricao = ctx.getRequestBody().getChild("descricao");
			Element autenticacao = ctx.getRequestBody().getChild("autenticacao");
			
			Map<String, String> campos = new HashMap<String, String>();
			
			addParameter(campos, servico);
			addParameter(campos, executante);
			addParameter(campos, situacao);
			addParameter(campos, origatendimento);
			addParameter(campos, atendimento);
			addParameter(campos, descricao);
			addParameter(campos, autenticacao);
			
			// All seven values go into one update call, made only after every child has passed
			// addParameter.
			ParameterUtils.updateGlobalParameterValues(campos, "mge.core");
			
			ctx.setStatusMessage("OK");
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvaConfiguracaoValidacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
				
			Element filas = ctx.getRequestBody().getChild("filas");
			Element servico = ctx.getRequestBody().getChild("servico");
			Element pendente = ctx.getRequestBody().getChild("pendente");
			Element aceita = ctx.getRequestBody().getChild("aceita");
			Element naoaceita = ctx.getRequestBody().getChild("naoaceita");
			Element dias = ctx.getRequestBody().getChild("dias");
			Element texto = ctx.getRequestBody().getChild("texto");
			
			Map<String, String> campos = new HashMap<String, String>();
			
			// The queue list arrives as a single key/value pair like the others, and its string is
			// stored as given.
			addParameter(campos, filas);
			addParameter(campos, servico);
			addParameter(campos, pendente);
			addParameter(campos, aceita);
			addParameter(campos, naoaceita);
			addParameter(campos, dias);
			addParameter(campos, texto);
			
			ParameterUtils.updateGlobalParameterValues(campos, "mge.core");
			
			ctx.setStatusMessage("OK");
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvaSenhaGlobal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
				
			// Unlike the other saves, the child is fetched with getRequiredChild, so a missing
			// child fails inside XMLUtils rather than in addPasswordParameter.
			Element senhaGlobal = XMLUtils.getRequiredChild(ctx.getRequestBody(), "senhaglobal");
			
			Map<String, String> campos = new HashMap<String, String>();
			
			addPasswordParameter(campos, senhaGlobal);
			
			ParameterUtils.updateGlobalParameterValues(campos, "mge.core");
			
			ctx.setStatusMessage("OK");
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void ejbActivate() throws EJBException, RemoteException {}
	
	public void ejbPassivate() throws EJBException, RemoteException {}
	
	public void ejbRemove() throws EJBException, RemoteException {}
	
	private void readParameter(ServiceContext ctx, EntityFacade dwfEntityFacade, String parName, String tag, String entityName, String valueField) throws Exception {
		// The value is used uncast, so a parameter of any type can serve as a primary key or as
		// raw text.
		Object value = ParameterUtils.getParameter(parName);
		
		// There are three outcomes. An unset parameter gives an empty value and description. A
		// value with both entity and field gives the value plus that row's field. A value alone
		// gives only the value attribute; for example, a days setting of 5 yields an element whose
		// value is "5" and which has no description.
		if (value == null) {
			ctx.getBodyElement().addContent(new Element(tag).setAttribute("value", "").setAttribute("description", ""));
		} else if (entityName != null && valueField != null) {
			try {
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, value);
				ctx.getBodyElement().addContent(new Element(tag).setAttribute("value", value.toString()).setAttribute("description", vo.getProperty(valueField).toString()));
			} catch (FinderException e) {
				ctx.getBodyElement().addContent(new Element(tag).setAttribute("value", "").setAttribute("description", ""));
			}
		} else {
			ctx.getBodyElement().addContent(new Element(tag).setAttribute("value", value.toString()));
		}
	}
	
	/**
	 * Builds the tag element with one "lista" child for each code that resolves to a row of
	 * entity; descrFieldName supplies each description.
	 */
	private void readListParameter(ServiceContext ctx, EntityFacade dwfEntityFacade, String parName, String tag, String entity, String descrFieldName) throws Exception {
		String listStr = (String) ParameterUtils.getParameter(parName);
		
		// An unset or empty parameter still yields the tag with one bare "lista" child, so the
		// response has the same shape either way.
		if (StringUtils.getEmptyAsNull(listStr) == null) {
			ctx.getBodyElement().addContent(new Element(tag).addContent(new Element("lista")));
			return;
		}
		
		Element listaElement = new Element(tag);
		
		// ListBuilder parses the stored string, and each item is then treated as a BigDecimal
		// code.
		Collection<?> values = ListBuilder.buildNumericListFromParameter(listStr);
		Iterator<?> ite = values.iterator();
		
		while (ite.hasNext()) {
			BigDecimal value = (BigDecimal) ite.next();
			DynamicVO dvo;
			try {
				dvo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entity, new Object[] { value });
			} catch (FinderException e) {
				// Codes with no row are dropped from the list instead of being written empty,
				// unlike readParameter.
				continue;
			}
			listaElement.addContent(new Element("lista").setAttribute("value", value.toString()).setAttribute("description", (String) dvo.getProperty(descrFieldName)));
		}
		
		ctx.getBodyElement().addContent(listaElement);
	}
	
	/**
	 * Copies one request child into campos. A null child is registered as SVC_E00012 and aborts
	 * the save. The "chave" attribute is required by XMLUtils, while "valor" is optional and
	 * stored as null when empty. A repeated key replaces the earlier value.
	 */
	private void addParameter(Map<String, String> campos, Element tagRequest) throws Exception {

		if (tagRequest == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00012", new IllegalArgumentException("Erro interno: XML de requisição inválido."));
		}
		
		String chave = XMLUtils.getRequiredAttributeAsString(tagRequest, "chave");
		String valor = XMLUtils.getAttributeAsString(tagRequest, "valor");
		
		campos.put(chave, StringUtils.getEmptyAsNull(valor));
	}
	
	/**
	 * Works like addParameter, except that "valor" is required and is replaced by its MD5 hex
	 * string, so the plain text never reaches the parameter map.
	 */
	private void addPasswordParameter(Map<String, String> campos, Element tagRequest) throws Exception {

		if (tagRequest == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00013", new IllegalArgumentException("Erro interno: XML de requisição inválido."));
		}
		
		String chave = XMLUtils.getRequiredAttributeAsString(tagRequest, "chave");
		String valor = getMD5Hexa(XMLUtils.getRequiredAttributeAsString(tagRequest, "valor"));
		
		campos.put(chave, StringUtils.getEmptyAsNull(valor));
	}
	
	private String getMD5Hexa(String texto) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The text is encoded as ISO-8859-1 before hashing, so the digest does not depend on the
		// platform's default charset.
		byte[] textoMD5 = md.digest(texto.getBytes("ISO-8859-1"));
		return StringUtils.toHexString(textoMD5);
	}
	
	/**
	 * Rollback is marked before rethrowing; a null context here would hide the original error
	 * behind a NullPointerException.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
}
