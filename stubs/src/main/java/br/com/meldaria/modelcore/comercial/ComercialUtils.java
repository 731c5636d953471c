// Stand-in for the ERP platform's commercial utilities (operation types, sellers, price tables, stock flags).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Lookups of the commercial module: the version in force of an operation type (TGFTOP) or
 * negotiation type (TGFTPV), the seller of a user, prices of the price tables (TGFTAB/TGFEXC) and
 * the stock effect of an item.
 */
public class ComercialUtils {

	/**
	 * Price of a product in a price table.
	 */
	public static class PrecoTabela {

		private final BigDecimal valorVenda;

		public PrecoTabela(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		/** @return the sale price, zero when the product has no price in the table. */
		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/**
	 * @return the latest version of the operation type (entity TipoOperacao), or null when codTipOper is
	 *         null or unknown.
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		return ultimaVersao("TipoOperacao", "CODTIPOPER", codTipOper);
	}

	/**
	 * @return the latest version of the negotiation type (entity TipoNegociacao), or null when
	 *         codTipVenda is null or unknown.
	 */
	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda) throws Exception {
		return ultimaVersao("TipoNegociacao", "CODTIPVENDA", codTipVenda);
	}

	private static DynamicVO ultimaVersao(String entidade, String campo, BigDecimal codigo) throws Exception {
		if (codigo == null) {
			return null;
		}
		FinderWrapper finder = new FinderWrapper(entidade, "this." + campo + " = ?", new Object[] { codigo });
		finder.setOrderBy("this.DHALTER DESC");
		Collection<?> versoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		return versoes.isEmpty() ? null : (DynamicVO) versoes.iterator().next();
	}

	/**
	 * @return whether the NFE flag of an operation type marks an electronic invoice (set, and neither
	 *         "N" nor "M").
	 */
	public static boolean ehTopNFE(String nfe) {
		return nfe != null && nfe.trim().length() > 0 && !"N".equals(nfe) && !"M".equals(nfe);
	}

	/** @return whether the note's operation type issues an electronic invoice (NF-e). */
	public static boolean ehNFE(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
		return topVO != null && ehTopNFE(topVO.asString("NFE"));
	}

	/** @return whether the note's operation type issues an electronic service invoice (NFS-e). */
	public static boolean ehNFSE(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
		return topVO != null && ehTopNFE(topVO.asString("NFSE"));
	}

	/**
	 * Sets the stock effect of an item from its note's operation type (ATUALEST): "B" takes from
	 * stock (-1), "E" adds to it (1), "R" reserves (0, RESERVA "S"), anything else has no effect.
	 */
	public static void atualizarAtualEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
		String atualEst = topVO == null ? null : topVO.asString("ATUALEST");
		int atualEstoque = 0;
		String reserva = "N";
		if ("B".equals(atualEst)) {
			atualEstoque = -1;
		} else if ("E".equals(atualEst)) {
			atualEstoque = 1;
		} else if ("R".equals(atualEst)) {
			reserva = "S";
		}
		java.util.Set<String> cols = AcessoBanco.colunasEntidade("ItemNota");
		AcessoBanco.define(cols, itemVO, "ATUALESTOQUE", BigDecimal.valueOf(atualEstoque));
		AcessoBanco.define(cols, itemVO, "RESERVA", reserva);
	}

	/** @return the seller (CODVEND) linked to the user, or null. */
	public static BigDecimal getVendedorUsuLogado(BigDecimal codUsu) throws Exception {
		Object codVend = AcessoBanco.valor("SELECT CODVEND FROM TSIUSU WHERE CODUSU = ?", codUsu);
		return codVend == null ? null : new BigDecimal(codVend.toString());
	}

	/** @return the user (CODUSU) linked to the seller, or null. */
	public static BigDecimal getUsuarioFromVendedor(BigDecimal codVend) throws Exception {
		Object codUsu = AcessoBanco.valor("SELECT MIN(CODUSU) FROM TSIUSU WHERE CODVEND = ?", codVend);
		return codUsu == null ? null : new BigDecimal(codUsu.toString());
	}

	/**
	 * @return the unique number (NUTAB) of the version of price table codTab in force on the date (today
	 *         when null), or null when none is.
	 */
	public static BigDecimal getNumeroUnicoTabela(Timestamp data, BigDecimal codTab) throws Exception {
		Timestamp dt = data == null ? new Timestamp(System.currentTimeMillis()) : data;
		Object nuTab = AcessoBanco.valor("SELECT T.NUTAB FROM TGFTAB T WHERE T.CODTAB = ? AND T.DTVIGOR = "
				+ "(SELECT MAX(M.DTVIGOR) FROM TGFTAB M WHERE M.CODTAB = ? AND M.DTVIGOR <= ?)", codTab, codTab, dt);
		return nuTab == null ? null : new BigDecimal(nuTab.toString());
	}

	/**
	 * @return the price of the product in table version nuTab, or null when it has none.
	 */
	public static BigDecimal obtemPreco2(BigDecimal nuTab, BigDecimal codProd, Timestamp data) throws Exception {
		return obtemPreco3(nuTab, codProd, null, data, null);
	}

	/**
	 * @return the price of the product (for the given control and local, when set) in table version
	 *         nuTab, or null when it has none.
	 */
	public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, String controle, Timestamp data, BigDecimal codLocal) throws Exception {
		if (nuTab == null || codProd == null) {
			return null;
		}
		StringBuilder sql = new StringBuilder("SELECT VLRVENDA FROM TGFEXC WHERE NUTAB = ? AND CODPROD = ?");
		java.util.List<Object> params = new java.util.ArrayList<Object>();
		params.add(nuTab);
		params.add(codProd);
		if (controle != null && controle.trim().length() > 0) {
			sql.append(" AND CONTROLE = ?");
			params.add(controle);
		}
		if (codLocal != null) {
			sql.append(" AND CODLOCAL = ?");
			params.add(codLocal);
		}
		Object preco = AcessoBanco.valor(sql.toString(), params.toArray());
		return preco == null ? null : new BigDecimal(preco.toString());
	}

	/**
	 * @return the product's price in table zero (CODTAB 0) in force on the date; zero when there is no
	 *         such price.
	 */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controle) throws Exception {
		BigDecimal nuTab = getNumeroUnicoTabela(data, BigDecimal.ZERO);
		BigDecimal preco = obtemPreco3(nuTab, codProd, controle, data, codLocal == null || codLocal.signum() == 0 ? null : codLocal);
		return new PrecoTabela(preco == null ? BigDecimal.ZERO : preco);
	}
}
