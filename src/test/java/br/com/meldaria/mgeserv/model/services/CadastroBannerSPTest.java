/*
 * Starts an in-memory FTP server with one user and four folders, and points the stored FTP
 * parameters at its port. Banners are then sent and FTP settings tested through the banner
 * service. Results are checked by listing the server's folders with nomes and by reading uploaded
 * files back from the fake file system. The server and the repository property live for the whole
 * class and are released in encerra.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The Meldaria banners (examples/banners.sql, images in examples/repositorio) go to a local FTP
 * server with their descriptors, in ORDEM order; the Jiva banner of the wrong size cancels its send;
 * the settings test uploads and removes a file, and reports a refused login.
 */
class CadastroBannerSPTest {

	private static FakeFtpServer ftp;
	/**
	 * Shared with the server, so the test can inspect uploaded files directly.
	 */
	private static UnixFakeFileSystem arquivos;

	@TempDir
	static Path dir;

	@BeforeAll
	static void servidores() throws Exception {
		arquivos = new UnixFakeFileSystem();
		// Creates the root and the three folders that nomes lists later.
		for (String pasta : new String[] { "/", "/banners", "/jiva", "/envio" }) {
			arquivos.add(new DirectoryEntry(pasta));
		}
		ftp = new FakeFtpServer();
		// Port 0 lets the server pick a free port, read afterwards with getServerControlPort.
		ftp.setServerControlPort(0);
		ftp.setFileSystem(arquivos);
		// The single account, banner with password senha, is rooted at /.
		ftp.addUserAccount(new UserAccount("banner", "senha", "/"));
		ftp.start();

		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j75;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.repository.dir", "examples/repositorio");
		Start.sql("examples/banners.sql");
		Path porta = dir.resolve("porta.sql");
		// The example data names port 2121. This update rewrites every banner FTP parameter to the
		// real port, and it goes through a file because Start.sql takes a path.
		Files.write(porta, ("UPDATE TSIPAR SET TEXTO = REPLACE(TEXTO, ':2121', ':" + ftp.getServerControlPort() + "') WHERE CHAVE LIKE 'mge.os.config.ftp.banner%';\n")
				.getBytes(StandardCharsets.UTF_8));
		Start.sql(porta.toString());
	}

	@AfterAll
	static void encerra() {
		ftp.stop();
		System.clearProperty("mgeserv.repository.dir");
	}

	private static ServiceContext call(String service, String exemplo) throws Exception {
		// The example requests also carry :2121, which is replaced the same way before sending.
		String texto = new String(Files.readAllBytes(Path.of("examples", exemplo)), StandardCharsets.UTF_8).replace(":2121", ":" + ftp.getServerControlPort());
		try (InputStream in = new java.io.ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8))) {
			return Start.callService(service, in);
		}
	}

	private static List<String> nomes(String pasta) {
		List<String> nomes = new ArrayList<String>();
		for (Object o : arquivos.listFiles(pasta)) {
			nomes.add(((FileSystemEntry) o).getName());
		}
		// sort(null) uses natural order, so the check does not depend on the order listFiles
		// returns.
		nomes.sort(null);
		return nomes;
	}

	@Test
	void enviaBannersETestaConfiguracoes() throws Exception {
		assertNull(call("CadastroBannerSP.sendDataBanner", "banner-enviar.xml").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("banner-evo.png", "banner-natal.png", "banner-promocao.png", "descriptor-login-skevo.xml", "descriptor-login-skw.xml"),
				nomes("/banners"));
		String descritor = new String(((FileEntry) arquivos.getEntry("/banners/descriptor-login-skw.xml")).createInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The descriptor lists the banners in ORDEM order, so natal comes before promocao.
		assertTrue(descritor.indexOf("banner-natal.png") < descritor.indexOf("banner-promocao.png"), descritor);
		assertTrue(descritor.contains("<tempo-segundos>8</tempo-segundos>"), descritor);

		ServiceContext jiva = call("CadastroBannerSP.sendDataBanner", "banner-enviar-jiva.xml");
		String erro = jiva.buildResponse((Throwable) jiva.getAttribute(Start.ERROR_ATTRIBUTE));
		// The size error fails the whole send, and /jiva is left empty.
		assertTrue(erro.contains("O banner \"banner-pequeno.png\" deve ter 640 x 340 pixels."), erro);
		assertEquals(List.of(), nomes("/jiva"));

		ServiceContext teste = call("CadastroBannerSP.testarConfiguracoes", "banner-testar.xml");
		// A successful test returns no mensagem attribute, and its test file does not remain in
		// /envio.
		assertNull(teste.getBodyElement().getAttributeValue("mensagem"));
		assertEquals(List.of(), nomes("/envio"));
		String recusa = call("CadastroBannerSP.testarConfiguracoes", "banner-testar-senha-errada.xml").getBodyElement().getAttributeValue("mensagem");
		// A wrong password comes back as the mensagem attribute of the body.
		assertTrue(recusa.contains("recusado"), recusa);
	}
}
