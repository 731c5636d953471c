/*
 * Maps rows of the TSIPER permission table to an entity bean through the shared AbstractDAO base
 * class. Group code, permission text and user code form a three-part key, and access type is a
 * plain column. The static metadata built in the static block is shared by every instance, while
 * init creates the per-instance column holders that beforeDestroy releases. Each EJB lifecycle
 * method only delegates to the base class. The finder checks that the key exists and then returns
 * it unchanged.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.PermissaoPK;
import com.meldaria.model.entities.vo.PermissaoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 *   => Entity bean que representa as Permissões de acesso.
 * 
 */
@Deprecated
public abstract class PermissaoBean extends AbstractDAO {

	/**
	 * init creates these four holders and beforeDestroy clears the same four, so a new column must
	 * be added to both methods.
	 */
	public DBColumn      mapCodGrupo;
	public DBColumn        mapCodUsu;
	public DBColumn     mapPermissao;
	public DBColumn   mapTipoAcesso;

	/**
	 * This field is static, so every instance shares one runtime metadata object, which
	 * setRuntimeMetaData replaces for all of them.
	 */
	static RuntimeMetaData runtime = null;

	static DBColumnMetaData metaCodGrupo  = new DBColumnMetaData( BigDecimal.class );
	static DBColumnMetaData metaPermissao = new DBColumnMetaData( String.class );
	static DBColumnMetaData metaCodUsu    = new DBColumnMetaData( BigDecimal.class );
	static DBColumnMetaData metaTipoAcesso = new DBColumnMetaData( BigDecimal.class );

	static {
		// Key roles 0, 1 and 2 line up with row[0], row[1] and row[2] as read in buildPrimaryKey;
		// metaTipoAcesso has no key role.
		metaCodGrupo.setPKRole( 0 );
		metaPermissao.setPKRole( 1 );
		metaCodUsu.setPKRole( 2 );
	}

	public PermissaoBean () {
		// The table name given to the base DAO is TSIPER, the table all generic finders of this
		// bean run against.
		super( "TSIPER" );
		super.setWriteConsole( false );
	}

	public void setEntityContext ( EntityContext ctx ) throws EJBException {
		super.setEntityContext( ctx );
	}

	/**
	 * Throws EJBException when building the value object fails.
	 */
	public GenericVO getValueObject () {
		PermissaoVO vo = null;
		try {
			vo = (PermissaoVO) super.buildValueObject( PermissaoVO.class );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			throw new EJBException( e );
		}
		return vo;
	}

	public void beforeDestroy () {
		mapCodGrupo   = null;
		mapPermissao  = null;
		mapCodUsu     = null;
		mapTipoAcesso = null;

	}

	public GenericPK buildPrimaryKey ( Object[] row ) {
		// row[0] and row[2] must be BigDecimal and are truncated to int by intValue, so 12.7
		// becomes 12; row[1] can be any object and is turned into text.
		return PermissaoPK.getInstance( 
				((BigDecimal) row[0]).intValue(),
				row[1].toString(), ((BigDecimal) row[2]).intValue() );
	}

	public void ejbActivate () throws EJBException {
		super.ejbActivate();
	}

	public PermissaoPK ejbFindByPrimaryKey ( PermissaoPK pk ) throws FinderException {
		try {
			// When the row exists, the same key object is returned. A DAO failure is also reported
			// as ObjectNotFoundException, with the DAO message after "Erro interno :".
			if ( !super.findPrimaryKey( pk ) ) {
				throw new ObjectNotFoundException( "Permissao - Primary-key não encontrada." + pk.toString() );
			}
		}
		catch ( DAOException e ) {
			e.printStackTrace();
			throw new ObjectNotFoundException( "Erro interno :" + e.getMessage() );
		}
		return pk;
	}

	public void ejbLoad () throws EJBException, RemoteException {
		super.ejbLoad();
	}

	public void ejbPassivate () {
		super.ejbPassivate();
	}

	public void ejbRemove () throws RemoveException, EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbStore () throws EJBException, RemoteException {
		super.ejbStore();
	}

	public void unsetEntityContext () throws EJBException {
		super.unsetEntityContext();
	}

	protected String getDescription () {
		return "Permissão de acesso";
	}

	protected void setRuntimeMetaData ( RuntimeMetaData runTime ) {
		PermissaoBean.runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData () {
		return PermissaoBean.runtime;
	}

	protected void init () {
		mapCodGrupo   = new DBColumn( null, PermissaoBean.metaCodGrupo );
		mapPermissao  = new DBColumn( null, PermissaoBean.metaPermissao );
		mapCodUsu     = new DBColumn( null, PermissaoBean.metaCodUsu );
		mapTipoAcesso  = new DBColumn( null, PermissaoBean.metaTipoAcesso );
	}

	protected boolean useFatKey () {
		return true;
	}

}
