package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.ConfiguracaoPK;
import com.meldaria.model.entities.vo.ConfiguracaoVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Informacoes de configuracao por usuario/formulario 
 */
public interface ConfiguracaoLocalHome extends EJBLocalHome {
	/**
	 * COMP_NAME is JNDI_NAME under java:comp/env. FORM values follow "formName:n", and both
	 * getNextID and findByFormAndUser search that pattern per user.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoLocal";
	public static final String JNDI_NAME = "ejb/ConfiguracaoLocal";

	/**
	 * Procura todas as configuracoes para um determinado formulario e usuario
	 * @param formName	Nome do Formulario<br>
	 * @param codUsuario		Código do Usuário
	 * @return Collection
	 *
	 */
	public Collection findByFormAndUser( String formName, int codUsuario ) throws FinderException;


	/**
	 * Recupera o próximo id sequencial
	 * @param formName<br>
	 * @param codUsuario
	 * @return int nextID
	 * 
	 * @throws AppException
	 */
	public int getNextID(String formName, int codUsuario) throws AppException;

	/**
	 * Cria uma configuração
	 * @param configuracao
	 * @return
	 * @throws CreateException
	 */
	public ConfiguracaoLocal create( ConfiguracaoVO configuracao )
		throws CreateException;
	
	/**
	 * Returns configurations for every user and form, not just one user's.
	 */
	public Collection findAll() throws FinderException;
	
	public Collection findGeneric( String whereClause, java.lang.Object[] filterParams )
	throws FinderException;
	
	/**
	 * Throws ObjectNotFoundException when no row has that FORM and CODUSU pair.
	 */
	public ConfiguracaoLocal findByPrimaryKey( ConfiguracaoPK pk ) throws FinderException;

}
