// Stand-in for the ERP platform's bank slip (boleto) generation (refuses: no bank slip service here).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Generates bank slips for financial entries and e-mails them. This installation has no bank slip
 * layouts nor bank accounts set up for them, so generation is refused.
 */
public class BoletoHelper {

	/**
	 * What to generate and how to deliver it.
	 */
	public static class ConfiguracaoBoleto {

		private boolean usaContaBcoFinanceiros;
		private Collection<BigDecimal> financeirosSelecionados;
		private Collection<BigDecimal> notasGeradasFaturamento;
		private boolean gerarNumeroBoleto;
		private int tipoSaidaBoleto;
		private boolean enviarEmail;
		private boolean enviarEmailParceiro;
		private String tipoEnvioContatoParceiro;
		private boolean enviarNotaJuntoComBoleto;

		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) {
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}

		public Collection<BigDecimal> getFinanceirosSelecionados() {
			return financeirosSelecionados;
		}

		public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) {
			this.financeirosSelecionados = financeirosSelecionados;
		}

		public void setNotasGeradasFaturamento(Collection<BigDecimal> notasGeradasFaturamento) {
			this.notasGeradasFaturamento = notasGeradasFaturamento;
		}

		public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) {
			this.gerarNumeroBoleto = gerarNumeroBoleto;
		}

		public void setTipoSaidaBoleto(int tipoSaidaBoleto) {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}

		public void setEnviarEmail(boolean enviarEmail) {
			this.enviarEmail = enviarEmail;
		}

		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) {
			this.enviarEmailParceiro = enviarEmailParceiro;
		}

		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro) {
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}

		public void setEnviarNotaJuntoComBoleto(boolean enviarNotaJuntoComBoleto) {
			this.enviarNotaJuntoComBoleto = enviarNotaJuntoComBoleto;
		}
	}

	private int qtdEmailEnviados;

	/**
	 * @throws Exception always when there are entries to generate slips for: bank slips are not
	 *         available here.
	 */
	public void gerarBoleto(ConfiguracaoBoleto cfg) throws Exception {
		if (cfg.getFinanceirosSelecionados() != null && !cfg.getFinanceirosSelecionados().isEmpty()) {
			throw new Exception("Geração de boletos dos financeiros " + cfg.getFinanceirosSelecionados()
					+ " não está disponível: esta instalação não possui leiautes de boleto configurados.");
		}
	}

	/** @return how many e-mails with slips were sent (none here). */
	public int getQtdEmailEnviados() {
		return qtdEmailEnviados;
	}
}
