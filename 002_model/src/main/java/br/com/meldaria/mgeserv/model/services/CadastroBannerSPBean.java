/*
 * Publishes login banners to an FTP server and checks FTP settings. sendDataBanner loads the
 * banner rows of one of two entities. prepareAndUploadFiles then sorts them by ORDEM, and
 * createLoginBannerResourceData resolves each image in the repository, checks its pixel size and
 * builds the XML descriptors. uploadFiles sends the images and descriptors over a single
 * connection. testarConfiguracoes runs separately: it connects with settings taken from the
 * request, then writes and deletes a test file.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.services.loginbanner.LoginBannerResourceData;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpConfigData;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.imageio.ImageIO;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class implements Session Bean interface
 * and provides specific application behaviour.
 */

public class CadastroBannerSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -6497070404469852327L;
	/**
	 * Standard banners must be exactly 640 x 340 pixels, while 1920 x 1080 is only a minimum for
	 * EVO banners; see checkImageSize.
	 */
	private static final int BANNER_WIDTH_SIZE = 640;
	private static final int BANNER_HEIGHT_SIZE = 340;
	private static final int BANNER_EVO_WIDTH_SIZE = 1920;
	private static final int BANNER_EVO_HEIGHT_SIZE = 1080;
	/**
	 * Parameter keys that hold the FTP connection string: one for the Jiva target and one for the
	 * Meldaria target, picked by isSkw.
	 */
	private static final String FTP_BANNER_JIVA_CONFIG = "mge.os.config.ftp.banner.jiva";
	private static final String FTP_BANNER_MELDARIA_CONFIG = "mge.os.config.ftp.banner";

	/**
	 * isSkw from the param child chooses the source entity (BannerLogin when true, BannerLoginJiva
	 * otherwise) and is carried on to choose the FTP parameter. An empty result only sets a
	 * mensagem attribute on the response and uploads nothing.
	 */
	public void sendDataBanner(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			Boolean isSkw = XMLUtils.getAttributeAsBoolean(ctx.getRequestBody().getChild("param"), "isSkw");
			String entityName = isSkw ? "BannerLogin" : "BannerLoginJiva";
			List<DynamicVO> dataBanner = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(entityName, null));
			if (dataBanner.isEmpty()) {
				ctx.getBodyElement().setAttribute("mensagem", "Não existem dados para enviar.");
			} else {
				prepareAndUploadFiles(dataBanner, isSkw);
			}
		}
		catch (java.lang.Exception e)
		{
			// Any failure, including the IllegalStateException from prepareAndUploadFiles, is
			// rethrown as MGEModelException; the session is closed in finally either way.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a connection string from endereco, usuftp and senhaftp, connects, and for each
	 * non-empty folder uploads and then deletes a small test file. Connection and write errors are
	 * not thrown: their message comes back in the mensagem attribute, so a response without
	 * mensagem means every step passed.
	 */
	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String endereco = XMLUtils.getAttributeAsString(param, "endereco");
			String usuarioFtp = XMLUtils.getAttributeAsString(param, "usuftp");
			String senhaFtp = XMLUtils.getAttributeAsString(param, "senhaftp");
			String pastaEnvio = XMLUtils.getAttributeAsString(param, "pastaEnvio");
			String pastaBusca = XMLUtils.getAttributeAsString(param, "pastaBusca");
			boolean criptografarSenha = XMLUtils.getAttributeAsBoolean(param, "criptografarSenha");

			FtpHelper ftpHelper = null;
			try {
				// The string is parsed back by FtpConfigData, in the same way createFtpConnection
				// parses the stored banner configuration.
				String config = StringUtils.montaStringConfiguracoes(endereco, usuarioFtp, senhaFtp, criptografarSenha);
				FtpConfigData ftpConfigData = new FtpConfigData(config);
				ftpHelper = FtpHelper.connect(ftpConfigData.getAdress(), ftpConfigData.getPort(), ftpConfigData.getUser(), ftpConfigData.getPassword(), true);
				String pathName = "testeConexao.txt";
				if (StringUtils.getEmptyAsNull(pastaEnvio) != null) {
					ftpHelper.selectFolder(pastaEnvio);
					ftpHelper.uploadFile("teste", pathName);
					// The upload uses only the file name after selectFolder, while the delete uses
					// the path built from the folder, so the test file is removed again.
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaEnvio) + pathName);
				}
				if (StringUtils.getEmptyAsNull(pastaBusca) != null) {
					ftpHelper.selectFolder(pastaBusca);
					ftpHelper.uploadFile("teste", pathName);
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaBusca) + pathName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ctx.getBodyElement().setAttribute("mensagem", e.getMessage());
			} finally {
				FtpHelper.close(ftpHelper);
			}

		}
		catch (java.lang.Exception e)
		{
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sorting comes first, so descriptor entries follow ORDEM. Building comes before upload, so
	 * every image is validated before any connection opens, and one bad image aborts the send with
	 * nothing uploaded.
	 */
	private void prepareAndUploadFiles(List<DynamicVO> dataBanner, boolean isSkw) {
		LoginBannerResourceData loginBannerResourceData;
		try {
			orderBannerList(dataBanner);
			loginBannerResourceData = createLoginBannerResourceData(dataBanner, isSkw);
			uploadFiles(loginBannerResourceData);
		} catch (Exception e) {
			// Every failure is rethrown as an IllegalStateException registered under SVC_E01534,
			// with the original exception as its cause and its message appended to the text.
			IllegalStateException uploadException = SKError.registry(TSLevel.ERROR, "SVC_E01534", new IllegalStateException("Não foi possível fazer upload dos arquivos: " + e.getMessage()));
			uploadException.initCause(e);
			throw uploadException;
		}
	}

	/**
	 * Uses one connection for the whole batch: image files first, then each descriptor XML only if
	 * createLoginBannerResourceData set it. The connection is closed in finally even if an upload
	 * fails midway.
	 */
	private void uploadFiles(LoginBannerResourceData loginBannerResourceData) throws Exception {
		FtpHelper ftpConnection = null;
		try {
			String ftpBannerConfig = (String) MGECoreParameter.getParameter(loginBannerResourceData.isSkw() ? FTP_BANNER_MELDARIA_CONFIG : FTP_BANNER_JIVA_CONFIG);
			ftpConnection = createFtpConnection(ftpBannerConfig);
			for (File resource : loginBannerResourceData.getBannerResources()) {
				doUploadFile(resource, ftpConnection);
			}
			if (loginBannerResourceData.getBannerDescriptorElem() != null) {
				doUploadFile(loginBannerResourceData.getBannerDescriptorName(), loginBannerResourceData.getBannerDescriptorElem(), ftpConnection);
			}
			if (loginBannerResourceData.getBannerEvoDescriptorElem() != null) {
				doUploadFile(loginBannerResourceData.getBannerEvoDescriptorName(), loginBannerResourceData.getBannerEvoDescriptorElem(), ftpConnection);
			}
		} finally {
			FtpHelper.close(ftpConnection);
		}
	}

	/**
	 * Serializes the descriptor with XMLOutputter's default format and uploads the text under
	 * fileName in the folder selected at connect time.
	 */
	private void doUploadFile(String fileName, Element content, FtpHelper ftpConnection)throws Exception {
		XMLOutputter outputter = new XMLOutputter();
		ftpConnection.uploadFile(outputter.outputString(content), fileName);
	}

	/**
	 * Reads the whole file into a buffer sized from file.length(), one byte per read call, and
	 * uploads it under the bare file name, so the repository directory structure is not kept on
	 * the server.
	 */
	private void doUploadFile(File file, FtpHelper ftpConnection)throws Exception {
		int b;
		int i = 0;
		byte[] resourceBytes = new byte[(int)file.length()];
		InputStream input = new FileInputStream(file);
		try {
			while((b = input.read()) != -1){
				resourceBytes[i++] = (byte)b;
			}
		} finally {
			input.close();
		}
		ftpConnection.uploadFile(resourceBytes, file.getName());
	}

	/**
	 * Builds two login-urls roots, one for standard and one for EVO banners. Each row's EVO flag
	 * chooses the root that gets its dado entry, while every image file joins the resource list. A
	 * root is attached only if it got an entry: three standard rows and no EVO rows yield only the
	 * standard descriptor, and uploadFiles then skips the EVO one.
	 */
	private LoginBannerResourceData createLoginBannerResourceData(Collection<DynamicVO> dataBanner, boolean isSkw) throws Exception {
		Element bannerDescriptorElem = new Element("login-urls");
		Element bannerEvoDescriptorElem = new Element("login-urls");
		LoginBannerResourceData loginBannerResourceData = new LoginBannerResourceData(isSkw);

		for (DynamicVO dynamicVO : dataBanner) {
			boolean isEvo = dynamicVO.asBoolean("EVO");
			File bannerImageFile = getFile(dynamicVO.asString("NOMEARQ"), dynamicVO);
			checkImageSize(bannerImageFile, isEvo, isSkw);
			loginBannerResourceData.addBannerResource(bannerImageFile);
			if (isEvo) {
				bannerEvoDescriptorElem.addContent(createBannerDataElem(dynamicVO, bannerImageFile.getName()));
			} else {
				bannerDescriptorElem.addContent(createBannerDataElem(dynamicVO, bannerImageFile.getName()));
			}
		}

		if (!bannerDescriptorElem.getChildren().isEmpty()) {
			loginBannerResourceData.setBannerDescriptorElem(bannerDescriptorElem);
		}
		if (!bannerEvoDescriptorElem.getChildren().isEmpty()) {
			loginBannerResourceData.setBannerEvoDescriptorElem(bannerEvoDescriptorElem);
		}
		return loginBannerResourceData;
	}

	/**
	 * Parses the configuration into address, port, user, password and folder, connects, and
	 * selects that folder so later uploads can use bare file names.
	 */
	private FtpHelper createFtpConnection(String ftpConfig) throws Exception {
		FtpConfigData ftpConfigData = new FtpConfigData(ftpConfig);
		FtpHelper ftpHelper = FtpHelper.connect(ftpConfigData.getAdress(), ftpConfigData.getPort(), ftpConfigData.getUser(), ftpConfigData.getPassword(), true);
		ftpHelper.selectFolder(ftpConfigData.getFolder());
		return ftpHelper;
	}

	/**
	 * recurso holds the uploaded image's file name, so each entry points to a file sent in the
	 * same batch.
	 */
	private Element createBannerDataElem(DynamicVO dynamicVO, String fileName) {
		Element dataElem = new Element("dado");
		XMLUtils.addContentElement(dataElem, "url", dynamicVO.asString("URL"));
		XMLUtils.addContentElement(dataElem, "recurso", fileName);
		XMLUtils.addContentElement(dataElem, "tempo-segundos", dynamicVO.asBigDecimal("TEMPO"));
		return dataElem;
	}

	/**
	 * EVO images pass at or above 1920 x 1080, so 2560 x 1440 is accepted and 1920 x 1000 is
	 * rejected. Standard images must be exactly 640 x 340, so 641 x 340 is rejected. Each kind of
	 * failure is registered under its own error code.
	 */
	private void checkImageSize(File file, boolean isEvo, boolean isSkw) throws Exception {
		BufferedImage originalImg = ImageIO.read(file);
		if (isEvo) {
			if (originalImg.getWidth() < BANNER_EVO_WIDTH_SIZE || originalImg.getHeight() < BANNER_EVO_HEIGHT_SIZE) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E01535", new MGEModelException("Operação cancelada. O banner \"" + file.getName() + "\" deve ter " + BANNER_EVO_WIDTH_SIZE +
						" x " + BANNER_EVO_HEIGHT_SIZE + " pixels. Verifique as dimensões."));
			}
		} else if (originalImg.getWidth() != BANNER_WIDTH_SIZE || originalImg.getHeight() != BANNER_HEIGHT_SIZE) {
			MGEModelException exception = SKError.registry(TSLevel.ERROR, "SVC_E00351", new MGEModelException("Operação cancelada. O banner \"" + file.getName() + "\" deve ter " + BANNER_WIDTH_SIZE +
					" x " + BANNER_HEIGHT_SIZE + " pixels. Verifique as dimensões."));
			throw exception;
		}
	}
	
	private File getFile(String path, DynamicVO dynamicVO) throws FileNotFoundException {
		File file = null;
	    try {
	      if (path.startsWith("Repo://")) {
	        file = SWRepositoryUtils.getFile(path.substring("Repo://".length()));
	      } else {
	        file = SWRepositoryUtils.getFile(path);
	      }
	      return file;
	    } catch (FileNotFoundException e) {
	    	throw SKError.registry(TSLevel.ERROR, "SVC_E00352", new java.io.FileNotFoundException("Arquivo/Diretório \"" + dynamicVO.asBigDecimal("NUARQUIVO") + " - " + path + "\" não foi encontrado no repositório."));
	    }
	  }

	
	  /**
	   * Sorts in place by ORDEM ascending, treating a missing or zero ORDEM as the largest value
	   * so those rows go last: orders 2, 0 and 1 come out as 1, 2, 0. Collections.sort is stable,
	   * so rows with equal ORDEM keep the finder's order.
	   */
	  private void orderBannerList(List dataBanner) {
	    Collections.sort(dataBanner, new Comparator()
	    {	
	      public int compare(Object o1, Object o2)
	      {
	        DynamicVO dyn1 = (DynamicVO)o1;
	        DynamicVO dyn2 = (DynamicVO)o2;
	        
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

	/**
	 * Lifecycle callbacks are empty because this class holds no instance fields of its own.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
