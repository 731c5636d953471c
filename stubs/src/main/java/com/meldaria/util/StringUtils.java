// Stand-in for the ERP platform's string helper (null/empty handling, padding, token and macro replacement).
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

public class StringUtils {

    /** Builds the value of one token for {@link StringUtils#buildTokens}. */
    public interface TokenBuilder {
        Object buildToken(String token);
    }

    private final StringBuffer buf;

    /**
     * Wraps the text for in-place edits such as {@link #deleteChars(char)}.
     */
    public StringUtils(String text) {
        this.buf = new StringBuffer(text == null ? "" : text);
    }

    /**
     * Removes every occurrence of the character from the wrapped text.
     */
    public void deleteChars(char c) {
        for (int i = buf.length() - 1; i >= 0; i--) {
            if (buf.charAt(i) == c) {
                buf.deleteCharAt(i);
            }
        }
    }

    @Override
    public String toString() {
        return buf.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True for a value whose text is not blank. */
    public static boolean isNotEmpty(Object value) {
        return value != null && !isEmpty(value instanceof char[] ? new String((char[]) value) : value.toString());
    }

    /** Null or blank gives null; otherwise the text itself. */
    public static String getEmptyAsNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String getNullAsEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Trims; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Ensures the path ends with a slash. */
    public static String adicionaBarras(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
    }

    /** Counts the non-overlapping occurrences of the text in the buffer. */
    public static int countOcorrences(String text, StringBuffer buf) {
        if (text == null || text.length() == 0 || buf == null) {
            return 0;
        }
        int count = 0;
        int idx = buf.indexOf(text);
        while (idx >= 0) {
            count++;
            idx = buf.indexOf(text, idx + text.length());
        }
        return count;
    }

    /**
     * Replaces the macro by the value in the buffer: every occurrence when all is true, else the first.
     * A null value replaces by the empty text.
     */
    public static void replaceString(String macro, String value, StringBuffer buf, boolean all) {
        if (macro == null || macro.length() == 0 || buf == null) {
            return;
        }
        String v = value == null ? "" : value;
        int idx = buf.indexOf(macro);
        while (idx >= 0) {
            buf.replace(idx, idx + macro.length(), v);
            if (!all) {
                break;
            }
            idx = buf.indexOf(macro, idx + v.length());
        }
    }

    /** Replaces every occurrence of the macro by the value in the buffer. */
    public static void replaceString(String macro, String value, StringBuffer buf) {
        replaceString(macro, value, buf, true);
    }

    /** The text with every occurrence of the macro replaced by the value; null text stays null. */
    public static String replaceString(String text, String macro, String value) {
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(text);
        replaceString(macro, value, buf, true);
        return buf.toString();
    }

    /** Formats a CNPJ (14 digits) or CPF (11 digits); other texts come back unchanged. */
    public static String formataCgcCpf(String doc) {
        if (doc == null) {
            return null;
        }
        String d = doc.replaceAll("\\D", "");
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
        }
        return doc;
    }

    /** The items' texts separated by commas. */
    public static String getCollectionCommaSeparated(Collection c) {
        if (c == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(String.valueOf(it.next()));
        }
        return sb.toString();
    }

    public static String joinArray(Object[] items, String separator) {
        StringBuffer sb = new StringBuffer();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(String.valueOf(items[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Splits the text by the delimiters and builds each trimmed, non-empty token; null text gives an empty list.
     */
    public static Collection buildTokens(String text, String delimiters, TokenBuilder builder) {
        Collection result = new ArrayList();
        if (text == null) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(text, delimiters);
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0) {
                result.add(builder.buildToken(token));
            }
        }
        return result;
    }

    /**
     * Builds the FTP configuration text "address;user;password" read by FtpConfigData. The stand-in has no
     * password cipher shared with FtpConfigData, so the password is kept as given whatever criptografarSenha says.
     */
    public static String montaStringConfiguracoes(String endereco, String usuario, String senha, boolean criptografarSenha) {
        return getNullAsEmpty(endereco) + ";" + getNullAsEmpty(usuario) + ";" + getNullAsEmpty(senha);
    }

    /** "yyyyMM" becomes "MM/yyyy"; other texts come back unchanged. */
    public static String monthYear(String yearMonth) {
        if (yearMonth == null) {
            return null;
        }
        String s = yearMonth.trim();
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot);
        }
        if (s.length() != 6) {
            return yearMonth;
        }
        return s.substring(4) + "/" + s.substring(0, 4);
    }

    public static String padl(BigDecimal value, int size, char c) {
        return padl(value == null ? "" : value.toPlainString(), size, c);
    }

    public static String padl(String s, int size, char c) {
        StringBuffer sb = new StringBuffer(getNullAsEmpty(s));
        while (sb.length() < size) {
            sb.insert(0, c);
        }
        return sb.toString();
    }

    /** Pads with spaces on the right, or cuts, to exactly size characters. */
    public static String padr(String s, int size) {
        StringBuffer sb = new StringBuffer(getNullAsEmpty(s));
        if (sb.length() > size) {
            return sb.substring(0, size);
        }
        while (sb.length() < size) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String replicate(String s, int times) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < times; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Left-pads with zeros to the size. */
    public static String stringZero(String s, int size) {
        return padl(s, size, '0');
    }

    public static String stringZero(BigDecimal value, int size) {
        return padl(value, size, '0');
    }

    public static String stringZero(Integer value, int size) {
        return padl(value == null ? "" : value.toString(), size, '0');
    }

    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /** Parses the number; null or blank gives null. */
    public static BigDecimal toNumber(String s) {
        return isEmpty(s) ? null : new BigDecimal(s.trim());
    }

    public static String formatTimestamp(Timestamp ts, String pattern) {
        return ts == null ? "" : new SimpleDateFormat(pattern).format(ts);
    }

    /** Replaces accented letters by the plain ones, in place. */
    public static void replaceAccentuatedChars(StringBuffer buf) {
        String plain = stripAccents(buf.toString());
        buf.setLength(0);
        buf.append(plain);
    }

    /** Removes accents and keeps only printable ASCII plus line breaks and tabs; null stays null. */
    public static String removerCaracteresEspeciais(String s) {
        if (s == null) {
            return null;
        }
        return stripAccents(s).replaceAll("[^\\x20-\\x7E\\r\\n\\t]", "");
    }

    private static String stripAccents(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
