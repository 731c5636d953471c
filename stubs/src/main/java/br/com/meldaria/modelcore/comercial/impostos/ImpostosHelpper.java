// Stand-in for the ERP platform's tax engine (keeps item tax rows, totals notes; taxes it cannot compute stay zero).
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Taxes of notes. Tax rows of the items (TGFDIN) are kept as given; a note's ISS (CODIMP 4) and IRF
 * (CODIMP 8) are the sums of those rows. Tax rules the platform would look up (ICMS, INSS, CFOP by
 * operation) are not available here, so those taxes are not computed and stay as they are (zero on a
 * new note).
 */
public class ImpostosHelpper {

	/** Tax code of ISS. */
	public static final int ISS = 4;

	/** Tax code of IRF. */
	public static final int IRF = 8;

	private boolean meldaria;
	private DynamicVO notaVO;
	private PersistentLocalEntity notaEntity;

	/** Marks whether the taxes come from the services module (its own tax rows). */
	public void setMeldaria(boolean meldaria) {
		this.meldaria = meldaria;
	}

	/** Works on this header from now on; changes are left in cabVO for the caller to save. */
	public void referenciarNota(DynamicVO cabVO, PersistentLocalEntity cabEntity) {
		this.notaVO = cabVO;
		this.notaEntity = cabEntity;
	}

	/** Loads the note's header to work on. */
	public void carregarNota(BigDecimal nuNota, boolean bloquear) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		this.notaVO = (DynamicVO) this.notaEntity.getValueObject();
	}

	/** @return the header worked on. */
	public DynamicVO getNotaVO() {
		return notaVO;
	}

	/**
	 * Records the tax row of an item (TGFDIN): the row with the same note, item, tax and incidence is
	 * replaced.
	 */
	public void incluiAlteraDadosImpostosItem(DadosImpostoItemNota dados, DynamicVO itemVO) throws Exception {
		BigDecimal nuNota = dados.nuNota != null ? dados.nuNota : itemVO.asBigDecimal("NUNOTA");
		BigDecimal sequencia = dados.sequencia != null ? dados.sequencia : itemVO.asBigDecimal("SEQUENCIA");
		AcessoBanco.executa("DELETE FROM TGFDIN WHERE NUNOTA = ? AND SEQUENCIA = ? AND CODIMP = ? AND CODINC = ?", nuNota, sequencia,
				BigDecimal.valueOf(dados.tipoImposto), BigDecimal.valueOf(dados.tipoIncidencia));
		Map<String, Integer> colunas = AcessoBanco.tiposColunas("TGFDIN");
		List<String> nomes = new ArrayList<String>();
		List<Object> valores = new ArrayList<Object>();
		coluna(colunas, nomes, valores, "NUNOTA", nuNota);
		coluna(colunas, nomes, valores, "SEQUENCIA", sequencia);
		coluna(colunas, nomes, valores, "CODIMP", BigDecimal.valueOf(dados.tipoImposto));
		coluna(colunas, nomes, valores, "CODINC", BigDecimal.valueOf(dados.tipoIncidencia));
		coluna(colunas, nomes, valores, "CST", BigDecimal.valueOf(dados.CST));
		coluna(colunas, nomes, valores, "VLRCONTABIL", dados.getVlrContabil());
		coluna(colunas, nomes, valores, "BASE", dados.getBase());
		coluna(colunas, nomes, valores, "BASERED", dados.getBaseReduzida());
		coluna(colunas, nomes, valores, "ALIQUOTA", dados.getAliquota());
		coluna(colunas, nomes, valores, "VALOR", dados.getValor());
		coluna(colunas, nomes, valores, "DIGITADO", "N");
		StringBuilder marcas = new StringBuilder();
		for (int i = 0; i < nomes.size(); i++) {
			marcas.append(i == 0 ? "?" : ", ?");
		}
		AcessoBanco.executa("INSERT INTO TGFDIN (" + String.join(", ", nomes) + ") VALUES (" + marcas + ")", valores.toArray());
	}

	private static void coluna(Map<String, Integer> colunas, List<String> nomes, List<Object> valores, String nome, Object valor) {
		if (colunas.containsKey(nome)) {
			nomes.add(nome);
			valores.add(valor);
		}
	}

	/**
	 * @return the note's total of a tax, as given; no rounding adjustment is needed here.
	 */
	public BigDecimal ajustarISS_IRF(CabecalhoNotaVO cabVO, BigDecimal total, int codImp) {
		return total;
	}

	/** Sets BASEISS and VLRISS of the header worked on from its items' ISS rows, when there are any. */
	public void calcularISS(BigDecimal nuNota) throws Exception {
		somarImposto(nuNota, ISS, "BASEISS", "VLRISS");
	}

	/** Sets BASEIRF and VLRIRF of the header worked on from its items' IRF rows, when there are any. */
	public void calcularIRF(BigDecimal nuNota) throws Exception {
		somarImposto(nuNota, IRF, "BASEIRF", "VLRIRF");
	}

	/** INSS rules are not available here: VLRINSS stays as it is. */
	public void calcularINSS(BigDecimal nuNota) {
	}

	/**
	 * ICMS rules are not available here: the ICMS values stay as they are. With gravar, the header
	 * worked on is saved with its total (VLRNOTA) recalculated from its items.
	 */
	public void calculaICMS(boolean gravar) throws Exception {
		if (gravar && notaVO != null && notaEntity != null) {
			BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
			notaVO.setProperty("VLRNOTA", calcularTotalNota(nuNota, calcularTotalItens(nuNota, false)));
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/** The CFOP table is not available here: items keep their CFOP. */
	public void atualizaCFO(BigDecimal nuNota) {
	}

	/** The CFOP table is not available here: the item keeps its CFOP. */
	public void atualizaCFO(ItemNotaVO itemVO) {
	}

	private void somarImposto(BigDecimal nuNota, int codImp, String campoBase, String campoValor) throws Exception {
		if (notaVO == null || !nuNota.equals(notaVO.asBigDecimal("NUNOTA"))) {
			carregarNota(nuNota, false);
		}
		List<Map<String, Object>> soma = AcessoBanco.consulta("SELECT COUNT(*) QTD, SUM(BASE) BASE, SUM(VALOR) VALOR FROM TGFDIN WHERE NUNOTA = ? AND CODIMP = ?",
				nuNota, BigDecimal.valueOf(codImp));
		Map<String, Object> linha = soma.get(0);
		if (((BigDecimal) linha.get("QTD")).signum() > 0) {
			notaVO.setProperty(campoBase, linha.get("BASE") == null ? BigDecimal.ZERO : linha.get("BASE"));
			notaVO.setProperty(campoValor, linha.get("VALOR") == null ? BigDecimal.ZERO : linha.get("VALOR"));
		}
	}

	/**
	 * @return the sum of the note's items (VLRTOT - VLRDESC).
	 */
	public BigDecimal calcularTotalItens(BigDecimal nuNota, boolean considerarImpostos) throws Exception {
		Object total = AcessoBanco.valor("SELECT SUM(COALESCE(VLRTOT, 0) - COALESCE(VLRDESC, 0)) FROM TGFITE WHERE NUNOTA = ?", nuNota);
		return total == null ? BigDecimal.ZERO : new BigDecimal(total.toString());
	}

	/**
	 * @return the note total: its items' total; charges and taxes added by tax rules not available here
	 *         count as zero.
	 */
	public BigDecimal calcularTotalNota(BigDecimal nuNota, BigDecimal totalItens) {
		return totalItens == null ? BigDecimal.ZERO : totalItens;
	}

	/**
	 * @return the note's other taxes (PIS, COFINS, CSLL...): not computed here, so zero.
	 */
	public static double getTotalOutrosImpostosNota(BigDecimal nuNota) {
		return 0.0D;
	}

	/**
	 * @return whether the note's items are billed as one single service: no such setting exists here,
	 *         so false.
	 */
	public static boolean usaServicoUnico(DynamicVO cabVO, EntityFacade dwfFacade) {
		return false;
	}
}
