package br.com.meldaria.jape.event;

public class ModifingFields {
}
