package br.com.meldaria.modelcore.comercial.impostos;

public class DadosImpostoItemNota {
}
