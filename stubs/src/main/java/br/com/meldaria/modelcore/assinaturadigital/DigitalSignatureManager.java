// Stand-in for the ERP platform's digital signature manager (the signing provider, where signed documents are kept, and the modules' signature managers).
package br.com.meldaria.modelcore.assinaturadigital;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * Locates the signed documents and plays the signing provider. The platform keeps each signed file
 * under one base folder, named by its file key; the folder is the setting
 * {@code mgeserv.signature.dir} (default {@code target/assinaturas}). A request for signature is one
 * transaction: a numbered folder holding the documents sent and the record of the transaction
 * ({@code transacao.properties}: receiver, message, request time and the status of each document).
 * The provider's signer signs each document as it arrives (status A); a revoked document gets
 * status R.
 */
public class DigitalSignatureManager {

	/** The modules' signature managers, by the type of document they handle. */
	private static final Map<String, String> GERENCIADORES = Map.of("OS", "br.com.meldaria.mgeserv.model.helpper.OSSignatureManager");

	private static final String REGISTRO = "transacao.properties";

	/**
	 * @return the base folder of the signed files, ending with the path separator, so that a file key
	 *         can be appended to it.
	 */
	public static String diretorioBaseAssinatura() {
		String dir = System.getProperty("mgeserv.signature.dir", "target" + File.separator + "assinaturas");
		return dir.endsWith(File.separator) || dir.endsWith("/") ? dir : dir + File.separator;
	}

	/** The manager a module registered for that type of document (e.g. OS). */
	public static ISignatureManager getSignatureManager(String tipoDocumento) throws Exception {
		String classe = GERENCIADORES.get(tipoDocumento);
		if (classe == null) {
			throw new IllegalArgumentException("Nenhum gerenciador de assinatura digital registrado para documentos do tipo " + tipoDocumento + ".");
		}
		return (ISignatureManager) Class.forName(classe).getDeclaredConstructor().newInstance();
	}

	/**
	 * Sends the documents (file name to content) to the receiver for signature in one transaction.
	 *
	 * @return the number of the transaction
	 */
	public static synchronized long solicitarAssinatura(String destinatario, String mensagem, Map<String, byte[]> documentos) throws IOException {
		if (destinatario == null || destinatario.trim().isEmpty()) {
			throw new IllegalArgumentException("Destinatário da assinatura digital não informado.");
		}
		if (documentos == null || documentos.isEmpty()) {
			throw new IllegalArgumentException("Nenhum documento enviado para assinatura digital.");
		}
		File base = new File(diretorioBaseAssinatura());
		base.mkdirs();
		long transacao = 1;
		File pasta;
		while (!(pasta = new File(base, String.valueOf(transacao))).mkdir()) {
			transacao++;
		}
		Properties registro = new Properties();
		registro.setProperty("destinatario", destinatario);
		registro.setProperty("mensagem", mensagem == null ? "" : mensagem);
		registro.setProperty("dhsolic", String.valueOf(System.currentTimeMillis()));
		for (Map.Entry<String, byte[]> doc : documentos.entrySet()) {
			Files.write(new File(pasta, doc.getKey()).toPath(), doc.getValue());
			registro.setProperty("status." + doc.getKey(), "A");
		}
		gravar(pasta, registro);
		return transacao;
	}

	/** Status of a document of the transaction: A signed, R revoked. */
	public static String getStatus(long transacao, String nomeArquivo) throws IOException {
		return status(ler(transacao), transacao, nomeArquivo);
	}

	/** Revokes the signature of a document of the transaction; an already revoked one is refused. */
	public static synchronized void revogarAssinatura(long transacao, String nomeArquivo, String motivo) throws IOException {
		Properties registro = ler(transacao);
		if ("R".equals(status(registro, transacao, nomeArquivo))) {
			throw new IllegalStateException("Assinatura do documento " + nomeArquivo + " da transação " + transacao + " já revogada.");
		}
		registro.setProperty("status." + nomeArquivo, "R");
		registro.setProperty("motivo." + nomeArquivo, motivo == null ? "" : motivo);
		gravar(new File(diretorioBaseAssinatura(), String.valueOf(transacao)), registro);
	}

	/** Key of the signed copy of a document of the transaction, relative to {@link #diretorioBaseAssinatura()}. */
	public static String chaveArquivo(long transacao, String nomeArquivo) {
		return transacao + "/" + nomeArquivo;
	}

	private static String status(Properties registro, long transacao, String nomeArquivo) {
		String status = registro.getProperty("status." + nomeArquivo);
		if (status == null) {
			throw new IllegalArgumentException("Documento " + nomeArquivo + " não pertence à transação de assinatura " + transacao + ".");
		}
		return status;
	}

	private static Properties ler(long transacao) throws IOException {
		File arquivo = new File(new File(diretorioBaseAssinatura(), String.valueOf(transacao)), REGISTRO);
		if (!arquivo.isFile()) {
			throw new IllegalArgumentException("Transação de assinatura digital " + transacao + " desconhecida.");
		}
		Properties registro = new Properties();
		try (InputStream in = new FileInputStream(arquivo)) {
			registro.load(in);
		}
		return registro;
	}

	private static void gravar(File pasta, Properties registro) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(pasta, REGISTRO))) {
			registro.store(out, null);
		}
	}
}
