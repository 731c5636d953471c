/*
 * Bean-managed entity described as service-order occurrence/reason, built as a thin subclass of
 * AbstractDAO. It supplies column metadata and key construction, and each EJB lifecycle and finder
 * method shown simply delegates to the base class. Column metadata is static and shared by all
 * instances. init wraps it in per-instance DBColumn objects and beforeDestroy drops them. The
 * single key column is a BigDecimal that becomes an int key.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.OcorrenciaOSPK;
import com.meldaria.model.entities.vo.OcorrenciaOSVO;

import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

@SuppressWarnings("deprecation")
@Deprecated
public abstract class OcorrenciaOSBean extends AbstractDAO {

	public DBColumn mapCodOcoros;
	public DBColumn mapDescrOcoros;

	/**
	 * Shared by every instance of this class, so setRuntimeMetaData replaces it for all of them at
	 * once.
	 */
	private static RuntimeMetaData runtime = null;
	/**
	 * The code column is read as BigDecimal and narrowed to int in buildPrimaryKey. The
	 * description column is read as a String.
	 */
	static DBColumnMetaData metaCodOcoros = new DBColumnMetaData(java.math.BigDecimal.class);
	static DBColumnMetaData metaDescrOcoros = new DBColumnMetaData(java.lang.String.class);

	static {
		// Marks the code column as key position 0, which is the slot buildPrimaryKey reads from
		// primaryKeyData.
		metaCodOcoros.setPKRole(0);
	}
	
	public OcorrenciaOSBean() {
		super("TCSOOS");
		super.setWriteConsole(false);
	}


	public void setEntityContext(EntityContext eCtx) throws EJBException {
		super.setEntityContext(eCtx);
	}

	/**
	 * Any exception while building is swallowed, so this returns null on failure and callers must
	 * check for null.
	 */
	public GenericVO getValueObject() {
		OcorrenciaOSVO vo = null;
		try {
			vo = (OcorrenciaOSVO) super.buildValueObject(OcorrenciaOSVO.class);
		} catch (Exception ex) {
		}
		return vo;
	}


	public void beforeDestroy() {
		mapCodOcoros = null;
		mapDescrOcoros = null;
	}

	
	/**
	 * Index 0 must hold a BigDecimal, or the cast throws ClassCastException. intValue drops any
	 * fraction, so 12.0 and 12.9 both give key 12.
	 */
	public GenericPK buildPrimaryKey(Object[] primaryKeyData) {
		return OcorrenciaOSPK.getInstance(((java.math.BigDecimal) primaryKeyData[0]).intValue());
	}


	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}


	public Collection ejbFindAll() throws javax.ejb.FinderException {
		return super.findAllImpl();
	}


	/**
	 * Returns the same key object when the row exists. A missing row and a DAOException both
	 * surface as ObjectNotFoundException and can be told apart only by the message.
	 */
	public OcorrenciaOSPK ejbFindByPrimaryKey(OcorrenciaOSPK pk) throws javax.ejb.FinderException {
		try {
			if (!super.findPrimaryKey(pk)) {
				throw new javax.ejb.ObjectNotFoundException("OcorrenciaOS - Primary-key não encontrada." + pk.toString());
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
		return "Ocorrência/Motivo Ordem de Serviço";
	}

	protected void setRuntimeMetaData(RuntimeMetaData metaData) {
		runtime = metaData;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	
	/**
	 * Each wrapper reuses the static metadata, so type and key role are set once per class rather
	 * than per instance.
	 */
	protected void init() {
		mapCodOcoros = new DBColumn(null, metaCodOcoros);
		mapDescrOcoros = new DBColumn(null, metaDescrOcoros);
	}

	protected boolean useFatKey() {
		return true;
	}

}
