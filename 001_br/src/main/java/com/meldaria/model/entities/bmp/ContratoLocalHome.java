package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.ContratoPK;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Besides the finders, this home declares business methods tagged Remote, such as contratoAtivo
 * and produtoLiberado. They are called on the home, so they do not act on a single contract
 * instance. produtoLiberado exists both with and without codEmp, and callers choose the variant by
 * argument count.
 */
public interface ContratoLocalHome extends EJBLocalHome {
	
	/**
	 * COMP_NAME is JNDI_NAME under java:comp/env, so the two strings must change together.
	 */
	public final static String COMP_NAME = "java:comp/env/ejb/ContratoLocal";
	public final static String JNDI_NAME = "ejb/ContratoLocal";

	
	/**
	 * 	Operação: ProcuraAll
	 * Método para procurar todos os registros da entidade.
	 * @return Coleção de registro da entidade.
	 * 
	 *  @combean.method mtype="ProcuraAll"
	 */
    public java.util.Collection findAll() throws FinderException;
   
    
	/**
	 * Procura contratos ativos, bloqueados ou cancelados do parceiro, filtrando por codContrato
	 * @param codParc
	 * @param codContrato
	 * @return
	 * @throws FinderException
	 * 
	 *  @combean.method mtype="ProcuraByCodParcCodContrato"
	 */
	public Collection findByParceiroContrato(int codParc, int codContrato) throws FinderException;
	
	
	/**
	 * Procura contratos ativos, bloqueados ou cancelados do parceiro secundário, filtrando por codContrato
	 * @param codParcSecundario
	 * @param codContrato
	 * @return
	 * @throws FinderException
	 * 
	 *  @combean.method mtype="ProcuraByCodParcSecundarioCodContrato"
	 */
	public Collection findByParceiroSecundarioContrato(int codParcSecundario, int codContrato) throws FinderException;
	
	
	/**
	 *  Operação: ProcuraByCodParc
	 *	Procura contratos ativos, bloqueados ou cancelados de um parceiro.  
	 * Se vCreditos for passado informa somente contratos com créditos:
	 * TSILIB.ULTLIB = 0 : ilimitado
	 * TSILIB.ULTLIB > 0 : com crédito. 
	 * @param codParc
	 * @return Coleção de contratos.
	 *  @combean.method mtype="ProcuraByCodParc"
	 *
	 * @throws FinderException
	 */
	public Collection findByParceiro(int codParc, boolean vCreditos, BigDecimal cod_desbloqueio ) throws FinderException;
	
    /**
	 * 	Operação: ProcuraGeneric
	 * Método para procurar registros através de condições especificadas.
	 * @param whereClause
	 * @param filterParams parâmetros a serem levados em conta no momento da execução.
	 * @return Coleção de registros.
	 * 
	 *  @combean.method mtype="ProcuraGeneric"
	 */
    public java.util.Collection findGeneric( String whereClause, java.lang.Object[] filterParams ) throws FinderException;
    
    
	/**
	 *  Operação: findByPrimaryKey
	 *	Método para encontrar uma entidade através de sua chave primária
	 * @param pk chave primária
	 * @return Registro encontrado.
	 *  @combean.method mtype="ProcuraByPK"
	 */
	public ContratoLocal findByPrimaryKey( ContratoPK pk ) throws FinderException;
	
	
	/**
	 * 
	 * @param codContrato
	 * @param dataParam
	 * @return
	 * 
	 * @combean.method mtype="Remote"
	 */
	public boolean contratoAtivo(int codContrato, Timestamp dataParam);
	
	

	/**
	 *  @combean.method mtype="Remote"
	 */
	public Collection getPlacasAcessorio(int codEmp, int codContrato, int codProd) throws AppException;

	/**
	 * Verifica se o produto e as placas do acessorio sao possiveis de faturar
	 * @combean.method mtype="Remote"
	 */
	public boolean produtoLiberado(int codEmp, int codProd,Timestamp dtAgenda);

	/**
	 * Verifica se o produto e as placas do acessorio sao possiveis de faturar
	 * @combean.method mtype="Remote"
	 */
	public boolean produtoLiberado(int codProd,Timestamp dtAgenda);

    /**
	 * Verifica se o produto é base
	 * @combean.method mtype="Remote"
	 */
	public boolean produtoAtivoBonificado(int codProd);

	/**
	 * Verifica se o produto é base
	 * @combean.method mtype="Remote"
	 */
	public boolean produtoAtivoBonificadoComValor(int codProd);
	
	/**
	 * Verifica a situacao de um produto 
	 * @combean.method mtype="Remote"
	 */
	public String getSituacaoProduto(int codEmp, int codProd);

	
	/**
	 * 
	 * @param codEmp
	 * @param codContrato
	 * @param placas
	 * @param codServ
	 * @param codItem
	 * @throws AppException
	 * 
	 * @combean.method mtype="Remote"
	 */
	public void identificarVeiculos(int codEmp, int codContrato, Collection placas, int codServ, int codItem) throws AppException;

	
	/**
	 * 
	 * @param codEmp
	 * @param codContrato
	 * @param placas
	 * @param codServ
	 * @param codItem
	 * @throws AppException
	 * 
	 * @combean.method mtype="Remote"
	 */
	public void identificarAcessorios(int codEmp, int codContrato, Collection placas, int codServ, int codItem) throws AppException;	
	
	
	/**
	 * 
	 * @param codContrato
	 * @param tipoDispositivo
	 *     
	 * 
	 * @return
	 */
	public Map getVinculoDispositivo(int codContrato, String tipoDispositivo) throws AppException;
	
}
