// Stand-in for the ERP platform's digital signature manager (where signed documents are kept).
package br.com.meldaria.modelcore.assinaturadigital;

import java.io.File;

/**
 * Locates the signed documents. The platform keeps each signed file under one base folder, named
 * by its file key; the folder is the setting {@code mgeserv.signature.dir} (default
 * {@code target/assinaturas}). Sending documents out for signature is not available here.
 */
public class DigitalSignatureManager {

	/**
	 * @return the base folder of the signed files, ending with the path separator, so that a file key
	 *         can be appended to it.
	 */
	public static String diretorioBaseAssinatura() {
		String dir = System.getProperty("mgeserv.signature.dir", "target" + File.separator + "assinaturas");
		return dir.endsWith(File.separator) || dir.endsWith("/") ? dir : dir + File.separator;
	}
}
