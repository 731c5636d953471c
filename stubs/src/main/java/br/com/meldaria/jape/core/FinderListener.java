package br.com.meldaria.jape.core;

public interface FinderListener {
}
