/*
 * Maps the TCSPSS table onto a bean-managed entity built on AbstractDAO, with a three-part key
 * made of contract number, product code and series. Static metadata assigns PK roles 0, 1 and 2 in
 * that order, and init creates the column objects. buildPrimaryKey turns result rows into
 * SerieProdutoContratoPK values, and the finders and lifecycle callbacks delegate to the base
 * class.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.SerieProdutoContratoPK;
import com.meldaria.model.entities.vo.SerieProdutoContratoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class SerieProdutoContratoBean 
	extends AbstractDAO {

	public DBColumn mapCodProd;
	public DBColumn mapNumContrato;
	public DBColumn mapSerie;
	/**
	 * Shared by all instances of this class, and setRuntimeMetaData replaces it for every one of
	 * them.
	 */
	private static RuntimeMetaData runtime = null;
	static DBColumnMetaData metaNumContrato = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodProd = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaSerie = new DBColumnMetaData(String.class);

	static {
		metaNumContrato.setPKRole(0);
		metaCodProd.setPKRole(1);
		metaSerie.setPKRole(2);
	}

	public SerieProdutoContratoBean(){
		super("TCSPSS");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Returns null when buildValueObject throws, because the exception is caught and dropped.
	 */
	public GenericVO getValueObject(){
		SerieProdutoContratoVO vo = null;
		try{
			vo = (SerieProdutoContratoVO) super.buildValueObject(SerieProdutoContratoVO.class);
		} catch (Exception localException){
		}
		return vo;
	}

	public void beforeDestroy(){
		mapNumContrato = null;
		mapCodProd = null;
		mapSerie = null;
	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// The constructor receives row[1] first and row[0] second, so a row {10, 55, "A1"} gives
		// new SerieProdutoContratoPK(55, 10, "A1"), with both numbers truncated to int by
		// intValue.
		return new SerieProdutoContratoPK(((BigDecimal)row[1]).intValue(),((BigDecimal)row[0]).intValue(),(String)row[2]);
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public SerieProdutoContratoPK ejbFindByPrimaryKey(SerieProdutoContratoPK pk) throws FinderException {
		try{
			// A missing key and a DAOException both end as ObjectNotFoundException, and the second
			// prints its stack trace first.
			if (!super.findPrimaryKey(pk)){
				throw new ObjectNotFoundException("SerieProdutoContrato - Primary-key n\u00e3o encontrada."+pk.toString());
			}
		} catch (DAOException e){
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :"+e.getMessage());
		}
		return pk;
	}

	public Collection ejbFindGeneric(String whereClause, Object[] params) throws FinderException {
		return super.genericFinder(whereClause, params);
	}

	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	public void ejbPassivate(){
		super.ejbPassivate();
	}

	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbStore() throws EJBException, RemoteException {
		super.ejbStore();
	}

	public void unsetEntityContext() throws EJBException  {
		super.unsetEntityContext();
	}

	protected String getDescription(){
		return "S\u00e9rie por Produto/Contrato";
	}

	protected boolean useFatKey() { return true; }

	protected void setRuntimeMetaData(RuntimeMetaData runtimeMetaData) {
		runtime = runtimeMetaData;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	/**
	 * The three map fields are null before init runs and again after beforeDestroy.
	 */
	protected void init() {
		mapNumContrato = new DBColumn(null, metaNumContrato);
		mapCodProd = new DBColumn(null, metaCodProd);
		mapSerie = new DBColumn(null, metaSerie);
	}
}
