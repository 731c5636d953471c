package br.com.meldaria.jape.vo;

public class ValueObjectManager {
}
