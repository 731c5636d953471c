// Stand-in for the ERP platform's renegotiation of financial titles (refuses: no renegotiation here).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.modelcore.util.AcessoBanco;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Renegotiates financial titles: the originals are settled and replaced by new titles. The
 * renegotiation process of the financial module is not available here, so it is refused.
 */
public class RenegociacaoHelper {

	private BigDecimal codigoUsuario;
	private DadosRenegociacao dadosRenegociacao;

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/**
	 * @throws Exception always: renegotiation is not available here.
	 */
	public void renegociar(Collection<PersistentLocalEntity> titulosOrigem) throws Exception {
		throw new Exception("Renegociação de " + (titulosOrigem == null ? 0 : titulosOrigem.size())
				+ " título(s) não está disponível: esta instalação não possui o processo de renegociação do financeiro.");
	}

	/**
	 * @return the open titles (NUFIN) created by renegotiation nureneg (TGFFIN.NURENEG), to issue slips
	 *         for.
	 */
	public static Collection<BigDecimal> getFinanceirosParaGerarBoleto(BigDecimal nureneg) throws Exception {
		List<BigDecimal> nufins = new ArrayList<BigDecimal>();
		if (nureneg == null || nureneg.signum() == 0) {
			return nufins;
		}
		for (Map<String, Object> row : AcessoBanco.consulta("SELECT NUFIN FROM TGFFIN WHERE NURENEG = ? AND DHBAIXA IS NULL ORDER BY NUFIN", nureneg)) {
			nufins.add((BigDecimal) row.get("NUFIN"));
		}
		return nufins;
	}
}
