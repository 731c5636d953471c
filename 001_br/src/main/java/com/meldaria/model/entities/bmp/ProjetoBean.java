/*
 * Maps the TCSPRJ table onto a bean-managed entity built on AbstractDAO. Static metadata describes
 * three columns and gives the project code PK role 0 once per class, and init creates one DBColumn
 * per column for each instance. The finders and EJB lifecycle callbacks delegate to the base
 * class, and buildPrimaryKey turns the rows it returns into ProjetoPK keys. Clients reach the bean
 * through ProjetoLocal and ProjetoLocalHome.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.PreparedStatementParameterFiller;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ProjetoPK;
import com.meldaria.model.entities.vo.ProjetoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class ProjetoBean 
	extends AbstractDAO {

	public DBColumn mapAbreviatura;
	public DBColumn mapCodProj;
	public DBColumn mapIdentificacao;
	/**
	 * Static, so every instance of this bean class shares one RuntimeMetaData value, and
	 * setRuntimeMetaData replaces it for all of them.
	 */
	private static RuntimeMetaData runtime = null;
	static DBColumnMetaData metaCodProj = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaIdentificacao = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaAbreviatura = new DBColumnMetaData(String.class);

	static {
		// Runs once when the class loads, before any instance exists, so all instances see the
		// same role on the code column.
		metaCodProj.setPKRole(0);
	}

	public ProjetoBean(){
		super("TCSPRJ");
		super.setWriteConsole(false);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Any exception from buildValueObject is caught and null is returned, so callers must handle a
	 * null value object.
	 */
	public GenericVO getValueObject(){
		ProjetoVO vo = null;
		try{
			vo = (ProjetoVO) super.buildValueObject(ProjetoVO.class);
		} catch (Exception localException){
		}
		return vo;
	}

	public void beforeDestroy(){
		mapCodProj = null;
		mapIdentificacao = null;
		mapAbreviatura = null;
	}

	/**
	 * BigDecimal.intValue drops any fraction and keeps only the low 32 bits of values outside the
	 * int range; for example, 12.7 becomes 12.
	 */
	public GenericPK buildPrimaryKey(Object[] row) {
		return new ProjetoPK(((BigDecimal)row[0]).intValue());
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public Collection ejbFindByIdentificacao(String identificacao) throws FinderException {
		Collection retorno = null;
		try{
			// prefix search on the identification, passed as a bound parameter
			retorno = super.findAll("TCSPRJ.IDENTIFICACAO LIKE ?", new PreparedStatementParameterFiller() {
				public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception {
					// A null identificacao is bound as the text "null%", and any % or _ inside the
					// argument also acts as a LIKE wildcard; for "AB" the bound value is "AB%".
					pstm.setString(paramIndex, identificacao + "%");
				}
			});
		} catch (DAOException e){
			throw new ObjectNotFoundException("Erro interno :"+e.getMessage());
		}
		return retorno;
	}

	public ProjetoPK ejbFindByPrimaryKey(ProjetoPK pk) throws FinderException {
		try{
			// A false result becomes ObjectNotFoundException naming the key, and a DAOException is
			// printed and also rethrown as ObjectNotFoundException, so callers see a
			// FinderException in both cases.
			if (!super.findPrimaryKey(pk)){
				throw new ObjectNotFoundException("Projeto - Primary-key n\u00e3o encontrada."+pk.toString());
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
		return "Projeto";
	}

	protected boolean useFatKey() { return true; }

	protected void setRuntimeMetaData(RuntimeMetaData runtimeMetaData) {
		runtime = runtimeMetaData;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	/**
	 * The map fields stay null until init runs and are nulled again by beforeDestroy, so code that
	 * reads them must run between those two calls.
	 */
	protected void init() {
		mapCodProj = new DBColumn(null, metaCodProj);
		mapIdentificacao = new DBColumn(null, metaIdentificacao);
		mapAbreviatura = new DBColumn(null, metaAbreviatura);
	}
}
