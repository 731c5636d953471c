package br.com.meldaria.modelcore.financeiro.util;

public class RenegociacaoHelper {
}
