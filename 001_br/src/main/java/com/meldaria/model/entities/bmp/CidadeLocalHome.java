package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.CidadePK;
import com.meldaria.model.entities.vo.CidadeVO;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for the Cidade entity. Code running inside a component looks it up through COMP_NAME;
 * any other caller uses JNDI_NAME.
 */
public interface CidadeLocalHome extends EJBLocalHome {
	
	/**
	 * COMP_NAME is JNDI_NAME under java:comp/env, so the two strings must change together or one
	 * of the lookups fails at runtime.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CidadeLocal";
	
	public static final String JNDI_NAME = "ejb/CidadeLocal";

	/**
	*  Operação: Create
	*	Método para incluir novos registros.
	* @param valueObject VO representando o registro (<code>VO</code>)
	* @throws CreateException
	* @return Primary-Key do registro (<code>PK</code>)
	*  @combean.method mtype="Create"
	*/
	public CidadeLocal create( CidadeVO valueObject ) throws CreateException;
	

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
	 * Operação: ProcuraGeneric
	 * Método para procurar todos os registros da entidade.
	 * @return Coleção de registro da entidade.
	 *  @combean.method mtype="ProcuraGeneric"
	 */
    public java.util.Collection findAll() throws FinderException;

	/**
	 *  Operação: findByPrimaryKey
	 *	Método para encontrar uma entidade através de sua chave primária
	 * @param pk chave primária
	 * @return Registro encontrado.
	 *  @combean.method mtype="ProcuraByPK"
	 */
	public CidadeLocal findByPrimaryKey(CidadePK pk) throws FinderException;

}
