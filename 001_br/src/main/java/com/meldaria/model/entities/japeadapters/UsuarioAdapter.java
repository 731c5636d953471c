/*
 * Adapts the facade's "Usuario" entity to UsuarioLocal and UsuarioLocalHome, with one class
 * serving as both home and entity. The finders build where clauses with positional parameters and
 * go through the three-argument findGeneric. That overload fixes the entity name and passes an
 * optional order by to the inherited finder. getExecutoresServico and validarProdutoServico
 * instead query the facade directly with FinderWrapper. They return bare user codes or throw
 * AppException when a user lacks a product and service permission.
 */
package com.meldaria.model.entities.japeadapters;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.model.entities.bmp.UsuarioLocal;
import com.meldaria.model.entities.bmp.UsuarioLocalHome;
import com.meldaria.model.entities.pk.UsuarioPK;
import com.meldaria.model.entities.vo.UsuarioVO;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.InitialContext;

public class UsuarioAdapter extends Adapter implements UsuarioLocal, UsuarioLocalHome {
	
	public static void bindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		UsuarioAdapter inst = new UsuarioAdapter();
		ctx.bind("ejb/UsuarioLocal", inst);
	}

	public static void unbindToJNDI() throws Exception {
		InitialContext ctx = new InitialContext();
		ctx.unbind("ejb/UsuarioLocal");
	}
	
	@Override
	public Collection findAll() throws FinderException {
		return findAll("Usuario");
	}
	
	/**
	 * Parameters follow the placeholders: numeroFap 12 and numeroEtapa 3 give [12, 3] for
	 * FEE.NUFAP and FEE.NUMETAPA, matching users with a TCSFEE row for that pair.
	 */
	@Override
	public Collection findByFapEtapa(int numeroFap, int numeroEtapa) throws FinderException {
		Collection parans = new ArrayList();
		parans.add(BigDecimalUtil.valueOf(numeroFap));
		parans.add(BigDecimalUtil.valueOf(numeroEtapa));
		return findGeneric("EXISTS(SELECT 1 FROM TCSFEE FEE WHERE FEE.NUFAP = ? AND FEE.NUMETAPA = ? AND FEE.CODUSU = this.CODUSU)", parans.toArray());
	}
	
	@Override
	public UsuarioLocal findByNomeUsuario(String nome) throws FinderException {
		try {
			// Uppercases the argument to match the ignorecase column. An empty result throws
			// FinderException, which the catch below wraps in another FinderException. With
			// several matches only the first is returned.
			Collection c = findGeneric("ignorecase(this.NOMEUSU) = ?", new Object[] { nome.toUpperCase() });
			if (c.isEmpty()) {
				throw new FinderException();
			}
			UsuarioAdapter adp = new UsuarioAdapter();
			// Elements returned by findGeneric are cast to Adapter so their japeEntity can be
			// moved into a new UsuarioAdapter.
			adp.japeEntity = ((Adapter) c.iterator().next()).japeEntity;
			return adp;
		} catch (Exception e) {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
	@Override
	public UsuarioLocal findByPrimaryKey(UsuarioPK pk) throws FinderException {
		try {
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario", new Object[] { BigDecimalUtil.valueOf(pk.codusu) });
			UsuarioAdapter adp = new UsuarioAdapter();
			adp.japeEntity = entity;
			return adp;
		} catch (Exception e) {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
	@Override
	public Collection findByProdutoServico(int codProduto, int codServico) throws FinderException {
		Collection parans = new ArrayList();
		parans.add(BigDecimalUtil.valueOf(codProduto));
		parans.add(BigDecimalUtil.valueOf(codServico));
		return findGeneric("EXISTS(SELECT 1 FROM TGFSEU SEU WHERE SEU.CODUSU = this.CODUSU AND SEU.CODPROD = ? AND SEU.CODSERV = ?)", parans.toArray(), "this.NOMEUSU");
	}
	
	/**
	 * No where clause or parameters; results are sorted by NOMEUSU.
	 */
	@Override
	public Collection findByUsuariosAtivos() throws FinderException {
		return findGeneric(null, null, "this.NOMEUSU");
	}
	
	/**
	 * Delegates with no ordering.
	 */
	@Override
	public Collection findGeneric(String where, Object[] params) throws FinderException {
		return findGeneric(where, params, null);
	}
	
	public Collection findGeneric(String where, Object[] params, String orderBy) throws FinderException {
		return findGeneric("Usuario", where, params, orderBy);
	}
	
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return this;
	}
	
	@Override
	public Collection getExecutoresServico(int codProduto, int codServico) throws AppException {
		try {
			// Built on FinderWrapper rather than findGeneric, so getDefaultFilter is prefixed by
			// hand. Only users whose DTLIMACESSO is null or not before dbDate(), and who have a
			// TGFSEU row for the product and service, qualify.
			FinderWrapper finder = new FinderWrapper("Usuario", getDefaultFilter() + " AND EXISTS(SELECT 1 FROM TGFSEU SEU WHERE SEU.CODUSU = this.CODUSU AND SEU.CODPROD = ? AND SEU.CODSERV = ?)");
			finder.setFinderArguments(new Object[] { BigDecimalUtil.valueOf(codProduto), BigDecimalUtil.valueOf(codServico) });
			Collection usus = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			Collection result = new ArrayList();
			for (Iterator ite = usus.iterator(); ite.hasNext();) {
				PersistentLocalEntity usu = (PersistentLocalEntity) ite.next();
				// Collects the first primary key value, the user code, rather than an adapter.
				result.add(((EntityPrimaryKey) usu.getPrimaryKey()).getValues()[0]);
			}
			return result;
		} catch (Exception e) {
			AppException.throwMe(e);
		}
		return null;
	}
	
	@Override
	public Object getPrimaryKey() throws EJBException {
		EntityPrimaryKey japeKey = (EntityPrimaryKey) this.japeEntity.getPrimaryKey();
		return UsuarioPK.getInstance(((BigDecimal) japeKey.getValues()[0]).intValue());
	}
	
	@Override
	public GenericVO getValueObject() {
		return fillGenericVO(UsuarioVO.class);
	}
	
	@Override
	public void validarProdutoServico(int codUsuario, int codProduto, int codServico) throws AppException {
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			// Checks the permission triple directly; only when no ServicoProdutoExecutante row
			// exists are the user, product and service records loaded, and only to build the error
			// message.
			FinderWrapper finder = new FinderWrapper("ServicoProdutoExecutante", "this.CODUSU = ? AND this.CODPROD = ? AND this.CODSERV = ?");
			finder.setFinderArguments(new Object[] { BigDecimalUtil.valueOf(codUsuario), BigDecimalUtil.valueOf(codProduto), BigDecimalUtil.valueOf(codServico) });
			if (dwf.findByDynamicFinder(finder).isEmpty()) {
				DynamicVO usuVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { BigDecimalUtil.valueOf(codUsuario) });
				DynamicVO proVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", new Object[] { BigDecimalUtil.valueOf(codProduto) });
				DynamicVO servVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Produto", new Object[] { BigDecimalUtil.valueOf(codServico) });
				// This AppException is thrown inside the try, so it too reaches the catch and goes
				// through AppException.throwMe.
				throw new AppException("Usuário '" + codUsuario + " - " + usuVO.asString("NOMEUSU") + "' sem permissão de execução do serviço '" + codServico + " - " + servVO.asString("DESCRPROD") + "' para o produto '" + codProduto + " - " + proVO.asString("DESCRPROD") + "'.");
			}
		} catch (Exception e) {
			AppException.throwMe(e);
		}
	}

	/**
	 * Keeps users whose access limit date is unset or not yet past the database date.
	 * getExecutoresServico joins it with AND, so it must stay a complete boolean expression.
	 */
	@Override
	protected String getDefaultFilter() {
		return "(this.DTLIMACESSO IS NULL OR this.DTLIMACESSO >= dbDate())";
	}

	@Override
	protected Map<String, String> getExternalFields() {
		return null;
	}

}
