package br.com.meldaria.modelcore.comercial.processors;

public class PrintModelFunctions {
}
