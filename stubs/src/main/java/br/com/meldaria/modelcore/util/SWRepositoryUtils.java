// Stand-in for the ERP platform's file repository (a folder on disk).
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The platform's file repository: the folder named by setting {@code mgeserv.repository.dir}
 * (default {@code repositorio}); paths are relative to it.
 */
public class SWRepositoryUtils {

	/**
	 * @return the file or folder at the path.
	 * @throws FileNotFoundException when it does not exist.
	 */
	public static File getFile(String path) throws FileNotFoundException {
		String relativo = path == null ? "" : path.replace('\\', '/');
		while (relativo.startsWith("/")) {
			relativo = relativo.substring(1);
		}
		File file = new File(System.getProperty("mgeserv.repository.dir", "repositorio"), relativo);
		if (!file.exists()) {
			throw new FileNotFoundException("Arquivo/Diretório \"" + path + "\" não foi encontrado no repositório.");
		}
		return file;
	}
}
