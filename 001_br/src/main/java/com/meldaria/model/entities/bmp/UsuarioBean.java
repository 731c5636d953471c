/*
 * Bean-managed entity for the user table TSIUSU, built on AbstractDAO: static per-column
 * descriptors feed per-instance DBColumn holders, which init creates and beforeDestroy releases.
 * Lifecycle, load, store and value-object calls go to the superclass. Finders either go through
 * the superclass's generic finder or run their own SQL and turn CODUSU rows into keys, keeping
 * only users whose DTLIMACESSO is null or not before today. Two home methods read TGFSEU to list a
 * service's executors or to raise an AppException naming the user, product and service when a user
 * lacks permission.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.UsuarioPK;
import com.meldaria.model.entities.vo.UsuarioVO;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
* <p> Entidade dos usuários do sistema (TSIUSU). </p>
* <p><B> Finders </B></br>
* <ul>
*      <li>findAll: Recupera os usuários. </li>
*      <li>findByPrimaryKey: Recupera o objeto pela chave primária. </li>
*      <li>findByNomeUsuario: Procura por usuários através do nome. </li>
*      <li>findGeneric: Finder genérico. </li>
*      <li>findByFapEtapa: Recupera usuários através da FAP/etapa. </li>
*      <li>findByProdutoServico: Recupera usuários através do Produto + Serviço</li>
*      <li>findByUsuariosAtivos: Recupera os usuários com acesso válido. </li>
*   </ul>
* </p>
*/

@Deprecated
public abstract class UsuarioBean extends AbstractDAO {
	/**
	 * Static, so it is shared by every instance; setRuntimeMetaData writes it and
	 * getRuntimeMetaData reads it.
	 */
	private static RuntimeMetaData runtime = null;
	/**
	 * One type descriptor per TSIUSU column, shared by all instances and wrapped by the DBColumn
	 * holders that init creates.
	 */
	static DBColumnMetaData metaCodusu = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaNomeusu = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaDtLimAcesso = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaCodemp = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaInterno = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaCodGrupo = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodParc = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaEmail = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaServidorSMTP = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaUsuarioSMTP = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaSenhaSMTP = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaTipoSMTP = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaCodCenCusPad = new DBColumnMetaData(BigDecimal.class);
	
	static {
		// Only CODUSU gets a primary-key role, at position 0, which matches buildPrimaryKey
		// reading the key from result[0].
		metaCodusu.setPKRole(0);
		
	}

    /**
     * Per-instance column holders: null until init runs, and set back to null by beforeDestroy.
     */
    public DBColumn mapCodCenCusPad;
    public DBColumn mapCodGrupo;
    public DBColumn mapCodParc;
    public DBColumn mapCodemp;
    public DBColumn mapCodusu;
    public DBColumn mapDtLimAcesso;
    public DBColumn mapEmail;
    public DBColumn mapInterno;
    public DBColumn mapNomeusu;
    public DBColumn mapSenhaSMTP;
    public DBColumn mapServidorSMTP;
    public DBColumn mapTipoSMTP;
    public DBColumn mapUsuarioSMTP;
	
	public UsuarioBean()
	{
		// Binds this DAO to table TSIUSU, the same table named in the findByNomeUsuario condition
		// and in getFindersFilter.
		super("TSIUSU");
		super.setWriteConsole(true);
	}
	
	public void beforeDestroy() {
		   mapCodusu = null; 
		    mapNomeusu = null; 
		    mapDtLimAcesso = null; 
		    mapCodemp = null; 
		    mapInterno = null; 
		    mapCodGrupo = null; 
		    mapCodParc = null;    
		    mapEmail = null; 
		    mapServidorSMTP = null; 
		    mapUsuarioSMTP = null; 
		    mapSenhaSMTP = null; 
		    mapTipoSMTP = null; 
		    mapCodCenCusPad = null; 
		} 
	
	public GenericPK buildPrimaryKey(Object[] result) 
	{ 
		// CODUSU arrives as a BigDecimal and is narrowed with intValue, so a row holding 42 yields
		// UsuarioPK.getInstance(42) and any fractional part is dropped.
		return UsuarioPK.getInstance(((BigDecimal)result[0]).intValue());
	}
	
	public void ejbActivate()
		throws EJBException
	{
		super.ejbActivate();
	}
	
	public Collection ejbFindAll()
		throws FinderException
	{
		return super.findAllImpl();
	}
	
	/**
	 * Recupera os usuários que podem executar uma determinada etapa de uma determinada FAP
	 * 
	 * @param numeroFap
	 * @param numeroEtapa
	 */
	public Collection ejbFindByFapEtapa(int numeroFap, int numeroEtapa) {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Collection result = null;
		String lastSql = null;
		try {
			c = super.getConnection();
			// Bound as the third parameter, so users whose access limit date is earlier than this
			// value are excluded.
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			// DISTINCT is needed because the join with TCSFEE can give several rows for one user
			// at the same FAP and stage, and each user key should appear once.
			String sql = "SELECT DISTINCT USU.CODUSU FROM TCSFEE FEE "+
			   		", TSIUSU USU WHERE USU.CODUSU = FEE.CODUSU AND FEE.NUFAP = ? AND FEE.NUMETAPA = ? "+
			   		"AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= ?)";
			lastSql = sql;
			pstmt = c.prepareStatement(sql);
			pstmt.setInt(1, numeroFap);
			pstmt.setInt(2, numeroEtapa);
			pstmt.setTimestamp(3, hoje);
			rset = pstmt.executeQuery();
			result = super.getPrimaryKeysFromResultSet(rset);
		} catch (Exception e) {
			serverConsole(lastSql);
		 	// result is assigned only by the last statement of the try, so after any failure it is
		 	// still null here and an empty collection is returned; callers see the same result for
		 	// a failed query and for no matches.
		 	if (result == null) result = new ArrayList();
		 	e.printStackTrace();
		} finally {
			this.closeResources(c, pstmt, rset);
	 	}
	   	return result;
	}
	/**
	 * Recupera um usuário através do nome.
	 * 
	 * @param nome Nome do usuário.
	 * @return chave primária do usuário.
	 * @exception FinderException
	 */
	public UsuarioPK ejbFindByNomeUsuario(String nome)
		throws FinderException
	{
		UsuarioPK pk = null;
		Collection c = null;
		// The name is upper-cased before the comparison, and a null name raises a
		// NullPointerException inside this try, which also ends as a FinderException.
		try {
			// nome do usuário informado como parâmetro da consulta
			c = super.genericFinder("TSIUSU.NOMEUSU = ?", new Object[] { nome.toUpperCase() });
		} catch (Exception e) {
			e.printStackTrace();
			throw new FinderException(null);
		}
		if (c == null || c.size() == 0)
			throw new FinderException(null);
		// If several users share the name, only the first key the iterator returns is used; the
		// cast relies on genericFinder yielding UsuarioPK elements.
		pk = (UsuarioPK)c.iterator().next();
		return pk;
	}
	
	/**
	 * Localiza o usuário pela chave primária.
	 * @param pk	Chave primária do usuário.
	 */
	public UsuarioPK ejbFindByPrimaryKey(UsuarioPK pk)
		throws FinderException
	{
		try {
			// A missing row and a DAOException both become ObjectNotFoundException, a
			// FinderException subtype, so callers handle a single exception type.
			boolean ok = super.findPrimaryKey(pk);
			if (!ok)
				throw new ObjectNotFoundException("Usuario - Primary-key não encontrada." + pk.toString());
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return pk;
	}
	
	/**
	 * Recupera os usuários que podem executar um determinado serviço de um determinado produto
	 * 
	 * @param codProduto Código do produto.
	 * @param codServico Código do serviço.
	 */
	public Collection ejbFindByProdutoServico(int codProduto, int codServico) {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Collection result = null;
		String lastSql = null;
		try {
			c = super.getConnection();
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			// Same access-date rule as findByFapEtapa, joined through TGFSEU instead, with results
			// sorted by user name.
			String sql = "SELECT USU.CODUSU FROM TSIUSU USU,TGFSEU SEU WHERE USU.CODUSU = SEU.CODUSU AND " +
			   		"SEU.CODPROD = ? AND SEU.CODSERV = ? AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= ?) " +
			   		"ORDER BY USU.NOMEUSU";
			lastSql = sql;
			pstmt = c.prepareStatement(sql);
			pstmt.setInt(1, codProduto);
			pstmt.setInt(2, codServico);
			pstmt.setTimestamp(3, hoje);		
			rset = pstmt.executeQuery();
			result = super.getPrimaryKeysFromResultSet(rset);
		} catch (Exception e) {
			serverConsole(lastSql);
			if (result == null) result = new ArrayList();
			e.printStackTrace();
		} finally {
			this.closeResources(c, pstmt, rset);
		}
		return result;
	}
	
	/**
	 * Recupera apenas os usuarios habilitados. ( data limite maior ou igual a hoje, ou sem data limite)
	 */
	public Collection ejbFindByUsuariosAtivos() {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Collection result = null;
		String lastSql = null;
		try {
			c = super.getConnection();
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			// Only the access-date condition applies, so every user whose access is still valid
			// today is returned, ordered by name.
			String sql = "SELECT USU.CODUSU FROM TSIUSU USU WHERE (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= ?) ORDER BY USU.NOMEUSU";
			lastSql = sql;
			pstmt = c.prepareStatement(sql);
			pstmt.setTimestamp(1, hoje);
			rset = pstmt.executeQuery();
			result = super.getPrimaryKeysFromResultSet(rset);
		} catch (Exception e) {
			serverConsole(lastSql);
			if (result == null) result = new ArrayList();
			e.printStackTrace();
		} finally {
			this.closeResources(c, pstmt, rset);
		}
		return result;
	}

	public Collection ejbFindGeneric(String where, Object[] params)
		throws FinderException
	{
		// where is plain SQL condition text whose ? placeholders are filled from params in order,
		// as ejbFindByNomeUsuario does with one name.
		return super.genericFinder(where, params);
	}
	
	/**
	 * Returns the raw CODUSU BigDecimal values, not keys, with no access-date filter and no
	 * ordering; if no user is linked to the product and service, the list is empty.
	 */
	public Collection ejbHomeGetExecutoresServico(int codProduto, int codServico)	throws AppException {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Collection executores = null;
		try {
			executores = new ArrayList();
			c = super.getConnection();
			
			String sql =  "SELECT CODUSU FROM TGFSEU WHERE CODPROD = ? AND CODSERV = ? ";
			pstmt = c.prepareStatement(sql);			
			pstmt.setInt(1, codProduto);
			pstmt.setInt(2, codServico);
			rset = pstmt.executeQuery();
			while (rset.next()) {
				executores.add(rset.getBigDecimal(1));
			}	
		} catch (Exception e) {
			// Any failure reaches the caller as an AppException: one that is already an
			// AppException is rethrown unchanged, and anything else is wrapped.
			if (e instanceof AppException)
				throw (AppException) e;
			else
				throw new AppException(e);
		} finally {
			this.closeResources(c, pstmt, rset);
		}
		return executores;
	}
	
	/**
	 * Returns normally only when TGFSEU has a row linking this user, product and service;
	 * otherwise it throws an AppException with a descriptive message.
	 */
	public void ejbHomeValidarProdutoServico(int codUsuario, int codProduto, int codServico) throws AppException {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			c = super.getConnection();
			
			String sql =  "SELECT 1 FROM TGFSEU WHERE CODUSU = ? AND CODPROD = ? AND CODSERV = ? ";
			pstmt = c.prepareStatement(sql);
			pstmt.setInt(1, codUsuario);
			pstmt.setInt(2, codProduto);
			pstmt.setInt(3, codServico);
			rset = pstmt.executeQuery();
			if (!rset.next()) {
				StringBuffer buf = new StringBuffer();
				// A single UNION ALL query fetches the user name, product description and service
				// description, each row tagged 'U', 'P' or 'S'; the service is also read from
				// TGFPRO, matching CODPROD against the service code.
				buf.append(" SELECT "); 
				buf.append(" \t'U' AS TIPO,");
				buf.append(" \tUSU.NOMEUSU AS DESCRICAO"); 
				buf.append(" FROM TSIUSU USU WHERE"); 
				buf.append(" \tUSU.CODUSU = ?"); 
				buf.append(" UNION ALL"); 
				buf.append(" SELECT "); 
				buf.append(" \t'P' AS TIPO,"); 
				buf.append(" \tPRO.DESCRPROD AS DESCRICAO"); 
				buf.append(" FROM TGFPRO PRO WHERE"); 
				buf.append(" \tPRO.CODPROD = ?"); 
				buf.append(" UNION ALL"); 
				buf.append(" SELECT "); 
				buf.append(" \t'S' AS TIPO,"); 
				buf.append(" \tSER.DESCRPROD AS DESCRICAO"); 
				buf.append(" FROM TGFPRO SER WHERE"); 
				buf.append(" \tSER.CODPROD = ?"); 
				
				// The first cursor and statement are closed before the variables are reused,
				// because finally closes only the objects the variables last refer to.
				rset.close();
				pstmt.close();
				pstmt = c.prepareStatement(buf.toString());
				pstmt.setInt(1, codUsuario);
				pstmt.setInt(2, codProduto);
				pstmt.setInt(3, codServico);
				rset = pstmt.executeQuery();
				String tipo;
				// The names default to empty strings, so a code with no matching row still
				// produces a message, such as "Usuário '5 - ' sem permissão…".
				String nomeUsu 	= "";
				String nomeProd = "";
				String nomeServ = "";
				while (rset.next()) {
					tipo = rset.getString(1);
					if ("U".equals(tipo)) {
						nomeUsu = rset.getString(2);
					} else if ("P".equals(tipo)) {
						nomeProd = rset.getString(2);
					} else if ("S".equals(tipo)) {
						nomeServ = rset.getString(2);
					}
				}
				// Example: user 5 named NOME, service 20 and product 10 give "Usuário '5 - NOME'
				// sem permissão de execução do serviço '20 - …' para o produto '10 - …'."
				throw new AppException("Usuário '"+codUsuario+" - "+nomeUsu+"' sem permissão de execução do "+
										"serviço '"+codServico+" - "+nomeServ+"' para o produto '"+codProduto+" - "+nomeProd+"'.");
			}
		} catch (Exception e) {
			// The AppException thrown above also passes through this catch and is rethrown as is,
			// so its message reaches the caller intact.
			if (e instanceof AppException)
				throw (AppException) e;
			else
				throw new AppException(e);
		} finally {
			this.closeResources(c, pstmt, rset);
		}
	}
	
	public void ejbLoad()
		throws EJBException, RemoteException
	{
		super.ejbLoad();
	}


	public void ejbPassivate()
	{
		super.ejbPassivate();
	}


	public void ejbRemove()
		throws RemoveException, EJBException, RemoteException
	{
		super.ejbRemove();
	}


	public void ejbStore()
		throws EJBException, RemoteException
	{
		super.ejbStore();
	}
	
	public GenericVO getValueObject()
	{
		UsuarioVO vo = null;
		try {
			// If building fails, the error is printed and null is returned, so callers must expect
			// a null value object.
			vo = (UsuarioVO)super.buildValueObject(UsuarioVO.class);
		} catch (Exception e) {
			System.out.println("Erro ao montar VO");
			e.printStackTrace();
		}
		return vo;
	}

	public GenericVO getValueObjectByType(Class voClass)
	{
		GenericVO vo = null;
		try {
			// Same as getValueObject, but builds whatever VO class the caller passes and returns
			// null on failure.
			vo = super.buildValueObject(voClass);
		} catch (Exception e) {
			System.out.println("Erro ao montar VO");
			e.printStackTrace();
		}
		return vo;
	}	
	
	public void setEntityContext(EntityContext ctx)
		throws EJBException
	{
		super.setEntityContext(ctx);
	}
	
	public void setValueObject(GenericVO vo) throws DAOSyncException
	{
		try {
			// Any failure while synchronizing is rethrown as a DAOSyncException that keeps the
			// original message and cause.
			super.synchronizeFieldsWithVO(vo);
		} catch (Exception e) {
			throw new DAOSyncException(e.getMessage(), e);
		}
	}
	
	public void unsetEntityContext()
		throws EJBException
	{
		super.unsetEntityContext();
	}

	protected java.lang.String getDescription()
	{
		return "Usuário do sistema";
	}

	protected java.lang.String getFindersFilter()
	{
		// Applies the same access rule as the hand-written finders to TSIUSU, written with a
		// ${hoje} token instead of a bound parameter.
		return "(TSIUSU.DTLIMACESSO IS NULL OR TSIUSU.DTLIMACESSO >= ${hoje})";
	}

	protected RuntimeMetaData getRuntimeMetaData()
	{
		return runtime;
	}
	
	protected void init()
	{
	    // Each holder starts with a null value tied to its static descriptor; this must run before
	    // the map fields are used, and beforeDestroy reverses it.
	    mapCodusu = new DBColumn(null,metaCodusu);
	    mapNomeusu = new DBColumn(null,metaNomeusu);
	    mapDtLimAcesso = new DBColumn(null,metaDtLimAcesso);
	    mapCodemp = new DBColumn(null,metaCodemp);
	    mapInterno = new DBColumn(null,metaInterno);
	    mapCodGrupo = new DBColumn(null,metaCodGrupo);
	    mapCodParc = new DBColumn(null,metaCodParc);
	    mapEmail = new DBColumn(null,metaEmail);
	    mapServidorSMTP = new DBColumn(null,metaServidorSMTP);
	    mapUsuarioSMTP = new DBColumn(null,metaUsuarioSMTP);
	    mapSenhaSMTP = new DBColumn(null,metaSenhaSMTP);
	    mapTipoSMTP = new DBColumn(null,metaTipoSMTP);
	    mapCodCenCusPad = new DBColumn(null,metaCodCenCusPad);
	}
	
	protected void setRuntimeMetaData(RuntimeMetaData runtime)
	{
		// Writes the static field through this, so the value is shared by all instances.
		this.runtime = runtime;
	}

	protected boolean useFatKey() {
		return true;
	}

}
