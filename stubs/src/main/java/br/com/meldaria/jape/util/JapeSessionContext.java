package br.com.meldaria.jape.util;

public class JapeSessionContext {
}
