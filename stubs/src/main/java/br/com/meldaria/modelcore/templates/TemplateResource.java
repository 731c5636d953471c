package br.com.meldaria.modelcore.templates;

public class TemplateResource {
}
