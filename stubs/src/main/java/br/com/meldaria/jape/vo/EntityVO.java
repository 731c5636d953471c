package br.com.meldaria.jape.vo;

public interface EntityVO {
}
