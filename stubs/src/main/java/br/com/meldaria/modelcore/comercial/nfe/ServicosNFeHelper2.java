// Stand-in for the ERP platform's NF-e batch services (refuses: no electronic invoice service here).
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends notes to the electronic invoice (NF-e) authority in batches. This installation has no
 * connection to the NF-e service, so any note to send is refused; an empty set is simply done.
 */
public class ServicosNFeHelper2 {

	/**
	 * Outcome of the NF-e services: warnings per note and the prints to make.
	 */
	public static class RelatorioServicosNfe {

		private final Map<BigDecimal, String> avisos = new LinkedHashMap<BigDecimal, String>();
		private final Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

		public Map<BigDecimal, String> getAvisos() {
			return avisos;
		}

		public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
			return impressoesSolicitadas;
		}
	}

	private final RelatorioServicosNfe relatorioServicos = new RelatorioServicosNfe();

	public static ServicosNFeHelper2 build() {
		return new ServicosNFeHelper2();
	}

	public RelatorioServicosNfe getRelatorioServicos() {
		return relatorioServicos;
	}

	/**
	 * @throws Exception when there are notes to send: the NF-e service is not available.
	 */
	public void gerarLotes(Collection<BigDecimal> nuNotas) throws Exception {
		recusar(nuNotas, "gerar lote de NF-e");
	}

	/**
	 * @throws Exception when there are notes to mark: the NF-e service is not available.
	 */
	public void marcarDanfeSeguranca(Collection<BigDecimal> nuNotas) throws Exception {
		recusar(nuNotas, "emitir DANFE em contingência");
	}

	private static void recusar(Collection<BigDecimal> nuNotas, String operacao) throws Exception {
		if (nuNotas != null && !nuNotas.isEmpty()) {
			throw new Exception("Não foi possível " + operacao + " para as notas " + nuNotas
					+ ": esta instalação não possui o serviço de NF-e.");
		}
	}
}
