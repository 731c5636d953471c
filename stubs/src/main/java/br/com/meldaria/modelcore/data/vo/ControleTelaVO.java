package br.com.meldaria.modelcore.data.vo;

public class ControleTelaVO {
}
