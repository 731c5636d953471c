/*
 * Maps contact rows of table TGFCTT, keyed by partner code and contact code, onto a bean-managed
 * entity built on AbstractDAO. Each column is a DBColumn field that init creates from shared
 * static metadata. ejbCreate fills these fields, asks the superclass to insert the row, then reads
 * the key back from them. Finders pass SQL conditions or key objects to the superclass, and value
 * objects are built from or synchronized into the column fields. The runtime metadata slot is
 * static, so every instance shares it.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ContatoPK;
import com.meldaria.model.entities.vo.ContatoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Contato
 */
@Deprecated
public abstract class ContatoBean extends AbstractDAO {

	/**
	 * There is one DBColumn per TGFCTT column, created in init and set to null by beforeDestroy;
	 * between those calls they hold the current row's values.
	 */
	public DBColumn mapApelido;
	public DBColumn mapAtivo;
	public DBColumn mapCargo;
	public DBColumn mapCelular;
	public DBColumn mapCep;
	public DBColumn mapCodBai;
	public DBColumn mapCodCid;
	public DBColumn mapCodContato;
	public DBColumn mapCodEnd;
	public DBColumn mapCodParc;
	public DBColumn mapComplemento;
	public DBColumn mapCpf;
	public DBColumn mapDtCad;
	public DBColumn mapDtNasc;
	public DBColumn mapEmail;
	public DBColumn mapFax;
	public DBColumn mapNomeContato;
	public DBColumn mapNumEnd;
	public DBColumn mapPrioridade;
	public DBColumn mapRamal;
	public DBColumn mapTelefone;
	
	/**
	 * This field is static, so a value stored by setRuntimeMetaData on any instance is seen by all
	 * instances of this bean.
	 */
	private static RuntimeMetaData runtime = null;
    /**
     * Column metadata is static and shared by all instances, and each instance's DBColumn wraps
     * one of these. The Java type given here, BigDecimal for numeric codes and Timestamp for
     * dates, is the type that buildPrimaryKey and ejbCreate cast the column data to.
     */
    static DBColumnMetaData metaCodParc	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaCodContato	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaNomeContato	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaApelido	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaCargo	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaCodEnd	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaNumEnd	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaComplemento	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaCodBai	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaCodCid	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaCep	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaTelefone	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaRamal	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaFax	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaEmail	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaDtNasc	= new DBColumnMetaData( Timestamp.class );
    static DBColumnMetaData metaCpf	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaPrioridade	= new DBColumnMetaData( BigDecimal.class );
    static DBColumnMetaData metaAtivo	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaCelular	= new DBColumnMetaData( String.class );
    static DBColumnMetaData metaDtCad	= new DBColumnMetaData( Timestamp.class );
    static {
    	// CODPARC gets key role 0 and CODCONTATO role 1, the same positions buildPrimaryKey reads
    	// as row[0] and row[1].
    	metaCodParc.setPKRole( 0 );
    	metaCodContato.setPKRole( 1, 2 );
    }

    /**
     * Binds the DAO to table TGFCTT with console output turned off.
     */
    public ContatoBean(){
    	super( "TGFCTT" );
    	super.setWriteConsole( false );
    }
    
	public void setEntityContext(EntityContext ctx) throws EJBException{
		super.setEntityContext(ctx);
	}
		
	/**
	 * Any failure while copying VO fields into the columns is rethrown unchecked as EJBException.
	 */
	public void setValueObject( GenericVO ejbVO ) {
		try{ super.synchronizeFieldsWithVO( ejbVO );} catch( Exception err ) { throw new EJBException( err ); }
	}
	
	/**
	 * Errors while building the VO are swallowed, so callers get null instead of an exception and
	 * have to check for it.
	 */
	public GenericVO getValueObject() {
		ContatoVO vo = null;
		try{ vo = (ContatoVO)super.buildValueObject( ContatoVO.class );} catch( Exception err ){}
		return vo;
	}
	
	/**
	 * Works like getValueObject but builds the VO class the caller asks for; any exception again
	 * yields null.
	 */
	public GenericVO getValueObjectByType( Class classVO ) {
		GenericVO vo = null;
		try{ vo = super.buildValueObject( classVO );} catch( Exception err ){}
		return vo;
	}
	
	/**
	 * Drops the reference to every column wrapper, so methods that dereference a map field fail
	 * until init creates them again.
	 */
	public void beforeDestroy() {
		
		// limpar os maps
		this.mapCodParc = null;
		this.mapCodContato = null;
		this.mapNomeContato = null;
		this.mapApelido = null;
		this.mapCargo = null;
		this.mapCodEnd = null;
		this.mapNumEnd = null;
		this.mapComplemento = null;
		this.mapCodBai = null;
		this.mapCodCid = null;
		this.mapCep = null;
		this.mapTelefone = null;
		this.mapRamal = null;
		this.mapFax = null;
		this.mapEmail = null;
		this.mapDtNasc = null;
		this.mapCpf = null;
		this.mapPrioridade = null;
		this.mapAtivo = null;
		this.mapCelular = null;
		this.mapDtCad = null;

	}
	
	/**
	 * Turns a fetched key row into a ContatoPK. Both positions have to hold BigDecimal and are
	 * narrowed with intValue, so 12 in row[0] and 3 in row[1] give partner 12, contact 3.
	 * Fractions are dropped, and values beyond int range lose their high-order bits.
	 */
	public GenericPK buildPrimaryKey(Object[] row) {
        return new ContatoPK( ((BigDecimal)row[0]).intValue(), ((BigDecimal)row[1]).intValue());
    }
	
	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}
	
	/**
	 *  Operação: Create
	 *	Método para incluir novos registros.
	 * @throws CreateException
	 * @return Primary-Key do registro (<code>PK</code>)
	 *  @combean.method mtype="Create"
	 */
	public ContatoPK ejbCreate(BigDecimal codparc,String nomecontato,
				String apelido,String cargo,BigDecimal codend,String numend,
				String complemento,BigDecimal codbai,BigDecimal codcid,
				String cep,String telefone,BigDecimal ramal,String fax,
				String email,Timestamp dtnasc,String cpf,BigDecimal prioridade,
				String ativo,String celular,Timestamp dtcad) throws CreateException {
		ContatoPK pk = null;
		try{
			// Every column except CODCONTATO is filled from the arguments, and null arguments are
			// stored as given; CODCONTATO is not set here.
			this.mapCodParc.setData(codparc);
			this.mapNomeContato.setData(nomecontato);
			this.mapApelido.setData(apelido);
			this.mapCargo.setData(cargo);
			this.mapCodEnd.setData(codend);
			this.mapNumEnd.setData(numend);
			this.mapComplemento.setData(complemento);
			this.mapCodBai.setData(codbai);
			this.mapCodCid.setData(codcid);
			this.mapCep.setData(cep);
			this.mapTelefone.setData(telefone);
			this.mapRamal.setData(ramal);
			this.mapFax.setData(fax);
			this.mapEmail.setData(email);
			this.mapDtNasc.setData(dtnasc);
			this.mapCpf.setData(cpf);
			this.mapPrioridade.setData(prioridade);
			this.mapAtivo.setData(ativo);
			this.mapCelular.setData(celular);
			this.mapDtCad.setData(dtcad);

			// The insert runs only after all column fields are set. The key is then built from
			// CODPARC and CODCONTATO, so createRowAtDatabase has to leave a BigDecimal in
			// CODCONTATO; otherwise the cast or intValue fails and ends up as a CreateException.
			super.createRowAtDatabase();
			
			// montar a chave primária para o novo registro.
			pk = ContatoPK.getInstance( ((BigDecimal)this.mapCodParc.getData()).intValue(), ((BigDecimal)this.mapCodContato.getData()).intValue());
			return pk;
		}
		catch( Exception err ){
			// Any failure, including a null key column, is printed and reported as a
			// CreateException that carries only the original message.
			err.printStackTrace();
			throw new CreateException( err.getMessage() );
		}
	}
		
	
	/**
	 *  Operação: ProcuraByCodParceiro
	 *	Método para encontrar todos os registros de um parceiro.
	 * @return Coleção de registros
	 *  @combean.method mtype="ProcuraByCodParceiro"
	 */
	public Collection ejbFindByParceiro(int codParc) throws FinderException{
		try {
			// The int partner code is concatenated into the condition, so 42 gives TGFCTT.CODPARC
			// = 42.
			return super.findAll( "TGFCTT.CODPARC = " + codParc ); 
		}
		catch (DAOException e) {
			// Database errors are reported as ObjectNotFoundException with the DAO message
			// appended.
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage() );
		}
	}

	
	/**
	 *  Operação: findByPrimaryKey
	 *	Método para encontrar uma entidade através de sua chave primária
	 * @param pk chave primária
	 * @return Registro encontrado.
	 */
	public ContatoPK ejbFindByPrimaryKey( ContatoPK pk ) throws FinderException {
        try {
            // When the superclass finds a matching row, the method returns the caller's own pk. A
            // miss throws ObjectNotFoundException naming the key; that is not a DAOException, so
            // it passes straight out of the catch.
            if ( !super.findPrimaryKey(pk) ) 
				throw new ObjectNotFoundException("Contato - Primary-key não encontrada." + pk.toString() );
			
			return pk;
			
		} 
		catch (DAOException e) {
			// DAO failures are also mapped to ObjectNotFoundException, with the stack trace
			// printed first.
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
	 *
	 *  @combean.method mtype="ProcuraGeneric"
	 */
	public Collection ejbFindGeneric(String where, java.lang.Object[] filterParams) throws FinderException {
		// Passes the condition and its parameters unchanged to the superclass's generic finder.
		return super.genericFinder( where, filterParams );
	}
			
	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}
	
	public void ejbPassivate() {
		super.ejbPassivate();
	}
	
	/**
	 * The body is empty, but the parameter list has to match ejbCreate, because the EJB contract
	 * pairs each ejbCreate with an ejbPostCreate of the same signature.
	 */
	public void ejbPostCreate(BigDecimal codparc,String nomecontato,
			String apelido,String cargo,BigDecimal codend,String numend,
			String complemento,BigDecimal codbai,BigDecimal codcid,
			String cep,String telefone,BigDecimal ramal,String fax,
			String email,Timestamp dtnasc,String cpf,BigDecimal prioridade,
			String ativo,String celular,Timestamp dtcad) 
				throws CreateException {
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
	 *  Retorna a descrição da entidade que está sendo tratada.
	 */
	protected String getDescription() {
		return "Contato do Parceiro";
	}
	
	protected String getFindersFilter() {
		// Supplies the superclass with a condition that limits TGFCTT to rows whose ATIVO is 'S'.
		return "TGFCTT.ATIVO = 'S'";
	}
	
	/**
	 *  Guarda os metadados de execução da entidade.
	 */
	protected void setRuntimeMetaData(com.meldaria.dao.dbcolumns.RuntimeMetaData runtime) {
		// Writes the static field, so setting it from one instance replaces the metadata for every
		// instance.
		this.runtime = runtime;
	}
	
	protected RuntimeMetaData getRuntimeMetaData() {
		return this.runtime;
	}
	
	/**
	 * Creates a fresh DBColumn with no data for each column from the shared metadata. Methods that
	 * use the map fields, such as ejbCreate and the VO methods, need this to have run first.
	 */
	protected void init(){
		this.mapCodParc = new DBColumn( null, metaCodParc );
		this.mapCodContato = new DBColumn( null, metaCodContato );
		this.mapNomeContato = new DBColumn( null, metaNomeContato );
		this.mapApelido = new DBColumn( null, metaApelido );
		this.mapCargo = new DBColumn( null, metaCargo );
		this.mapCodEnd = new DBColumn( null, metaCodEnd );
		this.mapNumEnd = new DBColumn( null, metaNumEnd );
		this.mapComplemento = new DBColumn( null, metaComplemento );
		this.mapCodBai = new DBColumn( null, metaCodBai );
		this.mapCodCid = new DBColumn( null, metaCodCid );
		this.mapCep = new DBColumn( null, metaCep );
		this.mapTelefone = new DBColumn( null, metaTelefone );
		this.mapRamal = new DBColumn( null, metaRamal );
		this.mapFax = new DBColumn( null, metaFax );
		this.mapEmail = new DBColumn( null, metaEmail );
		this.mapDtNasc = new DBColumn( null, metaDtNasc );
		this.mapCpf = new DBColumn( null, metaCpf );
		this.mapPrioridade = new DBColumn( null, metaPrioridade );
		this.mapAtivo = new DBColumn( null, metaAtivo );
		this.mapCelular = new DBColumn( null, metaCelular );
		this.mapDtCad = new DBColumn( null, metaDtCad );
	}
	
	/**
	 * Retorna uma flag para indicar se a tabela possui chave primária
	 * suplementar 
	 */
	protected boolean useFatKey() {
		return true;
	}

}
