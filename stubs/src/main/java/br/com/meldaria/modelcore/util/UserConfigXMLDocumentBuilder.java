// Stand-in for the ERP platform's per-user XML configuration store (table TSIUCX).
package br.com.meldaria.modelcore.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Keeps one XML configuration document per screen (key) and user, in table TSIUCX.
 */
public class UserConfigXMLDocumentBuilder {

	/** @return the user's document for the key, or null when none is stored. */
	public static Document buildDocument(String chave, BigDecimal codUsu) throws Exception {
		Object xml = AcessoBanco.valor("SELECT CONFIG FROM TSIUCX WHERE CHAVE = ? AND CODUSU = ?", chave, codUsu);
		if (xml == null) {
			return null;
		}
		return new SAXBuilder().build(new StringReader(xml.toString()));
	}

	/** Stores the document as the user's configuration for the key, replacing the former one. */
	public static void saveDocument(Document doc, String chave, BigDecimal codUsu) throws Exception {
		clearFromStorage(chave, codUsu);
		AcessoBanco.executa("INSERT INTO TSIUCX (CHAVE, CODUSU, CONFIG, DHALTER) VALUES (?, ?, ?, ?)", chave, codUsu, new XMLOutputter().outputString(doc),
				new Timestamp(System.currentTimeMillis()));
	}

	/** Removes the user's configuration for the key. */
	public static void clearFromStorage(String chave, BigDecimal codUsu) throws Exception {
		AcessoBanco.executa("DELETE FROM TSIUCX WHERE CHAVE = ? AND CODUSU = ?", chave, codUsu);
	}
}
