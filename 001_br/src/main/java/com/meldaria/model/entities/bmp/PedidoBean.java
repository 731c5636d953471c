/*
 * Maps rows of the TGFCAB header table as a bean-managed entity on top of AbstractDAO, and adds
 * home methods that run their own SQL to build summaries. Static DBColumnMetaData fields describe
 * each column once for the class, while init creates one DBColumn mapper per column for each
 * instance and beforeDestroy clears them again. EJB create, find, load, store and remove calls are
 * passed to the AbstractDAO implementations, with value objects copied in and out through the
 * mappers. The home methods open their own connections or JDBC sessions, read the related item and
 * service-order tables, and return ResumoPedidoVO, DetalhePedidoVO or TopVO collections. One
 * static RuntimeMetaData is shared by every instance and is read when the summary SQL is built.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.PedidoPK;
import com.meldaria.model.entities.vo.DetalhePedidoVO;
import com.meldaria.model.entities.vo.PedidoVO;
import com.meldaria.model.entities.vo.ResumoPedidoVO;
import com.meldaria.model.entities.vo.TopVO;
import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Entity bean for the TGFCAB header. Each instance holds the current row in its public DBColumn
 * mappers, which are filled by init from the static metadata below. Its finders return keys, or
 * collections of keys, built through buildPrimaryKey or PedidoPK.
 */
@Deprecated
@SuppressWarnings("deprecation")
public abstract class PedidoBean extends AbstractDAO {

	/**
	 * Shared by all instances because it is static. It is null until setRuntimeMetaData stores a
	 * value, and ejbHomeGetResumoPedido dereferences it to choose the SQL dialect.
	 */
	private static RuntimeMetaData runtime = null;
	
    /**
     * Meta dados.
     **/
	static DBColumnMetaData metaNuNota = new DBColumnMetaData(BigDecimal.class);static {metaNuNota.setPKRole(0, 3, "com.meldaria.model.entities.pk.PedidoKeyGen");}
	/**
	 * Each metadata field gives the Java type of one column. metaNuNota, declared just above, is
	 * the only one given a primary-key role, with a key generator class name passed as a string.
	 */
	static DBColumnMetaData metaCodUsu = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaDtNeg = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaDtVal = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaDtMov = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaDtAlter = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaHrMov = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaObservacao = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaCodProj = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodNat = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodParc = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodTipOper = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaPendente = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaCodEmp = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodEmpNegoc = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaTipMov = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaCodTipVenda = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodVend = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaDhTipOper = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaDhTipVenda = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaStatusNota = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaSerieNota = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaIssRetido = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaNumNota = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodCenCus = new DBColumnMetaData(BigDecimal.class);
    /**
     * These three constructors also take a table name, and it matches the table that the static
     * block below registers as the foreign-key target of metaCodNat, metaCodProj and
     * metaCodTipOper.
     */
    static DBColumnMetaData metaDescrNat = new DBColumnMetaData("TGFNAT", String.class);
    static DBColumnMetaData metaCodProd = new DBColumnMetaData("TCSPRJ", BigDecimal.class);
    static DBColumnMetaData metaVlrNota = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaNumContrato = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaGrupoTop = new DBColumnMetaData("TGFTOP", String.class);
    
    static {
    	metaCodNat.setForeignKeyRole("TGFNAT", 0);
    	metaCodProj.setForeignKeyRole("TCSPRJ", 0);
    	metaCodTipOper.setForeignKeyRole("TGFTOP", 0);
    	// The GRUPO column is mapped explicitly, so the field does not need to share that column's
    	// name.
    	metaGrupoTop.setMappingColumn("GRUPO");
    }
    
    /**
     * Mapeadores
     **/
    public DBColumn mapIssRetido;
	/**
	 * Each mapper pairs with one meta field. Adding a column takes a meta field, a mapper here, a
	 * line in init and a line in beforeDestroy, or the four lists fall out of step.
	 */
	public DBColumn mapNuNota;
	public DBColumn mapDtNeg;
	public DBColumn mapDtVal;
	public DBColumn mapDtMov;
    public DBColumn mapHrMov;
	public DBColumn mapObservacao;
	public DBColumn mapCodProj;
    public DBColumn mapCodProd;
	public DBColumn mapCodNat;
    public DBColumn mapDescrNat;
	public DBColumn mapCodParc;
	public DBColumn mapCodTipOper;
	public DBColumn mapPendente;
	public DBColumn mapCodEmp;
	public DBColumn mapDtAlter;
	public DBColumn mapCodUsu;
	public DBColumn mapCodEmpNegoc;
	public DBColumn mapTipMov;
	public DBColumn mapCodTipVenda;
	public DBColumn mapCodVend;
	public DBColumn mapDhTipOper;
	public DBColumn mapDhTipVenda;
	public DBColumn mapStatusNota;
	public DBColumn mapSerieNota;
    public DBColumn mapNumNota;
	public DBColumn mapCodCenCus;
    public DBColumn mapVlrNota;
    public DBColumn mapNumContrato;
    public DBColumn mapGrupoTop;
	
    /**
     * TGFCAB is the table name handed to AbstractDAO for every generic operation, such as findAll,
     * findPrimaryKey and createRowAtDatabase.
     */
    public PedidoBean()
    {
        super("TGFCAB");
        super.setWriteConsole(true);
    }


    /**
     * Drops every mapper reference. The instance then needs init again before any method that
     * reads or writes columns.
     */
    public void beforeDestroy()
    {
    	mapIssRetido = null;
        mapNuNota = null;
        mapDtNeg = null;
        mapDtVal = null;
        mapDtMov = null;
        mapHrMov = null;
        mapObservacao = null;
        mapCodProj = null;
        mapCodProd = null;
        mapCodNat = null;
        mapDescrNat = null;
        mapCodParc = null;
        mapCodTipOper = null;
        mapPendente = null;
        mapCodEmp = null;
        mapDtAlter = null;
        mapCodUsu = null;
        mapCodEmpNegoc = null;
        mapTipMov = null;
        mapCodTipVenda = null;
        mapCodVend = null;
        mapDhTipOper = null;
        mapDhTipVenda = null;
        mapStatusNota = null;
        mapSerieNota = null;
        mapNumNota = null;
        mapCodCenCus = null;
        mapVlrNota = null;
        mapNumContrato = null;
        mapGrupoTop = null;
    }


    /**
     * Only the first column of the row is used, as the note number. intValue drops any fraction,
     * so 12345 becomes PedidoPK(12345).
     */
    public GenericPK buildPrimaryKey(Object row[])
    {
        return new PedidoPK(((BigDecimal) row[0]).intValue());
    }


    public void ejbActivate()
        throws EJBException
    {
        super.ejbActivate();
    }


    /**
     * The order matters. The frame is cleared so that values from an earlier row do not reach the
     * insert. The value object is then copied into the mappers and the row is inserted. Only after
     * the insert is mapNuNota read to build the key that gets returned.
     */
    public PedidoPK ejbCreate(PedidoVO obj)
        throws CreateException
    {
        PedidoPK pk = null;
        try
        {
            super.clearDataFrame();
            
            // This is the two-argument form. setValueObject uses the one-argument form.
            super.synchronizeFieldsWithVO(obj,0);
            
            super.createRowAtDatabase();
            
            pk = PedidoPK.getInstance(((BigDecimal)mapNuNota.getData()).intValue());
            
            return pk;
        }
        catch(Exception e)
        {
            // Every failure in the create sequence comes out as a CreateException that carries
            // only the message. The stack trace is printed here first.
            e.printStackTrace();
            throw new CreateException(e.getMessage());
        }
    }


    public Collection ejbFindAll()
        throws FinderException
    {
        return super.findAllImpl();
    }


    /**
     * Builds the SQL and a parameter list together, so that each appended placeholder has its
     * value added right after it, in the same order.
     */
    public Collection ejbFindByParceiro(int iCodParc, BigDecimal codCenCus)
        throws FinderException
    {
    	Connection c = null;
    	PreparedStatement pstm = null;
    	ResultSet rset = null;
        try
        {
        	Collection params = new ArrayList();
        	
        	StringBuffer buf = new StringBuffer("SELECT CAB.NUNOTA FROM TGFCAB CAB WHERE CAB.CODPARC = ? ");
        	params.add(BigDecimalUtil.valueOf(iCodParc));
        	
        	// The cost-center filter applies only when codCenCus is non-null and positive. It is a
        	// half-open range, from codCenCus inclusive up to the value from getProximoNivelCR
        	// exclusive. With null or 0, only the partner and TCSFPD conditions remain.
        	if (codCenCus != null && codCenCus.intValue() > 0) {
        		buf.append("AND (CAB.CODCENCUS >= ? AND CAB.CODCENCUS < ?) ");
        		params.add(codCenCus);
        		params.add(CentroResultadoUtils.getProximoNivelCR(codCenCus));
        	}
        	
        	// Leaves out any header whose NUNOTA has at least one row in TCSFPD.
        	buf.append("AND NOT EXISTS(SELECT 1 FROM TCSFPD FPD WHERE FPD.NUNOTA = CAB.NUNOTA) ");
        	c = super.getConnection();
        	pstm = c.prepareStatement(buf.toString());
        	
        	// JDBC parameter indexes start at 1, and the iteration order of the ArrayList matches
        	// the order in which placeholders were appended.
        	int i = 1;
        	for (Iterator ite = params.iterator(); ite.hasNext();) {
        		pstm.setObject(i++, ite.next());
        	}
    		
        	rset = pstm.executeQuery();
        	return super.getPrimaryKeysFromResultSet(rset);
        }
        catch (Exception e) {
        	// The original exception is kept as the cause, because FinderException has no
        	// constructor that takes one.
        	FinderException error = new FinderException();
        	error.initCause(e);
        	throw error;
        }
        finally {
        	// This runs on success and on failure. c, pstm and rset may still be null if the
        	// failure came before they were assigned.
        	closeResources(c, pstm, rset);
        }
    }
    
    
    /**
     * Both values are ints, so the WHERE fragment passed to findAll holds only digits and
     * operators. Any exception is printed and turned into an empty list, so callers get no error.
     */
    public Collection ejbFindByParceiroPedido(int iCodParc, int nuNota)
			throws FinderException {
		Collection c = null;

		try {
			c = findAll("TGFCAB.CODPARC = " + iCodParc + " AND TGFCAB.NUNOTA = "
					+ nuNota);
		} catch (Exception e) {
			e.printStackTrace();
			c = new ArrayList();
		}

		return c;
	}


    /**
     * Returns the same key object it was given when the row exists. A DAOException is also
     * reported as ObjectNotFoundException, with its message prefixed.
     */
    public PedidoPK ejbFindByPrimaryKey(PedidoPK pk)
        throws FinderException
    {
        try
        {
            if(!super.findPrimaryKey(pk))
                throw new ObjectNotFoundException("Pedido - Primary-key n\343o encontrada." + pk.toString());
            else
                return pk;
        }
        catch(DAOException e)
        {
            e.printStackTrace();
            throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
        }
    }


    /**
     * The expression and its parameters go unchanged to AbstractDAO.genericFinder.
     */
    public Collection ejbFindGeneric(String expr, Object params[])
        throws FinderException
    {
        return super.genericFinder(expr, params);
    }
    
    
    /**
     * Loads queResumoFap.sql through the class and binds NUFAP and NUMETAPA. The first row becomes
     * the main summary entry. Products found in TCSESA for the same stage are added as further
     * entries, and service-order time is then attached to the entry with the matching product
     * code. The later queries run only when the first query returns a row; otherwise the list
     * stays empty.
     */
    public Collection ejbHomeGetResumoEtapaFap(int numFap, int numEtapa)
    												throws AppException {
    	JdbcWrapper jdbc = null;
        Collection result = new ArrayList();
        ResultSet rset = null;
        
        try {
        	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(getClass(), "queResumoFap.sql");
            sql.setNamedParameter("NUFAP", BigDecimalUtil.valueOf(numFap));
            sql.setNamedParameter("NUMETAPA", BigDecimalUtil.valueOf(numEtapa));
            rset = sql.executeQuery();
            
            if (rset.next()) {
	            ResumoPedidoVO resumo = new ResumoPedidoVO();
	
	            resumo.codProduto = rset.getInt(1);
	            resumo.descProduto = rset.getString(2);
	            
	            BigDecimal valorEtapa = rset.getBigDecimal(3);
	            String tipoValor = rset.getString(4);
	            // Column 5 is multiplied by 60 to give minutes, so a value of 10 becomes 600.
	            int tempoFapMinutos = rset.getInt(5) * 60;
	            BigDecimal jaEmprestado = rset.getBigDecimal(6);
	            BigDecimal jaColetado = rset.getBigDecimal(7);
	            
	            // Calcula o valor
	            int valorNegociado = 0;
	            
	            // With type "P", valorEtapa is a percentage of tempoFapMinutos. For example, 600
	            // minutes at 25 gives 600 * 25 / 100 = 150. The int cast truncates, so 601 at 25
	            // gives 150.25 and then 150. Any other type treats valorEtapa as a time and
	            // converts it with time2Minutes.
	            if ("P".equals(tipoValor)) {
	            	valorNegociado = (int)(tempoFapMinutos * valorEtapa.doubleValue() / 100.0);
	            } else {
	            	valorNegociado = TimeUtils.time2Minutes(valorEtapa).intValue();
	            }
	            
	            // Collected time is added and lent time is subtracted. With 150 negotiated, 30
	            // collected and 20 lent, the total is 150 + 30 - 20 = 160.
	            valorNegociado += TimeUtils.time2Minutes(jaColetado).intValue();
	            valorNegociado -= TimeUtils.time2Minutes(jaEmprestado).intValue();
	            
	            resumo.totalNegociado = valorNegociado;
	            
	            resumo.totalExecutado = rset.getInt(8);
	            
	            // Executed comes from column 8. With 160 negotiated and 100 executed, the balance
	            // is 60.
	            resumo.saldo = resumo.totalNegociado - resumo.totalExecutado;
	            resumo.detalhes = new ArrayList();
	
	            result.add(resumo);
	     
	    		
	    		// Entries added here carry only a code, a description and an empty detail list.
	    		// Their int totals stay at the Java default of zero.
	    		PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT PRO.CODPROD,PRO.DESCRPROD FROM TCSESA ESA, TGFPRO PRO WHERE ESA.CODPROD = PRO.CODPROD AND ESA.NUFAP = ? AND ESA.NUMETAPA = ?");
	    		pstm.setInt(1, numFap);
	    		pstm.setInt(2, numEtapa);
	    		rset = pstm.executeQuery();
	    		while (rset.next()) {
	    			resumo = new ResumoPedidoVO();
		            resumo.codProduto = rset.getInt(1);
		            resumo.descProduto = rset.getString(2);
		            resumo.detalhes = new ArrayList();
		            result.add(resumo);
	    		}
	    			
	    		// Resumo por serviço
	            Map resumoPorServico = ReflectUtils.buildMapFromCollection(
	                    result, new ReflectUtils.KeyBuilder() {
	                        // Keys are BigDecimal, built from codProduto, so they can be compared
	                        // with the getBigDecimal value read for each detail. BigDecimal.equals
	                        // also compares scale, so a lookup succeeds only when both values have
	                        // the same scale.
	                        public Object build(Object obj) {
	                            return BigDecimalUtil.valueOf(((ResumoPedidoVO)obj).codProduto);
	                        }
	                    });
	            
	    		// Sums TEMPGASTO per service order and service, counting only items with COBRAR
	    		// and RETRABALHO both 'N', for this FAP and stage.
	    		pstm = jdbc.getPreparedStatementForSearch("SELECT OSI.NUMOS,SUM(OSI.TEMPGASTO) ,OSE.DHCHAMADA ,OSE.CODUSURESP ,USU.NOMEUSU ,OSI.CODSERV FROM TCSITE OSI, TCSOSE OSE ,TSIUSU USU WHERE OSI.NUMOS = OSE.NUMOS AND OSE.CODUSURESP = USU.CODUSU AND OSE.NUFAP = ? AND OSI.NUMETAPA = ? AND OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N' GROUP BY OSI.NUMOS,OSI.CODSERV,OSE.DHCHAMADA,OSE.CODUSURESP,USU.NOMEUSU");
	    		pstm.setInt(1, numFap);
	    		pstm.setInt(2, numEtapa);
	    		rset = pstm.executeQuery();
	    		
	    		while (rset.next()) {
					DetalhePedidoVO detalhePedidoVO = new DetalhePedidoVO();
					detalhePedidoVO.numeroOs = rset.getInt(1);
					detalhePedidoVO.totalExecutado = rset.getInt(2);
					detalhePedidoVO.dataChamada = rset.getTimestamp(3);
					detalhePedidoVO.codResponsavel = rset.getInt(4);
					detalhePedidoVO.nomeResponsavel = rset.getString(5);
					
					BigDecimal codServico = rset.getBigDecimal(6);
					
					resumo = (ResumoPedidoVO) resumoPorServico.get(codServico);
					
					// A detail whose service code has no summary entry is dropped. Unlike
					// ejbHomeGetResumoPedido, details here are only listed and do not change any
					// totals.
					if (resumo != null) {
						resumo.detalhes.add(detalhePedidoVO);
					}
				}
            }
            
        } catch (Exception e) {
            // An AppException passes through unchanged. Any other exception is wrapped once, so
            // callers see only AppException.
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                throw new AppException(e);
            }
        } finally {
            // The session from the facade is closed whether the method ends normally or by an
            // exception.
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }
    

    /**
     * The stage summary of ejbHomeGetResumoEtapaFap(int, int) restricted to one service
     * (codServico 0 keeps every entry).
     */
    public Collection ejbHomeGetResumoEtapaFap(int numFap, int numEtapa, int codServico)
    												throws AppException {
    	Collection result = new ArrayList();
    	for (Iterator ite = ejbHomeGetResumoEtapaFap(numFap, numEtapa).iterator(); ite.hasNext();) {
    		ResumoPedidoVO resumo = (ResumoPedidoVO) ite.next();
    		// The filter keeps the order of the two-argument result. With codServico 0, every
    		// entry, including the first summary entry, is kept.
    		if (codServico == 0 || resumo.codProduto == codServico) {
    			result.add(resumo);
    		}
    	}
    	return result;
    }


    /**
     * Builds one entry per product of the note, with the negotiated quantity times 60 summed. Only
     * items in the given unit are counted, and only those whose product group starts with the same
     * prefix as grupoDeServicos. Executed service-order time is then added to each entry and taken
     * from its balance.
     */
    public Collection ejbHomeGetResumoPedido(int nuNota, int grupoDeServicos, String volumeServico)
											throws AppException {
        Connection c = null;
        PreparedStatement pstm = null;
        ResultSet rset = null;
        Collection result = new ArrayList();

        try {
        	StringBuffer sqlBuf = new StringBuffer();
        	String grupo = Integer.toString(grupoDeServicos);
        	// The prefix length comes from BuilderHierarqUtil, and the same tamGrupo sets both the
        	// SQL function's length and the substring bound below. If tamGrupo were 3 for group
        	// 10200, the SQL would compare the first 3 characters with "102".
        	int tamGrupo = BuilderHierarqUtil.getTamGrupoProduto(grupo);
			sqlBuf.append("SELECT PRO.CODPROD, PRO.DESCRPROD, SUM($P{null.value}(ITE.QTDNEG,0)");
			sqlBuf.append(" * 60) AS MINUTOSNEG");
			sqlBuf.append(" FROM TGFITE ITE, TGFPRO PRO WHERE ITE.NUNOTA = ? AND ");
			sqlBuf.append(" ITE.CODVOL = ? AND PRO.CODPROD = ITE.CODPROD ");
			sqlBuf.append(" AND ");
			// Tipo de banco 0 usa substr; os demais usam left
			if (getRuntimeMetaData().getDatabaseInfo().getDatabaseType() == 0)
				sqlBuf.append("substr(PRO.CODGRUPOPROD,1,");
			else
				sqlBuf.append("left(PRO.CODGRUPOPROD,");
			// The length is appended as a literal, which closes either substr(...,1,n) or
			// left(...,n).
			sqlBuf.append(tamGrupo);
			sqlBuf.append(") ");
			sqlBuf.append(" = ? ");
			sqlBuf.append(" GROUP BY PRO.CODPROD,PRO.DESCRPROD");
			
			c = super.getConnection();
			// The text goes through prepareSql before prepareStatement, because it carries the
			// $P{null.value} token rather than plain SQL only.
			pstm = c.prepareStatement(prepareSql(sqlBuf).toString());
			// The three placeholders are, in order, the note number, the unit and the group
			// prefix.
			pstm.setInt(1, nuNota);
                        pstm.setString(2, volumeServico);
			pstm.setString(3, grupo.substring(0, tamGrupo));
			rset = pstm.executeQuery();
			
			// When there are no product rows, the service-order query is skipped and an empty list
			// is returned.
			if(rset.next()) {
				do {
		            ResumoPedidoVO resumo = new ResumoPedidoVO();
		
		            resumo.codProduto = rset.getInt(1);
		            resumo.descProduto = rset.getString(2);
		
		            resumo.totalNegociado = rset.getInt(3);
		            // The balance starts equal to the negotiated total and is lowered for each
		            // matching detail below.
		            resumo.saldo = resumo.totalNegociado;
		            resumo.detalhes = new ArrayList();
		
		            result.add(resumo);
				} while (rset.next());
	
	            // Resumo por serviço
	            Map resumoPorServico = ReflectUtils.buildMapFromCollection(
	                    result, new ReflectUtils.KeyBuilder() {
	                        public Object build(Object obj) {
	                            return BigDecimalUtil.valueOf(((ResumoPedidoVO)obj).codProduto);
	                        }
	                    });
	
	            // The first result set and statement are closed here, before their variables are
	            // reused, because the finally block only closes whichever objects the variables
	            // hold at the end.
	            rset.close();
	            pstm.close();
	            pstm = c
	                    .prepareStatement("SELECT OSI.NUMOS, SUM(OSI.TEMPGASTO) , OSE.DHCHAMADA , OSE.CODUSURESP ,USU.NOMEUSU , OSI.CODSERV FROM TCSITE OSI, TCSOSE OSE ,TSIUSU USU WHERE OSI.NUMOS = OSE.NUMOS AND OSE.CODUSURESP = USU.CODUSU AND OSE.NUNOTA = ? AND OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N' GROUP BY OSI.NUMOS,OSI.CODSERV,OSE.DHCHAMADA,OSE.CODUSURESP,USU.NOMEUSU");
	            pstm.setInt(1, nuNota);
	            rset = pstm.executeQuery();
	
				while (rset.next()) {
					DetalhePedidoVO detalhePedidoVO = new DetalhePedidoVO();
					detalhePedidoVO.numeroOs = rset.getInt(1);
					detalhePedidoVO.totalExecutado = rset.getInt(2);
					detalhePedidoVO.dataChamada = rset.getTimestamp(3);
					detalhePedidoVO.codResponsavel = rset.getInt(4);
					detalhePedidoVO.nomeResponsavel = rset.getString(5);
					
					BigDecimal codServico = rset.getBigDecimal(6);
					
					ResumoPedidoVO resumo = (ResumoPedidoVO) resumoPorServico
							.get(codServico);
					
					if (resumo != null) {
						// With 120 negotiated and two service orders of 30 and 45, executed
						// becomes 75 and the balance 120 - 75 = 45.
						resumo.totalExecutado += detalhePedidoVO.totalExecutado;
						resumo.saldo -= detalhePedidoVO.totalExecutado;
						resumo.detalhes.add(detalhePedidoVO);
					}
				}
	        }
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw new AppException(e);
			}
		} finally {
			closeResources(c, pstm, rset);
		}

        return result;
    }

    /**
     * Método Home.
     *
     * @param codTipOper
     * @throws AppException
     * @return Retorna uma lista de TopVO
     */
	public Collection ejbHomeGetTop(int codTipOper) throws AppException {
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;

		try {
			try {
				StringBuffer sql = new StringBuffer();

				sql.append(" SELECT");
				sql
						.append(" CODTIPOPER, TIPMOV, DHALTER, ATUALEST, ATUALESTMP, CODMODNF,");
				sql
						.append(" BASENUMERACAO, TIPONUMERACAO, VALIDADATA, CODMODDOC");
				sql.append(" FROM TGFTOP");
				sql.append(" WHERE");
				sql.append(" CODTIPOPER = ?");
				sql.append(" ORDER BY DHALTER");

				c = super.getConnection();

				pstm = c.prepareStatement(sql.toString());

				pstm.setInt(1, codTipOper);

				rset = pstm.executeQuery();

				Collection result = new ArrayList();

				while (rset.next()) {
					TopVO vo = new TopVO();

					vo.codTipOper = rset.getBigDecimal(1);
					vo.tipMov = rset.getString(2);
					vo.dhAlter = rset.getTimestamp(3);
					vo.atualEst = rset.getString(4);
					vo.atualEstMp = rset.getBigDecimal(5);
					vo.codModNf = rset.getBigDecimal(6);
					vo.baseNumeracao = rset.getString(7);
					vo.tipoNumeracao = rset.getString(8);
					vo.validaData = rset.getString(9);
					vo.codModDoc = rset.getBigDecimal(10);

					result.add(vo);
				}

				return result;
			} catch (Exception e) {
				if (e instanceof AppException) {
					throw (AppException) e;
				} else {
					throw new AppException(e);
				}
			}
		} finally {
			closeResources(c, pstm, rset);
		}
	}

    /**
     * Método Home.
     *
     * @param codTipOper
     * @throws AppException
     * @return Retorna um TOPVO
     */
    public TopVO ejbHomeGetTop(int codTipOper, Timestamp dtAlter) throws AppException {
        // Needs an exact DHALTER match. It returns null when no row is found, and only the first
        // row is read if there are several.
        Connection c = null;
        PreparedStatement pstm = null;
        ResultSet rset = null;

        try {
            try
            {
                StringBuffer sql = new StringBuffer();

                sql.append(" SELECT");
                sql.append(" CODTIPOPER, TIPMOV, DHALTER, ATUALEST, ATUALESTMP, CODMODNF,");
                sql.append(" BASENUMERACAO, TIPONUMERACAO, VALIDADATA,CODMODDOC");
                sql.append(" FROM TGFTOP");
                sql.append(" WHERE");
                sql.append(" CODTIPOPER = ? AND");
                sql.append(" DHALTER = ?");

                c = super.getConnection();

                pstm = c.prepareStatement(sql.toString());

                pstm.setInt(1, codTipOper);
                pstm.setTimestamp(2, dtAlter);

                rset = pstm.executeQuery();

                TopVO vo = null;

                if(rset.next()) {
                    vo = new TopVO();

                    vo.codTipOper = rset.getBigDecimal(1);
                    vo.tipMov = rset.getString(2);
                    vo.dhAlter = rset.getTimestamp(3);
                    vo.atualEst = rset.getString(4);
                    vo.atualEstMp = rset.getBigDecimal(5);
                    vo.codModNf = rset.getBigDecimal(6);
                    vo.baseNumeracao = rset.getString(7);
                    vo.tipoNumeracao = rset.getString(8);
                    vo.validaData = rset.getString(9);
                    vo.codModDoc = rset.getBigDecimal(10);
                }

                return vo;
            }
            catch(Exception e) {
                if(e instanceof AppException)
                    throw (AppException) e;
                else
                    throw new AppException(e);
            }
        }
        finally {
            closeResources(c, pstm, rset);
        }
    }

    /**
     * Adds up VLRTOT over all items of the note. A note with no items gives
     * BigDecimalUtil.ZERO_VALUE, not null.
     */
    public BigDecimal ejbHomeGetTotalItens(int nuNota)
    												 throws AppException {
         Connection c = null;
         PreparedStatement pstm = null;
         ResultSet rset = null;

         try {
             try
             {
                 String sql = "SELECT SUM(VLRTOT) FROM TGFITE WHERE NUNOTA = ?";

                 c = super.getConnection();

                 pstm = c.prepareStatement(sql);

                 pstm.setInt(1, nuNota);

                 rset = pstm.executeQuery();

                 BigDecimal result = BigDecimalUtil.ZERO_VALUE;

                 if (rset.next()) {
                     // SUM sem itens retorna nulo; mantém zero nesse caso
                     BigDecimal total = rset.getBigDecimal(1);
                     if (total != null) {
                         result = total;
                     }
                 }

                 return result;
             }
             catch(Exception e) {
                 if(e instanceof AppException)
                     throw (AppException) e;
                 else
                     throw new AppException(e);
             }
         }
         finally {
             closeResources(c, pstm, rset);
         }
    }

    
    public int ejbHomeTotalServicosNegociado(int nuNota, int grupoDeServicos, String volumeServico)
										 throws AppException {
        int result = 0;
        Connection c = null;

        try {
        	c = super.getConnection();
 
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                throw new AppException(e);
            }
        } finally {
        	if (c != null) {
        		closeResources(c, null, null);
        	}
        }

        return result;
    }


    /**
     * ejbLoad, ejbStore, ejbRemove, ejbActivate and ejbPassivate hand over directly to
     * AbstractDAO, which reads and writes the row through the mappers.
     */
    public void ejbLoad()
        throws EJBException, RemoteException
    {
        super.ejbLoad();
    }


    public void ejbPassivate()
    {
        super.ejbPassivate();
    }


    /**
     * Nothing has to happen after the insert, because ejbCreate has already written the row and
     * obtained the key.
     */
    public void ejbPostCreate(PedidoVO obj)
        throws CreateException
    {}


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


    /**
     * Builds a PedidoVO from the current mappers. If building fails, the exception is discarded
     * and null is returned, so callers must handle a null result.
     */
    public GenericVO getValueObject()
    {
        PedidoVO obj = null;
        try
        {
            obj = (PedidoVO)super.buildValueObject(PedidoVO.class);
        }
        catch(Exception e)
        {}
        return obj;
    }


    public void setEntityContext(EntityContext ctx)
        throws EJBException
    {
        super.setEntityContext(ctx);
    }


    /**
     * Checked failures come back as a RuntimeException that keeps the message and the cause,
     * because this method declares no checked exceptions.
     */
    public void setValueObject(GenericVO obj)
    {
        try
        {
            super.synchronizeFieldsWithVO(obj);
        }
        catch(Exception e)
        {
            RuntimeException error = new RuntimeException(e.getMessage());
        	error.initCause(e);
        	throw error;
        }
    }


    public void unsetEntityContext()
        throws EJBException
    {
        super.unsetEntityContext();
    }


    protected String getDescription()
    {
        return "Pedido/Requisi\347\343o/Nota (Cabe\347alho)";
    }


    /**
     * Returns the static field, so every instance sees the value last stored by
     * setRuntimeMetaData, or null before any call.
     */
    protected RuntimeMetaData getRuntimeMetaData()
    {
        return runtime;
    }


    /**
     * Each mapper starts with null data and is bound to its static metadata. This list must stay
     * in step with the fields cleared in beforeDestroy.
     */
    protected void init()
    {
    	mapIssRetido = new DBColumn(null, metaIssRetido); 
        mapNuNota = new DBColumn(null, metaNuNota);
        mapDtNeg = new DBColumn(null, metaDtNeg);
        mapDtVal = new DBColumn(null, metaDtVal);
        mapDtMov = new DBColumn(null, metaDtMov);
        mapHrMov = new DBColumn(null, metaHrMov);
        mapObservacao = new DBColumn(null, metaObservacao);
        mapCodProj = new DBColumn(null, metaCodProj);
        mapCodProd = new DBColumn(null, metaCodProd);
        mapCodNat = new DBColumn(null, metaCodNat);
        mapDescrNat = new DBColumn(null, metaDescrNat);
        mapCodParc = new DBColumn(null, metaCodParc);
        mapCodTipOper = new DBColumn(null, metaCodTipOper);
        mapPendente = new DBColumn(null, metaPendente);
        mapCodEmp = new DBColumn(null, metaCodEmp);
        mapCodEmpNegoc = new DBColumn(null, metaCodEmpNegoc);
        mapTipMov = new DBColumn(null, metaTipMov);
        mapCodTipVenda = new DBColumn(null, metaCodTipVenda);
        mapCodVend = new DBColumn(null, metaCodVend);
        mapDhTipOper = new DBColumn(null, metaDhTipOper);
        mapDhTipVenda = new DBColumn(null, metaDhTipVenda);
        mapStatusNota = new DBColumn(null, metaStatusNota);
        mapSerieNota = new DBColumn(null, metaSerieNota);
        mapNumNota = new DBColumn(null, metaNumNota);
        mapDtAlter = new DBColumn(null, metaDtAlter);
        mapCodUsu = new DBColumn(null, metaCodUsu);
        mapCodCenCus = new DBColumn(null, metaCodCenCus);
        mapVlrNota = new DBColumn(null, metaVlrNota);
        mapNumContrato = new DBColumn(null, metaNumContrato);
        mapGrupoTop= new DBColumn(null, metaGrupoTop);
    }


    /**
     * Overwrites the shared static value for all instances, not just this one.
     */
    protected void setRuntimeMetaData(RuntimeMetaData runTime)
    {
        runtime = runTime;
    }


    protected boolean useFatKey()
    {
        return true;
    }
}
