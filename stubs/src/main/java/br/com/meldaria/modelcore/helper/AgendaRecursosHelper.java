package br.com.meldaria.modelcore.helper;

public class AgendaRecursosHelper {
}
