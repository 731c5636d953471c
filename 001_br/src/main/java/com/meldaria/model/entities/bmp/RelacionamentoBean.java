/*
 * Maps the TGFTEL table onto a bean-managed entity built on AbstractDAO, using fourteen column
 * fields. Two of these fields have metadata that names table TSIUSU, mapping column CODGRUPO and
 * the aliases USU_EXEC and USU_ATEN. Static metadata sets the key and foreign-key roles once per
 * class, init creates the column objects and beforeDestroy clears them. ejbCreate copies a
 * RelacionamentoVO into the columns, inserts the row and takes the key from mapNuRel. The two
 * agenda finders share aplicaFiltroAgenda, which selects rows marked PENDENTE = 'S' inside a date
 * window, and the other finders and lifecycle callbacks delegate to the base class.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.PreparedStatementParameterFiller;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.RelacionamentoPK;
import com.meldaria.model.entities.vo.RelacionamentoVO;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class RelacionamentoBean extends AbstractDAO {
    public DBColumn mapCodAtendente;
    public DBColumn mapCodContato;
    public DBColumn mapCodHist;
    public DBColumn mapCodParc;
    public DBColumn mapCodusu;
    public DBColumn mapComentarios;
    public DBColumn mapDhChamada;
    public DBColumn mapDhProxcham;
    public DBColumn mapGrupoAtendente;
    public DBColumn mapGrupoExecutante;
    public DBColumn mapNuRel;
    public DBColumn mapNumOs;
    public DBColumn mapPendente;
    public DBColumn mapTipCham;
    /**
     * Static, so all instances of this class share one value, and setRuntimeMetaData replaces it
     * for every instance.
     */
    private static RuntimeMetaData runtime = null;
    static DBColumnMetaData metaNumOs = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaCodParc = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaDhChamada = new DBColumnMetaData(Timestamp.class);
    static DBColumnMetaData metaTipCham = new DBColumnMetaData(String.class);
    static DBColumnMetaData metaCodContato = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaCodHist = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaComentarios = new DBColumnMetaData(String.class);
    static DBColumnMetaData metaDhProxcham = new DBColumnMetaData(Timestamp.class);
    static DBColumnMetaData metaPendente = new DBColumnMetaData(String.class);
    static DBColumnMetaData metaCodusu = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaNuRel = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData metaCodAtendente = new DBColumnMetaData(BigDecimal.class);
    /**
     * The strings USU_EXEC and USU_ATEN reappear in the foreign-key roles below and in the where
     * clause of aplicaFiltroAgenda, so renaming one means changing all three places.
     */
    static DBColumnMetaData metaGrupoExecutante = new DBColumnMetaData("TSIUSU", BigDecimal.class, "USU_EXEC");
    static DBColumnMetaData metaGrupoAtendente = new DBColumnMetaData("TSIUSU", BigDecimal.class, "USU_ATEN");

    static {
        // Runs once at class load, so every instance shares these roles. It pairs CODUSU with
        // USU_EXEC and CODATENDENTE with USU_ATEN, which is the same pairing aplicaFiltroAgenda
        // uses when it filters by user or by group.
        metaNuRel.setPKRole(0, 1);
        metaCodusu.setForeignKeyRole("USU_EXEC", 1);
        metaCodAtendente.setForeignKeyRole("USU_ATEN", 1);
        // Only the attendant key gets an explicit foreign column, CODUSU, and metaCodusu sets
        // none.
        metaCodAtendente.setForeignColumn("CODUSU");
    	metaGrupoExecutante.setMappingColumn("CODGRUPO");
    	metaGrupoAtendente.setMappingColumn("CODGRUPO");
    }

    public RelacionamentoBean() {
        super("TGFTEL");
        super.setWriteConsole(true);
    }

    public void setEntityContext(EntityContext ctx) throws EJBException {
        super.setEntityContext(ctx);
    }

    /**
     * Any exception from the sync, checked or not, is wrapped in EJBException, so callers receive
     * a system exception instead of the original type.
     */
    public void setValueObject(GenericVO vo) {
        try {
            super.synchronizeFieldsWithVO(vo);
        } catch (Exception localException) {
            throw new EJBException(localException);
        }
    }

    /**
     * Exceptions from buildValueObject are swallowed and null is returned, so callers must check
     * for null.
     */
    public GenericVO getValueObject() {
        RelacionamentoVO vo = null;
        try {
            vo = (RelacionamentoVO) super.buildValueObject(RelacionamentoVO.class);
        } catch (Exception localException) {
        }
        return vo;
    }

    public void beforeDestroy() {
        mapNumOs = null;
        mapCodParc = null;
        mapDhChamada = null;
        mapTipCham = null;
        mapCodContato = null;
        mapCodHist = null;
        mapComentarios = null;
        mapDhProxcham = null;
        mapPendente = null;
        mapCodusu = null;
        mapNuRel = null;
        mapCodAtendente = null;
    	mapGrupoAtendente = null;
    	mapGrupoExecutante = null;
    }

    public GenericPK buildPrimaryKey(Object[] row) {
        // Obtains the key from RelacionamentoPK.getInstance instead of a constructor, and intValue
        // drops fractions and keeps only the low 32 bits of out-of-range values.
        return RelacionamentoPK.getInstance(((BigDecimal) row[0]).intValue());
    }

    public void ejbActivate() throws EJBException {
        super.ejbActivate();
    }

    public RelacionamentoPK ejbCreate(RelacionamentoVO vo) throws CreateException {

        RelacionamentoPK pk = null;

        try {
            // The order matters here: the VO is copied into the cleared frame, the row is
            // inserted, and only then is mapNuRel read, so the key reflects the column after
            // createRowAtDatabase.
            super.clearDataFrame();
            super.synchronizeFieldsWithVO(vo, 0);
            super.createRowAtDatabase();

            pk = RelacionamentoPK.getInstance(((BigDecimal) mapNuRel.getData()).intValue());
            return pk;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CreateException(e.getMessage());
        }

    }

    public Collection ejbFindAll() throws FinderException {
        return super.findAllImpl();
    }

    public Collection ejbFindByAtendente(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException {
        return aplicaFiltroAgenda(dataInicial, dataFinal, codUsuario, codGrupo, true);
    }

    public Collection ejbFindByExecutante(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException {
        return aplicaFiltroAgenda(dataInicial, dataFinal, codUsuario, codGrupo, false);
    }

    /**
     * Builds a condition on rows with PENDENTE = 'S' whose DHPROXCHAM lies in the half-open range
     * [start, end), with both bounds passed through TimeUtils.clearTime. The user and group
     * conditions are joined with AND when both are given. For example, atendente true, codUsuario
     * 7 and codGrupo null give the base condition plus " AND TGFTEL.CODATENDENTE = 7".
     */
    private Collection aplicaFiltroAgenda(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo, boolean atendente) {

        StringBuffer buf = new StringBuffer(200);
        Collection c = null;

        // With neither filter given, the method throws IllegalArgumentException, which is
        // unchecked, instead of a FinderException.
        if (codUsuario == null && codGrupo == null) {
            throw new IllegalArgumentException("Informe Usu\u00e1rio ou Grupo de Usu\u00e1rios.");
        }

        // These are final because the anonymous parameter filler below reads them, and a null
        // dataInicial or dataFinal throws NullPointerException here.
        final Timestamp dtInicial = new Timestamp(TimeUtils.clearTime(dataInicial.getTime()));
        final Timestamp dtFinal = new Timestamp(TimeUtils.clearTime(dataFinal.getTime()));
        buf.append("TGFTEL.DHPROXCHAM >= ? AND TGFTEL.DHPROXCHAM < ?");
        buf.append(" AND TGFTEL.PENDENTE = 'S'");

        if (atendente) {
            if (codUsuario != null) {
                // User and group codes are appended as literal text rather than bound parameters,
                // so only the two timestamps are placeholders.
                buf.append(" AND TGFTEL.CODATENDENTE = ");
                buf.append(codUsuario);
            } if (codGrupo != null) {
                buf.append(" AND USU_ATEN.CODGRUPO = ");
                buf.append(codGrupo);
            }
        } else {
            if (codUsuario != null) {
                buf.append(" AND TGFTEL.CODUSU = ");
                buf.append(codUsuario);
            } if (codGrupo != null) {
                buf.append(" AND USU_EXEC.CODGRUPO = ");
                buf.append(codGrupo);
            }
        }

        try {
            c = super.findAll(buf.toString(), new PreparedStatementParameterFiller() {
                public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception {
                    // Binds the start bound to the first placeholder and the end bound to the next
                    // one, counting from the index that findAll passes in rather than from 1.
                    pstm.setTimestamp(paramIndex++, dtInicial);
                    pstm.setTimestamp(paramIndex, dtFinal);
                }
            });
        } catch (DAOException e) {
            // A DAO failure is rethrown as EJBException, so an empty result means no pending calls.
            e.printStackTrace();
            throw new EJBException(e);
        }

        return c;
    }

    public RelacionamentoPK ejbFindByPrimaryKey(RelacionamentoPK pk) throws FinderException {
        try {
            // A missing key and a DAOException both surface as ObjectNotFoundException, and only
            // the DAO failure prints a stack trace.
            if (!super.findPrimaryKey(pk)) {
                throw new ObjectNotFoundException("Relacionamento - Primary-key n\u00e3o encontrada." + pk.toString());
            }
        } catch (DAOException e) {
            e.printStackTrace();
            throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
        }
        return pk;
    }

    public Collection ejbFindGeneric(String whereClause, Object[] params) throws FinderException {
        return super.genericFinder(whereClause, params);
    }

    public void ejbLoad() throws EJBException, RemoteException {
        super.ejbLoad();
    }

    public void ejbPassivate() {
        super.ejbPassivate();
    }

    /**
     * Left empty, but EJB 2.x requires an ejbPostCreate whose arguments match each ejbCreate.
     */
    public void ejbPostCreate(RelacionamentoVO vo) throws CreateException {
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
        return 2000;
    }

    protected String getDescription() {
        return "Relacionamento";
    }

    /**
     * Returns a condition that excludes rows with a null CODHIST, CODATENDENTE or CODUSU.
     */
    protected String getFindersFilter() {
        return "TGFTEL.CODHIST IS NOT NULL AND TGFTEL.CODATENDENTE IS NOT NULL AND TGFTEL.CODUSU IS NOT NULL";
    }

    protected boolean useFatKey() {
        return true;
    }

    protected void setRuntimeMetaData(RuntimeMetaData runtimeMetaData) {
        runtime = runtimeMetaData;
    }

    protected RuntimeMetaData getRuntimeMetaData() {
        return runtime;
    }

    /**
     * Each DBColumn starts with null data, and the fields are null before init runs and again
     * after beforeDestroy.
     */
    protected void init() {
        mapNumOs = new DBColumn(null, metaNumOs);
        mapNuRel = new DBColumn(null, metaNuRel);
        mapCodParc = new DBColumn(null, metaCodParc);
        mapDhChamada = new DBColumn(null, metaDhChamada);
        mapTipCham = new DBColumn(null, metaTipCham);
        mapCodContato = new DBColumn(null, metaCodContato);
        mapCodHist = new DBColumn(null, metaCodHist);
        mapComentarios = new DBColumn(null, metaComentarios);
        mapDhProxcham = new DBColumn(null, metaDhProxcham);
        mapPendente = new DBColumn(null, metaPendente);
        mapCodusu = new DBColumn(null, metaCodusu);
        mapCodAtendente = new DBColumn(null, metaCodAtendente);
    	mapGrupoAtendente = new DBColumn(null, metaGrupoAtendente);
    	mapGrupoExecutante = new DBColumn(null, metaGrupoExecutante);
    }
}
