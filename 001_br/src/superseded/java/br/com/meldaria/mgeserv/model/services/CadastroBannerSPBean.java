/*
 * Publishes login banner records and their images to an FTP server. sendDataBanner loads every
 * record of one of two entities, chosen by the request's isSkw flag, and sorts them by ORDEM
 * through organizeDataBanner. It then hands them to uploadFiles, which resolves each record's
 * repository file, uploads each file's bytes and finally uploads an XML descriptor listing each
 * banner's url, resource name and display seconds. testarConfiguracoes checks an FTP configuration
 * by writing and deleting a probe file in each folder it is given. Failures in the FTP steps are
 * reported in the response's "mensagem" attribute instead of being thrown.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpConfigData;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.imageio.ImageIO;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class CadastroBannerSPBean extends BaseSPBean implements SessionBean {
	private SessionContext context;

	public void sendDataBanner(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			// isSkw picks the entity here; passed on, it also picks the FTP parameter, the
			// descriptor name and whether image dimensions are checked.
			final Boolean isSkw = XMLUtils.getAttributeAsBoolean(ctx.getRequestBody().getChild("param"), "isSkw");

			final String entityName = isSkw ? "BannerLogin" : "BannerLoginJiva";

			final FinderWrapper finder = new FinderWrapper(entityName, null);
			final Collection<DynamicVO> dataBanner = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// With no records only a message is returned, and no FTP connection is opened.
			if (dataBanner.isEmpty()) {
				ctx.getBodyElement().setAttribute("mensagem", "Não existem dados para enviar.");
			} else {
				// The cast needs the finder's collection to be a List at runtime, because
				// Collections.sort works on lists; the sorted order is the order used for uploads
				// and descriptor entries.
				this.organizeDataBanner((List) dataBanner);

				this.uploadFiles(dataBanner, ctx, isSkw);
			}
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a configuration string from the request's address, user, password and encryption
	 * flag, then connects with it. For each non-blank folder it uploads the text "teste" as
	 * testeConexao.txt and deletes it again through the folder path with slashes added. If both
	 * folders are blank, only the connection is tested.
	 */
	public void testarConfiguracoes(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			final String endereco = XMLUtils.getAttributeAsString(param, "endereco");
			final String usuarioFtp = XMLUtils.getAttributeAsString(param, "usuftp");
			final String senhaFtp = XMLUtils.getAttributeAsString(param, "senhaftp");
			final String pastaEnvio = XMLUtils.getAttributeAsString(param, "pastaEnvio");
			final String pastaBusca = XMLUtils.getAttributeAsString(param, "pastaBusca");
			final boolean criptografarSenha = XMLUtils.getAttributeAsBoolean(param, "criptografarSenha");

			FtpHelper ftpHelper = null;
			try {
				final String config = StringUtils.montaStringConfiguracoes(endereco, usuarioFtp, senhaFtp,
						criptografarSenha);
				final FtpConfigData ftpConfigData = new FtpConfigData(config);
				ftpHelper = FtpHelper.connect(ftpConfigData.getAdress(), ftpConfigData.getPort(),
						ftpConfigData.getUser(), ftpConfigData.getPassword(), true);
				final String pathName = "testeConexao.txt";
				if (StringUtils.getEmptyAsNull(pastaEnvio) != null) {
					ftpHelper.selectFolder(pastaEnvio);
					ftpHelper.uploadFile("teste", pathName);
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaEnvio) + pathName);
				}
				if (StringUtils.getEmptyAsNull(pastaBusca) != null) {
					ftpHelper.selectFolder(pastaBusca);
					ftpHelper.uploadFile("teste", pathName);
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaBusca) + pathName);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				ctx.getBodyElement().setAttribute("mensagem", e.getMessage());
			} finally {
				FtpHelper.close(ftpHelper);
			}
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs in two passes. The first pass validates every record and builds the descriptor, so a
	 * missing file or a wrong-sized image stops the upload before anything is sent. The second
	 * pass uploads the files. Every exception is caught and reported as "mensagem".
	 */
	private void uploadFiles(final Collection<DynamicVO> dataBanner, final ServiceContext ctx, final boolean isSkw) {

		// constroi o xml
		final Element dataBannerElem = new Element("login-urls");

		FtpHelper ftpHelper = null;
		try {
			// The connection is opened lazily on the first resource and is then reused for the
			// rest.
			boolean disconnected = true;
			final List<File> resources = new ArrayList<>();
			for (final DynamicVO dynamicVO : dataBanner) {
				// atualiza em resources o file de cada imagem
				final File fileFound = this.getFile(dynamicVO.asString("NOMEARQ"), dynamicVO);
				
				// Only the non-isSkw banners must be exactly 640 x 340.
				if (!isSkw) {
					this.checkImageSize(fileFound);
				}
				
				resources.add(fileFound);

				// adiciona o elemento no arquivo xml que contem os dados das imagens
                final Element dataElem = new Element("dado");
                XMLUtils.addContentElement(dataElem, "url", dynamicVO.asString("URL"));
                XMLUtils.addContentElement(dataElem, "recurso", fileFound.getName());
                XMLUtils.addContentElement(dataElem, "tempo-segundos", dynamicVO.asBigDecimal("TEMPO"));
				dataBannerElem.addContent(dataElem);
			}

			String parameterName = null;
			String fileName = null;

			// Each banner type has its own FTP configuration parameter and its own descriptor file
			// name on the server.
			if(isSkw) {
				parameterName = "mge.os.config.ftp.banner";
				fileName = "descriptor-login-skw.xml";
			} else {
				parameterName = "mge.os.config.ftp.banner.jiva";
				fileName = "descriptor-login-jivaw.xml";
			}

			// obtem um objeto com os dados de configuração do ftp
			for (final File resource : resources) {
				if (disconnected) {
					final String config = (String) MGECoreParameter.getParameter(parameterName);
					final FtpConfigData ftpConfigData = new FtpConfigData(config);
					ftpHelper = FtpHelper.connect(ftpConfigData.getAdress(), ftpConfigData.getPort(),
							ftpConfigData.getUser(), ftpConfigData.getPassword(), true);
					ftpHelper.selectFolder(ftpConfigData.getFolder());
					disconnected = false;
				}
				// The buffer is sized from the file length and filled byte by byte until read
				// returns -1.
				final byte[] resourceBytes = new byte[(int) resource.length()];
				int b;
				try (final InputStream input = new FileInputStream(resource)) {
					int i = 0;
					while ((b = input.read()) != -1) {
						resourceBytes[i++] = (byte) b;
					}
				}
				ftpHelper.uploadFile(resourceBytes, resource.getName());
			}
			// The descriptor goes last, into the same folder as the images, after all of them have
			// been uploaded.
			final XMLOutputter outputter = new XMLOutputter();
			final String dataXML = outputter.outputString(dataBannerElem);
			ftpHelper.uploadFile(dataXML, fileName);
		} catch (final Exception e) {
			e.printStackTrace();
			ctx.getBodyElement().setAttribute("mensagem", "Erro na conexão com o servidor.\n" + e.getMessage());
		} finally {
			FtpHelper.close(ftpHelper);
		}

	}
	
	/**
	 * Reads the image and rejects any other size with a message naming the file. For example, 640
	 * x 360 is rejected.
	 */
	private void checkImageSize(final File file) throws Exception {
		final BufferedImage originalImg = ImageIO.read(file);
		if (originalImg.getWidth() != 640 || originalImg.getHeight() != 340)
			throw new MGEModelException("Operação cancelada. O banner \"" + file.getName()
					+ "\" deve ter 640 x 340 pixels. Verifique as dimensões.");
	}

	/**
	 * Looks up the path through SWRepositoryUtils. A FileNotFoundException is rethrown with the
	 * record's NUARQUIVO and the path, so the user can tell which banner is missing.
	 */
	private File getFile(final String path, final DynamicVO dynamicVO) throws FileNotFoundException {
		File file = null;
		try {
			if(path.startsWith("Repo://")) {
				file = SWRepositoryUtils.getFile(path.substring(5));
			} else {
				file = SWRepositoryUtils.getFile(path);
			}
			
		} catch (final FileNotFoundException e) {
			throw new FileNotFoundException("Arquivo/Diretório \"" + dynamicVO.asBigDecimal("NUARQUIVO") + " - " + path
					+ "\" não foi encontrado no repositório.");
		}

		return file;
	}

	/**
	 * Sorts by ORDEM in ascending order. A null or zero ORDEM counts as Integer.MAX_VALUE, so
	 * those records go last. For example, orders 2, 0, 1 become 1, 2, 0. The sort is stable, so
	 * equal orders keep the finder's order.
	 */
	private void organizeDataBanner(final List dataBanner) {
		Collections.sort(dataBanner, new Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				final DynamicVO dyn1 = (DynamicVO) o1;
				final DynamicVO dyn2 = (DynamicVO) o2;

				int order1 = dyn1.asBigDecimalOrZero("ORDEM").intValue();
				int order2 = dyn2.asBigDecimalOrZero("ORDEM").intValue();

				if (order1 == 0) {
					order1 = Integer.MAX_VALUE;
				}
				if (order2 == 0) {
					order2 = Integer.MAX_VALUE;
				}

				return order1 - order2;
			}
		});
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
