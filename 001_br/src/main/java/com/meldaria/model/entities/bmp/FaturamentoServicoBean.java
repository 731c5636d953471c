/*
 * Maps rows of table TCSFAT onto an entity bean built on AbstractDAO. The four DBColumn fields
 * hold the current row's values, and their metadata marks the first two columns as the primary key
 * (roles 0 and 1). Container lifecycle callbacks pass straight to the superclass. ejbCreate copies
 * a value object into the columns, inserts the row and reads the key back from those same column
 * fields. The home method ejbHomePedidoFaturado skips the column mapping and queries TGFVAR over
 * its own JDBC statement.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.FaturamentoServicoPK;
import com.meldaria.model.entities.vo.FaturamentoServicoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class FaturamentoServicoBean extends AbstractDAO {

	/**
	 * Static, so every instance of this bean shares one RuntimeMetaData; setRuntimeMetaData on any
	 * instance replaces it for all.
	 */
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaNumos = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNumItem = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNuNota = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaOrigem = new DBColumnMetaData(String.class);

	static {
		// Key roles 0 and 1 belong to the numos and item columns. buildPrimaryKey and ejbCreate
		// both pass numos first and item second to FaturamentoServicoPK.getInstance.
		metaNumos.setPKRole(0);
		metaNumItem.setPKRole(1);
	}

	public DBColumn mapNumos;
	public DBColumn mapNumitem;
	public DBColumn mapNuNota;
	public DBColumn mapOrigem;

	public FaturamentoServicoBean() {
		super("TCSFAT");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Exceptions from the synchronization are rethrown wrapped in an EJBException, so the caller
	 * knows the fields were not updated.
	 */
	public void setValueObject(GenericVO vo) {
		try {

			super.synchronizeFieldsWithVO(vo);

		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public GenericVO getValueObject() {
		FaturamentoServicoVO vo = null;
		// Any exception from buildValueObject is swallowed, so callers get null instead of an
		// error and must check for it.
		try {
			vo = (FaturamentoServicoVO) super.buildValueObject(FaturamentoServicoVO.class);
		} catch (Exception e) {
		}
		return vo;
	}

	public GenericVO getValueObjectByType(Class classVO) {
		GenericVO vo = null;
		try {
			// Builds whatever value-object class the caller passes. A failure, including a class
			// that does not fit this entity, comes back as null.
			vo = super.buildValueObject(classVO);
		} catch (Exception e) {
		}
		return vo;
	}

	protected int getDataRowPoolSize() {
		return 100;
	}

	protected String getDescription() {
		return "Faturamento de Serviços";
	}

	protected boolean useFatKey() {
		return true;
	}

	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		// Writes the static field through this, so the change is seen by every instance, not only
		// this one.
		this.runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	public void beforeDestroy() {
		mapNumitem = null;
		mapNumos = null;
		mapNuNota = null;
		mapOrigem = null;
	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// Both cells must be BigDecimal or a ClassCastException follows. intValue drops any
		// fraction (12.7 becomes 12) and keeps only the low-order bits of values beyond int range.
		return FaturamentoServicoPK.getInstance(((BigDecimal) row[0]).intValue(), 
				((BigDecimal) row[1]).intValue());
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public FaturamentoServicoPK ejbCreate(FaturamentoServicoVO vo) throws javax.ejb.CreateException {
		FaturamentoServicoPK pk = null;
		try {
			// Clears the current frame, then loads the VO into it and inserts, in that order. The
			// key below is read from what the columns hold after the insert.
			super.clearDataFrame();
			super.synchronizeFieldsWithVO(vo, 0);
			super.createRowAtDatabase();
			// If either key column is still null after the insert, getData().intValue() throws.
			// The catch below then turns that into a CreateException.
			pk = FaturamentoServicoPK.getInstance(((BigDecimal) mapNumos.getData()).intValue(), 
					((BigDecimal) mapNumitem.getData()).intValue());
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message survives in the CreateException; the full stack trace goes to the
			// console just before.
			throw new CreateException(e.getMessage());
		}
		return pk;
	}

	public void ejbPostCreate(FaturamentoServicoVO vo) throws javax.ejb.CreateException {
	}

	public java.util.Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public FaturamentoServicoPK ejbFindByPrimaryKey(FaturamentoServicoPK pk) throws FinderException {
		try {
			// A missing row and a DAOException both end as ObjectNotFoundException. Only the
			// message, "não encontrada" or "Erro interno", tells them apart.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException("FaturamentoServico - Primary-key não encontrada." + pk.toString());
			}
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return pk;
	}

	public java.util.Collection ejbFindGeneric(String where, Object[] params) throws FinderException {
		return super.genericFinder(where, params);
	}

	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	protected void init() {
		mapNumos = new DBColumn(null, metaNumos);
		mapNumitem = new DBColumn(null, metaNumItem);
		mapNuNota = new DBColumn(null,metaNuNota);
		mapOrigem = new DBColumn(null, metaOrigem);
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
	
	// CUSTOM EJBS
	// Find Pedido Faturado
	public boolean ejbHomePedidoFaturado(int nuNota) throws AppException {
		// Returns true as soon as TGFVAR has at least one row whose NUNOTAORIG equals nuNota. It
		// returns false when there is none.
		boolean result = false;
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			c = super.getConnection();
			// The number is bound as a parameter, and the query only tests whether a row exists,
			// so one call to next() is enough.
			String sql = "SELECT 1 FROM TGFVAR WHERE NUNOTAORIG = ?";
			pstm = c.prepareStatement(sql);
			pstm.setInt(1, nuNota);
			rset = pstm.executeQuery();
			// se encontrar, retorna como true, ou seja, já está faturado.
			result = rset.next();
		} catch (Exception e) {
			// An AppException passes through unchanged; any other failure, such as an
			// SQLException, is wrapped in one.
			if(e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw new AppException(e);
			}
		} finally {
			// Runs on success and failure alike, so the connection, statement and result set are
			// handed back even when the query throws.
			closeResources(c, pstm, rset);
		}
		return result;
	}
	
}
