/*
 * Maps rows of table TGFHTE, a code plus a description, onto an entity bean on AbstractDAO, keyed
 * by the code alone (role 0). Like the group bean it offers finders and value-object reads but no
 * create or update methods. Unlike the other two beans it turns console writing off.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.HistoricoPK;
import com.meldaria.model.entities.vo.HistoricoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class HistoricoBean extends AbstractDAO {

	/**
	 * Static, so every HistoricoBean instance sees whatever setRuntimeMetaData stored last.
	 */
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaCodHist = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaDescrHist = new DBColumnMetaData(String.class);
	static {
		metaCodHist.setPKRole(0);
	}

	public DBColumn mapCodHist;
	public DBColumn mapDescrHist;

	public HistoricoBean() {
		super("TGFHTE");
		// False here, unlike the other two beans, so this entity does not switch on the
		// superclass's console writing.
		super.setWriteConsole(false);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	public GenericVO getValueObject() {
		HistoricoVO vo = null;
		try {
			// Returns null when building the VO throws, since the exception is discarded.
			vo = (HistoricoVO) super.buildValueObject(HistoricoVO.class);
		} catch (Exception e) {
		}
		return vo;
	}

	protected String getDescription() {
		return "Histórico de Relacionamento";
	}

	protected boolean useFatKey() {
		return true;
	}

	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		this.runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	public void beforeDestroy() {
		mapCodHist = null;
		mapDescrHist = null;
	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// The cell must hold a BigDecimal. A value such as 3.9 becomes key 3 through intValue
		// truncation.
		return HistoricoPK.getInstance(((BigDecimal) row[0]).intValue());
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public HistoricoPK ejbFindByPrimaryKey(HistoricoPK pk) throws FinderException {
		try {
			// ObjectNotFoundException covers both an absent key and a DAOException; only the
			// message differs.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException("Historico - Primary-key não encontrada." + pk.toString());
			}
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return pk;
	}

	public Collection ejbFindGeneric(String where, Object[] params) throws FinderException {
		return super.genericFinder(where, params);
	}

	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	protected void init() {
		mapCodHist = new DBColumn(null, metaCodHist);
		mapDescrHist = new DBColumn(null, metaDescrHist);
	}

	public void ejbPassivate() {
		super.ejbPassivate();
	}

	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbStore() throws EJBException, RemoteException {
		super.ejbStore();
	}

	public void unsetEntityContext() throws EJBException {
		super.unsetEntityContext();
	}
}
