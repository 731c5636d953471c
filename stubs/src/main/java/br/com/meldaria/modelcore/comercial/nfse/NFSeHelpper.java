// Stand-in for the ERP platform's NFS-e services (refuses: no electronic service invoice service here).
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Sends notes to the city's electronic service invoice (NFS-e) service and prints them. This
 * installation has no connection to an NFS-e service, so any note to send or print is refused.
 */
public class NFSeHelpper {

	private int qtdNFSeCriadas;
	private int qtdRPSGerados;

	/**
	 * @throws Exception when there are notes to send: the NFS-e service is not available.
	 */
	public void enviarLoteNFSe(Collection<BigDecimal> nuNotas) throws Exception {
		if (nuNotas != null && !nuNotas.isEmpty()) {
			throw new Exception("Não foi possível enviar o lote de NFS-e das notas " + nuNotas + ": esta instalação não possui o serviço de NFS-e.");
		}
	}

	/**
	 * @throws Exception when there are notes to print: the NFS-e service is not available.
	 */
	public ImpressaoNotaHelpper imprimeNFSe(Collection<BigDecimal> nuNotas) throws Exception {
		if (nuNotas != null && !nuNotas.isEmpty()) {
			throw new Exception("Não foi possível imprimir as NFS-e das notas " + nuNotas + ": esta instalação não possui o serviço de NFS-e.");
		}
		return new ImpressaoNotaHelpper();
	}

	/** @return how many NFS-e were authorised (none here). */
	public int getQtdNFSeCriadas() {
		return qtdNFSeCriadas;
	}

	/** @return how many RPS were generated (none here). */
	public int getQtdRPSGerados() {
		return qtdRPSGerados;
	}
}
