package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.PedidoPK;
import com.meldaria.model.entities.vo.PedidoVO;
import com.meldaria.model.entities.vo.TopVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface PedidoLocalHome extends javax.ejb.EJBLocalHome {

	public final static String JNDI_NAME = "ejb/PedidoLocal";  
		
	/**
	 * The full lookup name, for example "java:comp/env/ejb/PedidoLocal".
	 */
	public final static String COMP_NAME = "java:comp/env/" + JNDI_NAME; 

	public PedidoLocal create(PedidoVO vo) throws javax.ejb.CreateException ;

	public PedidoLocal findByPrimaryKey(PedidoPK pkid) throws javax.ejb.FinderException;
	
	public java.util.Collection findAll() throws javax.ejb.FinderException;

	public java.util.Collection findGeneric(String where,Object []params) throws javax.ejb.FinderException;
	
	/**
	 * Unlike findByParceiroPedido, this finder also takes an operation type code, passed as
	 * BigDecimal.
	 */
	public java.util.Collection findByParceiro(int codParceiro,BigDecimal codTipOper) throws javax.ejb.FinderException;
	
	/**
	 * Retorna os pedidos feitos para este parceiro
	 * @ejb.permission unchecked="true"
	 * @param codParc
	 * @param codPed
	 * @return
	 * @throws javax.ejb.FinderException
	 */
	public java.util.Collection findByParceiroPedido(int codParc,int codPed) throws javax.ejb.FinderException;

	// ------------------------------------------------------------
	//   METODOS PRINCIPAIS DA ENTIDADE 
	// ------------------------------------------------------------
	
	/**
	 * Retorna os tipos de operações (TOP - TSITOP) que podem ser utilizadas para o parceiro passado.
	 * @ejb.permission unchecked="true"
	 * @param codParc
	 * @return
	 * @throws AppException
	 */
	public java.util.Collection getTop(int codParc) throws AppException;
	
	/**
	 * Retorna os tipos de operações (TOP - TSITOP) que podem ser utilizadas para o parceiro passado.
	 * Devem estar válidas para a data de negociação passada
	 * @ejb.permission unchecked="true"
	 * @param codParc
	 * @param dtNeg
	 * @return
	 * @throws AppException
	 */
	public TopVO getTop(int codParc,Timestamp dtNeg) throws AppException;

	/**
	 * The order number is given as an int, while the total comes back as BigDecimal.
	 */
	public BigDecimal getTotalItens(int numped) throws AppException;
	

	/**
	 * Returns an int count for the partner, product and category given.
	 */
	public int totalServicosNegociado(int codParc, int codProd,String category) throws AppException;
	
	
	/**
	 * The user, period and order type together select the summary rows returned.
	 */
	public java.util.Collection getResumoPedido(int codUsuario,int periodo, String tipoPedido) throws AppException;
	
	
	/**
	 * The category, status and operator together select the rows returned.
	 */
	public java.util.Collection getResumoEtapaFap(int codCategoria,int status, int codOperador) throws AppException;


	
}
