package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.BairroPK;
import com.meldaria.model.entities.vo.BairroVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Classe de acesso genérica à tabela TSIBAI
 * 
 */
@Deprecated
public abstract class BairroBean extends AbstractDAO {

	public DBColumn mapCodBai;
	public DBColumn mapNomeBai;
	/**
	 * Shared by every instance of this class. Each bean class keeps its own static field, so each
	 * table has its own metadata.
	 */
	static RuntimeMetaData runtime = null; // singleton por classe EJB
	static DBColumnMetaData metaCodBai = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNomeBai = new DBColumnMetaData(String.class);

	static {
		// CODBAI is the only key column, and buildPrimaryKey reads it as row[0].
		metaCodBai.setPKRole(0);

	}

	public BairroBean() {
		super("TSIBAI");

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
		// Throws EJBException, with the cause, when the VO cannot be built.
		BairroVO vo = null;
		try {
			vo = (BairroVO) super.buildValueObject(BairroVO.class);
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return vo;
	}

	public void beforeDestroy() {
		this.mapCodBai = null;
		this.mapNomeBai = null;

	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// row[0] must be a non-null BigDecimal; intValue drops any fraction.
		return BairroPK.getInstance(((BigDecimal) row[0]).intValue());

	}

	@Override
	public void ejbActivate() throws EJBException {
		super.ejbActivate();

	}

	/**
	 * Retorna a lista da tabela TSIBAI
	 * 
	 * @return List de todas instâncias
	 */
	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();

	}

	/**
	 * Retorna o bairro a partir de sua chave primária
	 * 
	 * @param primaryKey
	 * @return primaryKey
	 */
	public BairroPK ejbFindByPrimaryKey(BairroPK primaryKey) throws FinderException {
		try {
			// A missing row and a DAO error both end as ObjectNotFoundException; only the message
			// tells them apart.
			if (!super.findPrimaryKey(primaryKey))
				throw new ObjectNotFoundException("Bairro - Primary-key não encontrada." + primaryKey.toString());
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return primaryKey;

	}

	/**
	 * Retorna os registros da tabela TSIBAI convenientes ao critério definido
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
		return "Bairro";
	}

	/**
	 * Serve para controlar a utilização do singleton para esta classe EJB
	 * específica
	 */
	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		// The value is stored in a static field, so it applies to every instance of this class at
		// once.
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
			this.mapCodBai = new DBColumn(null, metaCodBai);
			this.mapNomeBai = new DBColumn(null, metaNomeBai);

		}

	}

	protected boolean useFatKey() {
		return true; // usa fat key
	}

}
