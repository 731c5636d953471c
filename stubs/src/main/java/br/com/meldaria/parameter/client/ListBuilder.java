// Stand-in for the ERP platform's parameter list builder (numeric lists written in text parameters).
package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ListBuilder {

    private ListBuilder() {
    }

    /**
     * The numbers of a list such as "1,2, 5;7" (separated by commas, semicolons or blanks), in order;
     * null or empty text gives an empty list. A token that is not a number is refused.
     */
    public static List<BigDecimal> buildNumericListFromParameter(String text) {
        List<BigDecimal> result = new ArrayList<BigDecimal>();
        if (text == null) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(text, ",; \t\r\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            try {
                result.add(new BigDecimal(token));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Lista de números inválida: '" + text + "' (item '" + token + "').");
            }
        }
        return result;
    }
}
