package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.ProdutoPK;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Home Interface para a classe.
 * 
 *		 => Entity bean que representa os produtos/servi&ccedil;os.
 * 
 */
public interface ProdutoLocalHome extends EJBLocalHome {
		
	/**
	 * @return DynamicVO
	 * @throws PersistenceException
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public DynamicVO getDynamicVO() throws PersistenceException;

	//referência local
  public static final String COMP_NAME="java:comp/env/ejb/ProdutoLocal";
  /**
   * This is the same bean as COMP_NAME, without the java:comp/env prefix used for lookup inside a
   * component's environment.
   */
  public static final String JNDI_NAME="ejb/ProdutoLocal";

	/**
	 * @return todos os produtos
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findAll() throws FinderException;

	/**
	 * @param codNat O código da natureza.
	 * @throws FinderException
	 * @return os produtos (pelo código do produto) associados a uma natureza.
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByCodNat( int codNat )
		throws FinderException;

	/**
	 * @param codNat O código da natureza.
	 * @throws FinderException
	 * @return os produtos (pelo código do produto) associados (ou não) a uma natureza.
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByCodNat( int codNat, boolean not )
		throws FinderException;

	/**
	 * Retorna os produtos do contrato.
	 * 
	 * @param numContrato O número do contrato.
	 * @return Coleção de produtos vinculados ao contrato especificado.
	 * @throws FinderException
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByContrato( int numContrato )
		throws FinderException;

	/**
	 * @param nuFap
	 * @param numeroEtapa
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByEtapaFap( int nuFap, int numeroEtapa )
		throws FinderException;

	/**
	 * @param nuFap
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByFap( int nuFap )
		throws FinderException;

	/**
	 * Procura por todos os produtos (pelo código do produto) cujo número unico de venda (requisição/orçamento/pedido, ...) 
	 * seja especificado pelo parâmetro <code>nuUnico</code>.
     *  
	 * @param nuUnico O número único.
	 * @param grupo O código do grupo de produtos.
	 * @throws FinderException
	 * @return todos os produtos (pelo código do produto) cujo número unico de venda (requisição/orçamento/pedido, ...) seja especificado pelo parâmetro <code>nuUnico</code>.
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByPedidoGrupoProdutos( int nuUnico, int grupo )
		throws FinderException;

	/**
     *  
	 * @param nuUnico O número único.
	 * @param grupo O código do grupo de produtos.
	 * @throws FinderException
	 * @return todos os produtos cujo número unico de venda (requisição/orçamento/pedido, ...) e grupo de produtos sejam os especificados.
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findByPedidoGrupoServicos( int nuUnico, int grupo )
		throws FinderException;
		
	/**
	 * @param produtoPK
	 * @return Produto
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public ProdutoLocal findByPrimaryKey( ProdutoPK produtoPK )
		throws FinderException;

	/**
	 * @param where
	 * @param params
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public Collection findGeneric( String where, Object[] params )
		throws FinderException;
	
	/**
	 * Verifica o preço de tabela padrão do produto no local Itens da Requisição (OS).
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public BigDecimal obtemPrecoTabela( BigDecimal codProduto, BigDecimal codParceiro, 
		BigDecimal codVendedor, BigDecimal codTipoVenda ) throws AppException;

}
