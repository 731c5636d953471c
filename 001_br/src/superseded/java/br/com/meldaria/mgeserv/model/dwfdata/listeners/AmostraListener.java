/*
 * Validates sample rows before they are stored and gives each one an identifier that is unique
 * within its project. On insert, a blank IDAMOSTRA is generated from the sample type, the project
 * abbreviation and a counter, while a supplied one is rejected if the project already has it. On
 * update, the same duplicate search runs only when the project or the identifier changes. Both
 * paths use the finder query built by buildFinderID, with the project bound first and the
 * identifier bound on each attempt.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AmostraListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO voAmostra = (DynamicVO) event.getVo();

        // Insert passes false, so only project and type are required here; a missing identifier is
        // generated below.
        validateRequiredFields(voAmostra, false);

        BigDecimal codProj = voAmostra.asBigDecimal("CODPROJ");
        String tipoAmostra = voAmostra.asString("TIPOAMOSTRA");

        String idAmostra = StringUtils.getEmptyAsNull(voAmostra.asString("IDAMOSTRA"));

        NativeSql sqlFinder = buildFinderID(event.getJdbcWrapper());
        // Reused statements let createUniqueID run this finder repeatedly with only the identifier
        // changing, while the project parameter stays bound for every attempt.
        sqlFinder.setReuseStatements(true);
        sqlFinder.setNamedParameter("codproj", codProj);

        if (idAmostra == null) { // gerar automaticamente
            NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
            nativeSql.appendSql(" SELECT  ");
            nativeSql.appendSql("   PRJ.ABREVIATURA, ");
            nativeSql.appendSql("   COUNT(NUAMOSTRA) ");
            nativeSql.appendSql(" FROM ");
            // The LEFT JOIN keeps the project row even when it has no samples of this type, so
            // COUNT yields 0 and the first candidate counter is 1. If no project matches CODPROJ,
            // no row comes back and IDAMOSTRA is left unset.
            nativeSql.appendSql("   TCSPRJ PRJ LEFT JOIN TAPAMO AMO ON AMO.CODPROJ = PRJ.CODPROJ AND AMO.TIPOAMOSTRA = ?");
            nativeSql.appendSql(" WHERE ");
            nativeSql.appendSql("   PRJ.CODPROJ = ? ");
            nativeSql.appendSql(" GROUP BY ");
            nativeSql.appendSql("   PRJ.ABREVIATURA ");
            nativeSql.addParameter(tipoAmostra);
            nativeSql.addParameter(codProj);

            ResultSet rs = nativeSql.executeQuery();
            if (rs.next()) {
                String abreviatura = rs.getString(1);
                int contadorAmostras = rs.getInt(2);

                // For type "S" and abbreviation "ABC" the pattern is "AS-ABC-${incremento}", and
                // the search starts at the current count plus one.
                voAmostra.setProperty(
                        "IDAMOSTRA",
                        createUniqueID("A" + tipoAmostra + '-' + abreviatura + "-${incremento}", contadorAmostras + 1,
                                sqlFinder));
            }
        } else {
            // A supplied identifier is kept as typed, and any row with the same project and
            // identifier aborts the insert.
            sqlFinder.setNamedParameter("idamostra", idAmostra);
            if (sqlFinder.executeQuery().next()) {
                throw new PersistenceException("ID de amostra já utilizado: " + idAmostra);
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

        // Required-field checks run only when a key field changes. Here they also demand a
        // non-blank identifier, because nothing is generated on update.
        if (event.getModifingFields().isModifingAny("CODPROJ,TIPOAMOSTRA,IDAMOSTRA")) {
            validateRequiredFields(voAmostra, true);
        }

        // A change of TIPOAMOSTRA alone skips the duplicate search, since the search matches on
        // project and identifier only.
        if (event.getModifingFields().isModifingAny("CODPROJ,IDAMOSTRA")) {
            String idAmostra = voAmostra.asString("IDAMOSTRA");
            NativeSql sqlFinder = buildFinderID(event.getJdbcWrapper());
            sqlFinder.setNamedParameter("codproj", voAmostra.asBigDecimal("CODPROJ"));
            sqlFinder.setNamedParameter("idamostra", idAmostra);
            if (sqlFinder.executeQuery().next()) {
                throw new PersistenceException("ID de amostra já utilizado: " + idAmostra);
            }
        }
    }

    private void validateRequiredFields(DynamicVO vo, boolean isUpdate) throws Exception {
        if (vo.asBigDecimal("CODPROJ") == null) {
            throw new PersistenceException("Erro interno: Código do projeto não informado.");
        }

        if (vo.asString("TIPOAMOSTRA") == null) {
            throw new PersistenceException("Erro interno: Tipo de amostra não informada.");
        }

        if (isUpdate && StringUtils.getEmptyAsNull(vo.asString("IDAMOSTRA")) == null) {
            throw new PersistenceException("O Identificador da amostra não pode ser vazio.");
        }
    }

    /**
     * Replaces the placeholder with the counter formatted by stringZero(count, 3) and asks the
     * finder whether that value exists. Each hit recurses with count plus one, so the first free
     * value is returned after one query per attempt.
     */
    private String createUniqueID(String idPattern, int count, NativeSql sqlFinder) throws Exception {
        String id = StringUtils.replaceString(idPattern, "${incremento}", StringUtils.stringZero(count, 3));
        sqlFinder.setNamedParameter("idamostra", id);
        if (sqlFinder.executeQuery().next()) {
            return createUniqueID(idPattern, count + 1, sqlFinder);
        }
        return id;
    }
}
