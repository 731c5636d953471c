package br.com.meldaria.jape;

public class EntityFacade {
}
