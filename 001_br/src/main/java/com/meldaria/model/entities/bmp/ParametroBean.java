/*
 * Bean-managed entity for system parameters, built as a thin AbstractDAO subclass with eight typed
 * columns and a two-part key. Each EJB lifecycle and finder method shown simply delegates to the
 * base class. Column metadata is static and shared by all instances. init wraps it in per-instance
 * DBColumn objects and beforeDestroy releases them. The key combines a String column with a
 * BigDecimal column narrowed to int, in the order fixed by the static block's key roles.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ParametroPK;
import com.meldaria.model.entities.vo.ParametroVO;

import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

@SuppressWarnings("deprecation")
@Deprecated
public abstract class ParametroBean extends AbstractDAO {

	public DBColumn mapChave;
	public DBColumn mapCodUsu;
	public DBColumn mapData;
	public DBColumn mapInteiro;
	public DBColumn mapLogico;
	public DBColumn mapNumDec;
	public DBColumn mapTexto;
	public DBColumn mapTipo;

	/**
	 * Static, and package-visible rather than private, so it is shared by all instances and
	 * reachable from other classes in this package. setRuntimeMetaData overwrites it for all
	 * instances.
	 */
	static RuntimeMetaData runtime = null;
	/**
	 * Columns of String, BigDecimal and Timestamp types. Only metaChave and metaCodUsu get key
	 * roles, in the static block further down.
	 */
	static DBColumnMetaData metaChave = new DBColumnMetaData(java.lang.String.class);
	static DBColumnMetaData metaCodUsu = new DBColumnMetaData(java.math.BigDecimal.class);
	static DBColumnMetaData metaTipo = new DBColumnMetaData(java.lang.String.class);
	static DBColumnMetaData metaLogico = new DBColumnMetaData(java.lang.String.class);
	static DBColumnMetaData metaInteiro = new DBColumnMetaData(java.math.BigDecimal.class);
	static DBColumnMetaData metaNumDec = new DBColumnMetaData(java.math.BigDecimal.class);
	static DBColumnMetaData metaData = new DBColumnMetaData(java.sql.Timestamp.class);
	static DBColumnMetaData metaTexto = new DBColumnMetaData(java.lang.String.class);
	
	public ParametroBean() {
		super("TSIPAR");
		super.setWriteConsole(false);
	}


	public void setEntityContext(EntityContext eCtx) throws EJBException {
		super.setEntityContext(eCtx);
	}

	/**
	 * Any exception while building the value object is swallowed, so callers get null on failure.
	 */
	public GenericVO getValueObject() {
		ParametroVO vo = null;
		try {
			vo = (ParametroVO) super.buildValueObject(ParametroVO.class);
		} catch (Exception ex) {
		}
		return vo;
	}

	
	public void beforeDestroy() {
		mapChave = null;
		mapCodUsu = null;
		mapTipo = null;
		mapLogico = null;
		mapInteiro = null;
		mapNumDec = null;
		mapData = null;
		mapTexto = null;
	}

	
	/**
	 * Index 0 must be a String and index 1 a BigDecimal, matching key roles 0 and 1. For example,
	 * {"X", 5.7} becomes key ("X", 5) because intValue drops the fraction.
	 */
	public GenericPK buildPrimaryKey(Object[] primaryKeyData) {
		return ParametroPK.getInstance((java.lang.String) primaryKeyData[0],
				((java.math.BigDecimal) primaryKeyData[1]).intValue());
	}

	
	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	/**
	 * Returns the given key unchanged when the row exists. A missing row and a DAOException both
	 * end as ObjectNotFoundException, distinguished only by message text.
	 */
	public ParametroPK ejbFindByPrimaryKey(ParametroPK pk) throws javax.ejb.FinderException {
		try {
			if (!super.findPrimaryKey(pk)) {
				throw new javax.ejb.ObjectNotFoundException("Parametro - Primary-key não encontrada." + pk.toString());
			}
			return pk;
		} catch (DAOException ex) {
			ex.printStackTrace();
			throw new javax.ejb.ObjectNotFoundException("Erro interno :" + ex.getMessage());
		}
	}


	public Collection ejbFindGeneric(String whereClause, Object[] params) throws javax.ejb.FinderException {
		return super.genericFinder(whereClause, params);
	}

	
	public void ejbLoad() throws EJBException, java.rmi.RemoteException {
		super.ejbLoad();
	}

	
	public void ejbPassivate() {
		super.ejbPassivate();
	}

	
	public void ejbRemove() throws RemoveException, EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	
	public void ejbStore() throws EJBException, java.rmi.RemoteException {
		super.ejbStore();
	}

	
	public void unsetEntityContext() throws EJBException {
		super.unsetEntityContext();
	}


	protected String getDescription() {
		return "Parâmetros do sistema";
	}

	/**
	 * Stores into the class-wide static, not per instance.
	 */
	protected void setRuntimeMetaData(RuntimeMetaData metaData) {
		runtime = metaData;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}
	
	/**
	 * Each wrapper reuses the shared static metadata, so its type and key role come from the
	 * class, not the instance.
	 */
	protected void init() {
		mapChave = new DBColumn(null, metaChave);
		mapCodUsu = new DBColumn(null, metaCodUsu);
		mapTipo = new DBColumn(null, metaTipo);
		mapLogico = new DBColumn(null, metaLogico);
		mapInteiro = new DBColumn(null, metaInteiro);
		mapNumDec = new DBColumn(null, metaNumDec);
		mapData = new DBColumn(null, metaData);
		mapTexto = new DBColumn(null, metaTexto);
	}

	static {
		// Static initializers run in textual order, so the metadata objects already exist here.
		// These roles fix the positions of the values in primaryKeyData.
		metaChave.setPKRole(0);
		metaCodUsu.setPKRole(1);
	}

	protected boolean useFatKey() {
		return true;
	}

}
