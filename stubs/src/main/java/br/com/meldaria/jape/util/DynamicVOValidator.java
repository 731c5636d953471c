// Stand-in for the ERP platform's value-object validator (required fields).
package br.com.meldaria.jape.util;

import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;

public class DynamicVOValidator {

	/** Fails naming every listed field that is null (or blank text) in the value object. */
	public static void checkNotNull(DynamicVO vo, String[] fields) throws PersistenceException {
		List<String> missing = new ArrayList<String>();
		for (String f : fields) {
			Object v = vo.getProperty(f);
			if (v == null || (v instanceof String && ((String) v).trim().length() == 0)) {
				missing.add(f);
			}
		}
		if (!missing.isEmpty()) {
			String entity = vo.getValueObjectID() == null ? "" : " (" + vo.getValueObjectID() + ")";
			throw new PersistenceException("Campo(s) obrigatório(s) não informado(s)" + entity + ": " + String.join(", ", missing));
		}
	}
}
