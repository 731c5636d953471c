/*
 * Extends a dynaform dataset so its records also carry user group data: visitDataSetElement
 * appends an entity for Usuario exposing CODGRUPO and one for the joined path Usuario.GrupoUsuario
 * exposing NOMEGRUPO.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import org.jdom.Element;

public class IndiceEfetividadeDynaformHelper extends DynaformHelperAdapter {
	
	public void visitDataSetElement(Element dataSet) throws Exception {
		
		Element entityUsuario = new Element("entity").setAttribute("path", "Usuario");
		Element fieldCodGrupo = new Element("field").setAttribute("name", "CODGRUPO");
		entityUsuario.addContent(fieldCodGrupo);
		// Elements are appended, not merged, so each visit adds a fresh pair to the dataset.
		dataSet.addContent(entityUsuario);
		
		Element entityGrupoUsuario = new Element("entity").setAttribute("path", "Usuario.GrupoUsuario");
		Element fieldNomeGrupo = new Element("field").setAttribute("name", "NOMEGRUPO");
		entityGrupoUsuario.addContent(fieldNomeGrupo);
		dataSet.addContent(entityGrupoUsuario);
		
	}
	

}
