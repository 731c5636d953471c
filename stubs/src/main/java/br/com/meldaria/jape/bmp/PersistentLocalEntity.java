package br.com.meldaria.jape.bmp;

public interface PersistentLocalEntity {
}
