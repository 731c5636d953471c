package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.BemPK;
import com.meldaria.model.entities.vo.BemVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Classe de acesso genérica à tabela TCIBEM
 * 
 */
@Deprecated
public abstract class BemBean extends AbstractDAO {

	public DBColumn mapCodBem;
	public DBColumn mapCodProd;
	public DBColumn mapDescrprod;
	public DBColumn mapNumContrato;
	/**
	 * Shared by every instance of this class. Each bean class keeps its own static field, so each
	 * table has its own metadata.
	 */
	static RuntimeMetaData runtime = null; // singleton por classe EJB
	static DBColumnMetaData metaCodBem = new DBColumnMetaData(String.class);
	/**
	 * DESCRPROD is declared against TGFPRO, the same table that CODPROD references as a foreign
	 * key.
	 */
	static DBColumnMetaData metaDescrprod = new DBColumnMetaData("TGFPRO", String.class);
	static DBColumnMetaData metaCodProd = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNumContrato = new DBColumnMetaData(BigDecimal.class);

	static {
		// Key order is CODBEM then CODPROD. CODPROD is also marked as a foreign key to TGFPRO at
		// position 0.
		metaCodBem.setPKRole(0);
		metaCodProd.setPKRole(1);
		metaCodProd.setForeignKeyRole("TGFPRO", 0);

	}

	public BemBean() {
		super("TCIBEM");

		super.setWriteConsole(false); // desativa a gravação dos comandos sql no
		// servidor

	}

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);

	}

	/**
	 * returns a abstract view (Value Object) from database
	 */
	public com.meldaria.dao.client.vo.GenericVO getValueObject() {
		// Returns null when the VO cannot be built, because any exception is caught.
		BemVO vo = null;
		try {
			vo = (BemVO) super.buildValueObject(BemVO.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vo;
	}

	public void beforeDestroy() {
		this.mapCodBem = null;
		this.mapCodProd = null;
		this.mapDescrprod = null;

	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// row[0] must be the String CODBEM and row[1] a non-null BigDecimal CODPROD; intValue
		// drops any fraction.
		return BemPK.getInstance((String) row[0], ((BigDecimal) row[1]).intValue());

	}

	@Override
	public void ejbActivate() throws EJBException {
		super.ejbActivate();

	}

	/**
	 * Retorna a lista da tabela TCIBEM
	 * 
	 * @return List de todas instâncias
	 */
	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();

	}

	/**
	 * Retorna o TCIBEM a partir de sua chave primária
	 * 
	 * @param primaryKey
	 * @return primaryKey
	 */
	public BemPK ejbFindByPrimaryKey(BemPK primaryKey) throws FinderException {
		try {
			// A missing row and a DAO error both end as ObjectNotFoundException; only the message
			// tells them apart.
			if (!super.findPrimaryKey(primaryKey))
				throw new ObjectNotFoundException("Bem - Primary-key não encontrada." + primaryKey.toString());
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return primaryKey;

	}

	/**
	 * Retorna os registros da tabela TCIBEM convenientes ao critério definido
	 * 
	 * @param query:
	 *            cláusula sql
	 * @param args:
	 *            Valores a serem substituídos em uma cláusula 'PREPARE'
	 * @return Lista das instâncias
	 */
	public Collection ejbFindGeneric(String query, Object[] args) throws FinderException {
		return super.genericFinder(query, args);

	}

	@Override
	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();

	}

	@Override
	public void ejbPassivate() {
		super.ejbPassivate();

	}

	@Override
	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		super.ejbRemove();

	}

	@Override
	public void ejbStore() throws EJBException, RemoteException {
		super.ejbStore();

	}

	@Override
	public void unsetEntityContext() throws EJBException {
		super.unsetEntityContext();

	}

	protected String getDescription() {
		return "Bem (item do imobilizado)";
	}

	/**
	 * Serve para controlar a utilização do singleton para esta classe EJB
	 * específica
	 */
	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		runtime = runTime;
	}

	/**
	 * Serve para recuperar o singleton para esta classe EJB específica
	 */
	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	/**
	 * Serve para inicializar todas colunas desta tabela
	 */
	protected void init() {
		{
			// All four columns are created here with null data, DESCRPROD from TGFPRO included.
			this.mapCodBem = new DBColumn(null, metaCodBem);
			this.mapCodProd = new DBColumn(null, metaCodProd);
			this.mapNumContrato = new DBColumn(null, metaNumContrato);
			this.mapDescrprod = new DBColumn(null, metaDescrprod);
		}
	}

	protected boolean useFatKey() {
		return true; // usa fat key
	}

}
