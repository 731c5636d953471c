/*
 * Serves license requests from the client: each public method reads its input from the XML request
 * body and appends one result element to the response body. Most of them open a JapeSession, which
 * the finally block closes. They then read or create rows through the DWF entity facade. The
 * download path builds the license text and keeps it as a session file, returning only a lookup
 * key. The email path validates the input, splits the address list and queues one message with a
 * zipped license attachment per address. The only shared state is the container's SessionContext,
 * which getInformacoesAdicionais needs on failure to mark the transaction for rollback.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

public class LicencaMeldariaSPBean implements javax.ejb.SessionBean {
	/**
	 * Set only by setSessionContext and read only by throwsMGEExceptionRollingBack, so the
	 * container must call setSessionContext before any rollback can be requested.
	 */
	private SessionContext context;
        
        @Override
	public void ejbActivate() throws EJBException, RemoteException {}

        @Override
	public void ejbPassivate() throws EJBException, RemoteException {}

        @Override
	public void ejbRemove() throws EJBException, RemoteException {}

	//Gerar Licença para DownLoad
	@SuppressWarnings("unchecked")
	public void gerarLicencaParaDownload(ServiceContext ctx) throws MGEModelException {		
                
		// Declared outside the try block so the finally block can reach it and close it.
		JapeSession.SessionHandle hnd = null;
		try {
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
			hnd = JapeSession.open();
			Element parametrosLicenca = ctx.getRequestBody().getChild("parametrosLicenca");
						
			BigDecimal codigoParceiro	= XMLUtils.getRequiredAttributeAsBigDecimal(parametrosLicenca, "codigoParceiro");
			// The user comes from the authenticated context, not from the request. The cast
			// assumes the auth info is an AuthenticationInfo whose user ID is a BigDecimal.
			BigDecimal codigoUsuario 	= (BigDecimal) ((AuthenticationInfo) ctx.getAutentication()).getUserID();
                        
			// License text is produced by LicencaMeldariaUtil from the partner and the logged-in
			// user.
			String licenca = LicencaMeldariaUtil.getLicenca(codigoParceiro, codigoUsuario);
											
			String nomeArquivo = "licenca";
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			String nomeParceiro	= parceiroVO.asString("NOMEPARC");
			if(nomeParceiro != null) {
				// Builds a file name from the partner name, so "Acme, Lda & Co" becomes
				// "Acme__Lda_E_Co". A null NOMEPARC keeps the default "licenca".
				nomeArquivo = nomeParceiro.replace(" ", "_").replace(",", "_").replace(";", "_").replace("&", "E");
			}
						
			// getBytes() here uses the platform default charset.
			SessionFile arquivoLicenca = SessionFile.createSessionFile(nomeArquivo + ".dat", "application/x-www-form-urlencoded", licenca.getBytes());
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			// The UIDGenerator suffix gives each download its own attribute, so repeated requests
			// do not overwrite one another. The client gets only this key back and uses it to
			// fetch the stored file.
			String chaveSessaoLicenca = "br.com.meldaria.mgeserv.model.services.LicensaMeldariaSPBean.licenca_" + UIDGenerator.getNextID();
			session.setAttribute(chaveSessaoLicenca, arquivoLicenca);			
			Element resultLicenca = new Element("licenca");
			XMLUtils.setAttibuteValue(resultLicenca, "chaveSessao", chaveSessaoLicenca);
			
			ctx.getBodyElement().addContent(resultLicenca);
		} catch (Exception e) {
			// Every failure, including missing attributes, is passed to MGEModelException.throwMe,
			// and no rollback is requested here.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	//Gerar Licenca p/ Email
	@SuppressWarnings("unchecked")
	public void gerarLicencaParaEmail(ServiceContext ctx) throws MGEModelException {
		
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element dadosEmail = ctx.getRequestBody().getChild("dadosEmail");
			String emailParam	= XMLUtils.getRequiredAttributeAsString(dadosEmail, "email");
			String assunto 	= XMLUtils.getRequiredAttributeAsString(dadosEmail, "assunto");
			BigDecimal codigoParceiro 	= XMLUtils.getRequiredAttributeAsBigDecimal(dadosEmail, "codigoParceiro");
			String mensagem	= XMLUtils.getRequiredContentChildAsString(dadosEmail, "mensagem");
                        
			//Validacoes
			if(StringUtils.getEmptyAsNull(emailParam) == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00744", new IllegalArgumentException(I18nServerSideBundle.getString("emailCantBeNull", LicencaMeldariaSPBean.class)));
			}
			// The subject is trimmed after the empty check, so a subject of only spaces is also
			// rejected. The message check at 134 works the same way.
			if(StringUtils.getEmptyAsNull(assunto) == null || StringUtils.getEmptyAsNull(assunto).trim().length() == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00745", new IllegalArgumentException(I18nServerSideBundle.getString("subjectCantBeNull", LicencaMeldariaSPBean.class)));
			}
			if(codigoParceiro == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00746", new IllegalArgumentException(I18nServerSideBundle.getString("codparcCantBeNull", LicencaMeldariaSPBean.class)));
			}
			if(StringUtils.getEmptyAsNull(mensagem) == null || StringUtils.getEmptyAsNull(mensagem).trim().length() == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00747", new IllegalArgumentException(I18nServerSideBundle.getString("messageCantBeNull", LicencaMeldariaSPBean.class)));
			}
			
			//Valida e-mails
			List<String> emailsList = getEmailsList(emailParam);
			
			for (String email : emailsList) {
				if(email.indexOf(";") > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00748", new IllegalArgumentException(I18nServerSideBundle.getString("cantUseSemicolon", LicencaMeldariaSPBean.class)));
				}
				if(!ValidadorEmail.isValid(email)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00749", new IllegalArgumentException(I18nServerSideBundle.getString("invalidEmailFormat", LicencaMeldariaSPBean.class) + email));
				}
			}
			
			// Obtendo a licenca
			BigDecimal codigoUsuarioLogado = (BigDecimal) ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			// The license is generated once and the same text is attached for every recipient.
			String licenca = LicencaMeldariaUtil.getLicenca(codigoParceiro, codigoUsuarioLogado);
                        
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			String nomeParceiro	= parceiroVO.asString("NOMEPARC");
			String nomeLicencaZip = "";
			if(nomeParceiro != null) {
				nomeLicencaZip = nomeParceiro.replace(" ", "_").replace(",", "_").replace(";", "_").replace("&", "E") + "_";
			}
			// Zip name example: partner "Acme Ltda" gives "Acme_Ltda_licenca.zip", and a null name
			// gives plain "licenca.zip".
			nomeLicencaZip	= nomeLicencaZip+"licenca.zip";
			
			// Each address gets its own attachment row, queue row and link row, so three addresses
			// create three of each. The attachment and the queue entry are created first because
			// the link needs the NUANEXO and CODFILA they generate.
			for (String email : emailsList) {
				DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
				// Inside the zip the license is always stored as an entry named licenca.dat,
				// whatever the outer file name is.
				anexoVO.setProperty("ANEXO", ZipUtils.zip("licenca.dat", licenca.getBytes()));
				anexoVO.setProperty("NOMEARQUIVO", nomeLicencaZip);
				anexoVO.setProperty("TIPO", "application/x-www-form-urlencoded");
				PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
				// The VO is read back from the created entity because NUANEXO is assigned on
				// creation; the same pattern fetches CODFILA at 180.
				anexoVO = (DynamicVO) anexoEntity.getValueObject();
				BigDecimal nuAnexo = anexoVO.asBigDecimal("NUANEXO");
				
		        DynamicVO emailVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		        emailVO.setProperty("EMAIL", email);
		        emailVO.setProperty("ASSUNTO", assunto);
		        // Encoding to ISO-8859-1 and decoding again turns every character outside Latin-1
		        // into '?'. The text is then stored as a char array.
		        emailVO.setProperty("MENSAGEM", new String(mensagem.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
		        emailVO.setProperty("TIPOENVIO", "E");
		        emailVO.setProperty("CODCON", BigDecimal.ZERO);
		        // Each queued message is created with status "Pendente" and up to 3 send attempts.
		        emailVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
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
		final String SEPARADOR_EMAILS = ",";
		List<String> emailsList = new ArrayList<String>();
		if(emailParam.indexOf(SEPARADOR_EMAILS) > -1) {
			emailsList = new ArrayList<String>(Arrays.asList(emailParam.split(SEPARADOR_EMAILS)));
		} else {
			emailsList.add(emailParam);
		}
		
		List<String> trimmedList = new ArrayList<String>();
		for (String email : emailsList) {
			trimmedList.add(StringUtils.trim(email));
		}
		
		// removeAll deletes every occurrence of null and "", so blanks left between consecutive
		// commas disappear.
		trimmedList.removeAll(Arrays.asList(null, ""));
		
		return trimmedList;
	}
	
	public void getEmailParceiro(ServiceContext ctx)throws  MGEModelException  {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element dadosParceiro = ctx.getRequestBody().getChild("dadosParceiro");
			// The attribute is optional here, so a missing code arrives as null and is reported by
			// the explicit check below as SVC_E00750.
			BigDecimal codigoParceiro = XMLUtils.getAttributeAsBigDecimal(dadosParceiro, "codigoParceiro");
			
			if(codigoParceiro == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00750", new IllegalArgumentException("C\u00f3digo do parceiro n\u00e3o foi informado!"));
			}
			
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			// The variable is reused for the response element, which carries the partner's EMAIL
			// property unchanged.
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
	 * Opens no JapeSession and only reads core parameters.
	 */
	public void getMensagemPadrao(ServiceContext ctx) throws MGEModelException {
		try {
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String comboMsgPadrao	= XMLUtils.getAttributeAsString(parametros, "comboMsgPadrao");
			
			Element mensagem = new Element("mensagem");
			
			// "J" selects the jiva text. Any other value, including a missing attribute (null),
			// falls back to the default text; the constant-first equals makes null safe.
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
	
	@SuppressWarnings("unchecked")
	public void getInformacoesAdicionais(ServiceContext serviceCtx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			// The JDBC wrapper comes from the facade and is closed on its own in the finally
			// block, after the session.
			jdbc = dwfEntity.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPARC");
			
			NativeSql nativeSQL = new NativeSql(jdbc);
			// The SQL is a resource next to this class. The loop below needs the columns GRUPO,
			// CODPROD, DESCRPROD, SITPROD, NUMUSUARIOS, DTEXPIRA and NUMCONTRATO.
			nativeSQL.loadSql(getClass(), "queLicencaInfosAdicionais.sql");
			nativeSQL.setNamedParameter("CODPARC", codParc);
			
			ResultSet rs = nativeSQL.executeQuery();
			
			// Holds one grupo element per group name. A group is added to the output the first
			// time it appears, so groups appear in their order of first appearance in the result
			// set.
			Map<String, Element> gruposMap = new HashMap<String, Element>();
			Element infosAdicionaisElem = new Element("infosAdicionais");
			Collection<BigDecimal> produtosRepetidos = new ArrayList<BigDecimal>();
			Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();
			// A set, so each contract number is passed only once to the company query.
			Set<BigDecimal> contratos = new HashSet<BigDecimal>();
			while (rs.next()) {
				String nomeGrupo = rs.getString("GRUPO");
		
				Element gruposElem = gruposMap.get(nomeGrupo);
				if (gruposElem == null) {
					gruposElem = new Element("grupo");
					XMLUtils.setAttibuteValue(gruposElem, "NOMEGRUPO", nomeGrupo);
					gruposMap.put(nomeGrupo, gruposElem);
					infosAdicionaisElem.addContent(gruposElem);
				}
				
				// Repeat detection spans all groups. If CODPROD 10 appears in three rows,
				// produtosRepetidos gets two entries and possuiProdutoRepetido becomes true.
				if (produtos.contains(rs.getBigDecimal("CODPROD"))) {
					produtosRepetidos.add(rs.getBigDecimal("CODPROD"));
				} else {
					produtos.add(rs.getBigDecimal("CODPROD"));
				}
				
				Element itemElem = new Element("info");
				XMLUtils.setAttibuteValue(itemElem, "CODPROD", rs.getBigDecimal("CODPROD"));
				XMLUtils.setAttibuteValue(itemElem, "DESCRPROD", rs.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(itemElem, "SITPROD", rs.getString("SITPROD"));
				XMLUtils.setAttibuteValue(itemElem, "NUMUSUARIOS", rs.getBigDecimal("NUMUSUARIOS"));
				XMLUtils.setAttibuteValue(itemElem, "DTEXPIRA", rs.getTimestamp("DTEXPIRA"));
				
				gruposElem.addContent(itemElem);
				contratos.add(rs.getBigDecimal("NUMCONTRATO"));
			}
			
			// The first result set is closed before the second query runs on the same wrapper.
			rs.close();
			XMLUtils.setAttibuteValue(infosAdicionaisElem, "possuiProdutoRepetido", !produtosRepetidos.isEmpty());

			NativeSql sqlEmpresas = new NativeSql(jdbc);
			
				// The SQL prefix is built before knowing whether any contracts exist. It runs only
				// inside the size check, so with no contracts no query runs and no empresas
				// element is added.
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
				if (contratos.size() > 0) {
					boolean virgula = false;
					// Adds one placeholder per contract, in the same order as its parameter.
					// Contracts {5, 7} give "IN ( ?, ? )" with 5 and 7 bound in the set's
					// iteration order.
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
						XMLUtils.addContentElement(empresa, "cnpjCpf", StringUtils.formataCgcCpf(rsEmpresas.getString("CNPJCPF")));
						empresasElem.addContent(empresa);
					}
					rsEmpresas.close();
					infosAdicionaisElem.addContent(empresasElem);
				}
			
			serviceCtx.getBodyElement().addContent(infosAdicionaisElem);
			
		} catch (Exception e) {
			// Unlike the other services, this one marks the container transaction rollback-only
			// before rethrowing.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}	
	
	@SuppressWarnings("unused")
	private String buildLicenseStream(Collection licensesCollection, ParceiroLocal parceiro, int codParc) throws Exception { 
		LicenseGroupInfo groupInfo;
		
		Map groupMap = new HashMap();
		
		ParceiroVOBasico parceiroVO = (ParceiroVOBasico) parceiro.getValueObjectByType(ParceiroVOBasico.class);
		LicenseVO licencaVO;

        Iterator ite;

        /* Create License stream */
		boolean temGrupo;

        ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);

        PrintWriter writer = new PrintWriter(bout);
        
        String nomeCliente = (String)parceiroVO.nomeparc.getData(); 
        // Inside the nome attribute, "&" is written as the entity "&amp;".
        nomeCliente = nomeCliente.replaceAll("&", "&amp;");
        
        // The version attribute comes from the versao.licenca.sas parameter.
        String versaoSAS = (String)ParameterAdapter.getParameter("versao.licenca.sas");
        writer.print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        writer.print("<cliente id=\"");
        writer.print(codParc);
        writer.print("\" nome=\"");
        writer.print(nomeCliente);
        writer.print("\" versao=\"");
        writer.print(versaoSAS);
        writer.print("\" >\n");

        // Sorts by the LicenseVO group field; the cast below requires the collection to be a List.
        ReflectSorter licenseSorter = new ReflectSorter(LicenseVO.class, "group", 1);
        
        licenseSorter.sort((List) licensesCollection);
        
        for (ite = licensesCollection.iterator(); ite.hasNext();) {

	        licencaVO = (LicenseVO) ite.next();

	        // A blank group becomes "Padrao", so temGrupo is true for every entry and each product
	        // gets a grupo attribute.
	        if (licencaVO.group == null || licencaVO.group.length()==0) {
		        licencaVO.group = "Padrao";
	        }
			temGrupo = (licencaVO.group != null && licencaVO.group.length()>0);
			
	        writer.print("   <produto id=\"");
	        writer.print(licencaVO.codProduto);
	        writer.print("\" nome=\"");
	        writer.print(licencaVO.descProduto);
	        
	        writer.print("\" licensas=\"");
	        writer.print(licencaVO.licensas);
	        
	        // The count is written before it is checked. A zero or negative count then throws, and
	        // the whole stream is dropped with it.
	        if (licencaVO.licensas<=0) {
		        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00751", new IllegalStateException("M\u00f3dulo '" + licencaVO.descProduto + "' sem quantidade de licen\u00e7as."));
	        }
	        
	        writer.print("\" expira=\"");	        	        
	
	        if (licencaVO.expires == null) {
		        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00752", new IllegalStateException("M\u00f3dulo '" + licencaVO.descProduto + "' sem data de expira\u00e7\u00e3o."));
	        }
	        
	        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
	        // Expiry is written as day/month/four-digit year. The null check above must come
	        // first, or format would fail on a null date.
	        writer.print(format.format(licencaVO.expires));

	        if (temGrupo) {
		        writer.print("\" grupo=\"");
		        writer.print(licencaVO.group);
				
	 			// The first license in a group sets that group's count and expiry, and later
	 			// members must match them. For example, if a group starts with 5 licenses and a
	 			// later member has 10, SVC_E00753 is thrown.
	 			groupInfo = (LicenseGroupInfo)groupMap.get(licencaVO.group);

				if (groupInfo==null) {
					groupInfo = new LicenseGroupInfo(licencaVO.expires, licencaVO.licensas, licencaVO.situacao);
					groupMap.put(licencaVO.group,groupInfo);
				} else {
					if (groupInfo.getLicensas()!=licencaVO.licensas) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00753", new IllegalStateException("M\u00f3dulos do grupo de licen\u00e7a '" + licencaVO.group + "' com quantidade de licen\u00e7as divergentes."));
					} else if (!groupInfo.getExpires().equals(licencaVO.expires)) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00754", new IllegalStateException("M\u00f3dulos do grupo de licen\u00e7a '" + licencaVO.group + "' com data de expira\u00e7\u00e3o diferentes."));
					}
				}	        	
	        }
	

	        writer.print("\" />\n");
	
	        
        }
        
        writer.print("</cliente>");

        // The writer is flushed so all text reaches the byte buffer before it is read back.
        writer.flush();
        writer.close();

        bout.flush();
        bout.close();

        // Printable Stream
        
        return new String(bout.toByteArray());
   
	}
	
	/**
	 * Marks the transaction rollback-only and then rethrows. This needs context to have been set
	 * by setSessionContext.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
