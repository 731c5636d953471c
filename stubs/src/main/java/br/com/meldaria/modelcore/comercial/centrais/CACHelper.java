package br.com.meldaria.modelcore.comercial.centrais;

public class CACHelper {
}
