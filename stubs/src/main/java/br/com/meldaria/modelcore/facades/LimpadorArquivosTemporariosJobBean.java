// Stand-in for the ERP platform's temporary file cleaner (files handed to the client are kept for a while).
package br.com.meldaria.modelcore.facades;

import com.meldaria.util.SessionFile;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the temporary files handed to the client (reports, exports) by key, and drops those older
 * than an hour.
 */
public class LimpadorArquivosTemporariosJobBean {

	/**
	 * The register of temporary files.
	 */
	public static class TempFileUtil {

		private static final long VALIDADE = 60L * 60L * 1000L;

		private static final Map<String, Object[]> ARQUIVOS = new ConcurrentHashMap<String, Object[]>();

		/** Registers the file under the key, dropping files older than an hour. */
		public static void addFile(String chave, SessionFile arquivo) {
			limpar();
			ARQUIVOS.put(chave, new Object[] { arquivo, Long.valueOf(System.currentTimeMillis()) });
		}

		private static void limpar() {
			long limite = System.currentTimeMillis() - VALIDADE;
			for (Iterator<Object[]> it = ARQUIVOS.values().iterator(); it.hasNext();) {
				if (((Long) it.next()[1]).longValue() < limite) {
					it.remove();
				}
			}
		}
	}
}
