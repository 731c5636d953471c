/*
 * Exposes service operations for registering service-desk attendances: each one reads XML
 * attributes from the request body and appends an XML result to the response body. Six query
 * operations read a 'param' child and hand its values to RegistroAtendimentoHelper, adding
 * whatever element it returns. lancarOS turns an 'osParam' element into a parameter map, looks up
 * the contract's cost center and creates a service order through the OrdemServicoSF bean stored in
 * the context under 'osFacade'. incluirAnexoOS stores an uploaded file, already placed in the
 * parent HTTP session, as an Anexo entity unless one with the same key exists. Every service
 * method opens a JapeSession, closes it in finally and wraps any exception with
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.helpper.RegistroAtendimentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class RegistroAtendimentoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * @throws MGEModelException
	 * @see br.com.meldaria.mgeserv.model.helpper.RegistroAtendimentoHelper#getContatos(BigDecimal,
	 *      BigDecimal)
	 */
	public void getContatos(ServiceContext ctx) throws MGEModelException {
		// The next five query methods share this shape: attributes come from the 'param' child,
		// the helper builds the XML, and the result is appended to the response body; the session
		// handle opened in try is closed in finally even when reading the request fails.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement, "codParc");
			BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement, "perioConsulOS");

			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getContatos(codParc, perioConsulOS));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @throws MGEModelException
	 * @see RegistroAtendimentoHelper#getProdutos(java.math.BigDecimal,
	 *      java.math.BigDecimal, java.math.BigDecimal)
	 */
	public void getProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElement, "numContrato");
			BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement, "perioConsulOS");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement, "codParc");

			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProdutos(numContrato, codParc, perioConsulOS));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @throws MGEModelException
	 * @see RegistroAtendimentoHelper#getContratos
	 */
	public void getContratos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement, "codParc");
			BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement, "perioConsulOS");

			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getContratos(codParc, perioConsulOS));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @throws MGEModelException
	 * @see RegistroAtendimentoHelper#getProblemaPadrao
	 */
	public void getProblemaPadrao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codProcesso = XMLUtils.getAttributeAsBigDecimal(paramElement, "codProcesso");

			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProblemaPadrao(codProcesso));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @throws MGEModelException
	 * @see RegistroAtendimentoHelper#getServicos
	 */
	public void getServicos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElement, "numContrato");

			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getServicos(numContrato));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @throws MGEModelException
	 * @see RegistroAtendimentoHelper#getProblemaOS
	 */
	public void getProblemaOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(paramElement, "numOS");

			// intValueExact throws ArithmeticException for a fractional or out-of-int-range number
			// such as 12.5, which the catch turns into an MGEModelException.
			ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProblemaOS(numOS.intValueExact()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a service order from the 'osParam' attributes and replies with an 'osLancada'
	 * element carrying its number; the DWF JDBC session is opened here because the contract lookup
	 * below runs native SQL on it.
	 */
	public void lancarOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element osParamElement = ctx.getRequestBody().getChild("osParam");

			String descricao = XMLUtils.getRequiredAttributeAsString(osParamElement, "Problema");
			BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codExecutante = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codExecutante");
			BigDecimal codSolicitante = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codSolicitante");
			BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "numContrato");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codParc");
			BigDecimal codContato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codContato");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codProd");
			BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codServ");
			BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codMotivo");

			Timestamp dtLimite = new Timestamp(TimeUtils.getToday(new int[] { Calendar.SECOND, Calendar.MILLISECOND }));

			String classificacao = XMLUtils.getRequiredAttributeAsString(osParamElement, "classificacao");
			BigDecimal prioridade = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "prioridade");
			BigDecimal codOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codOrigem");
			BigDecimal codCos = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codCos");
			BigDecimal codSit = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codSit");
			// Stays zero when the contract has no TCSCON row; a zero or null cost center later
			// means no codCenCus entry is sent.
			BigDecimal codCenCus = BigDecimal.ZERO;
			BigDecimal codProc = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codProcesso");

			NativeSql sql = new NativeSql(jdbc);
			try {
				// Only the first row returned for the contract is read.
				sql.appendSql("SELECT CODCENCUS FROM TCSCON WHERE NUMCONTRATO = :NUMCONTRATO");
				sql.setNamedParameter("NUMCONTRATO", numContrato);
				ResultSet rs = sql.executeQuery();
				try {
					if (rs.next()) {
						codCenCus = rs.getBigDecimal("CODCENCUS");
					}
				} finally {
					rs.close();
				}
			} finally {
				NativeSql.releaseResources(sql);
			}

			Timestamp dtPrevista = XMLUtils.getRequiredAttributeAsTimestamp(osParamElement, "dtPrevista");
			BigDecimal horaIniPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaIniPrevista");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dtPrevista.getTime());
			// Only the MINUTE field is set, and a lenient Calendar carries minutes above 59 into
			// hours: if dtPrevista is at midnight and time2Minutes returns 570, the result is
			// 09:30 that day.
			cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaIniPrevista).intValue());
			Timestamp dhPrevista = new Timestamp(cal.getTimeInMillis());

			BigDecimal horaFimPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaFimPrevista");
			// The calendar is reset to dtPrevista before the end time is applied, so the start
			// minutes do not add up with the end minutes.
			cal.setTimeInMillis(dtPrevista.getTime());
			cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaFimPrevista).intValue());
			Timestamp tempoPrevisto = new Timestamp(cal.getTimeInMillis());

			Map<String, Object> params = new HashMap<String, Object>();
			// Line endings are normalized to \n, so 'a\r\nb' and 'a\rb' both become 'a\nb'; an
			// empty description leaves no descricao key in the map.
			if (StringUtils.getEmptyAsNull(descricao) != null) {
				descricao = descricao.replaceAll("\r\n", "\n");
				descricao = descricao.replaceAll("\r", "\n");

				params.put("descricao", descricao);
			}

			// HashMap keeps the last value put for a key, so codAtendente ends up as the logged-in
			// user (it is put again below) and codUsuario as the executor.
			params.put("codAtendente", codExecutante);
			params.put("codResponsavel", codUsuarioLogado);
			params.put("codSolicitante", codSolicitante);
			params.put("dtLimite", dtLimite);
			params.put("numContrato", numContrato);
			params.put("codParc", codParc);
			params.put("codProd", codProd);
			params.put("codAtendente", codUsuarioLogado);
			params.put("codServ", codServ);
			params.put("codUsuario", codExecutante);
			params.put("dhPrevista", dhPrevista);
			params.put("temPrevisto", tempoPrevisto);
			params.put("codMotivo", codMotivo);
			params.put("classificacao", classificacao);
			params.put("codUsuario", codExecutante);
			params.put("codOrigem", codOrigem);
			params.put("codCos", (codCos == null) ? 1 : codCos);
			params.put("codSit", (codSit == null) ? 1 : codSit);
			// A priority of zero is sent as null.
			params.put("prioridade", (prioridade.compareTo(BigDecimal.ZERO) == 0 ? null : prioridade));
			params.put("codContato", codContato);
			params.put("codProc", codProc);

			// Optional attribute: when it is absent, neither the map entry nor the session
			// property is set.
			Timestamp dhChamada = XMLUtils.getAttributeAsTimestamp(osParamElement, "dhChamada");
			if (dhChamada != null) {
				params.put("dhChamada", dhChamada);
				JapeSession.putProperty("dhChamadaRegistroAtendimento", dhChamada);
			}

			if (codCenCus != null && codCenCus.compareTo(BigDecimal.ZERO) != 0) {
				params.put("codCenCus", codCenCus);
			}

			// The order bean is not created here, so a Handle must already be stored in the
			// context under 'osFacade'. incluirOrdemDeServico has to run before
			// getCabecalhoCorrente and getItemCorrente, which supply the order and item numbers
			// used in the reply and in the getOrdemServico call.
			Handle handle = (Handle) ctx.getAttribute("osFacade");
			OrdemServicoSF osFacade = (OrdemServicoSF) handle.getEJBObject();
			osFacade.incluirOrdemDeServico(params);

			CabecalhoVO voOS = osFacade.getCabecalhoCorrente();
			BigDecimal numOS = voOS.numos.getData();
			ItemVO voItem = osFacade.getItemCorrente();
			BigDecimal numItem = voItem.numitem.getData();

			Element osLancadaElement = new Element("osLancada");
			osLancadaElement.setAttribute("nuOS", numOS.toString());

			osFacade.getOrdemServico(numOS.intValue(), numItem.intValue(), true);

			ctx.getBodyElement().addContent(osLancadaElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves an upload as an Anexo of type 'W' for the record CODATA. The bytes come from a
	 * FileItem kept in the parent HTTP session under the request's fileKey, so the upload must be
	 * stored there before this call.
	 */
	@SuppressWarnings("unused")
	public void incluirAnexoOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element anexoOS = ctx.getRequestBody().getChild("anexoOS");
			String arquivo = XMLUtils.getRequiredAttributeAsString(anexoOS, "ARQUIVO");
			BigDecimal codAta = XMLUtils.getRequiredAttributeAsBigDecimal(anexoOS, "CODATA");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String fileKey = XMLUtils.getRequiredAttributeAsString(anexoOS, "fileKey");

			FileItem fileItem = (FileItem) MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(fileKey);
			byte conteudo[] = fileItem.get();

			String descricao = XMLUtils.getRequiredAttributeAsString(anexoOS, "DESCRICAO");
			Timestamp dtAlter = XMLUtils.getRequiredAttributeAsTimestamp(anexoOS, "DTALTER");
			String dtExpira = XMLUtils.getRequiredAttributeAsString(anexoOS, "DTEXPIRA");
			String edita = XMLUtils.getRequiredAttributeAsString(anexoOS, "EDITA");

			// TIPOCONTEUDO comes from the lowercased file extension: 'Manual.PDF' gives 'P',
			// '.doc' gives 'D', '.xls' gives 'X' and '.jpg' or '.jpeg' gives 'I'; anything else,
			// including '.docx', stays 'N'.
			String tipoConteudo = "N";
			if (arquivo.toLowerCase().matches("^.+\\.pdf$")) {
				tipoConteudo = "P";
			} else if (arquivo.toLowerCase().matches("^.+\\.doc$")) {
				tipoConteudo = "D";
			} else if (arquivo.toLowerCase().matches("^.+\\.xls$")) {
				tipoConteudo = "X";
			} else if (arquivo.toLowerCase().matches("^.+\\.jpg$") || arquivo.toLowerCase().matches("^.+\\.jpeg$")) {
				tipoConteudo = "I";
			}

			try {
				// The key is (codAta, "W", descricao, 0, 0), matching TIPO, SEQUENCIA and
				// SEQUENCIAPR set below. The lookup uses descricao with the same line-ending
				// normalization that is applied before it is stored.
				if (StringUtils.getEmptyAsNull(descricao) != null) {
					descricao = descricao.replaceAll("\r\n", "\n");
					descricao = descricao.replaceAll("\r", "\n");
				}
				dwfEntityFacade.findEntityByPrimaryKey("Anexo", new Object[] { codAta, "W", descricao, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE });
				// Reached only when the lookup found a row, so a duplicate raises an error.
				// findEntityByPrimaryKey signals absence with FinderException, and that catch is
				// the path that creates the attachment.
				MGEModelException.throwMe(new Throwable("O arquivo '" + descricao + "' já existe."));
			} catch (FinderException e) {
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
				vo.setProperty("ARQUIVO", arquivo);
				vo.setProperty("CODATA", codAta);
				vo.setProperty("CONTEUDO", conteudo);

				if (StringUtils.getEmptyAsNull(descricao) != null) {
					descricao = descricao.replaceAll("\r\n", "\n");
					descricao = descricao.replaceAll("\r", "\n");
					vo.setProperty("DESCRICAO", descricao);
				}
				vo.setProperty("DTALTER", dtAlter);

				// '00/00/0000' means no expiry and is stored as an empty value; any other text is
				// parsed again as a timestamp.
				if (dtExpira.equals("00/00/0000")) {
					vo.setProperty("DTEXPIRA", "");
				} else {
					vo.setProperty("DTEXPIRA", XMLUtils.getRequiredAttributeAsTimestamp(anexoOS, "DTEXPIRA"));
				}
				vo.setProperty("EDITA", edita);
				vo.setProperty("PUBLICO", "S");
				vo.setProperty("CODUSU", codUsu);
				vo.setProperty("TIPOCONTEUDO", tipoConteudo);
				// SEQUENCIA, SEQUENCIAPR and TIPO must match the values in the existence check
				// above, or that check would test a different key.
				vo.setProperty("SEQUENCIA", BigDecimalUtil.ZERO_VALUE);
				vo.setProperty("SEQUENCIAPR", BigDecimalUtil.ZERO_VALUE);
				vo.setProperty("TIPO", "W");

				dwfEntityFacade.createEntity("Anexo", (EntityVO) vo);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The container lifecycle callbacks are empty; the bean keeps no state between calls.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// Não implementado.
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// Não implementado.
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// Não implementado.
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Não implementado.
	}
}
