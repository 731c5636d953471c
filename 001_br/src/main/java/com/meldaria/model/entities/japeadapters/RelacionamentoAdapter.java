/*
 * Adapts the "Relacionamento" entity of the jape EntityFacade to RelacionamentoLocal and
 * RelacionamentoLocalHome, so one class acts as both home and entity. bindToJNDI registers an
 * instance that callers use as the home. create and findByPrimaryKey return fresh adapters holding
 * a japeEntity taken from the facade. The agenda finders build a where clause with positional
 * parameters and pass it to the inherited findGeneric. The base class gets getDefaultFilter and
 * the externalFields map through its overridable hooks.
 */
package com.meldaria.model.entities.japeadapters;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.model.entities.bmp.RelacionamentoLocal;
import com.meldaria.model.entities.bmp.RelacionamentoLocalHome;
import com.meldaria.model.entities.pk.RelacionamentoPK;
import com.meldaria.model.entities.vo.RelacionamentoVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.InitialContext;

public class RelacionamentoAdapter extends Adapter implements RelacionamentoLocal, RelacionamentoLocalHome {
	
	/**
	 * Maps property names to columns of joined entities; Atendente.CODGRUPO and
	 * Executante.CODGRUPO are the same paths aplicaFiltroAgenda writes into its where clauses.
	 */
	private static Map<String, String> externalFields = new HashMap<String, String>();
	static {
		externalFields.put("grupoExecutante", "Executante.CODGRUPO");
		externalFields.put("grupoAtendente", "Atendente.CODGRUPO");
	}
	
	/**
	 * Binds a new adapter with no japeEntity; callers use it as the home, since getEJBLocalHome
	 * returns the instance itself.
	 */
	public static void bindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		RelacionamentoAdapter inst = new RelacionamentoAdapter();
		ctx.bind("ejb/RelacionamentoLocal", inst);
	}

	public static void unbindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		ctx.unbind("ejb/RelacionamentoLocal");
	}
	
	/**
	 * Starts from the facade's default value object so columns the VO leaves unset keep their
	 * defaults. It copies the VO's values over it, creates the row and wraps the new entity in a
	 * fresh adapter. Any failure is rethrown as CreateException with the original kept as its
	 * cause.
	 */
	@Override
	public RelacionamentoLocal create(RelacionamentoVO vo) throws CreateException {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO japeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Relacionamento");
			fillDynamicVO(vo, japeVO);
			RelacionamentoAdapter adp = new RelacionamentoAdapter();
			adp.japeEntity = dwfFacade.createEntity("Relacionamento", (EntityVO) japeVO);
			return adp;
		} catch (Exception e) {
			CreateException error = new CreateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
	@Override
	public Collection findAll() throws FinderException {
		return findAll("Relacionamento");
	}
	
	/**
	 * Both agenda finders share aplicaFiltroAgenda; the flag picks whether user and group filter
	 * the attendant side or the executant side.
	 */
	@Override
	public Collection findByAtendente(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException {
		return aplicaFiltroAgenda(dataInicial, dataFinal, codUsuario, codGrupo, true);
	}
	
	@Override
	public Collection findByExecutante(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException {
		return aplicaFiltroAgenda(dataInicial, dataFinal, codUsuario, codGrupo, false);
	}
	
	@Override
	public RelacionamentoLocal findByPrimaryKey(RelacionamentoPK pk) throws FinderException {
		try {
			// The single key column takes nurel as a BigDecimal; getPrimaryKey narrows it back
			// with intValue, so key values must fit in an int.
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Relacionamento", new Object[] { BigDecimalUtil.valueOf(pk.nurel) });
			RelacionamentoAdapter adp = new RelacionamentoAdapter();
			adp.japeEntity = entity;
			return adp;
		} catch (Exception e) {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
	@Override
	public Collection findGeneric(String where, Object[] params) throws FinderException {
		return findGeneric("Relacionamento", where, params, null);
	}
	
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return this;
	}
	
	@Override
	public Object getPrimaryKey() throws EJBException {
		EntityPrimaryKey japeKey = (EntityPrimaryKey) this.japeEntity.getPrimaryKey();
		return RelacionamentoPK.getInstance(((BigDecimal) japeKey.getValues()[0]).intValue());
	}

	@Override
	public GenericVO getValueObject() {
		return fillGenericVO(RelacionamentoVO.class);
	}

	/**
	 * Holds only for rows with CODHIST, CODATENDENTE and CODUSU all set.
	 */
	@Override
	protected String getDefaultFilter() {
		return "this.CODHIST IS NOT NULL AND this.CODATENDENTE IS NOT NULL AND this.CODUSU IS NOT NULL";
	}

	@Override
	protected Map<String, String> getExternalFields() {
		return externalFields;
	}

	/**
	 * Requires codUsuario or codGrupo, else throws IllegalArgumentException before any query.
	 * Dates become positional parameters, while the codes are appended as text. Example: atendente
	 * true, codUsuario 5, codGrupo null gives "... AND this.PENDENTE = 'S' AND this.CODATENDENTE =
	 * 5" with parameters [dtInicial, dtFinal].
	 */
	private Collection aplicaFiltroAgenda(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo, boolean atendente) throws FinderException {
		Collection parans = new ArrayList();
		StringBuffer buf = new StringBuffer(200);
		if ((codUsuario == null) && (codGrupo == null)) {
			throw new IllegalArgumentException("Informe Usuário ou Grupo de Usuários.");
		}
		Timestamp dtInicial = new Timestamp(TimeUtils.clearTime(dataInicial.getTime()));
		Timestamp dtFinal = new Timestamp(TimeUtils.clearTime(dataFinal.getTime()));
		// The lower bound is inclusive and the upper exclusive; parameters must be added in
		// placeholder order.
		buf.append("this.DHPROXCHAM >= ? AND this.DHPROXCHAM < ?");
		parans.add(dtInicial);
		parans.add(dtFinal);
		buf.append(" AND this.PENDENTE = 'S'");
		if (atendente) {
			if (codUsuario != null) {
				buf.append(" AND this.CODATENDENTE = ");
				buf.append(codUsuario);
			}
			if (codGrupo != null) {
				buf.append(" AND Atendente.CODGRUPO = ");
				buf.append(codGrupo);
			}
		} else {
			if (codUsuario != null) {
				buf.append(" AND this.CODUSU = ");
				buf.append(codUsuario);
			}
			if (codGrupo != null) {
				buf.append(" AND Executante.CODGRUPO = ");
				buf.append(codGrupo);
			}
		}
		return findGeneric(buf.toString(), parans.toArray());
	}
	
}
