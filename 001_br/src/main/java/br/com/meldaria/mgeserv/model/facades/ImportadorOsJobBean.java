/*
 * Imports service orders from XML files in a configured folder each time the scheduler calls
 * onSchedule, and does nothing unless the importer parameter is on. Every file named like os_*.xml
 * is first parsed and checked into an ImportInfo, and a file that fails those checks is moved to
 * the "erros" subfolder with a message. The valid entries are then imported one by one, each in
 * its own transaction, through a remote OrdemServicoSF bean created with the guest user's
 * AuthenticationInfo. A file is moved to "processados" only when its order was created. The
 * collected messages are finally queued as one email through addMailToQueue, which opens its own
 * session.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FluxoOSHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The only field is the context passed to setSessionContext; all other run state lives in locals
 * of onSchedule, so separate runs share nothing.
 */
public abstract class ImportadorOsJobBean implements SessionBean {

	// O nome dos arquivos XMl devem contemplar esse padrao de expressao regular.
	// Ex. os_0001.xml
	private final static String PATTERN_FILE_OS = "os_.*\\.xml";

	private SessionContext ctx;

	/**
	 * Works in two passes over one JapeSession: it validates every file, then imports the valid
	 * ones. Mailing and rethrowing happen after the session is closed, so a failure during import
	 * still produces the notification.
	 */
	public void onSchedule() throws Exception {
		// Esse job deve validar o parâmetro MGECoreParameter.getParameter("os.ativa.importador.os")
		// Se for false, volta imediatamente
		Boolean importadorAtivado = (Boolean) MGECoreParameter.getParameter("os.ativa.importador.os");
		// A false value ends the run before any session is opened or any mail is queued.
		if (!importadorAtivado)
			return;

		String email = (String) MGECoreParameter.getParameter("os.email.notificacao.importacao.os");
		// Messages in the form "file:reason" from both passes; they are sent together in one mail
		// at the end, not one per file.
		Collection<String> errors = new ArrayList<String>();
		JapeSession.SessionHandle hnd = null;
		// Holds a failure that is not a configuration problem so it can be rethrown only after the
		// session is closed and the error mail is queued.
		Exception falha = null;

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setReuseJDBCConnection(false);

			String nomePastaImporacao = (String) MGECoreParameter.getParameter("os.pasta.importacao.os");
			nomePastaImporacao = StringUtils.getEmptyAsNull(nomePastaImporacao);
			// getEmptyAsNull turns a blank parameter into null, so an empty setting and a missing
			// one both abort here.
			if (nomePastaImporacao == null)
				throw new ImportException("\n\nO parâmetro de pasta para monitoramento da importação: 'PASTAIMPOS', não foi informada no sistema.\n");

			File pastaImportacao = new File(nomePastaImporacao);
			if (!pastaImportacao.exists())
				throw new ImportException(String.format("A pasta '%s' informada no parâmetro não existe.", pastaImportacao.toString()));

			if (!pastaImportacao.isDirectory())
				throw new ImportException(String.format("A pasta '%s' informada no parâmetro não é um diretório.", pastaImportacao.toString()));

			// Both subfolders are created on the first run; exists() is checked first so that an
			// existing folder is not taken for a failed mkdir.
			File processedFiles = new File(pastaImportacao, "processados");
			if (!processedFiles.exists() && !processedFiles.mkdir())
				throw new ImportException(String.format("Não foi possível cirar a pasta de arquivos processados '%s'", processedFiles.toString()));

			File errorFiles = new File(pastaImportacao, "erros");
			if (!errorFiles.exists() && !errorFiles.mkdir())
				throw new ImportException(String.format("Não foi possível cirar a pasta de arquivos com erro na importação '%s'", errorFiles.toString()));

			// Covers a plain file that already has the subfolder's name: exists() was true, so
			// mkdir was skipped.
			if (!processedFiles.isDirectory())
				throw new ImportException(String.format("A pasta de arquivos processados '%s' não é um diretório.", processedFiles.toString()));

			if (!errorFiles.isDirectory())
				throw new ImportException(String.format("A pasta de erros '%s' não é um diretório.", errorFiles.toString()));

			// Obter todos os parâmetros necessários
			ParamOs paramOs = new ParamOs();
			// Read once per run and applied to every order imported below.
			paramOs.codExecutante = (BigDecimal) MGECoreParameter.getParameter("os.cod.executante.importacao.os");
			paramOs.codResponsavel = (BigDecimal) MGECoreParameter.getParameter("os.cod.responsavel.importacao.os");
			paramOs.codAtendente = (BigDecimal) MGECoreParameter.getParameter("os.cod.atendente.importacao.os");
			paramOs.codMotivo = (BigDecimal) MGECoreParameter.getParameter("os.cod.motivo.importacao.os");
			paramOs.codStatus = (BigDecimal) MGECoreParameter.getParameter("os.cod.status.importacao.os");

			// One builder is reused for all files in the run.
			SAXBuilder saxBuilder = new SAXBuilder();
			// Impede a resolução de entidades externas nos arquivos importados
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Only direct children whose names match XmlOsFileFilter are listed, so files already
			// moved into "processados" or "erros" are not read again.
			File[] xmlFiles = pastaImportacao.listFiles(new XmlOsFileFilter());
			Collection<ImportInfo> osList = new ArrayList<ImportInfo>();

			for (int i = 0; i < xmlFiles.length; i++) {
				File xmlFile = xmlFiles[i];
				// A rejected file keeps its name inside "erros".
				File errorFile = new File(errorFiles, xmlFile.getName());

				try {
					String conteudoEmail = null;
					Document doc = null;
					// The stream is closed in the finally of the parse step, so the handle is
					// released before the file is renamed below.
					InputStream xmlInput = new FileInputStream(xmlFile);
					
					
					try {
						doc = saxBuilder.build(xmlInput);
					} catch (Exception e) {
						// Only the parser's message is kept; the outer catch records it together
						// with the file path.
						throw new Exception("Erro ao parsear XML:" + e.getMessage());
					} finally {
						closeStream(xmlInput);
					}
					Element rootElem = doc.getRootElement();

					// The checks run in a fixed order, and the first one that fails sets
					// conteudoEmail, so a file gets at most one validation message. For example,
					// Operacao "fechar" gives the unsupported-operation message without looking at
					// any other element.
					Element operacaoElem = rootElem.getChild("Operacao");
					if (operacaoElem != null) {
						String operacao = operacaoElem.getText();
						// somente OS DE ABERTURA
						if ("abrir".equalsIgnoreCase(operacao)) {
							Element equipamentoElem = rootElem.getChild("Equipamento");
							String equipamento = StringUtils.getEmptyAsNull(equipamentoElem.getText());
							if (equipamento != null) {
								Element codReqElem = rootElem.getChild("CodiRequ");
								// CodiRequ is required, but CodiRequPendFina below is optional and
								// a null from it is kept.
								BigDecimal codReq = XMLUtils.getContentAsBigDecimal(codReqElem);
								if (codReq != null) {
									Element codReqPendFinElem = rootElem.getChild("CodiRequPendFina");
									BigDecimal codReqPendFin = XMLUtils.getContentAsBigDecimal(codReqPendFinElem);

									Element descricaoElem = rootElem.getChild("Descricao");
									String descricao = StringUtils.getEmptyAsNull(descricaoElem.getText());
									if (descricao != null) {
										// Carries everything importarOs needs, including the file
										// itself so it can be moved after the import.
										ImportInfo imp = new ImportInfo();
										imp.codReq = codReq;
										imp.codReqPendFinanceira = codReqPendFin;
										imp.equipamento = equipamento;
										imp.descricao = descricao;
										imp.xmlFile = xmlFile;
										
										// CodiPostTrab is optional: a zero value leaves
										// codiPostTrab null, and a NumberFormatException while
										// reading it also leaves it null instead of rejecting the
										// file.
										try {
											Element usuElem = rootElem.getChild("CodiPostTrab");
											BigDecimal codUsu = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(usuElem));
											if(codUsu.intValue() != 0) {
												imp.codiPostTrab = codUsu;
											}
										} catch (NumberFormatException e) {
											imp.codiPostTrab = null;
										}
										
										
										String numOsCliente = null;
										String nameFileXml = xmlFile.getName();
									
										// The client order number is every digit of the file name,
										// kept as a string so leading zeros survive: "os_0001.xml"
										// gives "0001", and "os_12_v2.xml" gives "122".
										numOsCliente = nameFileXml.replaceAll("\\D","");
										
										imp.numOSCliente = numOsCliente;
										osList.add(imp);
									} else {
										conteudoEmail = "A descrição não foi informada. Este campo é obrigatório ao incluir a OS";
									}
								} else {
									conteudoEmail = "O código da requisição não foi informado. Este campo é obrigatório ao incluir a OS. Elemento 'CodiRequ' do xml";
								}
							} else {
								conteudoEmail = "O Elemento 'Equipamento' do xml não contem dados";
							}
						} else {
							conteudoEmail = "Operação '" + operacao + "' não suportada. Somente a operação 'abrir' é importada";
						}
					} else {
						conteudoEmail = "Elemento 'Operacao' não existe no arquivo";
					}

					// A failed file is recorded and moved to "erros"; if the rename fails, this is
					// only logged and the file is rejected again on the next run.
					if (conteudoEmail != null) {
						errors.add(xmlFile.getName() + ":" + conteudoEmail);

						if (!xmlFile.renameTo(errorFile)) {
							System.out.println("Não foi possível renomear o arquivo: " + xmlFile + " para: " + errorFile);
						}
					}
				} catch (Exception e) {
					// Uses the full path here, while the validation messages above use only the
					// file name.
					errors.add(xmlFile.toString() + ":" + e.getMessage());

					if (!xmlFile.renameTo(errorFile)) {
						System.out.println("Não foi possível renomear o arquivo: " + xmlFile + " para: " + errorFile);
					}
				}
			}

			// getAuthInfo runs only when at least one file passed validation; if it throws, the
			// exception leaves this try and is kept in falha.
			if (!osList.isEmpty()) {
				AuthenticationInfo authInfo = getAuthInfo();
				Iterator<ImportInfo> iterator = osList.iterator();

				while (iterator.hasNext()) {
					ImportInfo importInfo = iterator.next();

					Transaction tx = null;
					try {
						// One transaction per order, so a failure rolls back only that order and
						// the remaining files are still imported.
						tx = hnd.beginTransaction();

						importarOs(importInfo, paramOs, authInfo);

						File processedFile = new File(processedFiles, importInfo.xmlFile.getName());

						// The commit depends on moving the file to "processados". If the rename
						// fails, the order is rolled back and the file stays in the import folder
						// to be read again, so the database never holds an order whose file is
						// still waiting for import.
						if (importInfo.xmlFile.renameTo(processedFile))
							tx.commit();
						else {
							tx.rollback();
							errors.add(importInfo.xmlFile.getName() + ":" + String.format("Erro ao renomear arquivo para '%s'\nA OS não foi importada.", processedFile.toString()));
						}
					} catch (Throwable e) {
						if (tx != null)
							tx.rollback();

						try {
							errors.add(importInfo.xmlFile.getName() + ": " + e.getMessage());

							File errorFile = new File(errorFiles, importInfo.xmlFile.getName());
							if (!importInfo.xmlFile.renameTo(errorFile)) {
								System.out.println("Não foi possível renomear o arquivo: " + importInfo.xmlFile + " para: " + errorFile);
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (ImportException ie) {
			// Configuration problems abort the whole run and are mailed. Any other exception is
			// passed to MGEModelException.throwMe after the collected messages are mailed.
			addMailToQueue(email, "Erro na importação de OS", ie.getMessage());
		} catch (Exception e) {
			// Kept rather than thrown so the finally closes the session and the collected messages
			// are mailed first.
			falha = e;
		} finally {
			// The session can be closed before mailing because addMailToQueue opens its own.
			JapeSession.close(hnd);
		}

		try {
			if (!errors.isEmpty()) {
				StringBuilder emailBuf = new StringBuilder();
				// The header wording follows the count: one message gets the singular header, two
				// or more get the plural.
				if (errors.size() > 1)
					emailBuf.append("Erros ao importar arquivos xmls:");
				else
					emailBuf.append("Erro ao importar arquivo xml:");

				Iterator<String> iterator = errors.iterator();

				while (iterator.hasNext()) {
					String msgErro = iterator.next();

					// Each message is preceded by a newline and followed by a blank line; two
					// errors a:x and b:y give header + "\na:x\n\n\nb:y\n\n".
					emailBuf.append('\n');
					emailBuf.append(msgErro);
					emailBuf.append('\n');
					emailBuf.append('\n');
				}

				addMailToQueue(email, "Erros na importação de OS", emailBuf.toString());
			}
		} catch (Exception e) {
			// addMailToQueue already catches its own exceptions, so this guard in practice covers
			// building the text.
			MGEModelException.throwMe(e);
		}

		// The held failure is passed on only after the summary mail has been queued.
		if (falha != null)
			MGEModelException.throwMe(falha);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Inserts a pending row into MSDFilaMensagem in its own session and transaction, so it works
	 * after the caller's session is closed. Exceptions are rolled back and printed rather than
	 * thrown, so a notification problem does not replace the import outcome.
	 */
	private void addMailToQueue(String email, String assunto, String msg) {
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			// The row gets contact zero, no message code, status "Pendente", send type "E" and at
			// most 3 send attempts.
			filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));

			// msg must not be null, because toCharArray is called on it.
			filaVO.setMENSAGEM(msg.toCharArray());
			filaVO.setASSUNTO(assunto);
			filaVO.setEMAIL(email);
			dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				try {
					tx.rollback();
				} catch (Exception ex) {
				}
			}
			System.out.println("Nao foi possivel enviar email de notificacao do erro abaixo");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Errors on close are ignored, since the stream was only read.
	 */
	private void closeStream(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds credentials for the guest user named by the "core.usuario.convidado" parameter, using
	 * the first matching Usuario row. The id is the String hashCode of
	 * "currentTimeMillis:CODUSU:this.hashCode()".
	 */
	private AuthenticationInfo getAuthInfo() throws Exception {
		BigDecimal codUsuConvidado = (BigDecimal) MGECoreParameter.getParameter("core.usuario.convidado");
		if (codUsuConvidado == null)
			throw new Exception("O parametro 'CODUSUVISITA' (Código usuário convidado) deve ser informado nas configurações do sitema.");

		Collection usuarios = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODUSU = ?", new Object[] { codUsuConvidado }));
		if (usuarios.isEmpty())
			throw new IllegalArgumentException("Não foi possível encontrar o usuário convidado de código '" + codUsuConvidado + "'.");

		DynamicVO vo = (DynamicVO) usuarios.iterator().next();
		UsuarioVO usuarioVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);

		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.getCODUSU()).append(':').append(this.hashCode());

		return new AuthenticationInfo(usuarioVO.getNOMEUSU(), usuarioVO.getCODUSU(), usuarioVO.getCODGRUPO(), new Integer(authID.toString().hashCode()));
	}

	/**
	 * Creates one service order, a header plus one item, for an ImportInfo. The contract is found
	 * by equipment and the product comes from the contract's Natureza. The remote bean is removed
	 * in finally whether or not the creation succeeds, and any exception makes onSchedule roll
	 * back and move the file to "erros".
	 */
	private void importarOs(ImportInfo importInfo, ParamOs paramOs, AuthenticationInfo authInfo) throws Exception {
		OrdemServicoSF ordemServicoSF = null;

		try {
			ordemServicoSF = initOrdemServicoSF(authInfo);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// The match is case-insensitive on both sides; if several contracts share one
			// equipment, the first one returned is used.
			Collection contratos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contrato", "upper(this.EQUIPAMENTO) = ?", new Object[] { importInfo.equipamento.toUpperCase() }));
			if (contratos.isEmpty())
				throw new Exception("Não voi possível encontrar o contrato pelo equipamento '" + importInfo.equipamento + "'");

			DynamicVO voContrato = (DynamicVO) contratos.iterator().next();
			BigDecimal numContrato = (BigDecimal) voContrato.getProperty("NUMCONTRATO");

			DynamicVO voNat = (DynamicVO) voContrato.getProperty("Natureza");
			if (voNat == null)
				throw new Exception("O contrato: " + numContrato + " não existe ligação com natureza");
			BigDecimal codProduto = null;
			try {
				// Any failure reading AD_CODPROD is reported as the extra field being absent from
				// Natureza.
				codProduto = (BigDecimal) voNat.getProperty("AD_CODPROD");
			} catch (Exception e) {
				throw new Exception("Não existe o campo adicional AD_CODPROD na Natureza");
			}

			if (codProduto == null)
				throw new Exception("Código do produto não informado na Natureza ligada ao contrato");

			CabecalhoVO cabVO = new CabecalhoVO();
			cabVO.codatend.setData(paramOs.codAtendente);
			cabVO.codusuresp.setData(paramOs.codResponsavel);
			cabVO.numcontrato.setData(numContrato);
			cabVO.codparc.setData(voContrato.getProperty("CODPARC"));
			cabVO.codcontato.setData(voContrato.getProperty("CODCONTATO"));
			
			// One timestamp is used for the call time, the header forecast and the item forecast,
			// so all three are equal.
			Timestamp now = new Timestamp (System.currentTimeMillis());
			cabVO.dhchamada.setData(now);
			cabVO.dtprevista.setData(now);

			cabVO.situacao.setData("P");
			cabVO.possuiSla.setData("N");
			cabVO.descricao.setData(importInfo.descricao);
			cabVO.numOsCliente.setData(importInfo.numOSCliente);
			cabVO.codCos.setData(paramOs.codStatus);
			
			BigDecimal codServico = null; 
			// The pending-financial requisition code, when present, replaces CodiRequ as the
			// service code: CodiRequ 10 with CodiRequPendFina 20 gives service 20.
			if(importInfo.codReqPendFinanceira != null) {
				codServico = importInfo.codReqPendFinanceira;
			}else {
				codServico = importInfo.codReq;
			}
			
			ItemVO itemVO = new ItemVO();
			itemVO.codserv.setData(codServico);
			itemVO.codprod.setData(codProduto);			
			BigDecimal codUsuIte = null;
			// Candidate executor: the XML's CodiPostTrab when it is not zero, otherwise the
			// configured executor. The activity check below may still replace it.
			if(importInfo.codiPostTrab != null && importInfo.codiPostTrab.intValue() != 0 ) {				
				codUsuIte =  importInfo.codiPostTrab;
			}else {
				codUsuIte = paramOs.codExecutante;
			}
			
			// When the service has a first flow activity, the candidate must be one of that
			// activity's executors, or else the first listed executor replaces it. Example with
			// candidate 7: executors 3 and 5 give 3; executors 5 and 7 keep 7; no executors keep
			// 7.
			FluxoOSHelper.Atividade atividade = FluxoOSHelper.getPrimeiraAtividade(codServico);
			if (atividade != null) {
				FinderWrapper finder = new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?", new Object[] { atividade.getCodProd(), atividade.getVariacao(), atividade.getCodServ(), atividade.getSequencia() });
				Collection<DynamicVO> executantes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				boolean executanteEstaNaAtividade = false;
				for (DynamicVO executante : executantes) {
					BigDecimal codUsuAtiv = (BigDecimal) executante.getProperty("CODUSU");
					
					// compareTo ignores scale, so 5 and 5.0 count as the same user here.
					if (codUsuIte != null && codUsuAtiv.compareTo(codUsuIte) == 0) {
						executanteEstaNaAtividade = true;
						break;
					}
				}
				
				if (executanteEstaNaAtividade == false && !executantes.isEmpty()) {
					DynamicVO executante = executantes.iterator().next();
					codUsuIte = (BigDecimal) executante.getProperty("CODUSU");
				}
			}

			itemVO.codusu.setData(codUsuIte);
			itemVO.dhprevista.setData(now);
			itemVO.codocoros.setData(paramOs.codMotivo);
			itemVO.codSit.setData(BigDecimalUtil.ZERO_VALUE);

			ordemServicoSF.incluirOrdemDeServico(cabVO, itemVO);
		} finally {
			if (ordemServicoSF != null) {
				ordemServicoSF.remove();
			}
		}
	}

	/**
	 * Looks up the remote home under "ejb/OrdemServicoSFRemote" and creates a new bean for each
	 * order with the guest credentials; importarOs removes it afterwards.
	 */
	private OrdemServicoSF initOrdemServicoSF(AuthenticationInfo authInfo) throws Exception {
		OrdemServicoSFHome home = (OrdemServicoSFHome) ServiceLocator.getHome("ejb/OrdemServicoSFRemote", OrdemServicoSFHome.class);
		return home.create(authInfo);
	}

	/**
	 * Per-file data built in the validation pass and used by importarOs; codReqPendFinanceira and
	 * codiPostTrab may be null.
	 */
	private static class ImportInfo {
		private BigDecimal codReq;
		private BigDecimal codReqPendFinanceira;
		private File xmlFile;
		private String descricao;
		private String equipamento;
		private String numOSCliente;
		private BigDecimal codiPostTrab;
	}

	/**
	 * Codes from system parameters used on every order: attendant and responsible on the header,
	 * status as codCos, the fallback executor and the reason as the item's codocoros.
	 */
	private static class ParamOs {
		public BigDecimal codAtendente;
		public BigDecimal codResponsavel;
		private BigDecimal codExecutante;
		private BigDecimal codMotivo;
		private BigDecimal codStatus;
	}

	/**
	 * The name is lowercased before matching, so "OS_0001.XML" is accepted, and find() matches
	 * anywhere in the name, so "x_os_1.xml" is accepted too.
	 */
	private static class XmlOsFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			Pattern p = Pattern.compile(PATTERN_FILE_OS);
			String fileName = pathname.getName().toLowerCase();
			Matcher m = p.matcher(fileName);
			return m.find();
		}
	}

	/**
	 * Marks configuration problems that abort the whole run; onSchedule mails these at once
	 * instead of adding them to the per-file messages.
	 */
	private class ImportException extends Exception {
		ImportException(String e) {
			super(e);
		}
	}
}
