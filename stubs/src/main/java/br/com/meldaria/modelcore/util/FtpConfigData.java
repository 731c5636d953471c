// Stand-in for the ERP platform's FTP configuration text ("address;user;password").
package br.com.meldaria.modelcore.util;

/**
 * Reads an FTP configuration kept as text: {@code address;user;password}, where the address is
 * {@code [ftp://]host[:port][/folder]} (port 21 when not given).
 */
public class FtpConfigData {

	private final String adress;
	private final int port;
	private final String folder;
	private final String user;
	private final String password;

	/**
	 * @throws IllegalArgumentException when the configuration has no host.
	 */
	public FtpConfigData(String config) {
		String[] partes = (config == null ? "" : config).split(";", -1);
		String endereco = partes[0].trim();
		if (endereco.toLowerCase().startsWith("ftp://")) {
			endereco = endereco.substring(6);
		}
		String pasta = null;
		int barra = endereco.indexOf('/');
		if (barra >= 0) {
			pasta = endereco.substring(barra);
			endereco = endereco.substring(0, barra);
		}
		int porta = 21;
		int doisPontos = endereco.lastIndexOf(':');
		if (doisPontos >= 0) {
			porta = Integer.parseInt(endereco.substring(doisPontos + 1).trim());
			endereco = endereco.substring(0, doisPontos);
		}
		if (endereco.length() == 0) {
			throw new IllegalArgumentException("Configuração de FTP sem endereço do servidor.");
		}
		this.adress = endereco;
		this.port = porta;
		this.folder = pasta;
		this.user = partes.length > 1 ? partes[1] : null;
		this.password = partes.length > 2 ? partes[2] : null;
	}

	public String getAdress() {
		return adress;
	}

	public int getPort() {
		return port;
	}

	/** @return the folder of the address (e.g. "/banners"), or null. */
	public String getFolder() {
		return folder;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
