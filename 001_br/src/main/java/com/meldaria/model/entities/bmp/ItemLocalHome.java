/*
 * Local home of the item entity. Besides create, key lookup and a parameterised where-clause
 * finder, it declares finders by order number, by a criteria string, and by date range and
 * attendance group. Three of those finders also take a code, person type and group code. Its home
 * methods validate an item, check closing, total a service and return a requisition number.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.exceptions.FaturadoException;
import com.meldaria.model.exceptions.TempoExcedidoException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ItemLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ItemLocal";
	public static final String JNDI_NAME = "ejb/ItemLocal";
	
	public abstract ItemLocal create(ItemVO itemVO) throws CreateException;

	public abstract ItemLocal findByPrimaryKey(ItemPK pk) throws FinderException;
	
	public abstract Collection findGeneric(String where, Object[] params) throws FinderException;
	
	// CUSTOM EJB METHODS
	public abstract Collection findExecutadas(Date dataIni, Date dataFim, int grupoAtendimento) throws FinderException;
	public abstract Collection findByNumOs(int numOs) throws FinderException;
	/**
	 * Same parameter list as findByAtendente and findByExecutante, so a caller switches between
	 * the three finders without changing its arguments.
	 */
	public abstract Collection findByResponsavel(Date dataIni, Date dataFim, int grupoAtendimento,BigDecimal cod,
			int tipoPessoa, BigDecimal codGrupo) throws FinderException;
	public abstract Collection findByAtendente(Date dataIni, Date dataFim, int grupoAtendimento,BigDecimal cod,
			int tipoPessoa, BigDecimal codGrupo) throws FinderException;
	public abstract Collection findByExecutante(Date dataIni, Date dataFim, int grupoAtendimento,BigDecimal cod,
			int tipoPessoa, BigDecimal codGrupo) throws FinderException;
	/**
	 * Returns nothing: a failed check is reported only by throwing FaturadoException,
	 * TempoExcedidoException or AppException.
	 */
	public abstract void validarItem(ItemVO itemVO) throws FaturadoException, TempoExcedidoException,
			                                                 AppException;
	public abstract void verificarFechamento(ItemVO itemVO) throws AppException;
	public abstract int totalServicoRealizado(int nuOS, int servico, int executante) throws AppException;
	public abstract BigDecimal getNumeroRequisicao(ItemVO item) throws AppException;
	public abstract Collection findByCriteria(String critera) throws FinderException;
}
