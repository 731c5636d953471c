package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.ContatoPK;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * create takes each column as a separate argument, in ContatoBean.ejbCreate order. The contact
 * code is not one of them.
 */
public interface ContatoLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ContatoLocal";
	public static final String JNDI_NAME = "ejb/ContatoLocal";

	/**
	 *  Operação: Create
	 *	Método para incluir novos registros.
	 * @throws CreateException
	 * @return Primary-Key do registro (<code>PK</code>)
	 *  @combean.method mtype="Create"
	 */
	public ContatoLocal create(BigDecimal codparc,String nomecontato,
							   String apelido,String cargo,BigDecimal codend,String numend,
							   String complemento,BigDecimal codbai,BigDecimal codcid,
							   String cep,String telefone,BigDecimal ramal,String fax,
							   String email,Timestamp dtnasc,String cpf,BigDecimal prioridade,
							   String ativo,String celular,Timestamp dtcad) throws CreateException;
	
	/**
	 *  Operação: findByParceiro
	 *	Método para encontrar todos os registros de um parceiro.
	 * @return Coleção de registros
	 *  @combean.method mtype="ProcuraByCodParceiro"
	 */
	public Collection findByParceiro( int codParc ) throws FinderException;
	
	/**
	 * Throws ObjectNotFoundException when the CODPARC and CODCONTATO pair has no row.
	 */
	public ContatoLocal findByPrimaryKey(ContatoPK pk) throws FinderException;

	public Collection findGeneric(String whereClause, java.lang.Object[] filterParams) throws FinderException;

}
