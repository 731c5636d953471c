// Stand-in for the ERP platform's template resources (report layouts read beside this class).
package br.com.meldaria.modelcore.templates;

/**
 * Anchor of the platform's template resources: layouts are read with
 * {@code TemplateResource.class.getResourceAsStream(name)}.
 */
public final class TemplateResource {

	private TemplateResource() {
	}
}
