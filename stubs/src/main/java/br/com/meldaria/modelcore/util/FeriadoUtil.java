// Stand-in for the ERP platform's holiday helper over the holiday table TSIFER.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meldaria.util.TimeUtils;

/**
 * Holidays come from TSIFER: the date (a recurring one repeats every year on its day and month), the scope
 * NACIONAL (I everywhere, N country, E state, M city) and the location codes of that scope. A partner's
 * location is its city (TGFPAR.CODCID), the city's state (TSICID.UF) and the state's country (TSIUFS.CODPAIS).
 * inicializaFeriados keeps the table in memory for the current thread until releaseResources; otherwise each
 * check reads the table.
 */
public class FeriadoUtil {

    private static final class Feriado {
        int ano;
        int mes;
        int dia;
        boolean recorrente;
        String escopo;
        BigDecimal codPais;
        BigDecimal codUf;
        BigDecimal codCid;
    }

    private static final class Cache {
        List<Feriado> feriados;
        final Map<BigDecimal, BigDecimal[]> locais = new HashMap<BigDecimal, BigDecimal[]>();
    }

    private static final ThreadLocal<Cache> CACHE = new ThreadLocal<Cache>();

    private FeriadoUtil() {
    }

    /** Loads the holidays for the current thread; later checks use them until releaseResources. */
    public static void inicializaFeriados() throws Exception {
        Cache cache = new Cache();
        cache.feriados = carregaFeriados();
        CACHE.set(cache);
    }

    /** Drops what inicializaFeriados kept for the current thread. */
    public static void releaseResources() {
        CACHE.remove();
    }

    /** True when the date is a holiday everywhere or in the whole country (scope I or N). */
    public static boolean isFeriado(Timestamp data) throws Exception {
        for (Feriado f : feriados()) {
            if (mesmoDia(f, data) && ("I".equals(f.escopo) || "N".equals(f.escopo))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the date is a holiday in the city: of the city itself, its state, its country, or
     * everywhere. A null city checks the holidays of the whole country only (see {@link #isFeriado(Timestamp)}).
     */
    public static boolean isFeriado(Timestamp data, BigDecimal codCid) throws Exception {
        if (codCid == null) {
            return isFeriado(data);
        }
        BigDecimal[] local = localDaCidade(codCid);
        for (Feriado f : feriados()) {
            if (mesmoDia(f, data) && ("I".equals(f.escopo)
                    || "M".equals(f.escopo) && igual(local[0], f.codCid)
                    || "E".equals(f.escopo) && local[1] != null && igual(local[1], f.codUf)
                    || "N".equals(f.escopo) && (f.codPais == null || local[2] != null && igual(local[2], f.codPais)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the date is a holiday of the given kind at the partner's location: M city, E state,
     * N country; holidays of scope I count for any kind. A partner without a known location has only those.
     */
    public static boolean isFeriado(String tipoFeriado, Timestamp data, BigDecimal codParc) throws Exception {
        BigDecimal[] local = localDoParceiro(codParc);
        for (Feriado f : feriados()) {
            if (!mesmoDia(f, data)) {
                continue;
            }
            if ("I".equals(f.escopo)) {
                return true;
            }
            if (!tipoFeriado.equals(f.escopo)) {
                continue;
            }
            if ("M".equals(tipoFeriado) && local[0] != null && igual(local[0], f.codCid)
                    || "E".equals(tipoFeriado) && local[1] != null && igual(local[1], f.codUf)
                    || "N".equals(tipoFeriado) && (f.codPais == null || local[2] != null && igual(local[2], f.codPais))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a due date that falls on a Saturday or Sunday to the next Monday. When consideraFeriados is set,
     * holidays at the partner's location (city, state or country) are skipped as well, so the result is the
     * first working day on or after the date. The time of day is kept.
     */
    public static Timestamp vencimentoParaSegunda(Timestamp data, BigDecimal codParc, boolean consideraFeriados) throws Exception {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(data.getTime());
        for (int guard = 0; guard < 366; guard++) {
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            Timestamp dia = new Timestamp(cal.getTimeInMillis());
            boolean fimDeSemana = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
            boolean feriado = !fimDeSemana && consideraFeriados && codParc != null
                    && (isFeriado("M", dia, codParc) || isFeriado("E", dia, codParc) || isFeriado("N", dia, codParc));
            boolean feriadoGeral = !fimDeSemana && consideraFeriados && codParc == null && isFeriado(dia);
            if (!fimDeSemana && !feriado && !feriadoGeral) {
                return dia;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        throw new IllegalStateException("Não há dia útil no ano seguinte a " + TimeUtils.formataDDMMYYYY(data) + ".");
    }

    private static boolean igual(BigDecimal a, BigDecimal b) {
        return b != null && a.compareTo(b) == 0;
    }

    private static boolean mesmoDia(Feriado f, Timestamp data) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(data.getTime());
        return f.mes == c.get(Calendar.MONTH) && f.dia == c.get(Calendar.DAY_OF_MONTH)
                && (f.recorrente || f.ano == c.get(Calendar.YEAR));
    }

    private static List<Feriado> feriados() throws Exception {
        Cache cache = CACHE.get();
        return cache != null ? cache.feriados : carregaFeriados();
    }

    private static List<Feriado> carregaFeriados() throws Exception {
        List<Feriado> result = new ArrayList<Feriado>();
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT DTFERIADO, RECORRENTE, NACIONAL, CODPAIS, CODUF, CODCID FROM TSIFER");
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Feriado f = new Feriado();
                Calendar c = new GregorianCalendar();
                c.setTimeInMillis(rs.getTimestamp("DTFERIADO").getTime());
                f.ano = c.get(Calendar.YEAR);
                f.mes = c.get(Calendar.MONTH);
                f.dia = c.get(Calendar.DAY_OF_MONTH);
                f.recorrente = "S".equals(rs.getString("RECORRENTE"));
                f.escopo = rs.getString("NACIONAL");
                f.codPais = rs.getBigDecimal("CODPAIS");
                f.codUf = rs.getBigDecimal("CODUF");
                f.codCid = rs.getBigDecimal("CODCID");
                result.add(f);
            }
        } finally {
            ps.close();
        }
        return result;
    }

    /** {CODCID, CODUF, CODPAIS} of the city; the state and country are null when unknown. */
    private static BigDecimal[] localDaCidade(BigDecimal codCid) throws Exception {
        BigDecimal[] local = new BigDecimal[] { codCid, null, null };
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT UFS.CODUF, UFS.CODPAIS FROM TSICID CID "
                + "LEFT JOIN TSIUFS UFS ON (UFS.CODUF = CID.UF) WHERE CID.CODCID = ?");
        try {
            ps.setBigDecimal(1, codCid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                local[1] = rs.getBigDecimal(1);
                local[2] = rs.getBigDecimal(2);
            }
        } finally {
            ps.close();
        }
        return local;
    }

    /** {CODCID, CODUF, CODPAIS} of the partner; nulls when unknown. */
    private static BigDecimal[] localDoParceiro(BigDecimal codParc) throws Exception {
        Cache cache = CACHE.get();
        if (codParc == null) {
            return new BigDecimal[3];
        }
        if (cache != null && cache.locais.containsKey(codParc)) {
            return cache.locais.get(codParc);
        }
        BigDecimal[] local = new BigDecimal[3];
        Connection conn = MGECoreParameter.connection();
        PreparedStatement ps = conn.prepareStatement("SELECT CID.CODCID, UFS.CODUF, UFS.CODPAIS FROM TGFPAR PAR "
                + "INNER JOIN TSICID CID ON (CID.CODCID = PAR.CODCID) LEFT JOIN TSIUFS UFS ON (UFS.CODUF = CID.UF) WHERE PAR.CODPARC = ?");
        try {
            ps.setBigDecimal(1, codParc);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                local[0] = rs.getBigDecimal(1);
                local[1] = rs.getBigDecimal(2);
                local[2] = rs.getBigDecimal(3);
            }
        } finally {
            ps.close();
        }
        if (cache != null) {
            cache.locais.put(codParc, local);
        }
        return local;
    }
}
