/*
 * Maps rows of table TSIGRU onto a read-oriented entity bean on AbstractDAO, with three column
 * holders and the group code as the only key column (role 0). The bean has no ejbCreate and no
 * setValueObject, so clients only find and read groups. Finders and lifecycle callbacks pass to
 * the superclass; init and beforeDestroy create and drop the column holders.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.GrupoUsuarioPK;
import com.meldaria.model.entities.vo.GrupoUsuarioVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class GrupoUsuarioBean extends AbstractDAO {

	/**
	 * Shared by every instance through the static field, so setRuntimeMetaData on one bean affects
	 * all of them.
	 */
	private static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaCodGrupo = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNomeGrupo = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaAtivo = new DBColumnMetaData(String.class);
	static {
		metaCodGrupo.setPKRole(0);
	}

	public DBColumn mapCodGrupo;
	public DBColumn mapNomeGrupo;
	public DBColumn mapAtivo;

	public GrupoUsuarioBean() {
		super("TSIGRU");
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	public GenericVO getValueObject() {
		GrupoUsuarioVO vo = null;
		try {
			// A failure while building the VO is swallowed and the method returns null.
			vo = (GrupoUsuarioVO) super.buildValueObject(GrupoUsuarioVO.class);
		} catch (Exception e) {
		}
		return vo;
	}

	protected String getDescription() {
		return "Grupo de usuários";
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
		mapCodGrupo = null;
		mapNomeGrupo = null;
		mapAtivo = null;
	}

	public GenericPK buildPrimaryKey(Object[] row) {
		// Row cell 0 must be a BigDecimal. intValue truncates any fraction and wraps values
		// outside int range.
		return new GrupoUsuarioPK(((BigDecimal) row[0]).intValue());
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public java.util.Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public GrupoUsuarioPK ejbFindByPrimaryKey(GrupoUsuarioPK pk) throws FinderException {
		try {
			// A missing key and a DAOException both surface as ObjectNotFoundException, told apart
			// only by the message.
			if (!super.findPrimaryKey(pk)) {
				throw new ObjectNotFoundException("GrupoUsuario - Primary-key não encontrada." + pk.toString());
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

	/**
	 * Every holder starts with null data; the metadata instances are static and shared by every
	 * bean of this class.
	 */
	protected void init() {
		mapCodGrupo = new DBColumn(null, metaCodGrupo);
		mapNomeGrupo = new DBColumn(null, metaNomeGrupo);
		mapAtivo = new DBColumn(null, metaAtivo);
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
