/*
 * Maps the TGFPRO product table to an entity bean keyed by product code alone. It adds finders
 * that pick products through correlated EXISTS subqueries on related tables, plus a lookup of a
 * product's default table price. Most finders build a filter string and pass it to
 * selectFromOtherTables or to findAll of the base class. The contract finder instead binds its
 * values through a PreparedStatementParameterFiller. For the price, ejbHomeObtemPrecoTabela reads
 * configuration parameters and asks getNumeroUnicoTabela for the number of the table in force
 * today. It then calls a stored procedure with that number.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.PreparedStatementParameterFiller;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ProdutoPK;
import com.meldaria.model.entities.vo.ProdutoVO;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 *   => Entity bean que representa os produtos/servi&ccedil;os.
 * 
 */
@Deprecated
public abstract class ProdutoBean extends AbstractDAO {

	/**
	 * init creates these six holders and beforeDestroy clears the same six, so a new mapped column
	 * must be added to both.
	 */
	public DBColumn  mapCodProd;
	public DBColumn  mapCodVol;
	public DBColumn  mapDescrProd;
	public DBColumn  mapTipContest;
	public DBColumn  mapUsoProd;
	public DBColumn  mapCodCos;

	/**
	 * This field is static, so one runtime metadata object is shared by every instance; the setter
	 * and getter below reach it through this but still touch this single field.
	 */
	private static RuntimeMetaData runtime    = null;

	// Informacoes da coluna
	static DBColumnMetaData metaCodProd = new DBColumnMetaData( BigDecimal.class );	
	static DBColumnMetaData metaDescrProd = new DBColumnMetaData( String.class );
	static DBColumnMetaData metaUsoProd = new DBColumnMetaData( String.class );
	static DBColumnMetaData metaTipContest = new DBColumnMetaData( String.class );
	static DBColumnMetaData metaCodVol = new DBColumnMetaData( String.class );
	static DBColumnMetaData metaCodCos = new DBColumnMetaData( BigDecimal.class );

	static {
		// Only the product code has a key role, matching buildPrimaryKey, which reads row[0] as a
		// BigDecimal and keeps its int value.
		metaCodProd.setPKRole( 0 );
	}
	
	//tabelas possíveis para preço do produto: 
	//única (nenhuma), região de vendas, região de parceiros, perfil pessoa, parceiro, tipo de negociação, local ou tipo de negociação do vendedor.
	static final int           TABELA_UNICA = 0;
	/**
	 * These codes, starting with TABELA_UNICA above, are the accepted values of the
	 * "os.tipo.tabela.preco" parameter. Each nonzero code selects one case in
	 * getNumeroUnicoTabela, and any value outside 0 to 7 makes that method throw
	 * IllegalArgumentException.
	 */
	static final int     TABELA_REGIAO_VEND = 1;
	static final int     TABELA_REGIAO_PARC = 2;
	static final int           TABELA_PERFIL = 3;
	static final int        TABELA_PARCEIRO = 4;
	static final int         TABELA_TIPO_NEG = 5;
	static final int           TABELA_LOCAL = 6;
	static final int   TABELA_TIPO_NEG_VEND = 7;

	public ProdutoBean() {
		// Every filter in this class correlates on TGFPRO.CODPROD, so the filters depend on this
		// base table name.
		super( "TGFPRO" );
		super.setWriteConsole(true);
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext( ctx );
	}

	public GenericVO getValueObject() {
		ProdutoVO vo = null;
		try	{ 
			vo = (ProdutoVO) super.buildValueObject( ProdutoVO.class );
		}
		catch (Exception e) {
			throw new EJBException( e );
		}
		return vo;
	}

	public void beforeDestroy() {
		mapCodProd            = null;
		mapDescrProd          = null;
		mapUsoProd            = null;
		mapTipContest           = null;
		mapCodVol             = null;
		mapCodCos             = null;
	}

	public GenericPK buildPrimaryKey( Object[] row ) {
		// intValue drops any fraction, so a code of 12.7 becomes key 12.
		return new ProdutoPK( ((BigDecimal) row[0]).intValue() );
	}

	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public Collection ejbFindByCodNat( int codNat ) throws FinderException {
		// Example: codNat 5 gives "EXISTS( SELECT 1 FROM TCSSER WHERE TGFPRO.CODPROD =
		// TCSSER.CODPROD AND TCSSER.CODNAT = 5)".
		return this.selectFromOtherTables( "TCSSER", "TCSSER.CODNAT = " + codNat );
	}

	/**
	 * @param codNat O código da natureza.
	 * @param not Quando verdadeiro, os produtos que não estão associados à natureza.
	 * @return os produtos (pelo código do produto) associados (ou não) a uma natureza.
	 */
	public Collection ejbFindByCodNat( int codNat, boolean not ) throws FinderException {
		// With not false this delegates to the plain finder. With not true the subquery is
		// negated, so products with no TCSSER row at all are returned too.
		if ( !not ) {
			return ejbFindByCodNat( codNat );
		}
		try {
			return super.findAll( "NOT EXISTS( SELECT 1 FROM TCSSER WHERE TGFPRO.CODPROD = TCSSER.CODPROD AND TCSSER.CODNAT = " + codNat + ")" );
		}
		catch ( DAOException e ) {
			// The DAO error becomes a FinderException to fit the finder contract, and initCause
			// keeps the original error for the stack trace.
			FinderException fe = new FinderException( e.getMessage() );
			fe.initCause( e );
			throw fe;
		}
	}

	/**
	 * @return o produto como valor da entidade Produto da camada de persistência.
	 */
	public DynamicVO getDynamicVO() throws PersistenceException {
		try {
			// The product code currently in mapCodProd serves as the key of the "Produto" entity.
			// The result therefore reflects what the persistence layer holds for that code, not
			// the values in this bean's columns.
			return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Produto", mapCodProd.getData() );
		}
		catch ( Exception e ) {
			// The return after throwMe is reached only if throwMe returns normally; the compiler
			// needs it because throwMe is an ordinary call.
			PersistenceException.throwMe( e );
			return null;
		}
	}

	/**
	 * @return um valor novo (com os valores padrão) da entidade Produto da camada de persistência.
	 */
	public DynamicVO ejbHomeGetDynamicVO() throws PersistenceException {
		try {
			// This is a home method and uses no column data, so it returns a new default instance,
			// not the current product.
			return EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance( "Produto" );
		}
		catch ( Exception e ) {
			PersistenceException.throwMe( e );
			return null;
		}
	}
	
	private Collection buscaProdutosContrato( final int numContrato ) throws DAOException {
		StringBuffer buf = new StringBuffer();
    	Collection result = null;
	
    	// The query has two placeholders, in order: the contract number, then today's timestamp. A
    	// product qualifies if its contract line has SITPROD A or B. It also qualifies if an
    	// occurrence on that line is dated today and the occurrence type's SITPROD is L.
    	buf.append( "EXISTS( SELECT 1 FROM TCSPSC" );
    	buf.append( " WHERE TGFPRO.CODPROD = TCSPSC.CODPROD AND" );
    	buf.append( " TCSPSC.NUMCONTRATO = ? AND (TCSPSC.SITPROD IN ('A','B') OR EXISTS(" );
    	buf.append( "SELECT DISTINCT 1 FROM TCSOCC OCC, TCSOCO OCO WHERE OCC.NUMCONTRATO = TCSPSC.NUMCONTRATO AND OCC.CODPROD = TCSPSC.CODPROD AND OCC.DTOCOR = ? AND OCC.CODOCOR = OCO.CODOCOR AND OCO.SITPROD = 'L'");
    	buf.append( ")))" );
		result = super.findAll( buf.toString(), new PreparedStatementParameterFiller() {
			public void fillParameters( PreparedStatement pstm, int paramIndex ) throws Exception {
				// paramIndex++ advances the index so the timestamp lands on the next placeholder;
				// the binding order must follow the ? marks in the text.
				pstm.setInt( paramIndex++, numContrato );
				pstm.setTimestamp( paramIndex, new Timestamp( TimeUtils.getToday() ) );
			}
		} );
		
		return result;
	}
	
	/**
	 * Retorna os produtos do contrato.
	 * 
	 * @param numContrato O número do contrato.
	 * @return Coleção de produtos vinculados ao contrato especificado.
	 * @throws FinderException
	 * 
	 * @ejb.interface-method view-type="both"
	 */
	public Collection ejbFindByContrato( final int numContrato ) throws FinderException {
		StringBuffer buf = new StringBuffer();
		Collection result = null;

		try {
			// The parameter value must be a Boolean. When it is true, products linked to the
			// contract through TCIBEM are looked up first.
			boolean usaImobilizado = ((Boolean) ParameterAdapter.getParameter( "usa.modulo.imobilizado" )).booleanValue();
			if ( !usaImobilizado ) {
				result = buscaProdutosContrato( numContrato );
			}
			else {
		    	buf.append( "EXISTS( SELECT 1 FROM TCIBEM WHERE TGFPRO.CODPROD = TCIBEM.CODPROD AND TCIBEM.NUMCONTRATO = ? ) " );
		    	result = super.findAll( buf.toString(), new PreparedStatementParameterFiller() {
		    		public void fillParameters( PreparedStatement pstm, int paramIndex ) throws Exception {
		    			pstm.setInt( paramIndex++, numContrato );
		    		}
		    	} );
		    	// An empty TCIBEM result falls back to the same query used when the parameter is
		    	// false. A contract with no TCIBEM rows therefore still returns its TCSPSC
		    	// products.
		    	if ( result.isEmpty() ) {
		    		result = buscaProdutosContrato( numContrato );
		    	}
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		finally {
			if ( result == null ) {
				result = new ArrayList();
			}
		}
		return result;
	}

	/**
	 * @param nuFap
	 * @param numeroEtapa
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="both"
	 */
	public Collection ejbFindByEtapaFap( int nuFap, int numeroEtapa ) throws FinderException {
		
		// Example: nuFap 3 and numeroEtapa 2 give the filter "TCSESA.NUFAP = 3 AND TCSESA.NUMETAPA
		// = 2" inside the TCSESA subquery.
		return this.selectFromOtherTables( "TCSESA", "TCSESA.NUFAP = " + nuFap
			 											+ " AND TCSESA.NUMETAPA = " + numeroEtapa );
	}

	/**
	 * @param nuFap
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="both"
	 */
	public Collection ejbFindByFap( int nuFap ) throws FinderException {
		return this.selectFromOtherTables( "TCSFPR", "TCSFPR.NUFAP = " + nuFap );
	}

	/**
	 * Procura por todos os produtos (pelo código do produto) cujo número unico de venda (requisição/orçamento/pedido, ...) 
	 * seja especificado pelo parâmetro <code>nuNota</code>.
     *  
	 * @param nuNota O número único.
	 * @param grupo O código do grupo de produtos.
	 * @throws FinderException
	 * @return todos os produtos (pelo código do produto) cujo número unico de venda (requisição/orçamento/pedido, ...) seja especificado pelo parâmetro <code>nuNota</code>.
	 * 
	 * @ejb.interface-method view-type="both"
	 */
	public Collection ejbFindByPedidoGrupoProdutos( int nuNota, int grupo ) throws FinderException {
		// This passes inclusivo false, so it keeps the note's items whose group prefix differs
		// from grupo. The services finder passes true and keeps an equal prefix.
		return getProdutosPorPedidoGrupo( nuNota, grupo, false );
	}

	/**
	 * @param nuNota
	 * @param grupo
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="both"
	 */
	public Collection ejbFindByPedidoGrupoServicos( int nuNota, int grupo ) throws FinderException {
		return getProdutosPorPedidoGrupo( nuNota, grupo, true );
	}
	
	/**
	 * @param pk
	 * @return ProdutoPK
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public ProdutoPK ejbFindByPrimaryKey( ProdutoPK pk ) throws FinderException {
		try {
		    // When the row exists, the given key is returned unchanged. A DAO failure is also
		    // reported as ObjectNotFoundException, with the DAO message after "Erro interno :".
		    if (!super.findPrimaryKey(pk)) {
			throw new ObjectNotFoundException( "Produto - Primary-key não encontrada." + pk.toString() );
		    }
		} catch (DAOException e) {
		    e.printStackTrace();
		    throw new ObjectNotFoundException( "Erro interno :" + e.getMessage() );
		}
		return pk;
	}

	/**
	 * @param where
	 * @param params
	 * @return Collection
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
	public Collection ejbFindGeneric( String where, Object[] params ) throws FinderException {
		return super.genericFinder( where, params );
	}
	
	/**
	 * Verifica o preço de tabela padrão do produto no local Itens da Requisição (OS).
	 * 
	 * @ejb.interface-method view-type="local"
	 */
	public BigDecimal ejbHomeObtemPrecoTabela( BigDecimal codProduto, BigDecimal codParceiro, 
		BigDecimal codVendedor, BigDecimal codTipoVenda ) throws AppException {
		
		BigDecimal result = null;
		Connection c = null;
		CallableStatement cstmt = null;
		try {
			// Obtém o parâmetro de tabela
			BigDecimal codLocal = (BigDecimal) ParameterAdapter.getParameter( "os.local.itens.requisicao" );
			// One timestamp serves as both the validity date for the table lookup and the price
			// date passed to the procedure, so both steps use the same value.
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			//Obtém número único da tabela
			BigDecimal numeroTabela = this.getNumeroUnicoTabela( codParceiro, codVendedor, codTipoVenda, 
			               codLocal, hoje );

			//Obtém o preço para aquele produto
			c = this.getConnection();
			//verificando o preço padrão
			cstmt = c.prepareCall( "{call STP_OBTEM_PRECO2(?,?,?,?)}" );
			cstmt.setBigDecimal( 1, numeroTabela );
			cstmt.setBigDecimal( 2, codProduto );
			cstmt.setTimestamp( 3, hoje );
			// The fourth argument is an output parameter registered as DOUBLE and read back with
			// getBigDecimal.
			cstmt.registerOutParameter( 4, Types.DOUBLE );
			cstmt.execute();
			result = cstmt.getBigDecimal( 4 );
		}
		catch (Exception e) {
			// Any failure, including a missing parameter or a failed call, is wrapped in
			// AppException. The finally block still releases the connection and the statement.
			throw new AppException( e );
		}
		finally {
			this.closeResources( c, cstmt, null );
		}		
		return result;
	}
	
	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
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

	protected int getDataRowPoolSize() {
		return 500;
	}

	protected String getDescription() {
		return "Produto/Serviço";
	}

	protected void setRuntimeMetaData( RuntimeMetaData runTime ) {
		this.runtime = runTime;
	}

	protected RuntimeMetaData getRuntimeMetaData() {
		return this.runtime;
	}

	protected void init() {
		mapCodProd             = new DBColumn( null, metaCodProd );
		mapDescrProd           = new DBColumn( null, metaDescrProd );
		mapUsoProd             = new DBColumn( null, metaUsoProd );
		mapTipContest            = new DBColumn( null, metaTipContest );
		mapCodVol              = new DBColumn( null, metaCodVol );
		mapCodCos              = new DBColumn( null, metaCodCos );
	}

	protected boolean useFatKey() {
		return true;
	}

	private BigDecimal getNumeroUnicoTabela( BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, 
					 BigDecimal codLocal, Timestamp dataVigor ) throws Exception {
		// o número único da tabela
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		BigDecimal result = BigDecimalUtil.valueOf( 0L );
		try {
		    // para determinar qual região está associada ao parceiro
		    int paramTipoTabela = ((BigDecimal) ParameterAdapter.getParameter( "os.tipo.tabela.preco" )).intValue();
		    int numeroTabela = 0;
			c = this.getConnection();			
	        
	        //Não utiliza tabela de preço nesse caso
	        if (paramTipoTabela != TABELA_UNICA) {
	            StringBuffer buf = new StringBuffer("SELECT TIP_TAB.CODTAB" + " FROM ");
	            Collection params = new ArrayList();
	            
	            //para determinar qual valor será utilizado para identificar qual a região.
	            switch ( paramTipoTabela ) {
			      case TABELA_REGIAO_VEND:
			        // Each case appends its FROM and WHERE text and adds values to params in the
			        // order of its ? marks. Each case aliases its source as TIP_TAB because the
			        // selected column is always TIP_TAB.CODTAB.
			        buf.append( "TGFVEN V" + " ,TSIREG TIP_TAB" + " WHERE V.CODVEND = ?" + " AND V.CODREG = TIP_TAB.CODREG" );
			        params.add(codVendedor);
			        break;
			      case TABELA_REGIAO_PARC:
			    	buf.append( "TGFPAR V" + " ,TSIREG TIP_TAB" + " WHERE V.CODPARC = ?" + " AND V.CODREG = TIP_TAB.CODREG" );
			    	params.add(codParc);
			        break;
			      case TABELA_PERFIL:
			    	buf.append( "TGFPAR P" + ", TGFTPP TIP_TAB" + " WHERE P.CODPARC = ?" + " AND P.CODTIPPARC = TIP_TAB.CODTIPPARC" );
			        params.add(codParc);
			        break;
			      case TABELA_PARCEIRO:
			    	buf.append("TGFPAR TIP_TAB WHERE TIP_TAB.CODPARC = ?");
			    	params.add(codParc);
			        break;
			      case TABELA_TIPO_NEG:
			        
			        // Example: type 5 with codTipoVenda 10 binds 10 twice, picking the TGFTPV row
			        // of sale type 10 with the latest DHALTER.
			        buf.append("TGFTPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND " +
			                "TIP_TAB.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV WHERE CODTIPVENDA = ?)");
			        params.add(codTipoVenda);
			        params.add(codTipoVenda);

			        break;
			      case TABELA_LOCAL:
			    	  buf.append("TGFLOC TIP_TAB WHERE TIP_TAB.CODLOCAL = ?");
			    	  params.add(codLocal);
			    	  break;
			      case TABELA_TIPO_NEG_VEND:
			    	  buf.append("TGFNPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND TIP_TAB.CODVEND = ?");
			    	  params.add(codTipoVenda);
			    	  params.add(codVendedor);
			    	  break;
			      default:
			        	throw new IllegalArgumentException( "Parâmetro 'os.tipo.tabela.preco' com conteúdo inválido: " + paramTipoTabela );
			    }
	            pstm = c.prepareStatement(buf.toString());
	            int paramIndex = 1;
	            Iterator ite = params.iterator();
	            while (ite.hasNext()) {	            	
	            	 // Every value in params is cast to BigDecimal, so a new case may add only
	            	 // BigDecimal values.
	            	 pstm.setBigDecimal(  paramIndex++ , (BigDecimal) ite.next() );	            	 
	            }
	            
	            rset = pstm.executeQuery();
				if (rset.next()) {
					// Only the first row is used; when no row matches, numeroTabela stays 0.
					numeroTabela = rset.getInt( 1 );
				}
	        }
	        
	        //para obter o número único
	        StringBuffer buf = new StringBuffer();
	        buf.append("SELECT T.NUTAB ");
	        buf.append("FROM TGFTAB T ");
	        buf.append("WHERE T.CODTAB = ? ");
	        buf.append("AND T.DTVIGOR <= ? ");
	        // Picks the table version with the latest DTVIGOR not after dataVigor. Example:
	        // versions valid from day 10 and day 40, with dataVigor on day 25, give the day-10
	        // row.
	        buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
	        buf.append("FROM TGFTAB M ");
	        buf.append("WHERE M.CODTAB = ? ");
	        buf.append("AND M.DTVIGOR <= ?)");
	        // The first statement and result set are released here, without the connection, before
	        // the variables are reused for the second query.
	        this.closeResources( null, pstm, rset );
	        pstm = c.prepareStatement(buf.toString());
	        pstm.setInt(1, numeroTabela);
	        pstm.setTimestamp(2, dataVigor);
	        pstm.setInt(3, numeroTabela);
	        pstm.setTimestamp(4, dataVigor);
	        
			rset = pstm.executeQuery();
			if (rset.next()) {
			  // When no version is in force, result keeps its initial value built from 0L, and the
			  // stored procedure receives that as the table number.
			  result = rset.getBigDecimal( 1 );
			}
		}
		finally {
			this.closeResources( c, pstm, rset );
		}
		return result;
	}

	private Collection getProdutosPorPedidoGrupo( int nuNota, int grpProd, boolean inclusivo ) throws FinderException {
		StringBuffer where = null;
		
		try {
			String grupo = Integer.toString( grpProd );
			int tamGrupo = BuilderHierarqUtil.getTamGrupoProduto( grupo );
			where = new StringBuffer();
			where.append( "TGFITE.NUNOTA = " ).append( nuNota ).append( " AND " );
			// Database type 0 uses substr(col,1,n) and other types use left(col,n). Example:
			// nuNota 55, grpProd 10203, tamGrupo 3 and type 0 give "TGFITE.NUNOTA = 55 AND
			// substr(TGFPRO.CODGRUPOPROD,1,3)  = 102".
			if ( getRuntimeMetaData().getDatabaseInfo().getDatabaseType() == 0 ) {
				where.append( "substr(TGFPRO.CODGRUPOPROD,1," );
			}
			else {
				where.append( "left(TGFPRO.CODGRUPOPROD," );
			}
			where.append( tamGrupo ).append( ") " );
			// Only the first tamGrupo digits of grupo are compared. If tamGrupo exceeds the digit
			// count, substring throws and the catch below reports an invalid group.
			if ( inclusivo ) {
			    where.append( " = " );
			}
			else {
				where.append( " <> " );
			}
			where.append( grupo.substring( 0, tamGrupo ) );
		}
		catch ( FinderException e ) {
			// A FinderException is rethrown as is, so the generic catch below does not rewrap it.
			throw e;
		}
		catch ( Exception e ) {
			FinderException fe = new FinderException( "Grupo de produtos inválido: " + grpProd );
			fe.initCause( e );
			throw fe;
		}
		
		// The note's items are matched on CODPROD through EXISTS, so a product appears once even
		// when the note has several items of it.
		return this.selectFromOtherTables( "TGFITE", where.toString() );
	}

	private Collection selectFromOtherTables( String table, String filter ) throws FinderException {
		StringBuffer buf = new StringBuffer();
		Collection result = null;
		
		try {
			// The table name is upper-cased both in FROM and in the correlated CODPROD column, so
			// "tcsser" and "TCSSER" produce the same text.
			buf.append( "EXISTS( SELECT 1 FROM " ).append( table.toUpperCase() );
	    	buf.append( " WHERE TGFPRO.CODPROD = " ).append( table.toUpperCase() ).append( ".CODPROD AND " );
	    	buf.append( filter ).append( ')' );
			result = super.findAll( buf.toString() );
		}
		catch ( Exception e ) {
			FinderException fe = new FinderException( e.getMessage() );
			fe.initCause( e );
			throw fe;
		}
		finally {
			// Callers never get null; a failed query is reported as a FinderException.
			if ( result == null ) {
				result = new ArrayList();
			}
		}
		return result;
	}

}
