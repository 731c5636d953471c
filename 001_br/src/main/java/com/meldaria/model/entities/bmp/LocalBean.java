/*
 * Bean-managed entity for table TGFLOC with two columns, a numeric code that forms the whole key
 * and a text description. It has no ejbCreate and no setValueObject, so clients can only find rows
 * and read them as LocalVO. Static metadata fixes the column types, init creates the per-instance
 * holders, and every finder and lifecycle callback forwards to AbstractDAO. Runtime metadata is
 * held in one static field that all instances of this class share.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.LocalPK;
import com.meldaria.model.entities.vo.LocalVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class LocalBean extends AbstractDAO {

	public DBColumn mapCodLocal;
	public DBColumn mapDescrLocal;
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaCodLocal = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaDescrLocal = new DBColumnMetaData(String.class);

	static {
		// CodLocal is the only column given a key role here, matching the single value LocalPK
		// holds.
		metaCodLocal.setPKRole(0);
	}

	public LocalBean() {
		super("TGFLOC");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	public GenericVO getValueObject() {
		LocalVO vo = null;
		try {
			vo = (LocalVO) super.buildValueObject(LocalVO.class);
		} catch (Exception e) {
		}
		return vo;
	}

	public void beforeDestroy() {
		mapCodLocal = null;
		mapDescrLocal = null;
	}

	public GenericPK buildPrimaryKey(Object[] elementos) {
		// The key has one element, a BigDecimal cut to an int, so 7.0 gives 7; the PK is built
		// with new rather than through a factory method.
		return new LocalPK(((BigDecimal) elementos[0]).intValue());
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}



	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}
	

	public LocalPK ejbFindByPrimaryKey(LocalPK pk) throws FinderException {
		try {
			// When the row exists, the caller's own pk object is returned; a DAOException is
			// reported as ObjectNotFoundException.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException("Local - Primary-key n\u00e3o encontrada." + pk.toString());
			}
			return pk;

		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());

		}
	}

	public Collection ejbFindGeneric(String strSql, Object[] wherePars) throws FinderException {
		return super.genericFinder(strSql, wherePars);
	}

	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	public void ejbPassivate() {
		super.ejbPassivate();
	}

	public void ejbRemove() throws RemoveException, EJBException,
			RemoteException {
		super.ejbRemove();
	}

	public void ejbStore() throws EJBException, RemoteException {
		super.ejbStore();
	}

	public void unsetEntityContext() throws EJBException {
		super.unsetEntityContext();
	}


	protected int getDataRowPoolSize() {
		// Returned to AbstractDAO; this entity uses 500, while the item and log entities use 100.
		return 500;
	}

	protected String getDescription() {
		return "Local";
	}

	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		// Stores into the static field, so the value is shared by every LocalBean instance.
		runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	protected void init() {
		mapCodLocal = new DBColumn(null, metaCodLocal);
		mapDescrLocal = new DBColumn(null, metaDescrLocal);

	}

	protected boolean useFatKey() {
		return true;
	}

}
