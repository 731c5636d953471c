// Stand-in for the ERP platform's mobile app licence helper (licence store parts always refuse).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Helpers of the mobile app licence administration. The licence store itself is not available
 * here, so everything that reads or writes it is refused.
 */
public class AdministracaoTasksHelper {

	private static final String RECUSA = "Licenciamento de aplicativos indisponível: esta instalação não possui armazenamento de licenças.";

	/**
	 * Licensed mobile products, by product code.
	 */
	public enum ProdutoLicenca {

		TASKS("30675", "Meldaria Tasks");

		private final String codigoProduto;
		private final String descricao;

		ProdutoLicenca(String codigoProduto, String descricao) {
			this.codigoProduto = codigoProduto;
			this.descricao = descricao;
		}

		public String getCodigoProduto() {
			return codigoProduto;
		}

		public String getDescricao() {
			return descricao;
		}

		/**
		 * @param app a product code, constant name or description (case ignored)
		 * @throws IllegalArgumentException when no product matches
		 */
		public static ProdutoLicenca toEnum(String app) {
			for (ProdutoLicenca p : values()) {
				if (p.codigoProduto.equals(app) || p.name().equalsIgnoreCase(app) || p.descricao.equalsIgnoreCase(app)) {
					return p;
				}
			}
			throw new IllegalArgumentException("Aplicação não licenciável: " + app);
		}
	}

	/** @return whether app names a licensed product (code, name or description). */
	public static boolean isValidApp(String app) {
		for (ProdutoLicenca p : ProdutoLicenca.values()) {
			if (p.codigoProduto.equals(app) || p.name().equalsIgnoreCase(app) || p.descricao.equalsIgnoreCase(app)) {
				return true;
			}
		}
		return false;
	}

	/** @return the time as "dd/MM/yyyy HH:mm:ss.S", or null. */
	public static String parseTimeToString(Timestamp time) {
		return time == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S").format(time);
	}

	/** @throws IllegalStateException always: the licence store (and its files) is not available. */
	public static void removeArquivoFisico(String arquivo) {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: the licence store is not available. */
	public static void atualizaMapRegistroPendente(Map<String, Map<String, DeviceInfo>> deviceApps) {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: the licence store is not available. */
	public static void atualizaMapRegistroAtivo(Map<String, Map<String, DeviceInfo>> deviceApps) {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: the licence store is not available. */
	public static boolean verificaValidadeSub(DeviceInfo deviceSub, String idAparelho) {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: the licence store is not available. */
	public static String calculaDataTroca(DeviceInfo deviceSub) {
		throw new IllegalStateException(RECUSA);
	}

	/** @throws IllegalStateException always: the licence store is not available. */
	public static void registraHistorico(DeviceInfo device) {
		throw new IllegalStateException(RECUSA);
	}
}
