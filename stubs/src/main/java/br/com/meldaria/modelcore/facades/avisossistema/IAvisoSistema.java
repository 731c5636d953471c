package br.com.meldaria.modelcore.facades.avisossistema;

public class IAvisoSistema {
}
