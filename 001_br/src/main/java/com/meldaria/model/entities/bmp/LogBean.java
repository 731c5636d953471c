/*
 * Bean-managed entity for table TSILOG whose key is a user code combined with the event timestamp,
 * alongside a description and a computer column. ejbCreate clears the frame, writes a placeholder
 * into the computer column, copies a LogVO, inserts the row and returns a LogPK built from the
 * user code and the timestamp. Static metadata fixes the column types, while init and
 * beforeDestroy create and release the per-instance holders. Finders and container callbacks
 * forward to AbstractDAO, and runtime metadata sits in one static field shared by every instance.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.LogPK;
import com.meldaria.model.entities.vo.ConfiguracaoVO;
import com.meldaria.model.entities.vo.LogVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class LogBean extends AbstractDAO {

	public DBColumn mapCodUsu;
	public DBColumn mapComputador;
	public DBColumn mapDHEvento;
	public DBColumn mapDescricao;
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaCodUsu = new DBColumnMetaData(BigDecimal.class);

	static DBColumnMetaData metaDHEvento = new DBColumnMetaData(Timestamp.class);

	static DBColumnMetaData metaDescricao = new DBColumnMetaData(String.class);

	static DBColumnMetaData metaComputador = new DBColumnMetaData(String.class);

	static {
		// The user code and the event timestamp together make up the key, in the same order
		// buildPrimaryKey reads them.
		metaCodUsu.setPKRole(0);
		metaDHEvento.setPKRole(1);

	}

	public LogBean() {
		super("TSILOG");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Any exception from synchronizing is rethrown as an EJBException.
	 */
	public void setValueObject(GenericVO object) {
		try {
			super.synchronizeFieldsWithVO(object);
		} catch (Exception e) {
			throw new EJBException(e);
		}

	}

	public GenericVO getValueObject() {
		LogVO vo = null;
		try {
			vo = (LogVO) super.buildValueObject(LogVO.class);
		} catch (Exception e) {
		}
		return vo;
	}

	/**
	 * Builds the VO class the caller names rather than LogVO.
	 */
	public GenericVO getValueObjectByType(Class classVO) {
		GenericVO vo = null;
		try {
			vo = super.buildValueObject(classVO);
		} catch (Exception e) {
		}
		return vo;
	}

	public void beforeDestroy() {
		mapCodUsu = null;
		mapDescricao = null;
		mapDHEvento = null;
		mapComputador = null;
	}

	public GenericPK buildPrimaryKey(Object[] elementos) {
		// Index 0 must be a BigDecimal, which is cut to an int, and index 1 a Timestamp, which
		// goes into the key unchanged.
		return LogPK.getInstance(((BigDecimal) elementos[0]).intValue(),
				((Timestamp) elementos[1]));

	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public LogPK ejbCreate(LogVO vo) throws CreateException {
		LogPK pk = null;
		try {
			super.clearDataFrame();
			// The placeholder is written after the frame is cleared and before the VO is copied,
			// so a computer value that the VO supplies can replace it.
			mapComputador.setData("-");
			super.synchronizeFieldsWithVO(vo, 0);
			super.createRowAtDatabase();
			// The key is read back from the columns after the insert, so a null user code or
			// timestamp turns into a CreateException through the catch below.
			pk = LogPK.getInstance(((BigDecimal) this.mapCodUsu.getData())
					.intValue(), ((Timestamp) this.mapDHEvento.getData()));
			return pk;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CreateException(e.getMessage());
		}
	}


	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public LogPK ejbFindByPrimaryKey(LogPK pk) throws FinderException {
		try {
			// Returns the caller's pk object when the row exists; a DAOException is reported as
			// ObjectNotFoundException with an internal-error prefix.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException("Log - Primary-key n\u00e3o encontrada." + pk.toString());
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

	public void ejbPostCreate(ConfiguracaoVO object) throws CreateException {
	}

	public void ejbPostCreate(LogVO object) throws CreateException {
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


	/**
	 * Returned to AbstractDAO, the same value the item entity uses.
	 */
	protected int getDataRowPoolSize() {
		return 100;
	}

	protected String getDescription() {
		return "Log do sistema";
	}

	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		// Writes the static field, so the value is shared by all LogBean instances.
		runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	protected void init() {
		mapCodUsu = new DBColumn(null, metaCodUsu);
		mapDescricao = new DBColumn(null, metaDescricao);
		mapDHEvento = new DBColumn(null, metaDHEvento);
		mapComputador = new DBColumn(null, metaComputador);

	}

	protected boolean useFatKey() {
		return true;
	}

}
