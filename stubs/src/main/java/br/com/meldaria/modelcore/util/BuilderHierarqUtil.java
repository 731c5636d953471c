// Stand-in for the ERP platform's hierarchical-code helper (level masks such as "9.99.999").
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;

/**
 * Hierarchical codes are numbers whose digits are split into levels by a mask: with the mask "9.99.999"
 * the levels have 1, 2 and 3 digits, and 102003 is level 1 = 1, level 2 = 02, level 3 = 003. A code's level
 * is the last one with a non-zero part; the parts below it are zeros.
 */
public class BuilderHierarqUtil {

    private BuilderHierarqUtil() {
    }

    /** The digit count of each level of the mask ("9.99.999" gives {1, 2, 3}); null or empty gives {}. */
    public static int[] buildMascara(String mascara) {
        if (mascara == null) {
            return new int[0];
        }
        ArrayList<Integer> levels = new ArrayList<Integer>();
        int count = 0;
        for (int i = 0; i < mascara.length(); i++) {
            if (Character.isLetterOrDigit(mascara.charAt(i)) || mascara.charAt(i) == '#') {
                count++;
            } else if (count > 0) {
                levels.add(Integer.valueOf(count));
                count = 0;
            }
        }
        if (count > 0) {
            levels.add(Integer.valueOf(count));
        }
        int[] result = new int[levels.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = levels.get(i).intValue();
        }
        return result;
    }

    static int totalDigits(int[] mask) {
        int total = 0;
        for (int i = 0; i < mask.length; i++) {
            total += mask[i];
        }
        return total;
    }

    /** The code with leading zeros up to the mask's total length. */
    static String pad(int[] mask, String codigo) {
        StringBuffer sb = new StringBuffer(codigo.trim());
        while (sb.length() < totalDigits(mask)) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Index (0-based) of the code's last level with a non-zero part; -1 when every part is zero. */
    static int nivel(int[] mask, String padded) {
        int result = -1;
        int pos = 0;
        for (int i = 0; i < mask.length; i++) {
            String part = padded.substring(pos, Math.min(pos + mask[i], padded.length()));
            pos += mask[i];
            if (part.replace("0", "").length() > 0) {
                result = i;
            }
        }
        return result;
    }

    /**
     * The codes of the ancestors of the code, from the top level down (the code itself excluded), each with
     * the lower levels zeroed: with the mask {1, 2, 2}, 10203 gives ["10000", "10200"].
     */
    public static ArrayList<String> getListaCodigosPaternos(int[] mask, String codigo) {
        ArrayList<String> result = new ArrayList<String>();
        String padded = pad(mask, codigo);
        int nivel = nivel(mask, padded);
        int pos = 0;
        for (int i = 0; i < nivel; i++) {
            pos += mask[i];
            StringBuffer sb = new StringBuffer(padded.substring(0, pos));
            while (sb.length() < padded.length()) {
                sb.append('0');
            }
            result.add(String.valueOf(Long.parseLong(sb.toString())));
        }
        return result;
    }

    /**
     * The number of leading digits that identify the product group (the digits up to its level), read with
     * the mask of parameter mge.mascara.grupoproduto: with the mask "9.99.9999", group 1020000 gives 3.
     */
    public static int getTamGrupoProduto(String grupo) throws Exception {
        int[] mask = buildMascara((String) MGECoreParameter.getParameter("mge.mascara.grupoproduto"));
        if (mask.length == 0) {
            throw new IllegalStateException("O parâmetro mge.mascara.grupoproduto não foi configurado.");
        }
        String padded = pad(mask, grupo);
        int nivel = Math.max(nivel(mask, padded), 0);
        int tam = 0;
        for (int i = 0; i <= nivel; i++) {
            tam += mask[i];
        }
        return tam - (padded.length() - grupo.trim().length());
    }
}
