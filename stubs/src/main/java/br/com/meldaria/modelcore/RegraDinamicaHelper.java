package br.com.meldaria.modelcore;

public class RegraDinamicaHelper {
}
