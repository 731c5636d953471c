/*
 * Adapts the facade's "ProdutoServicoSerie" entity to SerieProdutoContratoLocal and its home, with
 * one class playing both roles. bindToJNDI registers the instance that serves as home.
 * findByPrimaryKey wraps the located entity in a fresh adapter, and the other finders go through
 * the inherited findAll and findGeneric with the entity name fixed. getPrimaryKey rebuilds the
 * three-part key in the same order that findByPrimaryKey supplies it.
 */
package com.meldaria.model.entities.japeadapters;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.model.entities.bmp.SerieProdutoContratoLocal;
import com.meldaria.model.entities.bmp.SerieProdutoContratoLocalHome;
import com.meldaria.model.entities.pk.SerieProdutoContratoPK;
import com.meldaria.model.entities.vo.SerieProdutoContratoVO;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.InitialContext;

public class SerieProdutoContratoAdapter extends Adapter implements SerieProdutoContratoLocal, SerieProdutoContratoLocalHome {
	
	public static void bindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		SerieProdutoContratoAdapter inst = new SerieProdutoContratoAdapter();
		ctx.bind("ejb/SerieProdutoContratoLocal", inst);
	}

	public static void unbindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		ctx.unbind("ejb/SerieProdutoContratoLocal");
	}
	
	@Override
	public Collection findAll() throws FinderException {
		return findAll("ProdutoServicoSerie");
	}
	
	/**
	 * Facade exceptions are rethrown as FinderException with the original kept as cause.
	 */
	@Override
	public SerieProdutoContratoLocal findByPrimaryKey(SerieProdutoContratoPK pk) throws FinderException {
		try {
			// Key order is contract number, product code, then serie; getPrimaryKey reads the
			// values back by these same positions.
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ProdutoServicoSerie", new Object[] { BigDecimalUtil.valueOf(pk.numContrato), BigDecimalUtil.valueOf(pk.codProd), pk.serie });
			SerieProdutoContratoAdapter adp = new SerieProdutoContratoAdapter();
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
		return findGeneric("ProdutoServicoSerie", where, params, null);
	}
	
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return this;
	}

	@Override
	public Object getPrimaryKey() throws EJBException {
		EntityPrimaryKey japeKey = (EntityPrimaryKey) this.japeEntity.getPrimaryKey();
		// The first two values are narrowed to int, so they must fit that range; the third becomes
		// its String form.
		return SerieProdutoContratoPK.getInstance(((BigDecimal) japeKey.getValues()[0]).intValue(), ((BigDecimal) japeKey.getValues()[1]).intValue(), japeKey.getValues()[2].toString());
	}

	@Override
	public GenericVO getValueObject() {
		return fillGenericVO(SerieProdutoContratoVO.class);
	}

	/**
	 * Returns null from both hooks below, where the other adapters supply a filter or field map.
	 */
	@Override
	protected String getDefaultFilter() {
		return null;
	}

	@Override
	protected Map<String, String> getExternalFields() {
		return null;
	}
	
}
