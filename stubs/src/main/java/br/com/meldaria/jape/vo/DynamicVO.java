package br.com.meldaria.jape.vo;

public interface DynamicVO extends EntityVO {
}
