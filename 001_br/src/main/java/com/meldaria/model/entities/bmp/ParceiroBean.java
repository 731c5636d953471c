/*
 * Maps partner rows of table TGFPAR onto a bean-managed entity built on AbstractDAO, and adds
 * home-level queries for license lists, prospect checks and payment-arrears checks. The column
 * layout is declared twice. Static DBColumnMetaData objects hold each column's type and key roles
 * and are shared by all instances, while per-instance DBColumn fields created in init() pair that
 * metadata with a value. The EJB lifecycle callbacks delegate to AbstractDAO, which drives
 * loading, storing and finding from that metadata. The JDBC home methods open their own
 * connection, run one query and release it in a finally block.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.ParceiroHellper;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ParceiroPK;
import com.meldaria.model.entities.vo.LicenseVO;
import com.meldaria.model.entities.vo.ParceiroVO;
import com.meldaria.model.exceptions.AtrasoException;
import com.meldaria.model.util.ParameterAdapter;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/*
 * Classe: ParceiroBean Propósito: Classe de extensão genérica
 */
@Deprecated
abstract public class ParceiroBean extends AbstractDAO
{


/**
 * The table name passed up is the one the DAO works on. Console writing is switched on here, and
 * the home methods send their last SQL to serverConsole on failure.
 */
public ParceiroBean() {
	super("TGFPAR");
	super.setWriteConsole(true);
}

public void setEntityContext(EntityContext ctx) throws EJBException
{
	super.setEntityContext(ctx);
}

//implementacao de funcoes abstratas

public GenericVO getValueObject()
{
	// Builds the value object from the current column values. Any failure is printed and null is
	// returned, so callers must check for null.
	ParceiroVO vo = null;
	try {
		vo = (ParceiroVO) super.buildValueObject(ParceiroVO.class);
	} catch (Exception ex) {
		ex.printStackTrace();
	};

	return vo;

}

/**
 * Works like getValueObject but for a caller-chosen class. A class that is not a GenericVO makes
 * the cast fail inside the try, and null comes back.
 */
public GenericVO getValueObjectByType(Class voClass) {
	GenericVO vo = null;
	try {
		vo = (GenericVO)super.buildValueObject(voClass);
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	return vo;
}

/**
 * Clears every per-instance column holder. This list must stay in step with the fields created in
 * init(), so a new column has to be added to both.
 */
public void beforeDestroy()
{
	mapRetemIss = null;
	mapCodParc = null;
	mapCodVend = null;
	mapNomeParc = null;
	mapRazaoSocial = null;
	mapTipPessoa = null;
	mapNumEnd = null;
	mapTelefone = null;
	mapFax = null;
	mapEmail = null;
	mapIdentInscEstad = null;
	mapCgc_Cpf = null;
	mapPrazoPag = null;
	mapTolerInadimp = null;
	mapCliente = null;
	mapFornecedor = null;
	mapTransportadora = null;
	mapVendedor = null;
	mapCodTipParc = null;
	mapSituacao = null;
	mapAtivo = null;
	mapNomeEnd = null;
	mapNomeCid = null;
	mapCodCid = null;
	mapCodEnd = null;
	mapCodBai = null;
	mapExigePedido = null;
	mapCodUf = null;
	mapEstado = null;
	mapBloquear = null;
	mapMotBloq = null;
	mapComplemento = null;
}

public GenericPK buildPrimaryKey(Object[] row)
{
	// Row index 0 holds CODPARC as a BigDecimal, matching the PK role 0 given to metaCodParc in
	// the static block. intValue drops any fraction, so 12.0 becomes 12.
	return new ParceiroPK(((java.math.BigDecimal) row[0]).intValue());
}

public void ejbActivate() throws EJBException
{
	super.ejbActivate();

}

public java.util.Collection ejbFindAll() throws FinderException
{
	return super.findAllImpl();
}
public ParceiroPK ejbFindByPrimaryKey(ParceiroPK pk) throws FinderException
{
	try {
		// A DAO error is also reported as ObjectNotFoundException, so callers cannot tell a
		// missing partner from a database failure by exception type alone.
		if (super.findPrimaryKey(pk)) {
			return pk;
		} else {
			throw new ObjectNotFoundException("Parceiro - Primary-key n\u00e3o encontrada." + pk.toString());
		}
	} catch (DAOException dx) {
		dx.printStackTrace();
		throw new javax.ejb.ObjectNotFoundException("Erro interno :" + dx.getMessage());
	}
}

public java.util.Collection ejbFindGeneric(String where, Object []params)
												throws FinderException  {
	// The where text and its positional params are handed unchanged to the DAO's generic finder.
	return super.genericFinder(where,params);
}

// --------------------------------
// METODOS PRINCIPAIS DA ENTIDADE -
// --------------------------------

public java.util.Collection ejbHomeGerarLicensa(int codParceiro) throws AppException {
	// Lists every product in status A or B on contracts where the partner is the main or the
	// secondary party, one LicenseVO per row. DTEXPIRA is the latest date among the contract's
	// occurrences whose occurrence type has SITPROD 'E', or null when there are none.
	java.sql.Connection c = null;
	java.sql.PreparedStatement pstmt = null;
	java.sql.ResultSet rset = null;
	Collection licenseCollection = null;
	String lastSql = null;
	try {
		String sql = "SELECT PSC.CODPROD,PRO.DESCRPROD,PSC.SITPROD,PSC.NUMUSUARIOS,PSC.NUMSERIE,(SELECT MAX(OCC.DTOCOR) FROM TCSOCC OCC, TCSOCO OCO WHERE OCC.NUMCONTRATO = CON.NUMCONTRATO AND OCC.CODPROD = PSC.CODPROD AND OCC.CODPARC = CON.CODPARC AND OCO.CODOCOR = OCC.CODOCOR  AND OCO.SITPROD = 'E') AS DTEXPIRA FROM TCSCON CON,TCSPSC PSC,TGFPRO PRO WHERE (CON.CODPARC = ? OR CON.CODPARCSEC = ?) AND PSC.NUMCONTRATO = CON.NUMCONTRATO AND PSC.SITPROD IN ('A', 'B') AND PRO.CODPROD = PSC.CODPROD";

		c = super.getConnection();
		// Recorded before prepare so the catch block can log the statement. If getConnection fails
		// first, it is still null when logged.
		lastSql = sql;
		pstmt = c.prepareStatement(sql);
		// The same code is bound twice, once for CODPARC and once for CODPARCSEC.
		pstmt.setInt(1,codParceiro);
		pstmt.setInt(2,codParceiro);
		rset = pstmt.executeQuery();
		// next() has already moved onto the first row here, which is why buildLicenseCollection
		// reads with do-while instead of advancing first.
		if (rset.next()) {
			licenseCollection = buildLicenseCollection(rset);
		} else {
			// An empty result is treated as an error. This exception is caught just below and
			// reaches the caller wrapped in AppException.
			throw new IllegalStateException("N\u00e3o foram encontrados produtos para este parceiro.");
		}
	} catch (Exception ex) {
		serverConsole(lastSql);
		ex.printStackTrace();
		throw new AppException(ex);
	} finally {
		closeResources(c,pstmt,rset);
	}
	return licenseCollection;
}

/**
 * Retorna true caso o parceiro seja prosprect.
 * Consulta a tabela TGFPPA
 * @ejb.permission unchecked="true"
 * @param codParceiro
 * @return
 */
public boolean ejbHomeIsProspect(int codParceiro)
			throws AppException
{
	java.sql.Connection c = null;
	java.sql.PreparedStatement pstmt = null;
	java.sql.ResultSet rset = null;
	boolean result = false;
	String lastSql = null;
	try {
		// The prospect partner type comes from a system parameter. If it is missing, the null
		// dereference below is caught and ends up wrapped in AppException.
		BigDecimal tipoProspect = (BigDecimal)ParameterAdapter.getParameter("perfil.parceiro.prospect");
		String sql = "SELECT CODPARC FROM TGFPPA WHERE CODPARC = ? AND CODTIPPARC = ?";
		c = super.getConnection();
		lastSql = sql;
		pstmt = c.prepareStatement(sql);
		pstmt.setInt(1,codParceiro);
		pstmt.setInt(2,tipoProspect.intValue());
		rset = pstmt.executeQuery();
		// True when at least one TGFPPA row links the partner to the prospect type; how many rows
		// match does not matter.
		result =  rset.next();
	} catch (Exception ex) {
		serverConsole(lastSql);
		// An AppException is rethrown as is so it is not wrapped twice; anything else is wrapped.
		if (ex instanceof AppException)
			throw (AppException)ex;
		else
			throw new AppException(ex);
	} finally {
		closeResources(c,pstmt,rset);
	}
	return result;
}
/**
 * Lança AtrasoException se o cliente possuir atraso de pagamento
 * @ejb.permission unchecked="true"
 * @param codParceiro
 * @param numContrato
 */
public void ejbHomeValidarAtraso(int codParceiro, int numContrato) throws AtrasoException
{
	// When this session property is true the arrears check is skipped entirely. It defaults to
	// false when unset.
	if (JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false))
	{
		return ;
	}

	// Verifica atraso do parceiro
	Map dadosAtraso = null;
	try {
		ParceiroHellper parceiro = new ParceiroHellper();
		// A non-empty map means the partner is in arrears, and its "data" and "valor" entries feed
		// the message below. Any failure here becomes an unchecked RuntimeException rather than
		// AtrasoException.
		dadosAtraso = parceiro.validarAtrasoParceiro(codParceiro,numContrato);
	} catch(Exception ex) {
		ex.printStackTrace();
		throw new RuntimeException("Erro ao validar atraso do cliente :" + ex.getMessage());
	}
	if (!dadosAtraso.isEmpty()) {
		// The pattern gives grouping, at least one integer digit and two decimals. For example,
		// 1234.5 prints as R$1,234.50 with English symbols, but the default locale decides the
		// actual separators.
		DecimalFormat  nFormat= new DecimalFormat("R$###,###,##0.00");
		throw new AtrasoException("Cliente em atraso desde o dia " + dadosAtraso.get("data") + ". Total atrasado: " + nFormat.format(dadosAtraso.get("valor")));
	}
}

// ------------------------------
// METODOS SOBRECARREGADOS DE -
// BMP -
// ------------------------------

public void ejbLoad() throws EJBException, RemoteException
{
	super.ejbLoad();
}

public void ejbPassivate()
{
	super.ejbPassivate();
}

public void ejbRemove() throws RemoveException, EJBException, RemoteException
{
	super.ejbRemove();
}

public void ejbStore() throws EJBException, RemoteException
{
	super.ejbStore();
}

public void unsetEntityContext() throws EJBException
{
	super.unsetEntityContext();
}

// ----------------------------------------------------------------------------------
// BMP -
// METODOS ABSTRATOS. SIMPLEMENTE COPIAR E COLAR ESTE TRECHO (ATUALIZAR A ENTIDADE)-
// ----------------------------------------------------------------------------------
protected int getDataRowPoolSize()
{
	// Pool size handed to AbstractDAO for data rows.
	return 1000;
}

/**
 * Per-instance column holders, one for each static metadata field below. Each is created in init()
 * and cleared in beforeDestroy().
 */
public DBColumn mapAtivo;
public DBColumn mapBloquear;
public DBColumn mapCgc_Cpf;
public DBColumn mapCliente;
public DBColumn mapCodBai;
public DBColumn mapCodCid;
public DBColumn mapCodEnd;
public DBColumn mapCodParc;
public DBColumn mapCodTipParc;
public DBColumn mapCodUf;
public DBColumn mapCodVend;
public DBColumn mapComplemento;
public DBColumn mapEmail;
public DBColumn mapEstado;
public DBColumn mapExigePedido;
public DBColumn mapFax;
public DBColumn mapFornecedor;
public DBColumn mapIdentInscEstad;
public DBColumn mapMotBloq;
public DBColumn mapNomeCid;
public DBColumn mapNomeEnd;
public DBColumn mapNomeParc;
public DBColumn mapNumEnd;
public DBColumn mapPrazoPag;
public DBColumn mapRazaoSocial;
public DBColumn mapRetemIss;
public DBColumn mapSituacao;
public DBColumn mapTelefone;
public DBColumn mapTipPessoa;
public DBColumn mapTolerInadimp;
public DBColumn mapTransportadora;
public DBColumn mapVendedor;






protected void init()
{
	// Each holder starts with a null value and points at the shared static metadata, so the key
	// and foreign-key roles set in the static block apply to every instance.
	mapBloquear = new DBColumn(null,metaBloquear);
	mapMotBloq = new DBColumn(null,metaMotBloq);
	mapRetemIss = new DBColumn(null,metaRetemIss);
	mapCodParc = new DBColumn(null,metaCodParc);
	mapCodVend = new DBColumn(null,metaCodVend);
	mapNomeParc = new DBColumn(null,metaNomeParc);
	mapRazaoSocial = new DBColumn(null,metaRazaoSocial);
	mapTipPessoa = new DBColumn(null,metaTipPessoa);
	mapNumEnd = new DBColumn(null,metaNumEnd);
	mapTelefone = new DBColumn(null,metaTelefone);
	mapFax = new DBColumn(null,metaFax);
	mapEmail = new DBColumn(null,metaEmail);
	mapIdentInscEstad = new DBColumn(null,metaIdentInscEstad);
	mapCgc_Cpf = new DBColumn(null,metaCgc_Cpf);
	mapPrazoPag = new DBColumn(null,metaPrazoPag);
	mapTolerInadimp = new DBColumn(null,metaTolerInadimp);
	mapCliente = new DBColumn(null,metaCliente);
	mapFornecedor = new DBColumn(null,metaFornecedor);
	mapTransportadora = new DBColumn(null,metaTransportadora);
	mapVendedor = new DBColumn(null,metaVendedor);
	mapCodTipParc = new DBColumn(null,metaCodTipParc);
	mapSituacao = new DBColumn(null,metaSituacao);
	mapAtivo = new DBColumn(null,metaAtivo);
	mapCodCid = new DBColumn(null,metaCodCid);
	mapCodEnd = new DBColumn(null,metaCodEnd);
	mapCodBai = new DBColumn(null,metaCodBai);
	mapNomeEnd = new DBColumn(null,metaNomeEnd);
	mapNomeCid = new DBColumn(null,metaNomeCid);
	mapExigePedido = new DBColumn(null,metaExigePedido);
	mapCodUf = new DBColumn(null,metaCodUf);
	mapEstado = new DBColumn(null,metaEstado);
	mapComplemento = new DBColumn(null,metaComplemento);
}


// Corresponde a "Parceiro"
protected String getDescription()
{
	return "Parceiro";
}

// Somente parceiros ativos
protected String getFindersFilter()
{
	return "TGFPAR.ATIVO = 'S'";
}

protected void setRuntimeMetaData(RuntimeMetaData runTime)
{
	// Stored in a static field, so runtime metadata set through one instance is seen by all
	// instances of this bean class.
	runtime = runTime;
}

protected RuntimeMetaData getRuntimeMetaData()
{
	return runtime;
}

// ----------------------------------------------------------------------------
// BMP -
// METODOS ABSTRATOS. SIMPLEMENTE COPIAR E COLAR ESTE TRECHO (VARIAVEIS ESTATICAS)-
// -------------------------------------------------------------------------
private static RuntimeMetaData runtime = null;

/**
 * The class given is the Java type values are held as: numeric codes as BigDecimal, text as
 * String.
 */
static DBColumnMetaData metaCodParc = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaCodVend = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaNomeParc = new DBColumnMetaData(String.class);

static DBColumnMetaData metaRazaoSocial = new DBColumnMetaData(String.class);

static DBColumnMetaData metaTipPessoa = new DBColumnMetaData(String.class);

static DBColumnMetaData metaNumEnd = new DBColumnMetaData(String.class);

static DBColumnMetaData metaTelefone = new DBColumnMetaData(String.class);

static DBColumnMetaData metaFax = new DBColumnMetaData(String.class);

static DBColumnMetaData metaEmail = new DBColumnMetaData(String.class);

static DBColumnMetaData metaBloquear = new DBColumnMetaData(String.class);

static DBColumnMetaData metaMotBloq = new DBColumnMetaData(String.class);

static DBColumnMetaData metaIdentInscEstad = new DBColumnMetaData(String.class);

static DBColumnMetaData metaCgc_Cpf = new DBColumnMetaData(String.class);

static DBColumnMetaData metaPrazoPag = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaTolerInadimp = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaCliente = new DBColumnMetaData(String.class);

static DBColumnMetaData metaFornecedor = new DBColumnMetaData(String.class);

static DBColumnMetaData metaTransportadora = new DBColumnMetaData(String.class);

static DBColumnMetaData metaVendedor = new DBColumnMetaData(String.class);

static DBColumnMetaData metaCodTipParc = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaSituacao = new DBColumnMetaData(String.class);

static DBColumnMetaData metaAtivo = new DBColumnMetaData(String.class);

static DBColumnMetaData metaRetemIss = new DBColumnMetaData(String.class);

static DBColumnMetaData metaCodCid = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaCodEnd = new DBColumnMetaData(java.math.BigDecimal.class);

static DBColumnMetaData metaCodBai = new DBColumnMetaData(java.math.BigDecimal.class);

/**
 * Unlike the columns above, these five are built with a table name as well as a type. These are
 * the same tables the static block below uses as foreign-key targets.
 */
static DBColumnMetaData metaNomeEnd = new DBColumnMetaData("TSIEND", String.class);

static DBColumnMetaData metaNomeCid = new DBColumnMetaData("TSICID", String.class);

static DBColumnMetaData metaCodUf = new DBColumnMetaData("TSICID", java.math.BigDecimal.class);

static DBColumnMetaData metaExigePedido = new DBColumnMetaData("TGFCPL", String.class);

static DBColumnMetaData metaEstado = new DBColumnMetaData("TSIUFS", String.class);

static DBColumnMetaData metaComplemento = new DBColumnMetaData(String.class);

// Chaves primarias e foreign keys
static {
	// CODPARC is the only primary-key column, at position 0, which is why buildPrimaryKey reads
	// row[0].
	metaCodParc.setPKRole(0);

	metaCodCid.setForeignKeyRole("TSICID", 0);

	metaCodEnd.setForeignKeyRole("TSIEND", 0);

	// CODPARC also links to TGFCPL, the table that metaExigePedido names.
	metaCodParc.setForeignKeyRole("TGFCPL", 1);

	// Both the state code and the state name map to a column named UF. The code's foreign key into
	// TSIUFS targets CODUF there.
	metaCodUf.setMappingColumn("UF");

	metaEstado.setMappingColumn("UF");

	metaCodUf.setForeignKeyRole("TSIUFS", 1);

	metaCodUf.setForeignColumn("CODUF");
}

// Caso seja uma entidade Fat, usar true
protected boolean useFatKey() {
	return true;
}


/**
 * The caller must have already positioned rset on a row: the do-while reads that row first and
 * then the rest. Column positions follow the license query's select list: product code,
 * description, status, user count, serial number, expiry timestamp.
 */
private Collection buildLicenseCollection(ResultSet rset) throws Exception {
	Collection result = new ArrayList();
	do {
		LicenseVO licenseVO = new LicenseVO();
		licenseVO.codProduto = rset.getInt(1);
		licenseVO.descProduto = rset.getString(2);
		licenseVO.situacao = rset.getString(3);
		licenseVO.licensas = rset.getInt(4);
		licenseVO.group = rset.getString(5);
		licenseVO.expires = rset.getTimestamp(6);
		result.add(licenseVO);
	} while (rset.next());

	return result;
}

private String gerarLicensa(ResultSet rset) throws Exception {
	Map hashParc = new HashMap();
	java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream(2048);
	java.io.PrintWriter writer = new java.io.PrintWriter(bout);

	int codParc = rset.getInt(1);
	String nomeCliente = rset.getString(2);
	String versaoSAS = (String)ParameterAdapter.getParameter("versao.licenca.sas");
	writer.print("<cliente id=\"");
	writer.print(codParc);
	writer.print("\" nome=\"");
	writer.print(nomeCliente);
	writer.println("\" versao=\"");
	writer.println(versaoSAS);
	writer.println("\" >");

	do {
		int codProd = rset.getInt(3);
		String descProd = rset.getString(4);
		String sitProd = rset.getString(5);
		int numLicensas = rset.getInt(6);
		String numSerie = rset.getString(7);
		java.sql.Timestamp expires = rset.getTimestamp(8);
		writer.print("   <produto id=\"");
		writer.print(codProd);
		writer.print("\" nome=\"");
		writer.print(descProd);
		writer.print("\" licensas=\"");
		writer.print(numLicensas);
		writer.print("\" expira=\"");
		if (sitProd.equalsIgnoreCase("B")) {
			writer.print("01/01/2050");
		} else {
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy");
			writer.print(format.format(expires));
		}
		if (numSerie != null && numSerie.length() > 0) {
			writer.println("\" grupo=\"");
			writer.println(numSerie);
		}
		writer.println("\" />");

	} while (rset.next());
	writer.println("</cliente>");
	writer.flush();
	writer.close();
	bout.flush();
	bout.close();
	return new String(bout.toByteArray());
}
}
