// Stand-in for the ERP platform's mobile app licence store (always refuses: no licence store here).
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;

import java.util.Map;

/**
 * Gives access to the platform's licence stores for mobile apps (released, pending and substituted
 * devices). This installation has no licence store, so every access is refused.
 */
public class LicenseAppTasksFactory {

	/** File of the released devices. */
	public static final String CONFIG_FILE = "licencas_apps_liberadas.properties";

	/** File of the pending devices. */
	public static final String CONFIG_FILE_PENDENTES = "licencas_apps_pendentes.properties";

	static final String RECUSA = "Licenciamento de aplicativos indisponível: esta instalação não possui armazenamento de licenças.";

	/**
	 * One licence store: devices by app code and device id.
	 */
	public interface LicenseStore {

		Integer getQtdLicenca(String codigoProduto);

		DeviceInfo getDeviceInfo(String codigoProduto, String idAparelho);

		void removeDeviceInfo(String codigoProduto, String idAparelho);

		Map<String, Map<String, DeviceInfo>> getDeviceApps();

		void criaRegistro(Map<String, String> dados);
	}

	/** @throws IllegalStateException always: there is no licence store. */
	public static LicenseStore getStoreLIb() {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: there is no licence store. */
	public static LicenseStore getStorePend() {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: there is no licence store. */
	public static LicenseStore getStoreSubs() {
		throw new IllegalStateException(RECUSA);
	}
}
