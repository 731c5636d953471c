/*
 * Local home for attachment entities. It creates an entity from an AnexoVO and finds entities by
 * AnexoPK, as all rows, or through a where clause with parameters. Under the EJB naming rule, its
 * other methods map to AnexoBean's ejbHome methods, which update the content BLOB, count
 * attachments and read content.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.AnexoPK;
import com.meldaria.model.entities.vo.AnexoVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface AnexoLocalHome extends EJBLocalHome {
	/**
	 * Component name used to declare references in the java:comp/env context.
	 */
	final static String COMP_NAME = "java:comp/env/ejb/AnexoLocal";

	/**
	 * Home interface JNDI get context
	 */
	final static String JNDI_NAME = "ejb/AnexoLocal";

	public AnexoLocal create(AnexoVO vo) throws CreateException;

	public Collection findAll() throws FinderException;

	public AnexoLocal findByPrimaryKey(AnexoPK primaryKey) throws FinderException;

	public Collection findGeneric(String query, Object[] args) throws FinderException;
	
	public void atualizaConteudo(AnexoPK pk, byte[] conteudo) throws AppException;
	
	public int getTotalDeAnexos(int codigoAnexo, String tipo) throws AppException;
	
	/**
	 * flag true counts only rows whose DTEXPIRA is null or not yet past; false counts all rows.
	 */
	public int getTotalDeAnexos(int codigoAnexo, String tipo, boolean flag) throws AppException;
	
	/**
	 * Returns the content bytes, or null when CONTEUDO is null; throws AppException when no row
	 * matches.
	 */
	public Object getConteudoAnexo(int numeroOs, String descricao, String tipo) throws AppException;

}
