/*
 * Maps attachment rows of table TSIATA, keyed by CODATA, TIPO and DESCRICAO, onto AbstractDAO's
 * column-based persistence for a bean-managed entity EJB. Nine DBColumn fields carry row values,
 * each bound in init to static DBColumnMetaData shared by all instances. The static block gives
 * three of them the primary-key roles that buildPrimaryKey and ejbCreate read back. Lifecycle and
 * finder methods delegate to AbstractDAO. The ejbHome methods use direct JDBC on a connection from
 * getConnection, close resources in finally and surface failures as AppException.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.LobManager;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.AnexoPK;
import com.meldaria.model.entities.vo.AnexoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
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

/**
 * Entity genérica da tabela TSIATA
 *
 */
@Deprecated
public abstract class AnexoBean extends AbstractDAO {

	public DBColumn mapCodAta;
	public DBColumn mapDescricao;
	public DBColumn mapTipo;
	public DBColumn mapTipoConteudo;
	public DBColumn mapArquivo;
	public DBColumn mapCodUsu;
	public DBColumn mapdtAlter;
	public DBColumn mapEdita;
	public DBColumn mapdtExpira;
	/**
	 * Static, so every instance of this class shares one RuntimeMetaData. ejbHomeAtualizaConteudo
	 * reads the database type from it; if it was never set, the resulting NullPointerException is
	 * wrapped in an AppException.
	 */
	private static RuntimeMetaData runtime = null; // singleton per EJB class
	static DBColumnMetaData metaCodAta = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaCodUsu = new DBColumnMetaData(BigDecimal.class);
	static DBColumnMetaData metaTipo = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaDescricao = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaTipoConteudo = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaArquivo = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaDtAlter = new DBColumnMetaData(Timestamp.class);
	static DBColumnMetaData metaEdita = new DBColumnMetaData(String.class);
	static DBColumnMetaData metaDtExpira = new DBColumnMetaData(Timestamp.class);

	static {
		// Roles 0, 1 and 2 fix the key order CODATA, TIPO, DESCRICAO. buildPrimaryKey and
		// ejbCreate build AnexoPK in that same order, so changing a role means changing both.
		metaCodAta.setPKRole(0);
		metaTipo.setPKRole(1);
		metaDescricao.setPKRole(2);
	}

	public AnexoBean() {
		super("TSIATA");

		super.setWriteConsole(true);

	}

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException {
		super.setEntityContext(ctx);

	}

	public void setValueObject(GenericVO vo) {
		try {
			super.synchronizeFieldsWithVO(vo);
		} catch (Exception e) {
			throw new EJBException(e);
		}

	}

	public com.meldaria.dao.client.vo.GenericVO getValueObject() {
		AnexoVO vo = null;
		try {
			// Any failure while building the VO is swallowed and null is returned, so callers must
			// check for null.
			vo = (AnexoVO) super.buildValueObject(AnexoVO.class);
		} catch (Exception e) {

		}
		return vo;
	}

	/**
	 * Return a VO from the current Entity instance
	 *
	 * @param classVO:
	 *            VO representing entity data
	 * @return VO
	 */
	public com.meldaria.dao.client.vo.GenericVO getValueObjectByType(Class classVO) {
		GenericVO vo = null;

		try {
			vo = super.buildValueObject(classVO);
		} catch (Exception e) {
		}

		return vo;
	}

	public void beforeDestroy() {
		this.mapCodAta = null;
		this.mapDescricao = null;
		this.mapTipo = null;
		this.mapTipoConteudo = null;
		this.mapCodUsu = null;
		this.mapArquivo = null;
		this.mapdtAlter = null;
	}

	/**
	 * Return primary key instance from DBColumn list
	 *
	 * @param row:
	 *            Table row columns
	 * @return primary key
	 */
	public GenericPK buildPrimaryKey(Object[] row) {
		// row[0] must be a BigDecimal and is narrowed with intValue, so a CODATA of 12.7 becomes
		// 12; row[1] and row[2] are cast to String.
		return AnexoPK.getInstance(((BigDecimal) row[0]).intValue(), (String) row[1], (String) row[2]);
	}

	@Override
	public void ejbActivate() throws EJBException {
		super.ejbActivate();
	}

	public AnexoPK ejbCreate(AnexoVO vo) throws CreateException {
		AnexoPK pk = null;
		try {
			// The column data is reset before the VO's fields are copied in and the row is
			// inserted; the key is then read from the column values.
			super.clearDataFrame();
			super.synchronizeFieldsWithVO(vo, 0);
			super.createRowAtDatabase();
			pk = AnexoPK.getInstance(((BigDecimal) this.mapCodAta.getData()).intValue(),
					(String) this.mapTipo.getData(), (String) this.mapDescricao.getData());
		} catch (Exception e) {
			// Any failure becomes a CreateException carrying only the message. This includes a
			// NullPointerException from a null CODATA and a ClassCastException from a
			// non-BigDecimal one.
			e.printStackTrace();
			throw new CreateException(e.getMessage());
		}

		return pk;
	}

	public Collection ejbFindAll() throws FinderException {
		return super.findAllImpl();
	}

	public AnexoPK ejbFindByPrimaryKey(AnexoPK pk) throws FinderException {
		try {
			// A missing row gives ObjectNotFoundException naming the key. A DAOException is also
			// reported as ObjectNotFoundException, so callers cannot tell the two apart by type.
			if (!super.findPrimaryKey(pk))
				throw new ObjectNotFoundException("Anexo - Primary-key não encontrada." + pk.toString());
		} catch (DAOException e) {
			e.printStackTrace();
			throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
		}
		return pk;
	}

	public Collection ejbFindGeneric(String where, Object[] params) throws FinderException {
		return super.genericFinder(where, params);
	}

	public void ejbHomeAtualizaConteudo(AnexoPK pk, byte[] conteudo) throws AppException {
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;

		try {
			c = this.getConnection();

			StringBuffer sql = new StringBuffer("SELECT CONTEUDO FROM TSIATA "
					+ "WHERE CODATA = ? AND TIPO = ? AND DESCRICAO = ?");

			// When the database type is 0, FOR UPDATE is appended so the selected row is locked
			// for the rest of the transaction.
			if (this.getRuntimeMetaData().getDatabaseInfo().getDatabaseType() == 0) {
				sql.append(" FOR UPDATE");
			}

			// CONCUR_UPDATABLE lets updateBlob and updateRow below write through the cursor
			// instead of a separate UPDATE.
			pstm = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstm.setInt(1, pk.getCodAta());
			pstm.setString(2, pk.getTipo());
			pstm.setString(3, pk.getDescricao());

			// pass counts query rounds, and wasEmpty marks that an empty BLOB was just stored and
			// another round is needed. Example: a row with null CONTEUDO and 10 input bytes. Pass
			// 1 stores an empty BLOB and pass becomes 2. The re-query returns that BLOB, the bytes
			// are written into it and the loop ends.
			int pass = 1;
			boolean wasEmpty = false;

			LobManager lobManager = new LobManager(this.getRuntimeMetaData().getDatabaseInfo()
					.getDatabaseType());

			// a null BLOB is first replaced by an empty one, then the content is written on a second pass
			do {
				rset = pstm.executeQuery();

				if (!rset.next()) {
					throw new AppException(
							"Anexo não encontrado para atualização de conteúdo: " + pk);
				}

				Blob blob = null;

				// With null or zero-length conteudo the blob stays null, so the column is set to
				// null in a single pass.
				if (conteudo != null) {
					if (conteudo.length > 0) {

						blob = rset.getBlob(1);

						if (blob == null) {
							// A BLOB that is still null on the second pass means the empty one was
							// not kept. The IllegalStateException is wrapped as AppException by
							// the catch below.
							if (pass != 1) {
								throw new IllegalStateException(
										"Segundo passo em atualização de BLOB com valor nulo.");
							}
							blob = lobManager.buildEmptyBlob();
							wasEmpty = true;
						} else {
							lobManager.writeToBLOB(blob, conteudo);
						}
					}
				}

				rset.updateBlob(1, blob);
				rset.updateRow();

				if (wasEmpty) {
					pass++;
					wasEmpty = false;
				} else {
					break;
				}

			} while (true);

		} catch (Exception e) {
			// AppException is rethrown unchanged so its message is kept; everything else,
			// including SQLException, is wrapped.
			if (e instanceof AppException) {
				throw (AppException) e;
			}

			throw new AppException(e);
		} finally {
			this.closeResources(c, pstm, rset);
		}

	}
	
	public int ejbHomeGetTotalDeAnexos(int codigoAnexo, String tipo) throws AppException {

		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;

		int result = 0;

		try {
			c = this.getConnection();
			// Counts every row with this TIPO and CODATA whatever DTEXPIRA holds; 0 is returned if
			// no row comes back.
			String sql = "SELECT COUNT(1) FROM TSIATA WHERE TIPO = ? AND CODATA = ?";

			pstm = c.prepareStatement(sql);
			pstm.setString(1, tipo);
			pstm.setInt(2, codigoAnexo);

			rset = pstm.executeQuery();

			if (rset.next()) {
				result = rset.getInt(1);
			}

		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}

			throw new AppException(e);
		} finally {
			this.closeResources(c, pstm, rset);
		}
		
	  return result;
	}

	
	/**
	 * Counts the attachments with this CODATA and TIPO; with somenteVigentes only those whose
	 * DTEXPIRA is empty or not yet past.
	 */
	public int ejbHomeGetTotalDeAnexos(int codigoAnexo, String tipo, boolean somenteVigentes) throws AppException {
		if (!somenteVigentes) {
			return ejbHomeGetTotalDeAnexos(codigoAnexo, tipo);
		}
		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		int result = 0;
		try {
			c = this.getConnection();
			pstm = c.prepareStatement("SELECT COUNT(1) FROM TSIATA WHERE TIPO = ? AND CODATA = ? AND (DTEXPIRA IS NULL OR DTEXPIRA >= ?)");
			pstm.setString(1, tipo);
			pstm.setInt(2, codigoAnexo);
			// The cutoff is the application server's clock, not the database's. Because the test
			// is >=, a row whose DTEXPIRA equals that instant still counts.
			pstm.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			rset = pstm.executeQuery();
			if (rset.next()) {
				result = rset.getInt(1);
			}
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		} finally {
			this.closeResources(c, pstm, rset);
		}
		return result;
	}

	/**
	 * Retorna o conteúdo de um anexo.
	 *
	 * @param numeroOs
	 * @param descricao
	 * @param tipo
	 * @return
	 * @throws AppException
	 */
	public Object ejbHomeGetConteudoAnexo(int numeroOs, String descricao, String tipo) throws AppException {

		Connection c = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;

		byte[] result = null;

		try {
			c = this.getConnection();
			String sql = "SELECT CONTEUDO FROM TSIATA WHERE CODATA = ? AND DESCRICAO = ? AND TIPO = ?";

			pstm = c.prepareStatement(sql);
			pstm.setInt(1, numeroOs);
			pstm.setString(2, descricao);
			pstm.setString(3, tipo);

			rset = pstm.executeQuery();

			// No row is an error, but a row whose CONTEUDO is null returns null, so callers must
			// handle both.
			if (!rset.next()) {
				throw new AppException("Anexo de Ordem de Serviço não encontrado.");
			}

			Blob blob = rset.getBlob(1);
			if (blob != null) {
				// getBytes is 1-based, so starting at position 1 with the full length copies the
				// whole BLOB; a 2048-byte BLOB yields a byte[2048].
				result = blob.getBytes(1L, (int) blob.length());
			}

		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}

			throw new AppException(e);
		} finally {
			this.closeResources(c, pstm, rset);
		}

		return result;
	}

	@Override
	public void ejbLoad() throws EJBException, RemoteException {
		super.ejbLoad();
	}

	@Override
	public void ejbPassivate() {
		super.ejbPassivate();
	}

	public void ejbPostCreate(AnexoVO vo) throws CreateException {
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

	/**
	 * Return rows pool size
	 *
	 * @return Rows Pool size
	 */
	protected int getDataRowPoolSize() {
		return 100;
	}

	/**
	 * Sets the RuntimeMetaData data for this particular EJB class
	 */
	protected void setRuntimeMetaData(RuntimeMetaData runTime) {
		runtime = runTime;
	}

	/**
	 * Gets the RuntimeMetaData data for this particular EJB class
	 */
	protected RuntimeMetaData getRuntimeMetaData() {
		return runtime;
	}

	/**
	 * Initializes all columns.
	 */
	protected void init() {

		// Each column starts with null data and its static metadata. ejbCreate later reads
		// mapCodAta, mapTipo and mapDescricao, which stay null until this runs.
		this.mapCodAta = new DBColumn(null, metaCodAta);
		this.mapDescricao = new DBColumn(null, metaDescricao);
		this.mapTipo = new DBColumn(null, metaTipo);
		this.mapTipoConteudo = new DBColumn(null, metaTipoConteudo);
		this.mapCodUsu = new DBColumn(null, metaCodUsu);
		this.mapArquivo = new DBColumn(null, metaArquivo);
		this.mapdtAlter = new DBColumn(null, metaDtAlter);
		this.mapEdita = new DBColumn(null, metaEdita);
		this.mapdtExpira = new DBColumn(null, metaDtExpira);

	}

	/**
	 * Tells whether fat key methods are used.
	 *
	 * @return true to use fat key methods
	 */
	protected boolean useFatKey() {
		return true;
	}

	protected String getDescription() {
		return "Anexos Ordem de Serviço";
	}

}
