/*
 * Backs the service-order attendance configuration screen by reading and writing seven global
 * parameters. leConfiguracao opens a JapeSession and, for each parameter, reads the stored numeric
 * code, looks up the referenced entity by primary key and appends one element with cod and valor
 * attributes to the response body. salvaConfiguracao takes seven named children from the request,
 * gathers their chave/valor pairs into one map and writes them all in a single call under the
 * "mge.core" group. Both methods close the session in finally. A failed save marks the container
 * transaction rollback-only through the SessionContext the container hands to setSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoOSAtendimentoSPBean implements SessionBean {

	/**
	 * Set by the container and read only by throwsMGEExceptionRollingBack, so a save failure
	 * before it is set cannot mark the rollback.
	 */
	private SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Faz a leitura e retornos dos parâmetros para a tela de configuração de OS
	 */
	public void leConfiguracao(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			// If open throws, hnd stays null and the finally block still passes it to close.
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.executante", "executante", "Usuario", "NOMEUSU");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.responsavel", "responsavel", "Usuario", "NOMEUSU");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.produto", "produto", "Produto", "DESCRPROD");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.servico", "servico", "Servico", "DESCRPROD");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.contrato", "contrato", "Contrato", "NUMCONTRATO");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.oscontrato", "oscontrato", "Servico", "DESCRPROD");
			readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.ocorrenciaos", "ocorrenciaos", "OcorrenciaOS", "DESCROCOROS");

		} catch (Exception e) {
			// Wraps any failure with its message and original cause kept. Nothing is rolled back
			// here because this path only reads parameters and builds the response.
			MGEModelException modelException = new MGEModelException(e.getMessage());
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva a configuração feita a partir da tela de configuração de OS
	 */
	public void salvaConfiguracao(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// getChild returns null for a missing tag. addParameter rejects null, so if any one of
			// the seven is absent the whole save stops before anything is written.
			Element executante = ctx.getRequestBody().getChild("executante");
			Element responsavel = ctx.getRequestBody().getChild("responsavel");
			Element produto = ctx.getRequestBody().getChild("produto");
			Element servico = ctx.getRequestBody().getChild("servico");
			Element contrato = ctx.getRequestBody().getChild("contrato");
			Element servContrato = ctx.getRequestBody().getChild("oscontrato");
			Element ocorrenciaOS = ctx.getRequestBody().getChild("ocorrenciaos");

			Map campos = new HashMap();

			addParameter(campos, executante);
			addParameter(campos, responsavel);
			addParameter(campos, produto);
			addParameter(campos, servico);
			addParameter(campos, contrato);
			addParameter(campos, servContrato);
			addParameter(campos, ocorrenciaOS);

			// Runs only after all seven pairs pass validation, so the parameters are written
			// together and never partly.
			ParameterUtils.updateGlobalParameterValues(campos, "mge.core");

			ctx.setStatusMessage("OK");

		} catch (Exception e) {
			// Marks the transaction rollback-only and rethrows as MGEModelException.
			throwsMGEExceptionRollingBack(e);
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
	
	private void readParameter(ServiceContext ctx, EntityFacade dwfEntityFacade, String parName, String tag, String entityName, String valueField) throws Exception {
		
		// Expects a numeric code. A parameter of any other type throws ClassCastException, which
		// leConfiguracao wraps.
		BigDecimal cod = (BigDecimal) ParameterUtils.getParameter(parName);
		
		// An unset parameter still yields its element, with both attributes empty, so the screen
		// always receives all seven tags.
		if (cod == null) {
			ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", "").setAttribute("valor", ""));
		} else {
			
			try {
				// Example: if serv.os.atendimento.executante holds 15, the Usuario with key 15 is
				// loaded and the result is executante cod="15" valor set to that user's NOMEUSU.
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, cod);
				ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", cod.toString()).setAttribute("valor", vo.getProperty(valueField).toString()));
			} catch (FinderException e) {
				// A code with no matching row is reported exactly like an unset parameter.
				ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", "").setAttribute("valor", ""));
			}			
		}
	}

	private void addParameter(Map campos, Element tagRequest) throws Exception {

		if (tagRequest == null) {
			throw new IllegalArgumentException("Erro interno: XML de requisição não informado.");
		}

		// The parameter name comes from the chave attribute, not from the tag name. If two tags
		// share a chave, the later put overwrites the earlier one.
		String chave = tagRequest.getAttributeValue("chave");
		String valor = tagRequest.getAttributeValue("valor");

		if (StringUtils.getEmptyAsNull(chave) == null) {
			throw new IllegalArgumentException("Erro interno: A chave do parâmetro deve ser informada.");
		} else {
			// An empty valor is stored as null, which clears the parameter.
			campos.put(chave, StringUtils.getEmptyAsNull(valor));
		}
	}
	
	/**
	 * Must be called from inside the failing method's catch block so the rollback mark is set
	 * before the exception leaves the bean.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
