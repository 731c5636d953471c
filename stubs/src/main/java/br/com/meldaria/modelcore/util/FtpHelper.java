// Stand-in for the ERP platform's FTP helper (commons-net FTPClient to the configured host).
package br.com.meldaria.modelcore.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One FTP connection (binary transfers). Every failed command raises an exception carrying the
 * server's reply.
 */
public class FtpHelper {

	private final FTPClient client;

	private FtpHelper(FTPClient client) {
		this.client = client;
	}

	/**
	 * Connects and logs in.
	 *
	 * @param passivo whether to use passive mode
	 * @throws IOException when the server cannot be reached or refuses the login.
	 */
	public static FtpHelper connect(String host, int port, String user, String password, boolean passivo) throws IOException {
		FTPClient client = new FTPClient();
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Servidor FTP " + host + ":" + port + " recusou a conexão: " + reply);
		}
		if (!client.login(user == null ? "anonymous" : user, password == null ? "" : password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Login no servidor FTP " + host + ":" + port + " recusado: " + reply);
		}
		if (passivo) {
			client.enterLocalPassiveMode();
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return new FtpHelper(client);
	}

	/**
	 * Makes the folder the current one (nothing to do for an empty folder).
	 *
	 * @throws IOException when the folder does not exist.
	 */
	public void selectFolder(String folder) throws IOException {
		if (folder == null || folder.trim().length() == 0) {
			return;
		}
		if (!client.changeWorkingDirectory(folder)) {
			throw new IOException("Pasta '" + folder + "' não encontrada no servidor FTP: " + client.getReplyString());
		}
	}

	/** Uploads the text (UTF-8) as the file. */
	public void uploadFile(String content, String fileName) throws IOException {
		uploadFile(content.getBytes(StandardCharsets.UTF_8), fileName);
	}

	/** Uploads the bytes as the file. */
	public void uploadFile(byte[] content, String fileName) throws IOException {
		if (!client.storeFile(fileName, new ByteArrayInputStream(content))) {
			throw new IOException("Falha ao enviar o arquivo '" + fileName + "' ao servidor FTP: " + client.getReplyString());
		}
	}

	/** Deletes the file. */
	public void deleteFile(String path) throws IOException {
		if (!client.deleteFile(path)) {
			throw new IOException("Falha ao excluir o arquivo '" + path + "' do servidor FTP: " + client.getReplyString());
		}
	}

	/** Logs out and disconnects, ignoring failures; nothing to do for null. */
	public static void close(FtpHelper helper) {
		if (helper == null) {
			return;
		}
		try {
			if (helper.client.isConnected()) {
				helper.client.logout();
			}
		} catch (IOException e) {
			// closing anyway
		} finally {
			try {
				helper.client.disconnect();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
