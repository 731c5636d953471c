package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade ItemPedido. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ItemPedidoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codEmp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codProd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codLocalOrig = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> codVol = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> nuNota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> observacao = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> qtdNeg = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> sequencia = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> usoProd = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> vlrTot = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> vlrUnit = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> atualEstoque = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> reserva = new DBColumn<String>(String.class);
	public DBColumn<String> controle = new DBColumn<String>(String.class);
	public String descProduto;

	/**
	 * Fills the lookup fields (the product's description) from the product home, found by the
	 * item's product code. The home is the product entity's local home; the key is built with
	 * the static getInstance(int) of its findByPrimaryKey parameter type.
	 */
	public void populateLookupFields(Object produtoHome) throws Exception {
		descProduto = null;
		if (codProd.getData() == null) {
			return;
		}
		Method find = null;
		for (Method m : produtoHome.getClass().getMethods()) {
			if (m.getName().equals("findByPrimaryKey") && m.getParameterTypes().length == 1) {
				find = m;
			}
		}
		if (find == null) {
			throw new IllegalArgumentException("Home de produto sem findByPrimaryKey: " + produtoHome.getClass().getName());
		}
		try {
			Object key = find.getParameterTypes()[0].getMethod("getInstance", int.class).invoke(null, Integer.valueOf(codProd.getData().intValue()));
			Object produto = find.invoke(produtoHome, key);
			Object vo = produto.getClass().getMethod("getValueObject").invoke(produto);
			if (vo instanceof ProdutoVO) {
				descProduto = ((ProdutoVO) vo).descrprod.getData();
			}
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof Exception ? (Exception) t : new Exception(t);
		}
	}
}
