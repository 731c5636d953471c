/*
 * Validates sample records before insert and update, and keeps IDAMOSTRA unique within a project.
 * On insert, an empty IDAMOSTRA is built from the sample type, the project's ABREVIATURA and a
 * counter. createUniqueID then probes the TAPAMO lookup built by buildFinderID until it finds a
 * free value, and a supplied ID is checked against the same lookup. On update, validation and the
 * uniqueness check run only when the relevant fields are being changed.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AmostraListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO voAmostra = (DynamicVO) event.getVo();

        // Passing false lets IDAMOSTRA be empty here, since it may be generated below.
        this.validateRequiredFields(voAmostra, false);

        BigDecimal codProj = voAmostra.asBigDecimal("CODPROJ");
        String tipoAmostra = voAmostra.asString("TIPOAMOSTRA");
        String idAmostra = StringUtils.getEmptyAsNull(voAmostra.asString("IDAMOSTRA"));

        NativeSql sqlFinder = this.buildFinderID(event.getJdbcWrapper());
        // createUniqueID runs the same lookup repeatedly, so statement reuse is turned on and
        // CODPROJ is bound only once.
        sqlFinder.setReuseStatements(true);
        sqlFinder.setNamedParameter("codproj", codProj);

        // Gerar automaticamente o ID Amostra
        if (idAmostra == null) {
            NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

            nativeSql.appendSql(" SELECT  ");
            nativeSql.appendSql("   PRJ.ABREVIATURA, ");
            nativeSql.appendSql("   COUNT(NUAMOSTRA) ");
            nativeSql.appendSql(" FROM ");
            // The LEFT JOIN with COUNT over NUAMOSTRA still returns the project row, with a count
            // of 0, when it has no samples of this type, so the first number tried is 1.
            nativeSql.appendSql("   TCSPRJ PRJ LEFT JOIN TAPAMO AMO ON AMO.CODPROJ = PRJ.CODPROJ AND AMO.TIPOAMOSTRA = ?");
            nativeSql.appendSql(" WHERE ");
            nativeSql.appendSql("   PRJ.CODPROJ = ? ");
            nativeSql.appendSql(" GROUP BY ");
            nativeSql.appendSql("   PRJ.ABREVIATURA ");

            nativeSql.addParameter(tipoAmostra);
            nativeSql.addParameter(codProj);

            ResultSet rs = nativeSql.executeQuery();

            // If no TCSPRJ row matches CODPROJ, no row comes back and IDAMOSTRA is left unset.
            if (rs.next()) {
                String abreviatura = rs.getString(1);
                int contadorAmostras = rs.getInt(2);

                // Example: type X, abbreviation P and 4 existing samples start the probe at 5 in
                // the pattern AX-P-${incremento}; if that ID exists, 6 is tried next, and so on.
                voAmostra.setProperty("IDAMOSTRA", this.createUniqueID(("A" + tipoAmostra + "-" + abreviatura + "-${incremento}"), contadorAmostras + 1, sqlFinder));
            }
        } else {
            sqlFinder.setNamedParameter("idamostra", idAmostra);

            // Any row in the same project that already has this ID rejects the insert.
            if (sqlFinder.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00267", new PersistenceException("ID de amostra j\u00e1 utilizado: " + idAmostra));
            }
        }
    }

    private NativeSql buildFinderID(JdbcWrapper jdbc) {
        NativeSql sqlFinder = new NativeSql(jdbc);

        sqlFinder.appendSql("SELECT 1 FROM TAPAMO WHERE CODPROJ = :codproj AND IDAMOSTRA = :idamostra");

        return sqlFinder;
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO voAmostra = (DynamicVO) event.getVo();

        // Required fields are checked only when CODPROJ, TIPOAMOSTRA or IDAMOSTRA change, and
        // IDAMOSTRA must then be non-empty because nothing generates it on update.
        if (event.getModifingFields().isModifingAny("CODPROJ,TIPOAMOSTRA,IDAMOSTRA")) {
            this.validateRequiredFields(voAmostra, true);
        }

        // Changing the project or the ID checks uniqueness again against the new CODPROJ and
        // IDAMOSTRA pair.
        if (event.getModifingFields().isModifingAny("CODPROJ,IDAMOSTRA")) {
            String idAmostra = voAmostra.asString("IDAMOSTRA");

            NativeSql sqlFinder = this.buildFinderID(event.getJdbcWrapper());
            sqlFinder.setNamedParameter("codproj", voAmostra.asBigDecimal("CODPROJ"));
            sqlFinder.setNamedParameter("idamostra", idAmostra);

            if (sqlFinder.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00268", new PersistenceException("ID de amostra j\u00e1 utilizado: " + idAmostra));
            }
        }
    }

    private void validateRequiredFields(DynamicVO vo, boolean isUpdate) throws Exception {
        if (vo.asBigDecimal("CODPROJ") == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00269", new PersistenceException("Erro interno: C\u00f3digo do projeto n\u00e3o informado."));
        }

        if (vo.asString("TIPOAMOSTRA") == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00270", new PersistenceException("Erro interno: Tipo de amostra n\u00e3o informada."));
        }

        if (isUpdate) {
            if (StringUtils.getEmptyAsNull(vo.asString("IDAMOSTRA")) == null) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00271", new PersistenceException("O Identificador da amostra n\u00e3o pode ser vazio."));
            }
        }
    }

    private String createUniqueID(String idPattern, int count, NativeSql sqlFinder) throws Exception {
        // The count is formatted by StringUtils.stringZero with width 3 and replaces
        // ${incremento}; each ID that is already taken leads to a recursive call with count + 1,
        // costing one query per attempt.
        String id = StringUtils.replaceString(idPattern, "${incremento}", StringUtils.stringZero(Integer.valueOf(count), 3));

        sqlFinder.setNamedParameter("idamostra", id);

        if (sqlFinder.executeQuery().next()) {
            return this.createUniqueID(idPattern, count + 1, sqlFinder);
        }

        return id;
    }
}
