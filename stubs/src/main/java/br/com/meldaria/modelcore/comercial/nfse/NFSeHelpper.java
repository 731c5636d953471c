package br.com.meldaria.modelcore.comercial.nfse;

public class NFSeHelpper {
}
