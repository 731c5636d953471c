/*
 * Bean-managed entity that maps one row of table TGFITE onto public DBColumn fields and hands all
 * persistence to AbstractDAO. Static DBColumnMetaData objects fix each column's Java type, and
 * init gives every instance fresh DBColumn holders bound to that shared metadata, which
 * beforeDestroy releases again. ejbCreate clears the data frame, copies an ItemPedidoVO into the
 * columns, inserts the row and builds an ItemPedidoPK from NuNota and Sequencia. Finders and
 * container callbacks forward to the superclass. Runtime metadata sits in one static field that
 * all instances of this class share.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ItemPedidoPK;
import com.meldaria.model.entities.vo.ItemPedidoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class ItemPedidoBean extends AbstractDAO {

	public DBColumn mapCodEmp;
	public DBColumn mapCodProd;
	public DBColumn mapCodLocalOrig;
	public DBColumn mapCodVol;
	public DBColumn mapNuNota;
	public DBColumn mapObservacao;
	public DBColumn mapQtdNeg;
	public DBColumn mapSequencia;
	public DBColumn mapUsoProd;
	public DBColumn mapVlrTot;
	public DBColumn mapVlrUnit;
	public DBColumn mapAtualEstoque;
	public DBColumn mapReserva;
	public DBColumn mapControle;
	/**
	 * Static, so the value stored through setRuntimeMetaData by any instance is the one every
	 * instance of this class reads back.
	 */
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaNuNota = new DBColumnMetaData(
			BigDecimal.class);

	static DBColumnMetaData metaSequencia = new DBColumnMetaData(
			BigDecimal.class);

	static DBColumnMetaData metaCodProd = new DBColumnMetaData(BigDecimal.class);

	static DBColumnMetaData metaCodLocalOrig = new DBColumnMetaData(
			BigDecimal.class);

	static DBColumnMetaData metaQtdNeg = new DBColumnMetaData(BigDecimal.class);

	static DBColumnMetaData metaVlrUnit = new DBColumnMetaData(BigDecimal.class);

	static DBColumnMetaData metaVlrTot = new DBColumnMetaData(BigDecimal.class);

	static DBColumnMetaData metaObservacao = new DBColumnMetaData(String.class);
	
	static DBColumnMetaData metaCodEmp = new DBColumnMetaData(BigDecimal.class);
	
	static DBColumnMetaData metaUsoProd = new DBColumnMetaData(String.class);
	
	static DBColumnMetaData metaCodVol = new DBColumnMetaData(String.class);
	
	static DBColumnMetaData metaAtualEstoque = new DBColumnMetaData(
			BigDecimal.class);

	static DBColumnMetaData metaReserva = new DBColumnMetaData(String.class);
	
	static DBColumnMetaData metaControle = new DBColumnMetaData(String.class);

	static {

		// NuNota and Sequencia are the only columns given a key role here, which matches the two
		// values buildPrimaryKey and ejbCreate use to form an ItemPedidoPK.
		metaNuNota.setPKRole(0);
		metaSequencia.setPKRole(1, 2);
	}

	public ItemPedidoBean() {
		// The table name also qualifies the column in the ejbFindByNuNota filter, so the two must
		// change together.
		super("TGFITE");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Any exception from synchronizing is rethrown to the caller as an EJBException.
	 */
	public void setValueObject(GenericVO object) {
		try {
			super.synchronizeFieldsWithVO(object);
		} catch (Exception e) {
			throw new EJBException(e);
		}

	}

	/**
	 * Throws an EJBException carrying the cause if building the VO throws.
	 */
	public GenericVO getValueObject() {
		ItemPedidoVO vo = null;
		try {
			vo = (ItemPedidoVO) super.buildValueObject(ItemPedidoVO.class);
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return vo;
	}

	/**
	 * Builds whatever VO class the caller names instead of ItemPedidoVO, and wraps any failure in
	 * an EJBException just as getValueObject does.
	 */
	public GenericVO getValueObjectByType(Class classVO) {
		GenericVO vo = null;
		try {
			vo = super.buildValueObject(classVO);
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return vo;
	}

	/**
	 * Clears every column holder that init created, leaving the instance without data until init
	 * runs again.
	 */
	public void beforeDestroy() {
		mapNuNota = null;
		mapSequencia = null;
		mapCodProd = null;
		mapCodLocalOrig = null;
		mapQtdNeg = null;
		mapVlrUnit = null;
		mapVlrTot = null;
		mapObservacao = null;
		mapCodEmp = null;
		mapCodVol = null;
		mapUsoProd = null;
		mapAtualEstoque = null;
		mapReserva = null;
		mapControle = null;
	}

	/**
	 * Expects NuNota at index 0 and Sequencia at index 1, each as a BigDecimal; intValue drops any
	 * fraction, so 15.0 gives 15, and any other element type fails the cast.
	 */
	public GenericPK buildPrimaryKey(Object[] elementos) {
		return ItemPedidoPK.getInstance(((BigDecimal) elementos[0]).intValue(),
				((BigDecimal) elementos[1]).intValue());

	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public ItemPedidoPK ejbCreate(ItemPedidoVO vo) throws CreateException {
		ItemPedidoPK pk = null;
		try {
			// The frame is cleared first so no values left from an earlier row reach the insert
			// before the VO's fields are copied in.
			super.clearDataFrame();
			super.synchronizeFieldsWithVO(vo, 0);
			super.createRowAtDatabase();
			// The key is read back from the columns after the insert, so a null NuNota or
			// Sequencia ends in a NullPointerException that the catch turns into a
			// CreateException.
			pk = ItemPedidoPK.getInstance(((BigDecimal) this.mapNuNota.getData())
					.intValue(), ((BigDecimal) this.mapSequencia.getData())
					.intValue());
			return pk;
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message of the cause reaches the caller; the stack trace is printed to the
			// console just above.
			throw new CreateException(e.getMessage());
		}
	}


	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}
	
	
	public Collection ejbFindByNuNota(int nuNota) throws FinderException { 
		try {
			// Because nuNota is an int, the filter holds only digits and an optional minus sign;
			// for 1500 it reads TGFITE.NUNOTA = 1500.
			return super.findAll("TGFITE.NUNOTA = " +nuNota);
		} catch (DAOException e) {
			// A DAO failure reaches the caller as a FinderException subtype whose message starts
			// with the prefix shown.
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
	}

	public ItemPedidoPK ejbFindByPrimaryKey(ItemPedidoPK pk)
			throws FinderException {
		try {
			// When the row exists, the same pk object the caller passed in is returned as the
			// entity's identity.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException(
						"ItemPedido - Primary-key n\u00e3o encontrada."
								+ pk.toString());
			}
			return pk;

		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());

		}
	}

	public Collection ejbFindGeneric(String strSql, Object[] wherePars)
			throws FinderException {
		return super.genericFinder(strSql, wherePars);
	}

	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	public void ejbPassivate() {
		super.ejbPassivate();
	}

	public void ejbPostCreate(ItemPedidoVO object) throws CreateException {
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
		return 100;
	}

	protected String getDescription() {
		return "Pedido/Requisi\u00e7\u00e3o/Nota (Item)";
	}

	/**
	 * Writes the static field, so a call on one instance replaces the metadata for all of them.
	 */
	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	/**
	 * Each holder gets a null first argument plus the matching static metadata; the fields stay
	 * null until this runs.
	 */
	protected void init() {
		mapNuNota = new DBColumn(null, metaNuNota);
		mapSequencia = new DBColumn(null, metaSequencia);
		mapCodProd = new DBColumn(null, metaCodProd);
		mapCodLocalOrig = new DBColumn(null, metaCodLocalOrig);
		mapQtdNeg = new DBColumn(null, metaQtdNeg);
		mapVlrUnit = new DBColumn(null, metaVlrUnit);
		mapVlrTot = new DBColumn(null, metaVlrTot);
		mapObservacao = new DBColumn(null, metaObservacao);
		mapCodEmp = new DBColumn(null, metaCodEmp);
		mapUsoProd = new DBColumn(null, metaUsoProd);
		mapCodVol = new DBColumn(null, metaCodVol);
		mapAtualEstoque = new DBColumn(null, metaAtualEstoque);
		mapReserva = new DBColumn(null, metaReserva);
		mapControle = new DBColumn(null, metaControle);

	}

	protected boolean useFatKey() {
		return true;
	}

}
