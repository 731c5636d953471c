// Stand-in for the ERP platform's financial centre of notes (generates and keeps the note's titles in TGFFIN).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Keeps the financial titles (entity Financeiro, TGFFIN) of a note. A note generates titles when its
 * operation type moves the financial (TGFTOP.ATUALFIN not 0): one open title with the note's value,
 * due on the given date or the negotiation date; receivable (RECDESP 1) or payable (-1) as ATUALFIN
 * says (by TIPMOV when ATUALFIN is empty). Titles already settled (DHBAIXA) are never touched.
 */
public class CentralFinanceiro {

	private final EntityFacade dwfFacade;
	private DynamicVO cabVO;
	private DynamicVO oldCabVO;

	public CentralFinanceiro() {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	/** Works on the stored note. */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		this.cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		this.oldCabVO = null;
	}

	/** Works on the note as given (and its former version, when it is being changed). */
	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) {
		this.cabVO = cabVO;
		this.oldCabVO = oldCabVO;
	}

	/**
	 * Replaces the note's open titles by one title with the note's value (VLRNOTA).
	 *
	 * @param dtVencto due date; the note's DTNEG when null
	 * @param provisao "S" for a provision, "N" for a real title
	 * @param qtdParcelas number of instalments; the value is split evenly, the remainder on the last one
	 */
	public void gerarFinanceiroComPPG(Timestamp dtVencto, String provisao, int qtdParcelas) throws Exception {
		exigeNota();
		int recDesp = getRecDesp();
		if (recDesp == 0) {
			return;
		}
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		removerAbertos(nuNota);
		int parcelas = Math.max(1, qtdParcelas);
		BigDecimal total = cabVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal parcela = total.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.DOWN);
		Timestamp vencto = dtVencto != null ? dtVencto : cabVO.asTimestamp("DTNEG");
		Set<String> cols = AcessoBanco.colunasEntidade("Financeiro");
		for (int i = 1; i <= parcelas; i++) {
			BigDecimal valor = i < parcelas ? parcela : total.subtract(parcela.multiply(BigDecimal.valueOf(parcelas - 1)));
			DynamicVO finVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
			finVO.setProperty("NUFIN", AcessoBanco.proximoCodigo("TGFFIN", "NUFIN"));
			copiarDaNota(finVO, cols);
			AcessoBanco.define(cols, finVO, "DESDOBRAMENTO", String.valueOf(i));
			AcessoBanco.define(cols, finVO, "DHMOV", new Timestamp(System.currentTimeMillis()));
			finVO.setProperty("DTVENC", vencto);
			finVO.setProperty("VLRDESDOB", valor);
			finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
			finVO.setProperty("PROVISAO", provisao == null ? "N" : provisao);
			AcessoBanco.define(cols, finVO, "ORIGEM", "E");
			dwfFacade.createEntity("Financeiro", (EntityVO) finVO);
		}
	}

	/**
	 * Makes sure a note that moves the financial has titles: when it has none, one real title is
	 * generated.
	 */
	public void checarFinanceiro() throws Exception {
		exigeNota();
		if (getRecDesp() == 0) {
			return;
		}
		Object qtd = AcessoBanco.valor("SELECT COUNT(*) FROM TGFFIN WHERE NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));
		if (qtd == null || new BigDecimal(qtd.toString()).signum() == 0) {
			gerarFinanceiroComPPG(null, "N", 1);
		}
	}

	/**
	 * Copies the note's partner, company, nature, cost centre, project, number and dates to its open
	 * titles.
	 */
	public void atualizaDadosFromNota(DynamicVO cabVO) throws Exception {
		this.cabVO = cabVO;
		Set<String> cols = AcessoBanco.colunasEntidade("Financeiro");
		for (PersistentLocalEntity finEntity : titulosAbertos(cabVO.asBigDecimal("NUNOTA"))) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			copiarDaNota(finVO, cols);
			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Spreads the note's value (VLRNOTA) over its open titles: evenly, the remainder on the last one.
	 */
	public void recalculaValorFinanceiro(int qtdParcelas, String provisao, BigDecimal codUsu) throws Exception {
		exigeNota();
		List<PersistentLocalEntity> abertos = titulosAbertos(cabVO.asBigDecimal("NUNOTA"));
		if (abertos.isEmpty()) {
			return;
		}
		BigDecimal total = cabVO.asBigDecimalOrZero("VLRNOTA");
		Object baixado = AcessoBanco.valor("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE NUNOTA = ? AND DHBAIXA IS NOT NULL", cabVO.asBigDecimal("NUNOTA"));
		if (baixado != null) {
			total = total.subtract(new BigDecimal(baixado.toString()));
		}
		int n = abertos.size();
		BigDecimal parcela = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
		for (int i = 0; i < n; i++) {
			PersistentLocalEntity finEntity = abertos.get(i);
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", i < n - 1 ? parcela : total.subtract(parcela.multiply(BigDecimal.valueOf(n - 1))));
			if (codUsu != null && finVO.containsProperty("CODUSU")) {
				finVO.setProperty("CODUSU", codUsu);
			}
			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	private void exigeNota() {
		if (cabVO == null) {
			throw new IllegalStateException("Nenhuma nota informada à central financeira.");
		}
	}

	private int getRecDesp() throws Exception {
		DynamicVO topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
		if (topVO == null) {
			return 0;
		}
		BigDecimal atualFin = topVO.asBigDecimal("ATUALFIN");
		if (atualFin != null) {
			return atualFin.signum();
		}
		String tipMov = cabVO.asString("TIPMOV");
		if (tipMov == null) {
			tipMov = topVO.asString("TIPMOV");
		}
		return "C".equals(tipMov) || "O".equals(tipMov) ? -1 : "V".equals(tipMov) || "P".equals(tipMov) ? 1 : 0;
	}

	private void copiarDaNota(DynamicVO finVO, Set<String> cols) throws Exception {
		finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		String[] campos = { "NUMNOTA", "CODEMP", "CODPARC", "CODNAT", "CODCENCUS", "CODPROJ", "CODTIPOPER", "CODVEND" };
		for (String campo : campos) {
			AcessoBanco.define(cols, finVO, campo, "NUMNOTA".equals(campo) ? cabVO.asBigDecimalOrZero(campo) : cabVO.asBigDecimal(campo));
		}
		AcessoBanco.define(cols, finVO, "DTNEG", cabVO.asTimestamp("DTNEG"));
	}

	private void removerAbertos(BigDecimal nuNota) throws Exception {
		for (PersistentLocalEntity finEntity : titulosAbertos(nuNota)) {
			finEntity.remove();
		}
	}

	private List<PersistentLocalEntity> titulosAbertos(BigDecimal nuNota) throws Exception {
		Collection<?> fins = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NULL", new Object[] { nuNota }));
		List<PersistentLocalEntity> abertos = new ArrayList<PersistentLocalEntity>();
		for (Object fin : fins) {
			abertos.add((PersistentLocalEntity) fin);
		}
		return abertos;
	}
}
