package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ConfiguracaoPK;
import com.meldaria.model.entities.vo.ConfiguracaoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Bean que representa as Configurações de layouts assosciadas a um formulário
 * para um usuário específico.
 * 
 */
@Deprecated
public abstract class ConfiguracaoBean extends AbstractDAO {

	public DBColumn mapCodUsu;
	public DBColumn mapConf;
	public DBColumn mapForm;
	
	/**
	 * Static, so one RuntimeMetaData value is shared by every ConfiguracaoBean instance, even
	 * though setRuntimeMetaData assigns it through this.
	 */
	private static RuntimeMetaData runtime = null;
	// Declaração dos metadados de cada campo
    static DBColumnMetaData metaform	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metacodusu	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaconf	= new DBColumnMetaData( String.class );
    static {
    	// FORM is key position 0 and CODUSU is position 1. buildPrimaryKey reads row[0] as String
    	// and row[1] as BigDecimal in that same order, so changing a role means changing that
    	// method too.
    	metaform.setPKRole( 0 );
    	metacodusu.setPKRole( 1);
    }
    
    /**
     * Binds every instance to table TSICONF.
     */
    public ConfiguracaoBean(){
    	super( "TSICONF" );
    	super.setWriteConsole( true );
    }
    
	public void setEntityContext(EntityContext ctx) throws EJBException{
		super.setEntityContext(ctx);
	}
		
	public void setValueObject( GenericVO ejbVO ) {
		try{ super.synchronizeFieldsWithVO( ejbVO );} catch( Exception err ) { throw new EJBException( err ); }
	}
	
	/**
	 * Returns null if the VO cannot be built.
	 */
	public GenericVO getValueObject() {
		ConfiguracaoVO vo = null;
		try{ vo = (ConfiguracaoVO)super.buildValueObject( ConfiguracaoVO.class );} catch( Exception err ){}
		return vo;
	}
	
	public GenericVO getValueObjectByType( Class classVO ) {
		GenericVO vo = null;
		try{ vo = super.buildValueObject( classVO );} catch( Exception err ){}
		return vo;
	}
	
	public void beforeDestroy() {
		
		// limpar os maps
		this.mapForm = null;
		this.mapCodUsu = null;
		this.mapConf = null;

	}
	
	public GenericPK buildPrimaryKey(Object[] row) {
        // CODUSU is narrowed to int because that is what ConfiguracaoPK.getInstance takes.
        return ConfiguracaoPK.getInstance( (String)row[0], ((BigDecimal)row[1]).intValue());
    }
	
	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}
	
	/**
	 * Operação: Create
	 * 
	 * @param ejbVO
	 *            O VO da entidade a ser criada.
	 */
	public ConfiguracaoPK ejbCreate( ConfiguracaoVO ejbVO ) throws CreateException {
		ConfiguracaoPK pk = null;
		try{
            // Sync. a atual instância com um
            // possivel VO que contenha as informações para o novo registro a ser
            // criado.
			super.clearDataFrame();
			super.synchronizeFieldsWithVO(ejbVO, 0);
			super.createRowAtDatabase();

            // Montar a chave primária para o novo registro.
			pk = ConfiguracaoPK.getInstance( (String)this.mapForm.getData(), ((BigDecimal)this.mapCodUsu.getData()).intValue());
			return pk;
		}
		catch( Exception err ){
			// Any failure reaches the caller only as a CreateException carrying the message. The
			// full trace goes to the console.
			err.printStackTrace();
			throw new CreateException( err.getMessage() );
		}
	}
	
	/**
	 * 	Operação: ProcuraAll
	 * Método para procurar todos os registros da entidade.
	 * @return Coleção de registro da entidade.
	 */
	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}
	
	/**
	 * Método findByFormAndUser
	 * 
	 * @param formName
	 *            nome do formulário alvo do filtro.
	 * @param codUsuario
	 *            código do usuário alvo do filtro.
	 * 
	 * @return Collection Coleção de configurações assosciadas ao formulário e
	 *         ao usuário.
	 * @throws FinderException
	 */
	public Collection ejbFindByFormAndUser( String formName, int codUsuario ) throws FinderException {
		Collection result = null;
		try {
			StringBuffer buf = new StringBuffer();
			// FORM values have the shape "formName:n". For formName "Pedido" and user 7 the
			// condition is TSICONF.CODUSU = 7 AND TSICONF.FORM LIKE 'Pedido:%'. formName is not
			// trimmed here, and a null appends the text null, giving 'null:%'.
			buf.append( "TSICONF.CODUSU = " );
			buf.append( codUsuario );
			buf.append( " AND " );
			buf.append( "TSICONF.FORM LIKE '" );
			// aspas simples duplicadas para não quebrar o literal SQL
			buf.append( formName == null ? null : formName.replace( "'", "''" ) );
			buf.append( ":%'" );
			result = super.findAll( buf.toString() );
		} catch( DAOException e ) {
			e.printStackTrace();
			// DAO errors become a FinderException with no message.
			throw new FinderException( null );
		}
		return result;
	}
	
	
	/**
	 *  Operação: findByPrimaryKey
	 *	Método para encontrar uma entidade através de sua chave primária
	 * @param pk chave primária
	 * @return Registro encontrado.
	 */
	public ConfiguracaoPK ejbFindByPrimaryKey( ConfiguracaoPK pk ) throws FinderException {
        try {
            // Both a missing key and a DAO failure surface as ObjectNotFoundException, so callers
            // cannot tell them apart by type.
            if ( !super.findPrimaryKey(pk) ) 
				throw new ObjectNotFoundException("Configuracao - Primary-key não encontrada." + pk.toString() );
			
			return pk;
			
		} 
		catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage() );
		}
	}
		
	
	/**
	 * 	Operação: ProcuraGeneric
	 * Método para procurar registros através de condições especificadas.
	 * @param where
	 * @param filterParams parâmetros a serem levados em conta no momento da execução.
	 * @return Coleção de registros.
	 */
	public Collection ejbFindGeneric(String where, java.lang.Object[] filterParams) throws FinderException {
		return super.genericFinder( where, filterParams );
	}
	
	/**
	 * Efetua o recorte da chave pelo form
	 * @param formName
	 * @param codUsuario
	 * @return int Próxima chave
	 * @throws AppException
	 */
	public int ejbHomeGetNextID(java.lang.String formName, int codUsuario) throws AppException {
		// Returns one more than the greatest numeric suffix after the last ':' among the user's
		// FORM values. For example, a greatest suffix in "Pedido:9" gives 10. If there are no rows,
		// or every FORM is null or empty, it returns 1.
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		int nextID = 1;
		String lastSql = null;
		
		try {
			c = super.getConnection();
			
			StringBuffer buf = new StringBuffer( "SELECT FORM FROM TSICONF WHERE CODUSU = ? AND FORM LIKE ?" );
			// formName is trimmed before the ":%" is added. A null formName throws
			// NullPointerException, which becomes an AppException.
			String formPattern = formName.trim() + ":%";
			lastSql = buf.toString();
			
			pstm = c.prepareStatement( buf.toString() );
			pstm.setInt( 1, codUsuario );
			pstm.setString( 2, formPattern );
			rset = pstm.executeQuery();
			
			while ( rset.next() ) {
				String maxResult = rset.getString(1);
				if ( ( maxResult != null ) && ( maxResult.length() > 0 ) ) {
					maxResult = maxResult.substring( maxResult.lastIndexOf( ':' ) + 1 );
					// A suffix that is not an integer throws NumberFormatException, which is
					// wrapped in an AppException.
					nextID = Math.max( nextID, Integer.valueOf( maxResult ).intValue() + 1 );
				}
			}
		} catch (Exception e){
			// Prints null if the failure happened before the SQL text was set.
			System.out.println( lastSql );
			e.printStackTrace();
			// An AppException passes through unchanged; every other exception is wrapped exactly
			// once.
			if ( e instanceof AppException)
				throw (AppException) e;
			throw new AppException( e );
		} finally {
			// Runs on every path. Any of c, pstm or rset may still be null at this point.
			super.closeResources( c, pstm, rset );
		}
		
		return nextID;
	}
	
	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}
	
	public void ejbPassivate() {
		super.ejbPassivate();
	}
	
	/**
	 * Must keep the same parameter list as ejbCreate so the container pairs the two methods.
	 */
	public void ejbPostCreate( ConfiguracaoVO ejbVO ) throws CreateException {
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
	
	/**
	 * Retorna a quantidade de registros a ser lida em uma chamada ao BD. 
	 */
	protected int getDataRowPoolSize() {
		// Rows read from the database per fetch.
		return 100;
	}
		
	
	/**
	 *  Retorna a descrição da entidade que está sendo tratada.
	 */
	protected String getDescription() {
		return "Configurações por usuário";
	}
	
	protected void setRuntimeMetaData(com.meldaria.dao.dbcolumns.RuntimeMetaData runtime) {
		this.runtime = runtime;
	}
	
	
    protected RuntimeMetaData getRuntimeMetaData() {
		return this.runtime;
	}
	
	protected void init(){
		//Criação de Coluna de banco para o campo correspondente ...
		mapForm = new DBColumn( null, metaform );
		mapCodUsu = new DBColumn( null, metacodusu );
		mapConf = new DBColumn( null, metaconf );
	}
	
	/**
	 * Retorna uma flag para indicar se a tabela possui chave primária
	 * suplementar
	 */
	protected boolean useFatKey() {
		return true;
	}

}
