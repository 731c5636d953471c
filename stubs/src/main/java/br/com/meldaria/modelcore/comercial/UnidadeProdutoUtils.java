// Stand-in for the ERP platform's product unit conversions (alternative volumes, TGFVOA).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

/**
 * Converts quantities and prices between a product's standard unit (CODVOL of the product) and its
 * alternative units (entity VolumeAlternativo: QUANTIDADE standard units per alternative unit, or
 * alternative units per standard unit when DIVIDEMULTIPLICA is "D").
 */
public class UnidadeProdutoUtils {

	/**
	 * @return the alternative volume of the product for the unit (and control, when given), or null.
	 */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		StringBuilder where = new StringBuilder("this.CODPROD = ? AND this.CODVOL = ?");
		Object[] params;
		if (controle != null && controle.trim().length() > 0) {
			where.append(" AND this.CONTROLE = ?");
			params = new Object[] { codProd, codVol, controle };
		} else {
			params = new Object[] { codProd, codVol };
		}
		Collection<?> vols = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", where.toString(), params));
		return vols.isEmpty() ? null : (DynamicVO) vols.iterator().next();
	}

	/**
	 * @return the quantity in the product's standard unit; unchanged when there is no alternative volume.
	 */
	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal quantidade, DynamicVO volAltVO) throws Exception {
		if (volAltVO == null || quantidade == null) {
			return quantidade;
		}
		BigDecimal fator = volAltVO.asBigDecimal("QUANTIDADE");
		if (fator == null || fator.signum() == 0) {
			return quantidade;
		}
		return "D".equals(volAltVO.asString("DIVIDEMULTIPLICA")) ? quantidade.divide(fator, MathContext.DECIMAL64) : quantidade.multiply(fator);
	}

	/**
	 * @return the unit price for the product's standard unit; unchanged when there is no alternative
	 *         volume.
	 */
	public static BigDecimal getValorVolumeCadastro(BigDecimal valor, DynamicVO volAltVO) throws Exception {
		if (volAltVO == null || valor == null) {
			return valor;
		}
		BigDecimal fator = volAltVO.asBigDecimal("QUANTIDADE");
		if (fator == null || fator.signum() == 0) {
			return valor;
		}
		return "D".equals(volAltVO.asString("DIVIDEMULTIPLICA")) ? valor.multiply(fator) : valor.divide(fator, MathContext.DECIMAL64);
	}

	/**
	 * @return the quantity converted from unit codVolOrigem to unit codVolDestino of the product
	 *         (through the standard unit); unchanged when the units are equal.
	 * @throws Exception when a unit is neither the standard one nor an alternative volume.
	 */
	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String controle, String codVolOrigem,
			String codVolDestino) throws Exception {
		if (quantidade == null || codVolOrigem == null || codVolOrigem.equals(codVolDestino)) {
			return quantidade;
		}
		BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");
		String volPadrao = produtoVO.asString("CODVOL");
		BigDecimal qtdPadrao = quantidade;
		if (!codVolOrigem.equals(volPadrao)) {
			qtdPadrao = getQuantidadeVolumeCadastro(quantidade, exigeVolume(codProd, codVolOrigem, controle));
		}
		if (codVolDestino == null || codVolDestino.equals(volPadrao)) {
			return qtdPadrao;
		}
		DynamicVO volDestino = exigeVolume(codProd, codVolDestino, controle);
		BigDecimal fator = volDestino.asBigDecimal("QUANTIDADE");
		if (fator == null || fator.signum() == 0) {
			return qtdPadrao;
		}
		return "D".equals(volDestino.asString("DIVIDEMULTIPLICA")) ? qtdPadrao.multiply(fator) : qtdPadrao.divide(fator, MathContext.DECIMAL64);
	}

	private static DynamicVO exigeVolume(BigDecimal codProd, String codVol, String controle) throws Exception {
		DynamicVO vol = getVolumeAlternativo(codProd, codVol, controle);
		if (vol == null) {
			throw new Exception("O produto " + codProd + " não possui a unidade '" + codVol + "' cadastrada como volume alternativo.");
		}
		return vol;
	}
}
