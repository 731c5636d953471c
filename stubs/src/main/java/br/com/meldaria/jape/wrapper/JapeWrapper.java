package br.com.meldaria.jape.wrapper;

public class JapeWrapper {
}
