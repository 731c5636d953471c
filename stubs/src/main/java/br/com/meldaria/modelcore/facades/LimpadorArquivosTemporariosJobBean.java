package br.com.meldaria.modelcore.facades;

public class LimpadorArquivosTemporariosJobBean {
}
