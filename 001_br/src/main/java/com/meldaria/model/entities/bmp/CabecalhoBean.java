/*
 * Maps rows of table TCSOSE onto bean-managed entity state through the AbstractDAO base. Static
 * DBColumnMetaData descriptors record each column's Java type, and init() pairs each with a
 * per-instance DBColumn that holds the current row's value. The EJB lifecycle callbacks delegate
 * straight to the base class, while ejbCreate, the finders and the value-object methods turn
 * base-class errors into EJB or runtime exceptions. Two home methods skip the column mapping and
 * run their own JDBC queries. One reads SITUACAO for a given NUMOS, and the other reads the
 * AUTOMATICO flag in TGFNUM for a company code taken from a parameter. The RuntimeMetaData slot is
 * static, so a single value serves every instance.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnListener;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.util.ParameterAdapter;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated 
public abstract class CabecalhoBean extends AbstractDAO {
	/**
	 * Static, so setRuntimeMetaData on any instance replaces the value that getRuntimeMetaData
	 * returns for all instances of this class; it stays null until the first call.
	 */
	private static RuntimeMetaData runtime = null;
	/**
	 * Column descriptors shared by all instances, each recording the Java type its column's values
	 * are held as; init() wraps each one in a per-instance DBColumn.
	 */
	static DBColumnMetaData   metaNuFap                     = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaNumEtapa                  = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaNumOs                     = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaNumContrato               = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodParc                   = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodContato                = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodAtend                  = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaSituacao                  = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaSerie                     = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaDhChamada                 = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData   metaDhFechamentoSLA           = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData   metaTempPrevisto              = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaNuNota                    = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodUsuResp                = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodUsuSolicitante         = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaDtPrevista                = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData   metaDescricao                 = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaTempGasto                 = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaDtFechamento              = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData   metaCodUsuFech                = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodBem                    = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaEndereco                  = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaComplemento               = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaBairro                    = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaCidade                    = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaNomeContato               = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaTelContato                = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaTipo               		= new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaNumOsCliente        		= new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaCodCos                    = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodCosAnt                 = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaIdentificador             = new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaPossuiSla             	= new DBColumnMetaData(String.class);
	static DBColumnMetaData   metaNumOSRelacionada          = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaCodServFluxo				= new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData   metaVariacaoFluxo				= new DBColumnMetaData(BigDecimal.class);


	static {
		// Gives the NumOs descriptor a primary-key role plus a key-generator class named by
		// string; buildPrimaryKey and ejbCreate both read this key as a BigDecimal and narrow it
		// to int.
		metaNumOs.setPKRole(0, 3, "com.meldaria.model.entities.pk.OrdemServicoKeyGen");
		// The listener returns null for null and otherwise hands back the same object cast to
		// Timestamp, so a value of any other type fails with ClassCastException when it is set.
		metaDhChamada.setListener(new DBColumnListener() { 
			public Object processSetValue(Object columnValue) { 
				if(columnValue == null){return null;}
				return (Timestamp)columnValue;
			}
		});
	}
	/**
	 * Per-instance holders for the current row's values, created in init() from the static
	 * descriptors above.
	 */
	public DBColumn mapNuFap;
	public DBColumn mapNumEtapa;
	public DBColumn mapNumOs;
	public DBColumn mapNumContrato;
	public DBColumn mapCodParc;
	public DBColumn mapCodContato;
	public DBColumn mapCodAtend;
	public DBColumn mapSituacao;
	public DBColumn mapDhChamada;
	public DBColumn mapTempPrevisto;
	public DBColumn mapNuNota;
	public DBColumn mapCodUsuResp;
	public DBColumn mapCodUsuSolicitante;
	public DBColumn mapDtPrevista;
	public DBColumn mapDescricao;
	public DBColumn mapTempGasto;
	public DBColumn mapDtFechamento;
	public DBColumn mapCodUsuFech;
	public DBColumn mapBairro;
	public DBColumn mapCodBem;
	public DBColumn mapEndereco;
	public DBColumn mapComplemento;
	public DBColumn mapCidade;
	public DBColumn mapNomeContato;
	public DBColumn mapTelContato;
	public DBColumn mapSerie;
	public DBColumn mapNumOsCliente;
	public DBColumn mapCodCos;
	public DBColumn mapCodCosAnt;
	public DBColumn mapTipo;
	public DBColumn mapIdentificador;
	public DBColumn mapPossuiSla;
	public DBColumn mapNumOSRelacionada;
	public DBColumn mapCodServFluxo;
	public DBColumn mapVariacaoFluxo;
	public DBColumn mapDhFechamentoSLA;
	/**
	 * Binds the base DAO to table TCSOSE, the same table the two home queries read.
	 */
	public CabecalhoBean() { 
		super("TCSOSE");
		super.setWriteConsole(true);
	}
	/**
	 * Drops the references to the column holders that init() created.
	 */
	public void beforeDestroy() {
		mapNuFap = null;
		mapNumEtapa = null;
		mapNumOs = null;
		mapNumContrato = null;
		mapCodParc = null;
		mapCodContato = null;
		mapCodAtend = null;
		mapSituacao = null;
		mapDhChamada = null;
		mapTempPrevisto = null;
		mapNuNota = null;
		mapCodUsuResp = null;
		mapCodUsuSolicitante = null;
		mapDtPrevista = null;
		mapDescricao = null;
		mapTempGasto = null;
		mapDtFechamento = null;
		mapCodUsuFech = null;
		mapBairro = null;
		mapCodBem = null;
		mapEndereco = null;
		mapComplemento = null;
		mapCidade = null;
		mapNomeContato = null;
		mapTelContato = null;
		mapSerie = null;
		mapNumOsCliente = null;
		mapCodCos = null;
		mapCodCosAnt = null;
		mapTipo = null;
		mapIdentificador = null;
		mapPossuiSla = null;
		mapNumOSRelacionada = null;
		mapCodServFluxo = null;
		mapVariacaoFluxo = null;
	}
	/**
	 * values[0] must be a BigDecimal; intValue() drops any fraction and keeps only the low 32
	 * bits, so 42.9 becomes key 42.
	 */
	public GenericPK buildPrimaryKey(Object [] values) {
		return CabecalhoPK.getInstance(((BigDecimal)values[0]).intValue());
	}
	@Override
	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}
	public CabecalhoPK ejbCreate(CabecalhoVO cabecalho_) throws CreateException { 
		CabecalhoPK pk = null;        
		try {
			// Clearing first keeps values from an earlier row out of the insert; the VO is then
			// copied into row 0 of the data frame.
			super.clearDataFrame();
			super.synchronizeFieldsWithVO(cabecalho_, 0);
			super.createRowAtDatabase();
			// NumOs is read only after the insert, so the returned key is whatever the column
			// holds once createRowAtDatabase has run, including a generated value; mapNumOs must
			// already exist from init().
			pk= CabecalhoPK.getInstance(((BigDecimal)mapNumOs.getData()).intValue());

		} catch (Exception erro) {
			// Any failure, including a null or non-BigDecimal NumOs, becomes a CreateException
			// whose cause is the original exception.
			CreateException creatEx = new CreateException(erro.getMessage()); creatEx.initCause(erro); throw creatEx;
		}
		return pk; 
	}

	public Collection ejbFindAll() throws FinderException { 
		return super.findAllImpl();
	}

	/**
	 * Returns the same pk when the base finder reports a match; a miss and a DAOException both
	 * surface as ObjectNotFoundException, the latter with the DAOException kept as cause.
	 */
	public CabecalhoPK ejbFindByPrimaryKey(CabecalhoPK pk) throws FinderException { 
		try {
			if ( !(super.findPrimaryKey(pk)) ) {
				throw new ObjectNotFoundException("Cabecalho - Primary-key não encontrada." + pk.toString());
			}
		} catch (DAOException e) {
			ObjectNotFoundException notFoundException = new ObjectNotFoundException("Erro interno :" + e.getMessage()); notFoundException.initCause(e); throw notFoundException;
		}
		return pk;
	}

	/**
	 * whereClause and params go unchanged to the base genericFinder.
	 */
	public Collection ejbFindGeneric(String whereClause, Object[] params) throws FinderException { 
		return super.genericFinder(whereClause, params);
	} 
	/**
	 * Returns true only when SITUACAO of the row whose NUMOS equals pkOrdemServico is exactly "F";
	 * null or any other text gives false, e.g. "A" yields false.
	 */
	public boolean ejbHomeOrdemServicoFechada(BigDecimal pkOrdemServico) throws AppException {
		boolean ordemServicoFechada = false;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = super.getConnection();
			// Bound parameter, so pkOrdemServico is never spliced into the SQL text.
			stmt = conn.prepareStatement("SELECT SITUACAO FROM TCSOSE WHERE NUMOS = ?");
			stmt.setBigDecimal(1, pkOrdemServico);

			rs = stmt.executeQuery();

			// Only the first matching row is examined; finding no row is treated as an error, not
			// as false.
			if (rs.next()) {
				String situacao = rs.getString(1);
				ordemServicoFechada = "F".equals(situacao);
			} else {
				throw new Exception("Ordem de Serviço não encontrada: " + pkOrdemServico);
			}

		} catch (Exception e) {
			// Every failure, including the not-found case above, is passed to
			// AppException.throwMe.
			AppException.throwMe(e);
		} finally {
			// Runs on success and failure alike, so the connection taken from getConnection is
			// released here together with the statement and result set.
			closeResources(conn, stmt, rs);
		}

		return ordemServicoFechada;
	}

	/**
	 * Returns true only when the TGFNUM entry for file TCSOSE and the configured company has
	 * AUTOMATICO equal to "S".
	 */
	public boolean ejbHomeUsaNumeracaoAutomatica() throws AppException {
		boolean usaNumeracaoAutomatica = false;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = super.getConnection();

			// The company code must come back from parameter "os.empresa.numeracao" as a
			// BigDecimal; otherwise the cast throws and the error goes through
			// AppException.throwMe.
			BigDecimal codEmpresa = (BigDecimal) ParameterAdapter.getParameter("os.empresa.numeracao");

			stmt = conn.prepareStatement("SELECT AUTOMATICO FROM TGFNUM WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ?");
			stmt.setBigDecimal(1, codEmpresa);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Only "S" counts as automatic; null or any other text gives false.
				usaNumeracaoAutomatica = "S".equals(rs.getString(1));
			} else {
				// A missing TGFNUM entry for this company is reported as an error rather than as
				// false.
				throw new Exception("TCSOSE não encontrada na tabela de numeração para a empresa " + codEmpresa);
			}

		} catch (Exception e) {
			AppException.throwMe(e);
		} finally {
			closeResources(conn, stmt, rs);
		}

		return usaNumeracaoAutomatica;
	}

	@Override
	public void ejbLoad() throws EJBException, RemoteException { 
		super.ejbLoad();
	}

	@Override
	public void ejbPassivate() { 
		super.ejbPassivate();
	}

	/**
	 * Nothing to do after creation; the row was already written in ejbCreate.
	 */
	public void ejbPostCreate(CabecalhoVO cabecalho_) throws CreateException {}
	@Override
	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		super.ejbRemove();
	} 

	@Override
	public void ejbStore() throws EJBException, RemoteException {
		super.ejbStore();
	}

	/**
	 * Builds a CabecalhoVO from the current column values; checked failures are rethrown unchecked
	 * with the cause kept.
	 */
	public GenericVO getValueObject() { 
		CabecalhoVO vo = null;
		try {
			vo = (CabecalhoVO) super.buildValueObject(CabecalhoVO.class);
		} catch (Exception errVO) {
			RuntimeException runtException = new RuntimeException(errVO.getMessage()); runtException.initCause(errVO); throw runtException;
		}
		return vo;
	}
	/**
	 * Same as getValueObject, but the caller picks the VO class, and the result is typed only as
	 * GenericVO.
	 */
	public GenericVO getValueObjectByType(Class classVO) { 
		GenericVO vo = null;
		try {
			vo = super.buildValueObject(classVO);
		} catch (Exception errVO) { 
			RuntimeException runtException = new RuntimeException(errVO.getMessage()); runtException.initCause(errVO); throw runtException;
		}
		return vo;
	}

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);
	}

	/**
	 * Copies the VO's values into the column holders through the one-argument
	 * synchronizeFieldsWithVO, unlike ejbCreate, which names row 0; errors become RuntimeException
	 * with the cause kept.
	 */
	public void setValueObject(GenericVO newVO) {
		try {
			super.synchronizeFieldsWithVO(newVO);
		} catch (Exception errSync) {
			RuntimeException runEx = new RuntimeException(errSync.getMessage()); runEx.initCause(errSync); throw runEx;
		}
	} 
	@Override
	public void unsetEntityContext() throws EJBException {
		super.unsetEntityContext();
	}
	/**
	 * Value handed to the base class; nothing in this class reads it.
	 */
	protected int getDataRowPoolSize() {
		return 2000;
	}
	protected String getDescription() {
		return "Ordem de Serviço (Cabeçalho)";
	}
	/**
	 * Reads the static field, so the result is whatever setRuntimeMetaData last stored from any
	 * instance, or null before the first call.
	 */
	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}
	/**
	 * Creates a fresh DBColumn for each descriptor; ejbCreate reads mapNumOs, so this has to run
	 * before it, and beforeDestroy clears the fields again.
	 */
	protected void init() {

		mapNuFap                = new DBColumn(null, metaNuFap              );
		mapNumEtapa             = new DBColumn(null, metaNumEtapa           );
		mapNumOs                = new DBColumn(null, metaNumOs              );
		mapNumContrato          = new DBColumn(null, metaNumContrato        );
		mapCodParc              = new DBColumn(null, metaCodParc            );
		mapCodContato           = new DBColumn(null, metaCodContato         );
		mapCodAtend             = new DBColumn(null, metaCodAtend           );
		mapSituacao             = new DBColumn(null, metaSituacao           );
		mapDhChamada            = new DBColumn(null, metaDhChamada          );
		mapDhFechamentoSLA 		= new DBColumn(null, metaDhFechamentoSLA           );

		mapTempPrevisto         = new DBColumn(null, metaTempPrevisto       );
		mapNuNota               = new DBColumn(null, metaNuNota             );
		mapCodUsuResp           = new DBColumn(null, metaCodUsuResp         );
		mapCodUsuSolicitante    = new DBColumn(null, metaCodUsuSolicitante  );
		mapDtPrevista           = new DBColumn(null, metaDtPrevista         );
		mapDescricao            = new DBColumn(null, metaDescricao          );
		mapTempGasto            = new DBColumn(null, metaTempGasto          );
		mapDtFechamento         = new DBColumn(null, metaDtFechamento       );
		mapCodUsuFech           = new DBColumn(null, metaCodUsuFech         );
		mapCodBem               = new DBColumn(null, metaCodBem             );
		mapEndereco             = new DBColumn(null, metaEndereco           );
		mapComplemento          = new DBColumn(null, metaComplemento        );
		mapBairro               = new DBColumn(null, metaBairro             );
		mapCidade               = new DBColumn(null, metaCidade             );
		mapNomeContato          = new DBColumn(null, metaNomeContato        );
		mapTelContato           = new DBColumn(null, metaTelContato         );
		mapNumOSRelacionada 	= new DBColumn(null, metaNumOSRelacionada);
		mapCodServFluxo 		= new DBColumn(null, metaCodServFluxo  );
		mapVariacaoFluxo 		= new DBColumn(null, metaVariacaoFluxo	);



		mapSerie                = new DBColumn(null, metaSerie               );
		mapNumOsCliente         = new DBColumn(null, metaNumOsCliente        );
		mapCodCos               = new DBColumn(null, metaCodCos              );
		mapCodCosAnt            = new DBColumn(null, metaCodCosAnt           );
		mapIdentificador        = new DBColumn(null, metaIdentificador       );	
		mapTipo        			= new DBColumn(null, metaTipo				 );	
		mapPossuiSla            = new DBColumn(null, metaPossuiSla           );
	}
	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		runtime = runTime;
	}
	protected boolean useFatKey() {
		return true;
	}
}
