package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.mgeserv.model.utils.Pop3Service;
import br.com.meldaria.platform.Start;

/**
 * The lab's status and result files arrive as attachments in the POP3 mailbox of a
 * local mail server (POP3 110 and SMTP 25 on this machine, the ports the code uses). The status
 * job applies the statuses to the collected samples; the result job writes one report per sample
 * with one item per compound ("<0,05" is 0.05 below the limit, "ver laudo" an observation); an
 * unknown project or compound undoes the run and mails the error to the support address; each
 * run with samples is mailed to the project's coordinator.
 * The mail server's own mail library uses the same implementation packages as the one the module
 * is built on, so it runs in a class loader of its own.
 */
class ImportacaoLaboratorioJobsTest {

	private static Object greenMail;

	@BeforeAll
	static void servidor() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j81;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/laboratorio.sql");
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.contains("greenmail") || entry.contains("jakarta") || entry.contains("slf4j")) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
		Object setups = Array.newInstance(setupClass, 2);
		Array.set(setups, 0, setupClass.getConstructor(int.class, String.class, String.class).newInstance(110, "127.0.0.1", "pop3"));
		Array.set(setups, 1, setupClass.getConstructor(int.class, String.class, String.class).newInstance(25, "127.0.0.1", "smtp"));
		// the server's threads look their mail providers up through the context class loader
		ClassLoader anterior = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setups.getClass()).newInstance(setups);
			greenMail.getClass().getMethod("start").invoke(greenMail);
		} finally {
			Thread.currentThread().setContextClassLoader(anterior);
		}
		greenMail.getClass().getMethod("setUser", String.class, String.class, String.class).invoke(greenMail, "lab@localhost", "lab", "senha");
	}

	@AfterAll
	static void para() throws Exception {
		if (greenMail != null) {
			greenMail.getClass().getMethod("stop").invoke(greenMail);
		}
	}

	/** The lab mails the file to the mailbox the jobs read. */
	private static void enviaArquivo(String nome) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		MimeMessage m = new MimeMessage(Session.getInstance(props));
		m.setFrom(new InternetAddress("laboratorio@example.com"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("lab@localhost"));
		m.setSubject("Arquivo " + nome);
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText("Segue arquivo.");
		mp.addBodyPart(texto);
		MimeBodyPart anexo = new MimeBodyPart();
		anexo.setFileName(nome);
		anexo.setContent(new String(Files.readAllBytes(Paths.get("examples/laboratorio", nome)), StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
		mp.addBodyPart(anexo);
		m.setContent(mp);
		Transport.send(m);
	}

	/** Subjects of the messages the server received for the address. */
	private static List<String> recebidas(String endereco) throws Exception {
		List<String> assuntos = new ArrayList<String>();
		Object[] mensagens = (Object[]) greenMail.getClass().getMethod("getReceivedMessages").invoke(greenMail);
		for (Object m : mensagens) {
			Object[] para = (Object[]) m.getClass().getMethod("getAllRecipients").invoke(m);
			if (para != null && para.length > 0 && endereco.equals(para[0].toString())) {
				assuntos.add((String) m.getClass().getMethod("getSubject").invoke(m));
			}
		}
		return assuntos;
	}

	/** Messages left in the jobs' mailbox. */
	private static int naCaixa() throws Exception {
		Store pop3 = Session.getInstance(new Properties()).getStore("pop3");
		pop3.connect("127.0.0.1", 110, "lab", "senha");
		try {
			Folder inbox = pop3.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			int total = inbox.getMessageCount();
			inbox.close(false);
			return total;
		} finally {
			pop3.close();
		}
	}

	private static void job(String nome) throws Exception {
		assertEquals(0, Start.job(nome, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));
	}

	@Test
	void agendaPeloParametroBrain() throws Exception {
		for (String job : new String[] { "ImportacaoStatusJobLocal", "ImportacaoResultadoJobLocal" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(0, Start.run(new String[] { "home", job, "create", "--", "getScheduleConfig" }, new PrintStream(out, true, "UTF-8"),
					new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));
			assertTrue(out.toString("UTF-8").contains("* * * * *"), out.toString("UTF-8"));
		}
	}

	@Test
	void statusDesfeitoFicaNaCaixa() throws Exception {
		greenMail.getClass().getMethod("purgeEmailFromAllMailboxes").invoke(greenMail);
		try {
			// unknown project: the run is undone, so the file stays in the mailbox for a later run
			enviaArquivo("brain_status_02.xml");
			job("ImportacaoStatusJob");
			assertEquals(1, naCaixa());
		} finally {
			greenMail.getClass().getMethod("purgeEmailFromAllMailboxes").invoke(greenMail);
		}
	}

	@Test
	void statusEResultadosPorEmail() throws Exception {
		enviaArquivo("brain_status_01.xml");
		enviaArquivo("brain_resultado_01.xml");
		job("ImportacaoStatusJob");
		List<Map<String, Object>> coletas = consulta("SELECT IDAMOSTRA, STATUSREC, OBSREC FROM TAPCAM ORDER BY NUAMOSTRA");
		assertEquals("C", coletas.get(0).get("STATUSREC"));
		assertEquals("Recebida em bom estado", coletas.get(0).get("OBSREC"));
		assertEquals("N", coletas.get(1).get("STATUSREC"));
		assertEquals("Frasco quebrado", coletas.get(1).get("OBSREC"));
		assertEquals(0, consulta("SELECT 1 FROM TAPSAM").size());

		job("ImportacaoResultadoJob");
		List<Map<String, Object>> itens = consulta("SELECT CLC.SIGLA, ILL.RESULTADO, ILL.DESCONTAR, ILL.OBSERVACAO, CLL.NUAMOSTRA"
				+ " FROM TAPILL ILL JOIN TAPCLL CLL ON CLL.NUCLL = ILL.NUCLL JOIN TAPCLC CLC ON CLC.CODCLC = ILL.CODCLC"
				+ " ORDER BY CLL.NUAMOSTRA, CLC.CODCLC");
		assertEquals(4, itens.size());
		assertEquals(0, new BigDecimal("0.05").compareTo((BigDecimal) itens.get(0).get("RESULTADO")));
		assertEquals(-1, ((Number) itens.get(0).get("DESCONTAR")).intValue());
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) itens.get(1).get("RESULTADO")));
		assertNull(itens.get(2).get("RESULTADO"));
		assertEquals("ver laudo", itens.get(2).get("OBSERVACAO"));
		assertEquals(2, ((Number) itens.get(3).get("NUAMOSTRA")).intValue());
		assertEquals(1, ((Number) itens.get(3).get("DESCONTAR")).intValue());
		assertEquals(2, consulta("SELECT 1 FROM TAPAMO WHERE NUCLL IS NOT NULL").size());
		assertEquals(0, consulta("SELECT 1 FROM TAPRAM").size());
		// the project's coordinator is notified of both runs
		List<String> avisos = recebidas("coordenador@localhost");
		assertTrue(avisos.contains("Notificação de status de recebimento de amostras"), avisos.toString());
		assertTrue(avisos.contains("Notificação de recebimento de resultado"), avisos.toString());

		// unknown project and unknown compound: nothing is kept and the error is mailed
		enviaArquivo("brain_status_02.xml");
		job("ImportacaoStatusJob");
		enviaArquivo("brain_resultado_02.xml");
		job("ImportacaoResultadoJob");
		assertEquals(0, consulta("SELECT 1 FROM TAPSAM").size());
		assertEquals(0, consulta("SELECT 1 FROM TAPRAM").size());
		assertEquals(4, consulta("SELECT 1 FROM TAPILL").size());
		List<String> erros = recebidas("suporte@localhost");
		assertEquals(2, erros.size());
		assertTrue(erros.get(0).startsWith("Erro ao processar arquivo de importação"));
	}

	@Test
	void senhaSoDepoisDoTlsQuandoOServidorOferece() throws Exception {
		// a mail server (on another loopback address, same port) that offers STLS; the server above offers none
		try (ServerSocket servidor = new ServerSocket(110, 1, InetAddress.getByName("127.0.0.2"))) {
			String[] comando = new String[1];
			Thread conversa = new Thread(() -> {
				try (Socket s = servidor.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
					out.write("+OK pronto\r\n");
					out.flush();
					in.readLine();
					out.write("+OK\r\nSTLS\r\nUSER\r\n.\r\n");
					out.flush();
					comando[0] = in.readLine();
				} catch (IOException e) {
					comando[0] = e.toString();
				}
			});
			conversa.start();
			try {
				new Pop3Service("lab", "senha", "127.0.0.2").connect();
			} catch (Exception e) {
				// the conversation ends there
			}
			conversa.join(10000);
			// the login waits for TLS
			assertEquals("STLS", comando[0]);
		}
	}
}
