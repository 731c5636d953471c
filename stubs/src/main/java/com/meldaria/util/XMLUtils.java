// Stand-in for the ERP platform's XML helper over jdom 1.x Elements (typed attribute/content access and building).
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Values are written as plain text: numbers without grouping, dates as "dd/MM/yyyy" or
 * "dd/MM/yyyy HH:mm:ss" when they have a time of day. Booleans are read from "S", "true" or "1".
 * The getRequired... methods refuse a missing or empty value with an IllegalArgumentException.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof java.util.Date) {
            java.util.Date d = (java.util.Date) value;
            if (TimeUtils.clearDate(d.getTime()) == 0) {
                return new SimpleDateFormat("dd/MM/yyyy").format(d);
            }
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(d);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value.toString();
    }

    private static BigDecimal toBigDecimal(String text, String name) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return BigDecimalUtil.valueOf(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Valor numérico inválido em '" + name + "': " + text);
        }
    }

    private static boolean toBoolean(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static IllegalArgumentException missing(Element elem, String what) {
        return new IllegalArgumentException("Informação obrigatória não encontrada: " + what + " em <"
                + (elem == null ? "?" : elem.getName()) + ">.");
    }

    // ----- building

    /** Sets the attribute from the value; a null value leaves the element unchanged. */
    public static void addAttributeElement(Element elem, String name, Object value) {
        if (value != null) {
            elem.setAttribute(name, toText(value));
        }
    }

    /** Adds a child element with the value as its text (empty for null) and returns it. */
    public static Element addContentElement(Element parent, String name, Object value) {
        Element child = new Element(name);
        child.setText(toText(value));
        parent.addContent(child);
        return child;
    }

    public static Element addContentElement(Element parent, String name, int value) {
        return addContentElement(parent, name, Integer.valueOf(value));
    }

    /** Adds a child element named after the column, with the column's value in the current row. */
    public static Element addContentElement(Element parent, String columnName, ResultSet rs) throws SQLException {
        return addContentElement(parent, columnName, rs == null ? null : rs.getObject(columnName));
    }

    /** Adds a child element whose text is a CDATA section. */
    public static Element addCDATAContentElement(Element parent, String name, String value) {
        Element child = new Element(name);
        child.addContent(new CDATA(value == null ? "" : value));
        parent.addContent(child);
        return child;
    }

    /** Sets the attribute; a null value removes it. */
    public static void setAttibuteValue(Element elem, String name, Object value) {
        if (value == null) {
            elem.removeAttribute(name);
        } else {
            elem.setAttribute(name, toText(value));
        }
    }

    public static void setAttibuteValue(Element elem, String name, boolean value) {
        elem.setAttribute(name, value ? "S" : "N");
    }

    public static void setAttibuteValue(Element elem, String name, int value) {
        elem.setAttribute(name, String.valueOf(value));
    }

    public static void setText(Element elem, Object value) {
        elem.setText(toText(value));
    }

    public static void setText(Element elem, int value) {
        elem.setText(String.valueOf(value));
    }

    public static String getStringOrEmpty(Object value) {
        return toText(value);
    }

    // ----- attributes

    public static String getAttributeAsString(Element elem, String name) {
        return elem == null ? null : elem.getAttributeValue(name);
    }

    public static String getAttributeAsString(Element elem, String name, boolean required) {
        return required ? getRequiredAttributeAsString(elem, name) : getAttributeAsString(elem, name);
    }

    public static String getRequiredAttributeAsString(Element elem, String name) {
        String v = getAttributeAsString(elem, name);
        if (v == null || v.trim().length() == 0) {
            throw missing(elem, "atributo '" + name + "'");
        }
        return v;
    }

    public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
        return toBigDecimal(getAttributeAsString(elem, name), name);
    }

    public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String name) {
        return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(elem, name));
    }

    public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String name) {
        return toBigDecimal(getRequiredAttributeAsString(elem, name), name);
    }

    public static boolean getAttributeAsBoolean(Element elem, String name) {
        return toBoolean(getAttributeAsString(elem, name));
    }

    public static Timestamp getAttributeAsTimestamp(Element elem, String name) {
        return TimeUtils.buildTimestamp(getAttributeAsString(elem, name));
    }

    public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String name) {
        return TimeUtils.buildTimestamp(getRequiredAttributeAsString(elem, name));
    }

    // ----- children and content

    public static Element getChild(Element parent, String name) {
        return parent == null ? null : parent.getChild(name);
    }

    public static Element getRequiredChild(Element parent, String name) {
        Element child = getChild(parent, name);
        if (child == null) {
            throw missing(parent, "elemento <" + name + ">");
        }
        return child;
    }

    /** The element's trimmed text; null for a missing element or empty text. */
    public static String getContentAsString(Element elem) {
        if (elem == null) {
            return null;
        }
        String text = elem.getTextTrim();
        return text.length() == 0 ? null : text;
    }

    public static BigDecimal getContentAsBigDecimal(Element elem) {
        return toBigDecimal(getContentAsString(elem), elem == null ? "?" : elem.getName());
    }

    public static BigDecimal getRequiredContentAsBigDecimal(Element elem) {
        if (elem == null) {
            throw new IllegalArgumentException("Informação obrigatória não encontrada.");
        }
        BigDecimal v = getContentAsBigDecimal(elem);
        if (v == null) {
            throw missing(elem.getParentElement(), "conteúdo de <" + elem.getName() + ">");
        }
        return v;
    }

    public static String getContentChildAsString(Element parent, String name) {
        return getContentAsString(getChild(parent, name));
    }

    public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
        return getContentAsBigDecimal(getChild(parent, name));
    }

    public static Timestamp getContentChildAsTimeStamp(Element parent, String name) {
        return TimeUtils.buildTimestamp(getContentChildAsString(parent, name));
    }

    public static String getRequiredContentChildAsString(Element parent, String name) {
        String v = getContentAsString(getRequiredChild(parent, name));
        if (v == null) {
            throw missing(parent, "conteúdo de <" + name + ">");
        }
        return v;
    }

    public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) {
        return getRequiredContentAsBigDecimal(getRequiredChild(parent, name));
    }

    // ----- text forms

    public static Document buildDocumentFromString(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    public static String elementToString(Element elem) {
        return new XMLOutputter(Format.getCompactFormat()).outputString(elem);
    }
}
