/*
 * An EJB session bean whose service methods read parameters from the XML request body of a
 * ServiceContext and append result elements to its response body. Two methods build a partner's
 * license text with LicencaMeldariaUtil: one stores it as a session file and returns only the
 * session key, the other zips it and queues one email per address with the zip attached. Other
 * methods return a partner's email, a default message text taken from core parameters, and a
 * report of products grouped by name plus the companies on their contracts. Methods that touch the
 * database open a JapeSession and close it in finally, and every failure is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.LicenseGroupInfo;
import com.meldaria.model.entities.bmp.ParceiroLocal;
import com.meldaria.model.entities.vo.LicenseVO;
import com.meldaria.model.entities.vo.ParceiroVOBasico;
import com.meldaria.model.util.LicencaMeldariaUtil;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.ReflectSorter;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class LicencaMeldariaSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and used only by
	 * throwsMGEExceptionRollingBack to mark the transaction rollback-only, so it must be set
	 * before any failing call reaches that helper.
	 */
	private SessionContext context;

    /**
     * The lifecycle callbacks are empty because the bean holds no resource between calls besides
     * the session context.
     */
    @Override
	public void ejbActivate() throws EJBException, RemoteException {
		// Não implementado
	}

    @Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// Não implementado
	}

    @Override
	public void ejbRemove() throws EJBException, RemoteException {
		// Não implementado
	}

	/**
	 * Builds the license for the partner in parametrosLicenca and the logged-in user, stores it in
	 * the HTTP session, and answers with a licenca element holding only the session key, never the
	 * license bytes.
	 */
	public void gerarLicencaParaDownload(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			Element parametrosLicenca = ctx.getRequestBody().getChild("parametrosLicenca");

			BigDecimal codigoParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosLicenca,
			"codigoParceiro");

			BigDecimal codigoUsuario = ((AuthenticationInfo)  ctx.getAutentication()).getUserID();

			String licenca = LicencaMeldariaUtil.getLicenca(codigoParceiro, codigoUsuario);

			String nomeArquivo = "licenca";
			// The download name comes from the partner name: "ACME, Ltda & Cia" becomes
			// "ACME__Ltda_E_Cia", then ".dat" is added; a null name leaves the default
			// "licenca.dat".
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			String nomeParceiro = parceiroVO.asString("NOMEPARC");
			
			if (nomeParceiro != null) {
				nomeArquivo = nomeParceiro;
				nomeArquivo = nomeArquivo.replace(" ", "_").replace(",", "_").replace(";", "_").replace("&", "E");
			}
			// The license text is turned into bytes with the platform default charset before it is
			// wrapped as a session file.
			SessionFile arquivoLicenca = SessionFile.createSessionFile(nomeArquivo + ".dat", "application/x-www-form-urlencoded", licenca.getBytes());
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			// The UIDGenerator suffix makes each key unique, so repeated requests in the same
			// session store separate files instead of replacing one another.
			String chaveSessaoLicenca = "br.com.meldaria.mgeserv.model.services.LicensaMeldariaSPBean.licenca_" + UIDGenerator.getNextID();
			session.setAttribute(chaveSessaoLicenca, arquivoLicenca);
			Element resultLicenca = new Element("licenca");

			XMLUtils.setAttibuteValue(resultLicenca, "chaveSessao", chaveSessaoLicenca);

			ctx.getBodyElement().addContent(resultLicenca);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates the email data, builds the license once, then queues one message per address, each
	 * with its own zipped copy of the license attached, and echoes the zip name and addresses
	 * back.
	 */
	public void gerarLicencaParaEmail(ServiceContext ctx) throws MGEModelException {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element dadosEmail = ctx.getRequestBody().getChild("dadosEmail");

			String emailParam = XMLUtils.getRequiredAttributeAsString(dadosEmail, "email");
			String assunto = XMLUtils.getRequiredAttributeAsString(dadosEmail, "assunto");
			BigDecimal codigoParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(dadosEmail, "codigoParceiro");
			String mensagem = XMLUtils.getRequiredContentChildAsString(dadosEmail, "mensagem");

			if (StringUtils.getEmptyAsNull(emailParam) == null) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("emailCantBeNull", LicencaMeldariaSPBean.class));
			}

			// Subject and message must contain at least one non-whitespace character, not just be
			// present.
			if (StringUtils.getEmptyAsNull(assunto) == null || StringUtils.getEmptyAsNull(assunto).trim().length() == 0) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("subjectCantBeNull", LicencaMeldariaSPBean.class));
			}

			if (codigoParceiro == null) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("codparcCantBeNull", LicencaMeldariaSPBean.class));
			}

			if (StringUtils.getEmptyAsNull(mensagem) == null || StringUtils.getEmptyAsNull(mensagem).trim().length() == 0) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("messageCantBeNull", LicencaMeldariaSPBean.class));
			}

			// Every address is checked before any entity is created, so one bad address aborts the
			// call with nothing queued.
			List<String> emailsList = getEmailsList(emailParam);

			for (String email : emailsList) {
				if (email.indexOf(";") > -1) {
					throw new IllegalArgumentException(I18nServerSideBundle.getString("cantUseSemicolon", LicencaMeldariaSPBean.class));
				}

				if (!ValidadorEmail.isValid(email)) {
					throw new IllegalArgumentException(I18nServerSideBundle.getString("invalidEmailFormat", LicencaMeldariaSPBean.class) + email);
				}
			}

			BigDecimal codigoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			String licenca = LicencaMeldariaUtil.getLicenca(codigoParceiro, codigoUsuarioLogado);

			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			String nomeParceiro = parceiroVO.asString("NOMEPARC");
			// The zip name is the cleaned partner name plus "_licenca.zip", for example
			// "ACME_licenca.zip", or plain "licenca.zip" when the name is null; the entry inside
			// the zip is always "licenca.dat".
			String nomeLicencaZip = "";

			if (nomeParceiro != null) {
				nomeLicencaZip = nomeParceiro;
				nomeLicencaZip = nomeLicencaZip.replace(" ", "_").replace(",", "_").replace(";", "_").replace("&", "E") + "_";
			}

			nomeLicencaZip = nomeLicencaZip + "licenca.zip";

			// For each address the attachment and the queue row are created first, because their
			// keys NUANEXO and CODFILA are read back from the created entities and are then needed
			// for the AnexoPorMensagem row that links them.
			for (String email : emailsList) {
				DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
				anexoVO.setProperty("ANEXO", ZipUtils.zip("licenca.dat", licenca.getBytes()));
				anexoVO.setProperty("NOMEARQUIVO", nomeLicencaZip);
				anexoVO.setProperty("TIPO", "application/x-www-form-urlencoded");

				PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
				anexoVO = (DynamicVO) anexoEntity.getValueObject();
				BigDecimal nuAnexo = anexoVO.asBigDecimal("NUANEXO");

				DynamicVO emailVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				emailVO.setProperty("EMAIL", email);
				emailVO.setProperty("ASSUNTO", assunto);
				// Encoding to ISO-8859-1 and decoding back turns every character that Latin-1
				// cannot hold into '?', and the result is stored as a char array.
				emailVO.setProperty("MENSAGEM", new String(mensagem.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
				emailVO.setProperty("TIPOENVIO", "E");
				emailVO.setProperty("CODCON", BigDecimal.ZERO);
				// The message enters the queue as "Pendente", of type "E", with at most 3 send
				// attempts and contact code zero.
				emailVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
				emailVO.setProperty("STATUS", "Pendente");

				PersistentLocalEntity emailEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) emailVO);
				emailVO = (DynamicVO) emailEntity.getValueObject();
				BigDecimal codFila = emailVO.asBigDecimal("CODFILA");

				DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
				anexoPorMsgVO.setProperty("CODFILA", codFila);
				anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
				dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
			}

			Element dadosEnvio = new Element("dadosEnvio");
			XMLUtils.setAttibuteValue(dadosEnvio, "nomeArquivo", nomeLicencaZip);
			XMLUtils.setAttibuteValue(dadosEnvio, "email", emailParam.replace(",", "\n"));
			ctx.getBodyElement().addContent(dadosEnvio);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private List<String> getEmailsList(String emailParam) {
		String SEPARADOR_EMAILS = ",";
		List<String> emailsList = new ArrayList<String>();
		if (emailParam.indexOf(SEPARADOR_EMAILS) > -1) {
			emailsList = new ArrayList<String>(Arrays.asList(emailParam.split(SEPARADOR_EMAILS)));
		} else {
			emailsList.add(emailParam);
		}

		List<String> trimmedList = new ArrayList<String>();

		for (String email : emailsList) {
			trimmedList.add(StringUtils.trim(email));
		}

		trimmedList.removeAll(Arrays.asList(new String[] { null, "" }));

		return trimmedList;
	}

	/**
	 * Returns the EMAIL property of the given partner in a new dadosParceiro element; the
	 * attribute is optional in the XML, so the explicit null check supplies the error message.
	 */
	public void getEmailParceiro(ServiceContext ctx) throws MGEModelException {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element dadosParceiro = ctx.getRequestBody().getChild("dadosParceiro");
			
			BigDecimal codigoParceiro = XMLUtils.getAttributeAsBigDecimal(dadosParceiro, "codigoParceiro");
			if (codigoParceiro == null) {
				throw new IllegalArgumentException("Código do parceiro não foi informado!");
			}
			
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			
			dadosParceiro = new Element("dadosParceiro");
			XMLUtils.setAttibuteValue(dadosParceiro, "email", parceiroVO.getProperty("EMAIL"));
			ctx.getBodyElement().addContent(dadosParceiro);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * No JapeSession is opened because only core parameters are read.
	 */
	public void getMensagemPadrao(ServiceContext ctx) throws MGEModelException {
		try {			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String comboMsgPadrao = XMLUtils.getAttributeAsString(parametros, "comboMsgPadrao");
		
			Element mensagem = new Element("mensagem");
			
			// Only "J" selects the jiva text; any other value, including a missing attribute,
			// selects the default text.
			if ("J".equals(comboMsgPadrao)) {
				mensagem.setText((String) MGECoreParameter.getParameter("licenca.email.texto.padrao.jiva"));
			} else {
				mensagem.setText((String) MGECoreParameter.getParameter("licenca.email.texto.padrao"));
			}
			
			ctx.getBodyElement().addContent(mensagem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Runs the license-info query for CODPARC, groups its rows into grupo elements, flags repeated
	 * products, then lists the active companies of every contract found; on failure the
	 * transaction is marked rollback-only.
	 */
	public void getInformacoesAdicionais(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntity.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPARC");

			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.loadSql(this.getClass(), "queLicencaInfosAdicionais.sql");
			nativeSQL.setNamedParameter("CODPARC", codParc);
			ResultSet rs = nativeSQL.executeQuery();

			Map<String, Element> gruposMap = new HashMap<String, Element>();
			Element infosAdicionaisElem = new Element("infosAdicionais");
			Collection<BigDecimal> produtosRepetidos = new ArrayList<BigDecimal>();
			Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();

			Set<BigDecimal> contratos = new HashSet<BigDecimal>();

			Element gruposElem;
			Element itemElem;

			// A grupo element is created the first time its GRUPO value appears, so groups follow
			// the order in which they first occur in the result set, and later rows reuse the same
			// element through gruposMap.
			while (rs.next()) {
				String nomeGrupo = rs.getString("GRUPO");
				gruposElem = gruposMap.get(nomeGrupo);

				if (gruposElem == null) {
					gruposElem = new Element("grupo");
					XMLUtils.setAttibuteValue(gruposElem, "NOMEGRUPO", nomeGrupo);

					gruposMap.put(nomeGrupo, gruposElem);
					infosAdicionaisElem.addContent(gruposElem);
				}

				// A product code seen before goes into produtosRepetidos: codes 10, 20, 10 leave
				// [10] there, so possuiProdutoRepetido becomes true.
				if (produtos.contains(rs.getBigDecimal("CODPROD"))) {
					produtosRepetidos.add(rs.getBigDecimal("CODPROD"));
				} else {
					produtos.add(rs.getBigDecimal("CODPROD"));
				}

				itemElem = new Element("info");
				XMLUtils.setAttibuteValue(itemElem, "CODPROD", rs.getBigDecimal("CODPROD"));
				XMLUtils.setAttibuteValue(itemElem, "DESCRPROD", rs.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(itemElem, "SITPROD", rs.getString("SITPROD"));
				XMLUtils.setAttibuteValue(itemElem, "NUMUSUARIOS", rs.getBigDecimal("NUMUSUARIOS"));
				XMLUtils.setAttibuteValue(itemElem, "DTEXPIRA", rs.getTimestamp("DTEXPIRA"));
				
				gruposElem.addContent(itemElem);

				// A HashSet keeps each contract number once, so every contract gets a single
				// placeholder in the IN list below.
				contratos.add(rs.getBigDecimal("NUMCONTRATO"));
			}

			rs.close();
			XMLUtils.setAttibuteValue(infosAdicionaisElem, "possuiProdutoRepetido", !produtosRepetidos.isEmpty());
			
			NativeSql sqlEmpresas = new NativeSql(jdbc);
			sqlEmpresas.appendSql("");
			sqlEmpresas.appendSql(" SELECT ");
			sqlEmpresas.appendSql(" \tNOME, ");
			sqlEmpresas.appendSql(" \tRAZAOSOCIAL, ");
			sqlEmpresas.appendSql(" \tCNPJCPF ");
			sqlEmpresas.appendSql(" FROM  ");
			sqlEmpresas.appendSql(" \tTCSELC ");
			sqlEmpresas.appendSql(" WHERE  ");
			sqlEmpresas.appendSql(" \tATIVO = 'S' ");
			sqlEmpresas.appendSql(" \tAND NUMCONTRATO IN ( ");
			
			Element empresasElem = new Element("empresas");
			
			// With no contracts the open "IN (" statement is never run and no empresas element is
			// added; otherwise one "?" is appended per contract and its value is added in the same
			// loop, so placeholders and parameters line up, for example {5, 7} gives "IN ( ?, ?
			// )".
			if (contratos.size() > 0) {
				boolean virgula = false;
				
				for (BigDecimal numContrato : contratos) {
					if (virgula) {
						sqlEmpresas.appendSql(", ");
					}
					
					sqlEmpresas.appendSql("?");
					virgula = true;
					sqlEmpresas.addParameter(numContrato);
				}
				
				sqlEmpresas.appendSql(" )");
				
				ResultSet rsEmpresas = sqlEmpresas.executeQuery();
				
				while (rsEmpresas.next()) {
					Element empresa = new Element("empresa");
					XMLUtils.addContentElement(empresa, "nome", rsEmpresas.getString("NOME"));
					XMLUtils.addContentElement(empresa, "razaoSocial", rsEmpresas.getString("RAZAOSOCIAL"));
					// CNPJCPF is passed through StringUtils.formataCgcCpf before it is written
					// out.
					XMLUtils.addContentElement(empresa, "cnpjCpf", StringUtils.formataCgcCpf(rsEmpresas.getString("CNPJCPF")));
					empresasElem.addContent(empresa);						
				}
				
				rsEmpresas.close();
				infosAdicionaisElem.addContent(empresasElem);
			}
			
			serviceCtx.getBodyElement().addContent(infosAdicionaisElem);

		} catch (Exception e) {
			// Unlike the other service methods, this one marks the container transaction
			// rollback-only before rethrowing.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			// Both the Jape session and the JDBC wrapper are closed in finally, whichever way the
			// method ends.
			JdbcWrapper.closeSession(jdbc);
		}
	}

    @Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Writes a cliente XML document with one produto line per license, sorted by group; the
	 * collection must really be a List because it is cast and sorted in place.
	 */
	private String buildLicenseStream(Collection licensesCollection, ParceiroLocal parceiro, int codParc) throws Exception {
		Map groupMap = new HashMap();
		ParceiroVOBasico parceiroVO = (ParceiroVOBasico) parceiro.getValueObjectByType(ParceiroVOBasico.class);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
		PrintWriter writer = new PrintWriter(bout);

		// Any & in the partner name is written as &amp; so the nome attribute does not break the
		// XML.
		String nomeCliente = parceiroVO.nomeparc.getData().replaceAll("&", "&amp;");
		String versaoSAS = (String) ParameterAdapter.getParameter("versao.licenca.sas");
		writer.print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		writer.print("<cliente id=\"");
		writer.print(codParc);
		writer.print("\" nome=\"");
		writer.print(nomeCliente);
		writer.print("\" versao=\"");
		writer.print(versaoSAS);
		writer.print("\" >\n");
		ReflectSorter licenseSorter = new ReflectSorter(LicenseVO.class, "group", 1);
		licenseSorter.sort((List) licensesCollection);
		Iterator ite = licensesCollection.iterator();
		while (ite.hasNext()) {
			LicenseVO licensaVO = (LicenseVO) ite.next();
			// A license with no group is put in "Padrao", so temGrupo is true for every license
			// and each product gets a grupo attribute and the group consistency check.
			if (licensaVO.group == null || licensaVO.group.length() == 0) {
				licensaVO.group = "Padrao";
			}
			boolean temGrupo = licensaVO.group != null && licensaVO.group.length() > 0;
			writer.print("   <produto id=\"");
			writer.print(licensaVO.codProduto);
			writer.print("\" nome=\"");
			writer.print(licensaVO.descProduto);
			writer.print("\" licensas=\"");
			writer.print(licensaVO.licensas);
			// The count is already written when a zero or negative value throws; the partial text
			// is then discarded because the exception leaves the method.
			if (licensaVO.licensas <= 0) {
				throw new IllegalStateException("Módulo '" + licensaVO.descProduto + "' sem quantidade de licenças.");
			}
			writer.print("\" expira=\"");
			if (licensaVO.expires == null) {
				throw new IllegalStateException("Módulo '" + licensaVO.descProduto + "' sem data de expiração.");
			}
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			writer.print(format.format(licensaVO.expires));
			if (temGrupo) {
				writer.print("\" grupo=\"");
				writer.print(licensaVO.group);
				// The first license of a group records its count and expiry date; every later
				// member must match both, so a group seen with 5 licenses and then 3 throws.
				LicenseGroupInfo groupInfo = (LicenseGroupInfo) groupMap.get(licensaVO.group);
				if (groupInfo == null) {
					groupInfo = new LicenseGroupInfo(licensaVO.expires, licensaVO.licensas, licensaVO.situacao);
					groupMap.put(licensaVO.group, groupInfo);
				} else {
					if (groupInfo.getLicensas() != licensaVO.licensas) {
						throw new IllegalStateException("Módulos do grupo de licença '" + licensaVO.group + "' com quantidade de licenças divergentes.");
					}
					if (!groupInfo.getExpires().equals(licensaVO.expires)) {
						throw new IllegalStateException("Módulos do grupo de licença '" + licensaVO.group + "' com data de expiração diferentes.");
					}
				}
			}
			writer.print("\" />\n");
		}
		writer.print("</cliente>");
		writer.flush();
		writer.close();
		bout.flush();
		bout.close();
		return new String(bout.toByteArray());
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so the database work done
	 * in the call is not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
